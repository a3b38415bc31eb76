/*
 * Gives a beacon connection-based configuration by forwarding each call to the shared instance
 * from BeaconConfigurationHelper.getInstance(), passing this beacon's BluetoothDevice as the
 * target. Results come back through the listener registered on that helper, not as return values,
 * except for getDeviceType and getDefaultSettings. A caller would normally connect first and
 * disconnect when done. Parceling carries only the Beacon base fields.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;

import java.util.UUID;

/**
 *
 * A ConfigurableBeacon is a Parent Beacon class that new types of beacon's
 * in the Beeks SDK will inherit from.<br>
 * <br>
 * All connection based operations are delegated to the BeaconConfigurationHelper,
 * using this beacon's device.
 */
public class ConfigurableBeacon extends Beacon implements Parcelable {

	/**
	 * Held only for callers through getContext/setContext; it is not written to the parcel, so it
	 * is null after unparceling until setContext is called again.
	 */
	private Context context;

	/**
	 * The implicit Beacon() call stamps the first-discovered and last-seen times; no beacon type
	 * is set here, so it stays null unless a subclass or caller sets it.
	 */
	public ConfigurableBeacon() {

	}

	public void setBeaconConfigurationListener(BeaconConfigurationListener beaconConfigurationListener) {
		// The listener is stored on the shared helper instance rather than on this beacon.
		BeaconConfigurationHelper.getInstance().setBeaconConfigurationListener(beaconConfigurationListener);
	}

	/**
	 * Connects to this beacon with the given password, using a 30 second timeout.
	 */
	public void connect(Context context, String pass) {
		String defaultPass = "key";
		// The timeout handed to the helper is 30 * 1000 = 30000, alongside the fixed default
		// password and the caller's password.
		int connectTimeout = 30 * 1000;
		// The context parameter is not forwarded; only the device and the two passwords are
		// passed.
		BeaconConfigurationHelper.getInstance().connectWithPassword(this.getDevice(), defaultPass, pass, connectTimeout);
	}

	public void alert(boolean led, boolean buzzer) {
		BeaconConfigurationHelper.getInstance().alert(this.getDevice(), led, buzzer);
	}

	public void setPassword(String password) {
		BeaconConfigurationHelper.getInstance().setPassword(this.getDevice(), password);
	}

	public void readConnectionSettings() {
		BeaconConfigurationHelper.getInstance().readConnectionSettings(this.getDevice());
	}

	public void readTemperature() {
		BeaconConfigurationHelper.getInstance().readTemperature(this.getDevice());
	}
	
	public void readDeviceStatus() {
		
		BeaconConfigurationHelper.getInstance().readDeviceStatus(this.getDevice());
	}

	public void setIBeaconUUID(UUID uuid) {
		BeaconConfigurationHelper.getInstance().setIBeaconUUID(this.getDevice(), uuid);
	}

	public void readIBeaconUUID() {
		BeaconConfigurationHelper.getInstance().readIBeaconUUID(this.getDevice());
	}

	public void setEddystoneUID(byte[] namespace, byte[] instance) {
		BeaconConfigurationHelper.getInstance().setEddystoneUID(this.getDevice(), namespace, instance);
	}

	public void readEddystoneUID() {
		BeaconConfigurationHelper.getInstance().readEddystoneUID(this.getDevice());
	}

	public void setEddystoneUrl(String url) {
		BeaconConfigurationHelper.getInstance().setEddystoneURL(this.getDevice(), url);
	}

	public void readEddystoneURL() {
		BeaconConfigurationHelper.getInstance().readEddystoneURL(this.getDevice());
	}

	public void readIBeaconMajorMinor() {
		BeaconConfigurationHelper.getInstance().readIBeaconMajorMinor(this.getDevice());
	}

	public void setIBeaconMajorMinor(int major, int minor) {
		BeaconConfigurationHelper.getInstance().setIBeaconMajorMinor(this.getDevice(), major, minor);
	}

	/**
	 * Note that the helper takes the advertisement type as its last argument.
	 */
	public void setFrameTypeIntervalTxPower(byte advertisementType, byte txEnergySaving, byte txStandard,
			float advEnergySaving, float advStandard) {
		BeaconConfigurationHelper.getInstance().setIntervalTxPower(this.getDevice(), txEnergySaving,
				txStandard, advEnergySaving, advStandard, advertisementType);
	}

	public void readFrameTypeIntervalTxPower(byte frameType) {
		BeaconConfigurationHelper.getInstance().readIntervalTxPower(this.getDevice(), frameType);
	}

	/**
	 * Note that the helper takes the non-connectable rate before the connectable rate.
	 */
	public void setFrameTypeConnectionRates(byte advertisementType, byte connectableRate,
			byte nonConnectableRate) {
		// Unlike most helper calls here, the advertisement type comes before the device in this
		// one.
		BeaconConfigurationHelper.getInstance().setConnectionRates(advertisementType, this.getDevice(), nonConnectableRate,
				connectableRate);
	}

	public void readFrameTypeConnectionRates(byte frameType) {
		BeaconConfigurationHelper.getInstance().readConnectionRates(this.getDevice(), frameType);
	}

	public void setAdvertisementSettings(float connectableInterval, float inConnInterval, float energySavingInterval) {
		BeaconConfigurationHelper.getInstance().setAdvertisementSettings(this.getDevice(), connectableInterval,
				inConnInterval, energySavingInterval);
	}

	public void readAdvertisementSettings() {
		BeaconConfigurationHelper.getInstance().readAdvertisementSettings(this.getDevice());
	}

	public void disconnect() {
		// Targets the same device as connect, so the device must not be replaced between the two
		// calls.
		BeaconConfigurationHelper.getInstance().disconnect(this.getDevice());
	}

	public void updateFirmware(byte[] firmwareData){
		BeaconConfigurationHelper.getInstance().updateFirmware(this.getDevice(), firmwareData);
	}

	public int getDeviceType(){
		// Returned directly from the helper; the meaning of the int is defined there.
		return BeaconConfigurationHelper.getInstance().getDeviceType(this.getDevice());
	}

	public DefaultSettings getDefaultSettings(){
		// Does not use this beacon's device, so every ConfigurableBeacon returns whatever the
		// shared helper holds.
		return BeaconConfigurationHelper.getInstance().getDefaultSettings();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Adds no fields of its own, so the parcel layout matches Beacon's and subclasses append
		// after it.
		super.writeToParcel(parcel, i);
	}

	public ConfigurableBeacon(Parcel parcel) {
		super(parcel);
	}

	/**
	 * Required so that unparceling yields a ConfigurableBeacon rather than a plain Beacon;
	 * subclasses such as Eddystone declare their own CREATOR.
	 */
	public static final Creator<ConfigurableBeacon> CREATOR = new Creator<ConfigurableBeacon>() {
		public ConfigurableBeacon createFromParcel(Parcel in) {
			return new ConfigurableBeacon(in);
		}

		public ConfigurableBeacon[] newArray(int size) {
			return new ConfigurableBeacon[size];
		}
	};

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
