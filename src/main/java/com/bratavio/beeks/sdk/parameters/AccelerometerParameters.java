/*
 * Mutable holder for nine accelerometer byte settings, filled either all at once by the
 * nine-argument constructor or one at a time through setters. No value is checked or converted:
 * each getter returns exactly the byte last stored. The no-argument constructor leaves every field
 * at zero.
 */
package com.bratavio.beeks.sdk.parameters;

public class AccelerometerParameters {

	private byte enableFlags;
	private byte motionCfg;
	private byte motionThr;
	private byte motionDbn;
	private byte transCfg;
	private byte transThr;
	private byte transDbn;
	private byte rateCfg;
	private byte advCycle;
	
	public AccelerometerParameters() {
		super();
	}
	
	/**
	 * All nine arguments are bytes, so two swapped arguments still compile. Pass them in field
	 * order: enableFlags, then the three motion values, the three trans values, rateCfg and
	 * advCycle.
	 */
	public AccelerometerParameters(byte enableFlags,
								   byte motionCfg, byte motionThr, byte motionDbn,
								   byte transCfg, byte transThr, byte transDbn,
								   byte rateCfg, byte advCycle) {
		super();
		this.enableFlags = enableFlags;
		this.motionCfg = motionCfg;
		this.motionThr = motionThr;
		this.motionDbn = motionDbn;
		this.transCfg = transCfg;
		this.transThr = transThr;
		this.transDbn = transDbn;
		this.rateCfg = rateCfg;
		this.advCycle = advCycle;
	}
	
	public byte getEnableFlags() {
		return enableFlags;
	}

	public void setEnableFlags(byte enableFlags) {
		this.enableFlags = enableFlags;
	}

	public byte getMotionCfg() {
		return motionCfg;
	}

	public void setMotionCfg(byte motionCfg) { this.motionCfg = motionCfg; }

	public byte getMotionThr() { return motionThr; }

	public void setMotionThr(byte motionThr) {
		this.motionThr = motionThr;
	}

	public byte getMotionDbn() {
		return motionDbn;
	}

	public void setMotionDbn(byte motionDbn) {
		this.motionDbn = motionDbn;
	}

	public byte getTransCfg() {
		return transCfg;
	}

	public void setTransCfg(byte transCfg) {
		this.transCfg = transCfg;
	}

	public byte getTransThr() {
		return transThr;
	}

	public void setTransThr(byte transThr) {
		this.transThr = transThr;
	}

	public byte getTransDbn() {
		return transDbn;
	}

	public void setTransDbn(byte transDbn) {
		this.transDbn = transDbn;
	}

	public byte getRateCfg() {
		return rateCfg;
	}

	public void setRateCfg(byte rateCfg) {
		this.rateCfg = rateCfg;
	}

	public byte getAdvCycle() { return advCycle; }

	public void setAdvCycle(byte advCycle) {
		this.advCycle = advCycle;
	}

}
