/*
 * Gives an app a single shared front end for configuring Bluetooth beacons through a bound
 * BeaconConfigurationService and its AIDL interface. start() binds the service, and mConnection
 * stores the interface and registers a broadcast receiver once the binding completes. Each command
 * first checks the connected flag and then forwards to the service. Results never come back as
 * return values: the service broadcasts them, and programmerSdkBroadcastReceiver decodes the byte
 * payloads and calls the matching BeaconConfigurationListener method. The connected flag is
 * changed only by those broadcasts, so callers must wait for onConnect before any other command
 * takes effect.
 */
package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.constants.AdvertisementTypes;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.DeviceTypes;
import com.bratavio.beeks.sdk.constants.FirmwareUpdateStatus;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.parameters.AccelerometerParameters;
import com.bratavio.beeks.sdk.parameters.IntervalTxPowerParameters;

import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * One instance is shared through the static field, and start() and getInstance() create it on
 * demand. Since the constructor is the implicit public one, a separately built instance would keep
 * its own connection state.
 */
public class BeaconConfigurationHelper {

	public static final String TAG = BeaconConfigurationHelper.class.getSimpleName();

	/**
	 * True from onServiceConnected until start(), stop() or onServiceDisconnected clears it;
	 * start() and stop() use it to decide whether the receiver is registered and must be removed.
	 */
	private boolean serviceConnected = false;
	/**
	 * The shared instance that start(), getInstance() and the GATT_CONNECTION_LOST_ERROR branch
	 * all work on.
	 */
	private static BeaconConfigurationHelper mBeaconConfigurationHelper = null;
	private boolean registeredReceivers = false;

	/**
	 * The receiver's IntentFilter matches only this action string, so only broadcasts sent with
	 * exactly this action reach onReceive.
	 */
	private String broadcastAction = "key";

	/**
	 * Receives every decoded result; every caller checks it for null first, so results are dropped
	 * without error while it is unset.
	 */
	private BeaconConfigurationListener mBeaconConfigurationListener;
	/**
	 * Replaced by each start() call and used for binding, unbinding and receiver registration, so
	 * receiver calls must use the same context that registered the receiver.
	 */
	private Context mContext;
	/**
	 * Null until onServiceConnected and null again after onServiceDisconnected; while it is null
	 * every command returns without doing anything and without any callback.
	 */
	private IBeaconConfigurationService mIBeaconConfigurationService;
	private BluetoothManager mBluetoothManager;
	/**
	 * Remembered by connect() and connectWithPassword() so the authentication-failed and timeout
	 * branches can disconnect the same device without the caller passing it again.
	 */
	private BluetoothDevice mBluetoothDevice;
	private boolean authenticated = false;

	/**
	 * Set to true only by the CONNECTION_IS_READY and CONNECTION_ALREADY_EXISTS broadcasts, and
	 * cleared by the failure and disconnect broadcasts; it gates every command method below.
	 */
	private boolean connected = false;
	private boolean firmwareUpdating = false;

