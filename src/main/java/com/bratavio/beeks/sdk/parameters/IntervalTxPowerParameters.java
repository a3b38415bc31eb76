/*
 * Mutable holder for two byte transmit levels, two float advertising rates and an advertisement
 * type byte, with the levels and rates each split into an energy-saving and a standard value.
 * Nothing is validated, and each getter returns what was stored. The no-argument constructor
 * leaves the bytes at zero and the floats at 0.0.
 */
package com.bratavio.beeks.sdk.parameters;

public class IntervalTxPowerParameters
{
    private byte txEnergySaving;
    private byte txStandard;
    private float advRateEnergySaving;
    private float advRateStandard;
    private byte advertisementType;

    public IntervalTxPowerParameters()
    {
        super();
    }

    /**
     * Order is two bytes, then two floats, then advertisementType last. A byte or int argument
     * widens to float, so a misplaced argument can still compile.
     */
    public IntervalTxPowerParameters(byte txEnergySaving, byte txStandard,
                                     float advRateEnergySaving, float advRateStandard,
                                     byte advertisementType)
    {
        this.txEnergySaving = txEnergySaving;
        this.txStandard = txStandard;
        this.advRateEnergySaving = advRateEnergySaving;
        this.advRateStandard = advRateStandard;
        this.advertisementType = advertisementType;
    }

    public byte getTxEnergySaving()
    {
        return txEnergySaving;
    }

    public void setTxEnergySaving(byte txEnergySaving)
    {
        this.txEnergySaving = txEnergySaving;
    }

    public byte getTxStandard()
    {
        return txStandard;
    }

    public void setTxStandard(byte txStandard)
    {
        this.txStandard = txStandard;
    }

    public float getAdvRateEnergySaving()
    {
        return advRateEnergySaving;
    }

    public void setAdvRateEnergySaving(float advRateEnergySaving)
    {
        this.advRateEnergySaving = advRateEnergySaving;
    }

    public float getAdvRateStandard()
    {
        return advRateStandard;
    }

    public void setAdvRateStandard(float advRateStandard)
    {
        this.advRateStandard = advRateStandard;
    }

    public byte getAdvertisementType()
    {
        return advertisementType;
    }

    public void setAdvertisementType(byte advertisementType)
    {
        this.advertisementType = advertisementType;
    }
}
