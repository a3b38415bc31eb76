/*
 * Callback contract for a configuration session with one beacon. It covers connection events and,
 * for each setting, a read result, a set result and a failure callback for each. Set callbacks
 * take the same parameters as their read counterparts, so one handler can refresh the shown values
 * after either. Password and firmware work differ: the password outcome comes as a boolean, and
 * firmware reports progress and a separate integer error code.
 */
package com.bratavio.beeks.sdk.interfaces;

import java.util.UUID;

public interface BeaconConfigurationListener {
	/**
	 * Both outcome flags arrive in one call; there is no separate failure callback for connecting.
	 */
	public void onConnect(boolean success, boolean encrypted);
	
	public void onDisconnect();

	public void onCommandToNotConnectedBeacon();
	
	/**
	 * Takes the same four values in the same order as onSetConnectionSettings, with intervals and
	 * timeout in milliseconds as the names state.
	 */
	public void onReadConnectionSettings(int minIntervalInMilliseconds, int maxIntervalInMilliseconds,
			int beaconLatency, int supervisionTimeoutInMilliseconds);

	public void onSetConnectionSettings(int minIntervalInMilliseconds, int maxIntervalInMilliseconds,
			int beaconLatency, int supervisionTimeoutInMilliseconds);
	
	public void onFailedToReadConnectionSettings();
	
	public void onFailedToSetConnectionSettings();

	public void onReadTemperature(double celsius);

	public void onFailedToReadTemperature();

	public void onConnectionExist();

	public void onReadIBeaconUUID(UUID UUID);

	public void onSetIBeaconUUID(UUID UUID);

	public void onFailedToReadIBeaconUUID();
	
	public void onFailedToSetIBeaconUUID();
	
	public void onReadIBeaconMajorAndMinor(int major, int minor);
	
	public void onSetIBeaconMajorAndMinor(int major, int minor);
	
	public void onFailedToReadIBeaconMajorAndMinor();
	
	public void onFailedToSetIBeaconMajorAndMinor();
	
	/**
	 * The namespace and the instance id arrive as raw byte arrays, with no length fixed by this
	 * signature.
	 */
	public void onReadEddystoneUID(byte[] namespace, byte[] instanceId);
	
	public void onSetEddystoneUID(byte[] namespace, byte[] instanceId);

	public void onFailedToReadEddystoneUID();

	public void onFailedToSetEddystoneUID();
	
	public void onReadEddystoneURL(String URL);

	public void onSetEddystoneURL(String URL);
	
	public void onFailedToReadEddystoneURL();
	
	public void onFailedToSetEddystoneURL();
	
	/**
	 * Three status values arrive in one call; currAdvSlotMap is passed as a plain short,
	 * undecoded.
	 */
	public void onReadDeviceStatus(float batteryVoltage, float devTemp, short currAdvSlotMap);

	public void onFailedToReadDeviceStatus();

	/**
	 * Here frameType comes before the two rates, while IntervalTxPowerParameters takes its type
	 * byte last, so match values by name when copying between them.
	 */
	public void onReadFrameTypeIntervalTxPower(byte txEnergySaving, byte txStandard,
			byte frameType, float advRateEnergySaving, float advRateStandard);

	public void onSetFrameTypeIntervalTxPower(byte txEnergySaving, byte txStandard,
			byte frameType, float advRateEnergySaving, float advRateStandard);

	public void onFailedToReadFrameTypeIntervalTxPower();

	public void onFailedToSetFrameTypeIntervalTxPower();
	
	public void onSetFrameTypeConnectionRates(byte rateCfgEnergySaving, byte advCycleEnergySaving,
											  byte frameType);
	
	public void onReadFrameTypeConnectionRates(byte rateCfgEnergySaving,
											   byte advCycleEnergySaving, byte frameType);
	
	public void onFailedToReadFrameTypeConnectionRates();
	
	public void onFailedToSetFrameTypeConnectionRates();

	public void onReadAdvertisementSettings(float advertisingDurationEnergySaving,
			float advertisingDurationStandard, float advertisingSwitchingPeriodStandard);

	public void onSetAdvertisementSettings(float advertisingDurationEnergySaving,
			float advertisingDurationStandard, float advertisingSwitchingPeriodStandard);

	public void onFailedToReadAdvertisementSettings();

	public void onFailedToSetAdvertisementSettings();

	public void onSetAccelerometerConfiguration();

	public void onFailedToSetAccelerometerConfiguration();

	public void onSetPassword(boolean success);

	/**
	 * Progress arrives as a double; failures come separately through onFailedToUpdateFirmware with
	 * an integer code.
	 */
	public void onUpdateFirmware(double progress);

	public void onFailedToUpdateFirmware(int errorCode);
	
}