	/**
	 * Binding is asynchronous, so the service interface and receiver become available only after
	 * mConnection.onServiceConnected runs. A rebind first unregisters the receiver and unbinds
	 * through the old context, because unbindService does not trigger onServiceDisconnected and
	 * nothing else would remove them.
	 */
	public static void start(Context mContext) {
		if (mBeaconConfigurationHelper == null) {
			mBeaconConfigurationHelper = new BeaconConfigurationHelper();
		}
		if (mBeaconConfigurationHelper.isServiceConnected()) {
			mBeaconConfigurationHelper.mContext.unregisterReceiver(mBeaconConfigurationHelper.programmerSdkBroadcastReceiver);
			mBeaconConfigurationHelper.mContext.unbindService(mBeaconConfigurationHelper.mConnection);
			mBeaconConfigurationHelper.setServiceConnected(false);
		}
		mBeaconConfigurationHelper.mContext = mContext;
		final Intent intent = new Intent(mBeaconConfigurationHelper.mContext, BeaconConfigurationService.class);
		mBeaconConfigurationHelper.mContext.bindService(intent, mBeaconConfigurationHelper.mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * The service is both stopped and unbound. The receiver is then removed here by hand, because
	 * unbinding does not call onServiceDisconnected; serviceConnected is the guard that keeps
	 * unregisterReceiver from running twice.
	 */
	public void stop() {
		Intent intent = new Intent(mContext, BeaconConfigurationService.class);
		mContext.stopService(intent);
		mContext.unbindService(mBeaconConfigurationHelper.mConnection);
		if (isServiceConnected()) {
			unregisterReceiver();
			setServiceConnected(false);
		}
	}

	public static BeaconConfigurationHelper getInstance() {
		if (mBeaconConfigurationHelper == null) {
			mBeaconConfigurationHelper = new BeaconConfigurationHelper();
		}
		return mBeaconConfigurationHelper;
	}

	public void setBeaconConfigurationListener(BeaconConfigurationListener mBeaconConfigurationListener) {
		this.mBeaconConfigurationListener = mBeaconConfigurationListener;
	}

	/**
	 * When already connected, onConnect(true, true) is reported at once and the service is not
	 * contacted. Otherwise the outcome arrives later as a CONNECTION_IS_READY, CONNECTION_TIMEOUT
	 * or AUTHENTICATION_FAILED broadcast, and a RemoteException here produces no callback at all.
	 */
	public void connect(BluetoothDevice device, String broadcastString, int timeout) {
		if (connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onConnect(true, true);
			}
		} else {
			mBluetoothDevice = device;
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.connectWithEncryptionUsingDefaultKey(device, broadcastString, timeout);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * A null or empty password falls back to connect() and its default-key path. Otherwise a key
	 * is derived from the password characters through EncryptUtilis.generateKey. Any exception
	 * thrown during derivation or the remote call is caught and ends the attempt without a
	 * callback.
	 */
	public void connectWithPassword(BluetoothDevice device, String broadcastString, String password, int timeout) {
		if (connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onConnect(true, true);
			}
		} else {
			mBluetoothDevice = device;
			if (password != null && !password.isEmpty()) {
				if (mIBeaconConfigurationService != null) {
					try {
						byte[] key = EncryptUtilis.generateKey(password.toCharArray(),
								new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
						mIBeaconConfigurationService.connectWithEncryption(device, broadcastString, timeout, key);
					} catch (Exception e) {
					}
				}
			} else {
				connect(device, broadcastString, timeout);
			}
		}
	}

	/**
	 * Only the PASSWORD_CHANGE broadcast reports whether the change succeeded; this call returns
	 * before the beacon answers.
	 */
	public void setPassword(BluetoothDevice device, String newPassword) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}

		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setPassword(device, newPassword);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Progress and completion arrive as FIRMWARE_UPDATE_PROGRESS, FIRMWARE_UPDATE_DONE or
	 * FIRMWARE_UPDATE_FAILS broadcasts. This method does not set firmwareUpdating itself.
	 */
	public void updateFirmware(BluetoothDevice device, byte[] firmwareData) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.updateFirmware(device, firmwareData);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Builds the alert byte by OR-ing one flag per option: only enable yields the buzzer flag,
	 * only enableLed the LED flag, and both yield both bits. With both false, 0 is still sent,
	 * unlike alert(), which sends nothing in that case.
	 */
	public void enableConnectionLossAlertSpeaker(BluetoothDevice device, boolean enable, boolean enableLed) {

		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			byte alert = 0;
			if (enable) {
				alert = (byte) (alert | CombinedServiceValue.ALERT_LEVEL_BUZZER_ONLY);
			}
			if (enableLed) {
				alert = (byte) (alert | CombinedServiceValue.ALERT_LEVEL_LED_ONLY);
			}
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setAlertForLinkLoss(device, alert);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Picks exactly one of three alert levels, giving the combined level priority. When neither
	 * option is set, alertLevel stays 0 and the service is not called, so no broadcast or callback
	 * follows.
	 */
	public void alert(BluetoothDevice device, boolean enableLed, boolean enableSpeaker) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			byte alertLevel = 0;
			if (enableLed && enableSpeaker) {
				alertLevel = CombinedServiceValue.ALERT_LEVEL_BOTH_LED_AND_BUZZER;
			} else if (enableLed) {
				alertLevel = CombinedServiceValue.ALERT_LEVEL_LED_ONLY;
			} else if (enableSpeaker) {
				alertLevel = CombinedServiceValue.ALERT_LEVEL_BUZZER_ONLY;
			}
			if (alertLevel != 0) {
				if (mIBeaconConfigurationService != null) {
					try {
						mIBeaconConfigurationService.setAlert(device, alertLevel);
					} catch (RemoteException e) {
					}
				}
			}
		}
	}

	/**
	 * The reply comes back as a CON_SETTINGS broadcast and is routed to onReadConnectionSettings.
	 */
	public void readConnectionSettings(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getConnectionSettings(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * No branch of the receiver shown here handles a battery broadcast, so any result depends on a
	 * broadcast type that is matched elsewhere.
	 */
	public void readBatteryPercentage(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getBatteryPercentage(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the TEMPERATURE branch of the receiver.
	 */
	public void readTemperature(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getTemperature(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Writes the UUID as 16 bytes in ByteBuffer's default big-endian order, most significant long
	 * first; the BEACON_ADV_UUID branch reads it back in the same order after a two-byte prefix.
	 * uuid must be non-null, since only RemoteException is caught here.
	 */
	public void setIBeaconUUID(BluetoothDevice device, UUID uuid) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					// A buffer of exactly 16 bytes holds the two longs with no spare room.
					ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
					bb.putLong(uuid.getMostSignificantBits());
					bb.putLong(uuid.getLeastSignificantBits());
					mIBeaconConfigurationService.setIBeaconUuid(device, bb.array());
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the BEACON_ADV_UUID branch.
	 */
	public void readIBeaconUUID(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getIBeaconUUID(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The ints are forwarded unchanged. The read side masks each value to 16 bits, so only the
	 * range 0 to 65535 comes back as it was sent.
	 */
	public void setIBeaconMajorMinor(BluetoothDevice device, int major, int minor) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setMajorMinor(device, major, minor);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the BEACON_ADV_MAJOR_MINOR branch as two unsigned 16-bit values.
	 */
	public void readIBeaconMajorMinor(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getMajorMinor(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Packs namespace and then instanceId into one 16-byte block. The read side splits that block
	 * at byte 10, so the pair is expected to be 10 and 6 bytes long. Shorter arrays leave trailing
	 * zeros. Together they must not exceed 16 bytes, because the BufferOverflowException from
	 * put() is not caught here.
	 */
	public void setEddystoneUID(BluetoothDevice device, byte[] namespace, byte[] instanceId) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
					bb.put(namespace);
					bb.put(instanceId);
					mIBeaconConfigurationService.setEddystoneBeaconUID(device, bb.array());
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the BEACON_ADV_EDDYSTONE_UID branch.
	 */
	public void readEddystoneUID(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getEddystoneBeaconUID(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The string is passed to the service unchanged; the read side rebuilds it from raw bytes.
	 */
	public void setEddystoneURL(BluetoothDevice device, String url) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setEddystoneBeaconURL(device, url);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the BEACON_ADV_EDDYSTONE_URL branch.
	 */
	public void readEddystoneURL(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getEddystoneBeaconURL(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the STATUS branch, which reports battery, temperature and revision
	 * together.
	 */
	public void readDeviceStatus(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getStatus(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * All values are forwarded to the service as raw bytes; this method does no range checking or
	 * scaling.
	 */
	public void setCycleTxPower(BluetoothDevice device, byte advType, byte normalInterleave,
			byte normalTransmitPowerLevel, byte energySavingInterleave, byte energySavingTransmitPowerLevel) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setCycleTxPower(device, advType, normalInterleave, normalTransmitPowerLevel, energySavingInterleave, energySavingTransmitPowerLevel);
				} catch (RemoteException e) {
				}
			}
		}

	}

	/**
	 * The rates are floats here, while the BEACON_ADV_TX_INTERVAL reply reports them as raw 16-bit
	 * counts divided by 1600, so the service is responsible for converting them before they reach
	 * the beacon.
	 */
	public void setIntervalTxPower(BluetoothDevice device, byte txEnergySave, byte txStandard,
			float advEnergySaveRate, float advStandardRate, byte frameType) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setIntervalTxPower(device, txEnergySave, txStandard,
							advEnergySaveRate, advStandardRate, frameType);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the BEACON_ADV_TX_INTERVAL branch, with the frame byte echoed back
	 * as advType.
	 */
	public void readIntervalTxPower(BluetoothDevice device, byte frame) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.readIntervalTxPower(device, frame);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The nine bytes are forwarded in the order they are received; the answer is expected as an
	 * ACCEL_CONFIG or MOTION_CONFIGURATION broadcast.
	 */
	public void setAccelConfig(BluetoothDevice device, byte enableFlags, byte motionCfg, byte motionThr,
			byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setAccelConfig(device, enableFlags, motionCfg, motionThr, motionDbn,
							transCfg, transThr, transDbn, rateCfg, advCycle);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Flattens both parameter objects into one service call with the interval and TX power values
	 * first, then the accelerometer fields. Both objects must be non-null, because a
	 * NullPointerException from the getters is not a RemoteException and is not caught.
	 */
	public void configureAccelerometer(BluetoothDevice device, IntervalTxPowerParameters intervalTxPowerParameters,
			AccelerometerParameters accelerometerParameters) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.configureAccelerometer(device,
							intervalTxPowerParameters.getTxEnergySaving(),
							intervalTxPowerParameters.getTxStandard(),
							intervalTxPowerParameters.getAdvRateEnergySaving(),
							intervalTxPowerParameters.getAdvRateStandard(),
							intervalTxPowerParameters.getAdvertisementType(),
							accelerometerParameters.getEnableFlags(),
							accelerometerParameters.getMotionCfg(),
							accelerometerParameters.getMotionThr(),
							accelerometerParameters.getMotionDbn(),
							accelerometerParameters.getTransCfg(),
							accelerometerParameters.getTransThr(),
							accelerometerParameters.getTransDbn(),
							accelerometerParameters.getRateCfg(),
							accelerometerParameters.getAdvCycle());

				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The trailing zero byte is a fixed fifth argument that every connection-rate setter sends.
	 * Any exception is caught here, not just RemoteException.
	 */
	public void setConnectionRates(byte advertisementType, BluetoothDevice device, byte disconnectedRate,
			byte connectedRate) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setAdvRspTypes(device, advertisementType, disconnectedRate,
							connectedRate, (byte) 0x00);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Same as setConnectionRates with the advertisement type fixed to the Eddystone URL constant.
	 */
	public void setEddystoneURLBeaconConnectionRates(BluetoothDevice device, byte disconnectedRate, byte connectedRate) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					byte advertisementType = AdvertisementTypes.BCN_ADV_TYPE_EDDYSTONE_URL;
					mIBeaconConfigurationService.setAdvRspTypes(device, advertisementType, disconnectedRate,
							connectedRate, (byte) 0x00);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Same as setConnectionRates with the advertisement type fixed to the Eddystone UID constant.
	 */
	public void setEddystoneUIDBeaconConnectionRates(BluetoothDevice device, byte disconnectedRate, byte connectedRate) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					byte advertisementType = AdvertisementTypes.BCN_ADV_TYPE_EDDYSTONE_UID;
					mIBeaconConfigurationService.setAdvRspTypes(device, advertisementType, disconnectedRate,
							connectedRate, (byte) 0x00);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Same as setConnectionRates with the advertisement type fixed to the iBeacon constant.
	 */
	public void setIBeaconConnectionRates(BluetoothDevice device, byte disconnectedRate, byte connectedRate) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					byte advertisementType = AdvertisementTypes.BCN_ADV_TYPE_IBEACON;
					mIBeaconConfigurationService.setAdvRspTypes(device, advertisementType, disconnectedRate,
							connectedRate, (byte) 0x00);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Same as setConnectionRates with the advertisement type fixed to the sBeacon constant.
	 */
	public void setSBeaconConnectionRates(BluetoothDevice device, byte disconnectedRate, byte connectedRate) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					byte advertisementType = AdvertisementTypes.BCN_ADV_TYPE_SBEACON_V2;
					mIBeaconConfigurationService.setAdvRspTypes(device, advertisementType, disconnectedRate,
							connectedRate, (byte) 0x00);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the BEACON_ADV_RSP branch, which reports frame type, connected rate
	 * and disconnected rate.
	 */
	public void readConnectionRates(BluetoothDevice device, byte advertisementType) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.getAdvRspTypes(device, advertisementType);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * The reply is decoded in the ADV_SETTINGS branch and goes to onReadAdvertisementSettings.
	 */
	public void readAdvertisementSettings(BluetoothDevice device) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.readAdvertisementSettings(device);
				} catch (RemoteException e) {
				}
			}
		}
	}

	public void setAdvertisementSettings(BluetoothDevice device, float disconnectedRate, float disconnectedTimeOut,
			float energySave) {
		if (!connected) {
			if (mBeaconConfigurationListener != null) {
				mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
			}
		} else {
			if (mIBeaconConfigurationService != null) {
				try {
					mIBeaconConfigurationService.setAdvertisementSettings(device, disconnectedRate, disconnectedTimeOut,
							energySave);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Unlike the other commands, this one ignores the connected flag, so the receiver can call it
	 * after clearing that flag. The listener hears about the result only through a later
	 * disconnect broadcast.
	 */
	public void disconnect(BluetoothDevice device) {
		if (mIBeaconConfigurationService != null) {
			try {
				Log.e("Helper", "Disconecting");
				mIBeaconConfigurationService.disconnect(device);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Returns what the service's getBatteryType reports. Without a bound service, or when the
	 * remote call fails, the result is DeviceTypes.UNKNOWN.
	 */
	public int getDeviceType(BluetoothDevice device) {
		int type = DeviceTypes.UNKNOWN;
		if (mIBeaconConfigurationService != null) {
			try {
				type = mIBeaconConfigurationService.getBatteryType(device);
			} catch (RemoteException e) {
				return DeviceTypes.UNKNOWN;
			}
		}
		return type;
	}

	/**
	 * Returns null both while no service is bound and when the remote call fails, so a null result
	 * does not tell the caller which of the two happened.
	 */
	public DefaultSettings getDefaultSettings() {
		if (mIBeaconConfigurationService != null) {
			try {
				return mIBeaconConfigurationService.getDefaultSettings();
			} catch (RemoteException e) {
				return null;
			}
		}
		return null;

	}

	/**
	 * The receiver is registered before serviceConnected becomes true, so it is already in place
	 * whenever start() or stop() check the flag and unregister it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mIBeaconConfigurationService = IBeaconConfigurationService.Stub.asInterface(service);
			registerReceiver();
			setServiceConnected(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Reached only when the service process goes away unexpectedly, not on unbind; the
			// interface is cleared so that later commands become no-ops.
			unregisterReceiver();
			setServiceConnected(false);
			mIBeaconConfigurationService = null;
		}
	};

	/**
	 * From Android 13 (TIRAMISU) on, dynamically registered receivers must declare whether they
	 * are exported. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Earlier versions
	 * use the two-argument overload.
	 */
	private void registerReceiver() {
		registeredReceivers = true;
		IntentFilter sdkIntentFilter = new IntentFilter(broadcastAction);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(programmerSdkBroadcastReceiver, sdkIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(programmerSdkBroadcastReceiver, sdkIntentFilter);
		}
	}

	/**
	 * Must be called only while the receiver is registered, because Context.unregisterReceiver
	 * throws IllegalArgumentException for an unknown receiver; callers guard it with
	 * serviceConnected.
	 */
	private void unregisterReceiver() {
		registeredReceivers = false;
		mContext.unregisterReceiver(programmerSdkBroadcastReceiver);
	}

	/**
	 * Runs on the main thread, because it is registered without a Handler, so every listener
	 * callback arrives there.
	 */
	private BroadcastReceiver programmerSdkBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Intents without an INTENT_TYPE extra skip the switch but still reach the
			// connection-lost check at the end.
			if (intent.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE) != null) {
				// Chooses between the set and read callbacks of each branch; when the extra is
				// absent the intent counts as a read.
				boolean setOperation = intent.getBooleanExtra(BroadcastIntentKey.SET_OPERATION, false);
				switch ((BroadcastIntentType) intent.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE)) {
					case TEMPERATURE: {
						float temperature = 0;
						byte[] value;
						try{
							// A missing RETURNING_COMMAND_CORRECT extra counts as success here and
							// in most branches, unlike PASSWORD_CHANGE.
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								value = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (value != null) {
									ByteBuffer bb = ByteBuffer.wrap(value);
									bb.get();
									// Absolute read of bytes 2 and 3 in big-endian order,
									// independent of the buffer position. Example: 0x00,0x64 gives
									// 100, and 0.25 * 100 reports 25.0. A payload shorter than 4
									// bytes throws and ends in onFailedToReadTemperature.
									short temp = bb.getShort(2);
									temperature = (float) (0.25 * temp);
									if (mBeaconConfigurationListener != null) {
										mBeaconConfigurationListener.onReadTemperature(temperature);
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										mBeaconConfigurationListener.onFailedToReadTemperature();
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									mBeaconConfigurationListener.onFailedToReadTemperature();
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								mBeaconConfigurationListener.onFailedToReadTemperature();
							}
						}
						break;
					}
					case CON_SETTINGS: {
						byte[] values;
						try{
							int smallestAcceptableInterval = -1;
							int highestAcceptableInterval = -1;
							int connectionLatency = -1;
							int connectionLostTimeout = -1;
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								// The byte array is only checked for presence; the four numbers
								// come from separate int extras and are -1 whenever an extra is
								// missing.
								if (values != null) {
									smallestAcceptableInterval = intent.getIntExtra(BroadcastIntentKey.SMALLEST_ACCEPTABLE_INTERVAL, -1);
									highestAcceptableInterval = intent.getIntExtra(BroadcastIntentKey.HIGHEST_ACCEPTABLE_INTERVAL, -1);
									connectionLatency = intent.getIntExtra(BroadcastIntentKey.CONNECTION_LATENCY, -1);
									connectionLostTimeout = intent.getIntExtra(BroadcastIntentKey.CONNECTION_LOST_TIMEOUT, -1);
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onReadConnectionSettings(smallestAcceptableInterval, highestAcceptableInterval, connectionLatency, connectionLostTimeout);
										} else {
											mBeaconConfigurationListener.onSetConnectionSettings(smallestAcceptableInterval, highestAcceptableInterval, connectionLatency, connectionLostTimeout);
										}
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onFailedToReadConnectionSettings();
										} else {
											mBeaconConfigurationListener.onFailedToSetConnectionSettings();
										}
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if (!setOperation) {
										mBeaconConfigurationListener.onFailedToReadConnectionSettings();
									} else {
										mBeaconConfigurationListener.onFailedToSetConnectionSettings();
									}
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if (!setOperation) {
									mBeaconConfigurationListener.onFailedToReadConnectionSettings();
								} else {
									mBeaconConfigurationListener.onFailedToSetConnectionSettings();
								}
							}
						}

						break;
					}
					case ADV_SETTINGS: {
						byte[] values;
						try{
							float disconnectedAdvertisementRate = -1;
							float disconnectedAdvertisementTimeOut = -1;
							float energySaveTimeOut = -1;
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									// Little-endian layout: byte 0 and the short at 1 are skipped,
									// the short at 3 is the interval, the short at 5 is skipped,
									// the short at 7 is a count and the int at 9 is a threshold.
									// That makes 13 bytes in all; a shorter payload throws and
									// goes to the failure callback.
									ByteBuffer bb = ByteBuffer.wrap(values);
									bb.order(ByteOrder.LITTLE_ENDIAN);
									bb.get();
									bb.getShort();
									// Read as a signed short, so raw values above 32767 arrive
									// negative; this branch does not mask them the way
									// BEACON_ADV_TX_INTERVAL does.
									int slaveAdvInterval = bb.getShort();
									// Example: interval 1600 gives a rate of 1600 / 800 = 2.0.
									disconnectedAdvertisementRate = slaveAdvInterval / 800f;
									bb.getShort();
									// The count is scaled by the interval before dividing. With
									// count 10 and interval 1600: 10 * 1600 / 800 = 20.0.
									disconnectedAdvertisementTimeOut = (bb.getShort() * slaveAdvInterval) / 800f;
									int engSavingThreshold = bb.getInt();
									// Example: a threshold of 8000 gives 8000 / 800 = 10.0.
									energySaveTimeOut = engSavingThreshold / 800f;
									if (mBeaconConfigurationListener != null) {
										if (setOperation) {
											mBeaconConfigurationListener.onSetAdvertisementSettings(
													disconnectedAdvertisementRate, disconnectedAdvertisementTimeOut,
													energySaveTimeOut);
										} else {
											mBeaconConfigurationListener.onReadAdvertisementSettings(
													disconnectedAdvertisementRate, disconnectedAdvertisementTimeOut,
													energySaveTimeOut);
										}
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
										} else {
											mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
										}
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if (!setOperation) {
										mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
									} else {
										mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
									}
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if (!setOperation) {
									mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
								} else {
									mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
								}
							}
						}
						break;
					}
					case FIRMWARE_UPDATE_DONE: {
						if (mBeaconConfigurationListener != null) {
							// Completion is reported through the progress callback with the value
							// pinned at 100.0.
							mBeaconConfigurationListener.onUpdateFirmware(100.0);
						}
						break;
					}
					case FIRMWARE_UPDATE_PROGRESS: {
						if (mBeaconConfigurationListener != null) {
							// The progress value travels as a double extra, unlike most results,
							// which arrive as byte arrays; a missing extra reports 0.
							mBeaconConfigurationListener.onUpdateFirmware(intent.getDoubleExtra(BroadcastIntentKey.RETURNING_VALUE, 0));
						}
						break;
					}
					case FIRMWARE_UPDATE_FAILS: {
						if (mBeaconConfigurationListener != null) {
							// The status code is an int extra, and
							// FirmwareUpdateStatus.ERR_PARAMETER is reported when it is missing.
							mBeaconConfigurationListener.onFailedToUpdateFirmware(intent.getIntExtra(BroadcastIntentKey.RETURNING_VALUE, FirmwareUpdateStatus.ERR_PARAMETER));
						}
						break;
					}
					// Only set operations produce a callback; a successful read is logged as hex
					// and never reaches the listener.
					case MOTION_CONFIGURATION: {
						byte[] values;
						try{
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									if (mBeaconConfigurationListener != null) {
										if(setOperation)
											mBeaconConfigurationListener.onSetAccelerometerConfiguration();
									}
									Log.e("Accel", EncryptUtilis.b2hexString(values, 0, values.length, ",0x"));

								} else {
									if (mBeaconConfigurationListener != null) {
										if(setOperation)
											mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if(setOperation)
										mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if(setOperation)
									mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
							}
						}
						break;
					}
					// Handled the same way as MOTION_CONFIGURATION: only set operations reach the
					// listener, and the payload is only logged.
					case ACCEL_CONFIG: {
						byte[] values;
						try{
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									if (mBeaconConfigurationListener != null) {
										if(setOperation)
											mBeaconConfigurationListener.onSetAccelerometerConfiguration();
									}
									Log.e("Accel", EncryptUtilis.b2hexString(values, 0, values.length, ",0x"));

								} else {
									if (mBeaconConfigurationListener != null) {
										if(setOperation)
											mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if(setOperation)
										mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if(setOperation)
									mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
							}
						}
						break;
					}
					case STATUS: {
						byte[] values;
						try{
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									// Little-endian layout with absolute reads at offsets 1, 2 and
									// 17, so the payload must hold at least 19 bytes; otherwise
									// the read throws and onFailedToReadDeviceStatus is called.
									ByteBuffer bb = ByteBuffer.wrap(values);
									bb.order(ByteOrder.LITTLE_ENDIAN);
									// The byte is signed, so raw values above 127 turn negative
									// before scaling.
									float battery = bb.get(1);
									// Example: raw byte 50 gives 50 * 10 + 2600 = 3100, and the
									// next line scales that to 3.1.
									battery = (battery * 10) + 2600;
									battery *= 0.001f;
									// Little-endian here, while the TEMPERATURE branch reads the
									// same offset big-endian. Example: bytes 0x64,0x00 give 100,
									// which reports 25.0.
									short temp = bb.getShort(2);
									float temperature = (float) (0.25 * temp);
									short revision = bb.getShort(17);

									if (mBeaconConfigurationListener != null) {
										mBeaconConfigurationListener.onReadDeviceStatus(battery, temperature, revision);
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										mBeaconConfigurationListener.onFailedToReadDeviceStatus();
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									mBeaconConfigurationListener.onFailedToReadDeviceStatus();
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								mBeaconConfigurationListener.onFailedToReadDeviceStatus();
							}
						}
						break;
					}
					// Reported as onConnect(true, false), and the device saved by connect() is
					// then disconnected.
					case AUTHENTICATION_FAILED: {
						connected = false;
						if (mBeaconConfigurationListener != null) {
							mBeaconConfigurationListener.onConnect(true, false);
						}
						disconnect(mBluetoothDevice);
						break;
					}
					// Reported as onConnect(false, false), after which the saved device is
					// disconnected.
					case CONNECTION_TIMEOUT: {
						connected = false;
						if (mBeaconConfigurationListener != null) {
							mBeaconConfigurationListener.onConnect(false, false);
						}
						disconnect(mBluetoothDevice);
						break;
					}
					// Treated exactly like CONNECTION_IS_READY: commands are unblocked and
					// onConnect(true, true) is reported.
					case CONNECTION_ALREADY_EXISTS: {
						connected = true;
						if (mBeaconConfigurationListener != null) {
							mBeaconConfigurationListener.onConnect(true, true);
						}
						break;
					}
					// The only way, together with the case above, that connected becomes true and
					// the command methods stop rejecting calls.
					case CONNECTION_IS_READY: {
						connected = true;
						if (mBeaconConfigurationListener != null) {
							mBeaconConfigurationListener.onConnect(true, true);
						}
						break;
					}
					case DISCONNECTED_FROM_GATT_SERVER: {
						Log.e(TAG, "-> Disconnecting");
						connected = false;
						if (mBeaconConfigurationListener != null) {
							mBeaconConfigurationListener.onDisconnect();
						} else {
							Log.e(TAG, "Cannot notify onDisconnect BeaconConfigurationListener is not registered");
						}
						break;
					}
					case GATT_CONNECTION_LOST: {
						Log.e(TAG, "-> Disconnecting");
						connected = false;
						if (mBeaconConfigurationListener != null) {
							mBeaconConfigurationListener.onDisconnect();
						}
						break;
					}
					// Always reports onDisconnect. Before that it reports onConnect(true, false)
					// only when the AUTHENTICATED extra is false or missing, and only when a
					// listener is set. The local authenticated variable hides the field of the
					// same name, and the field stays unchanged.
					case GATT_CONNECTION_LOST_ERROR: {
						connected = false;
						if (mBeaconConfigurationListener != null) {
							boolean authenticated = intent.getBooleanExtra("AUTHENTICATED", false);
							if (!authenticated) {
								Log.e(TAG, "-> Connecting");
								if (mBeaconConfigurationListener != null) {
									mBeaconConfigurationListener.onConnect(true, false);
								}
							}
						} else {
							Log.e(TAG, "Cannot notify onConnect BeaconConfigurationListener is not registered");
						}
						Log.e(TAG, "-> Disconnecting");
						if (mBeaconConfigurationListener != null) {
							mBeaconConfigurationListener.onDisconnect();
						} else {
							Log.e(TAG, "Cannot notify onDisconnect BeaconConfigurationListener is not registered");
						}
						// Goes through the singleton rather than this, which reaches the same
						// object whenever this instance was created by start() or getInstance().
						BeaconConfigurationHelper.getInstance().setFirmwareUpdating(false);
						break;
					}
					case BEACON_ADV_TX_INTERVAL: {
						byte[] values;
						try{
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									Log.e("Tx Native Order", EncryptUtilis.b2hexString(values, 0, values.length, ",0x"));
									// Little-endian layout: a two-byte prefix, advType at 2, the
									// standard interval short at 3, standard TX at 5, the
									// energy-saving interval short at 6 and energy-saving TX at 8.
									// That is 9 bytes in all; a shorter payload throws and goes to
									// the failure callback.
									ByteBuffer bb = ByteBuffer.wrap(values);
									bb.order(ByteOrder.LITTLE_ENDIAN);
									// array() returns the same backing array and byte order does
									// not move bytes, so the second log line shows the same bytes
									// as the first.
									values = bb.array();
									Log.e("Tx Native Order", EncryptUtilis.b2hexString(values, 0, values.length, ",0x"));
									bb.getShort();
									byte advType = bb.get();
									// Locale.US fixes the decimal separator to a dot, so
									// Float.parseFloat can read the formatted text back on devices
									// whose locale uses a comma.
									final DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
									df.setRoundingMode(RoundingMode.HALF_UP);
									short advIntervalStandard = bb.getShort();
									// Example: raw 0x0640 = 1600 gives 1600 / 1600 = 1.0.
									float advRateStandard = (float) advIntervalStandard / (float) 1600.0;

									// read the interval as unsigned
									if (advIntervalStandard < 0) {
										// Masking recovers the unsigned value. Example: bytes
										// 0xA0,0x8C are read as -29536, masked to 36000, and 36000
										// / 1600 = 22.5.
										advRateStandard = (float) (advIntervalStandard & 0xFFFF) / (float) 1600.0;
									}
									// Rounds to one decimal place with HALF_UP. Example: 0.53125
									// becomes 0.5 and 0.5625 becomes 0.6.
									advRateStandard = Float.parseFloat(df.format(advRateStandard));
									byte txStandard = bb.get();

									short advIntervalEnergy = bb.getShort();
									float advRateEnergySaving = (float) advIntervalEnergy / (float) 1600.0;

									if (advIntervalEnergy < 0) {
										advRateEnergySaving = (float) (advIntervalEnergy & 0xFFFF) / (float) 1600.0;
									}
									advRateEnergySaving = Float.parseFloat(df.format(advRateEnergySaving));
									byte txEnergy = bb.get();
									if (mBeaconConfigurationListener != null) {
										if (setOperation) {
											mBeaconConfigurationListener.onSetFrameTypeIntervalTxPower(txEnergy, txStandard, advType,
													advRateEnergySaving, advRateStandard);
										} else {
											mBeaconConfigurationListener.onReadFrameTypeIntervalTxPower(txEnergy, txStandard, advType, advRateEnergySaving, advRateStandard);
										}
										// Returning here skips the connection-lost check at the
										// end of onReceive for successful interval replies that
										// reach a listener.
										return;
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
										} else {
											mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
										}
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if (!setOperation) {
										mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
									} else {
										mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
									}
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if (!setOperation) {
									mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
								} else {
									mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
								}
							}
						}
						break;
					}
					case BEACON_ADV_RSP: {
						byte[] values;
						try{
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									// Default big-endian order has no effect here, because only
									// single bytes are read: the prefix at 0–1, frame type at 2,
									// disconnected rate at 3, a skipped byte at 4 and connected
									// rate at 5.
									ByteBuffer bb = ByteBuffer.wrap(values);

									bb.getShort();
									byte frameType = bb.get();
									final byte disconnectedRate = bb.get();
									bb.get();
									byte connectedRate = bb.get();
									if (mBeaconConfigurationListener != null) {
										if(setOperation) {
											// The listener receives the connected rate before the
											// disconnected rate, which is the reverse of the
											// argument order in the setters.
											mBeaconConfigurationListener.onSetFrameTypeConnectionRates(frameType, connectedRate, disconnectedRate);
										}else{
											mBeaconConfigurationListener.onReadFrameTypeConnectionRates(frameType, connectedRate, disconnectedRate);
										}
										// Like the interval branch, this return skips the trailing
										// connection-lost check.
										return;
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
										} else {
											mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
										}
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if (!setOperation) {
										mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
									} else {
										mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
									}
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if (!setOperation) {
									mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
								} else {
									mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
								}
							}
						}
						break;
					}
					case BEACON_ADV_UUID: {
						byte[] values;
						try {
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									// Big-endian layout: a two-byte prefix followed by two longs,
									// 18 bytes in all, which mirrors how setIBeaconUUID packs the
									// value.
									ByteBuffer bb = ByteBuffer.wrap(values);
									bb.getShort();
									long high = bb.getLong();
									long low = bb.getLong();
									UUID uuid = new UUID(high, low);
									if (mBeaconConfigurationListener != null) {
										if (setOperation) {
											mBeaconConfigurationListener.onSetIBeaconUUID(uuid);
										} else {
											mBeaconConfigurationListener.onReadIBeaconUUID(uuid);
										}
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
										} else {
											mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
										}
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if (!setOperation) {
										mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
									} else {
										mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
									}
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if (!setOperation) {
									mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
								} else {
									mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
								}
							}
						}
						break;
					}
					case BEACON_ADV_MAJOR_MINOR: {
						byte[] values;
						try {
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									ByteBuffer bb = ByteBuffer.wrap(values);

									bb.getShort();
									// Masking yields unsigned values. Example: bytes 0xFF,0xFF
									// give 65535 instead of -1.
									int major = bb.getShort() & 0xFFFF;
									int minor = bb.getShort() & 0xFFFF;
									if (mBeaconConfigurationListener != null) {
										if (setOperation) {
											mBeaconConfigurationListener.onSetIBeaconMajorAndMinor(major, minor);
										} else {
											mBeaconConfigurationListener.onReadIBeaconMajorAndMinor(major, minor);
										}
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
										} else {
											mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
										}
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if (!setOperation) {
										mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
									} else {
										mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
									}
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if (!setOperation) {
									mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
								} else {
									mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
								}
							}
						}

						break;
					}
					case BEACON_ADV_EDDYSTONE_UID: {
						byte[] values;
						try {
							byte[] namespace = new byte[10];
							byte[] instanceId = new byte[6];
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									ByteBuffer bb = ByteBuffer.wrap(values);
									// A 26-byte payload carries the 16-byte UID from offset 8; any
									// other length is read from offset 1 and must hold at least 17
									// bytes, otherwise arraycopy throws and the failure callback
									// runs.
									if (values.length == 26) {
										byte[] uid = new byte[16];
										System.arraycopy(values, 8, uid, 0, 16);
										// The first 10 bytes become the namespace and the last 6
										// the instance id, which mirrors the packing in
										// setEddystoneUID.
										System.arraycopy(uid, 0, namespace, 0, 10);
										System.arraycopy(uid, 10, instanceId, 0, 6);
									} else {
										byte[] uid = new byte[16];
										System.arraycopy(values, 1, uid, 0, 16);
										System.arraycopy(uid, 0, namespace, 0, 10);
										System.arraycopy(uid, 10, instanceId, 0, 6);
									}
									if (mBeaconConfigurationListener != null) {
										if (setOperation) {
											mBeaconConfigurationListener.onSetEddystoneUID(namespace, instanceId);
										} else {
											mBeaconConfigurationListener.onReadEddystoneUID(namespace, instanceId);
										}
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onFailedToReadEddystoneUID();
										} else {
											mBeaconConfigurationListener.onFailedToSetEddystoneUID();
										}
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if (!setOperation) {
										mBeaconConfigurationListener.onFailedToReadEddystoneUID();
									} else {
										mBeaconConfigurationListener.onFailedToSetEddystoneUID();
									}
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if (!setOperation) {
									mBeaconConfigurationListener.onFailedToReadEddystoneUID();
								} else {
									mBeaconConfigurationListener.onFailedToSetEddystoneUID();
								}
							}
						}
						break;
					}
					case BEACON_ADV_EDDYSTONE_URL: {
						byte[] values;
						try {
							if (intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
									true)) {
								values = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
								if (values != null) {
									if (mBeaconConfigurationListener != null) {
										if (setOperation) {
											// Every payload byte is decoded with the platform
											// default charset, with no length or terminator
											// handling.
											mBeaconConfigurationListener.onSetEddystoneURL(new String(values));
										} else {
											mBeaconConfigurationListener.onReadEddystoneURL(new String(values));
										}
									}
								} else {
									if (mBeaconConfigurationListener != null) {
										if (!setOperation) {
											mBeaconConfigurationListener.onFailedToReadEddystoneURL();
										} else {
											mBeaconConfigurationListener.onFailedToSetEddystoneURL();
										}
									}
								}
							} else {
								if (mBeaconConfigurationListener != null) {
									if (!setOperation) {
										mBeaconConfigurationListener.onFailedToReadEddystoneURL();
									} else {
										mBeaconConfigurationListener.onFailedToSetEddystoneURL();
									}
								}
							}
						} catch (Exception ex) {
							if (mBeaconConfigurationListener != null) {
								if (!setOperation) {
									mBeaconConfigurationListener.onFailedToReadEddystoneURL();
								} else {
									mBeaconConfigurationListener.onFailedToSetEddystoneURL();
								}
							}
						}
						break;
					}
					case PASSWORD_CHANGE: {
						if (mBeaconConfigurationListener != null) {
							// Unlike the other branches, a missing RETURNING_COMMAND_CORRECT extra
							// is reported as a failed change.
							boolean commandCorrect = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
							mBeaconConfigurationListener.onSetPassword(commandCorrect);
						}
						break;
					}
				}
			}
			// Runs for every intent unless a branch returned early. A value under
			// CONNECTION_LOST_TIMEOUT that is not a BroadcastIntentType makes the cast throw, and
			// the catch then swallows it, so no disconnect is reported for that intent.
			try {

				if ((BroadcastIntentType) intent.getSerializableExtra(BroadcastIntentKey.CONNECTION_LOST_TIMEOUT) != null) {
					Log.e(TAG, "-> Disconnecting");
					connected = false;
					if (mBeaconConfigurationListener != null) {
						mBeaconConfigurationListener.onDisconnect();
					}
				}
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * Logs every extra of an intent; byte-array extras are logged twice, once with their contents
	 * and once through their default string form.
	 */
	private void dumpIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (bundle.get(key) instanceof byte[]) {
					Log.e("Byte[]", "[" + key + "=" + Arrays.toString((byte[]) bundle.get(key)) + "]");
				}
				Log.e("Data", "[" + key + "=" + bundle.get(key) + "]");
			}
		}
	}

	public boolean isServiceConnected() {
		return serviceConnected;
	}

	public void setServiceConnected(boolean serviceConnected) {
		this.serviceConnected = serviceConnected;
	}

	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	public BluetoothManager getBluetoothManager() {
		return mBluetoothManager;
	}

	public void setBluetoothManager(BluetoothManager mBluetoothManager) {
		this.mBluetoothManager = mBluetoothManager;
	}

	/**
	 * The receiver does not set this field, because its GATT_CONNECTION_LOST_ERROR branch uses a
	 * local variable of the same name, so the value reflects only setAuthenticated calls.
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isFirmwareUpdating() {
		return firmwareUpdating;
	}

	/**
	 * Cleared by the receiver on GATT_CONNECTION_LOST_ERROR; otherwise changed only by callers of
	 * this setter.
	 */
	public void setFirmwareUpdating(boolean firmwareUpdating) {
		this.firmwareUpdating = firmwareUpdating;
	}

	/**
	 * Reflects the last connection broadcast that was received, not a live query of the service or
	 * the device.
	 */
	public boolean isConnected() {
		return connected;
	}
}
