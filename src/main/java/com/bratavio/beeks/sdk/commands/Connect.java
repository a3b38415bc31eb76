package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.SystemFlags;
import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.interfaces.OnConnectionStateChange;
import com.bratavio.beeks.sdk.interfaces.OnServicesDiscovered;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Connects to a device, discovers its services, and bonds if needed. It broadcasts each stage and
 * bounds both the connect and the bond with timers.
 */
public class Connect extends Command implements OnConnectionStateChange, OnServicesDiscovered{

	/**
	 * The bluetooth adapter.
	 */
	private BluetoothAdapter bluetoothAdapter;


	/**
	 * The bond timer.
	 */
	private Timer bondTimer;

	/**
	 * The timeout.
	 */
	private int timeout;



	/**
	 * The bluetooth device we are trying to connect to.
	 */
	private BluetoothDevice bluetoothDevice;


	private BluetoothGatt bluetoothGatt;


	/**
	 * The connection timer.
	 */
	private Timer connectionTimer;

	/**
	 * Runs on the timer thread if STATE_CONNECTED has not arrived within timeout milliseconds. It
	 * releases the GATT, drops the bond receiver, and interrupts the configuration thread.
	 */
	private TimerTask connectionTimeout = new TimerTask() {
		@Override
		public void run() {

			bluetoothGatt.disconnect();
			bluetoothGatt.close();

			Intent connectionTimeout = new Intent(broadcastActionString);
			connectionTimeout.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CONNECTION_TIMEOUT);
			context.sendBroadcast(connectionTimeout);
			context.unregisterReceiver(bondMessageReceiver);
			beaconConfigurationThread.interrupt();
			connectionTimer.cancel();
		}
	};

	public Connect(BeaconConfigurationThread beaconConfigurationThread, Context context, String actionString) {
		super(beaconConfigurationThread, context, actionString);
	}

	public Connect(BeaconConfigurationThread beaconConfigurationThread, BluetoothAdapter bluetoothAdapter,
			int timeout,  Context context, String actionString) {
		super(beaconConfigurationThread, context, actionString);
		this.bluetoothAdapter = bluetoothAdapter;
		this.timeout = timeout;
	}





	@Override
    public void execute(BluetoothGatt gatt) {
		// Not used in this class or implementation.
		throw new UnsupportedOperationException();
    }

	public void execute(BluetoothDevice bluetoothDevice, BluetoothGattCallback bluetoothGattCallback) {

		SystemFlags.securityMode = SystemFlags.MODE_NO_SECURITY;

		// Register the bond message receiver.
    	IntentFilter bondStateIntentFilter =  new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    	// Registered before connecting so no bond change is missed. It is unregistered on the
    	// connection timeout, bond timeout, bonded and already-bonded paths.
    	context.registerReceiver(bondMessageReceiver, bondStateIntentFilter);

    	// characteristicIsPresent broadcasts through SendBroadcast, so its static context and
    	// action must be set first.
    	SendBroadcast.setActionString(broadcastActionString);
    	SendBroadcast.setContext(context);
		
		this.bluetoothDevice = bluetoothDevice;

		beaconConfigurationThread.setUsingEncryption(false); // Encryption is off on a connect.
		beaconConfigurationThread.subscribeToOnConnectionStateChangeEvent(this);

		// A TimerTask can be scheduled only once, so a second execute on the same instance throws
		// IllegalStateException. The timer starts before connectGatt so a connect that never
		// answers still ends.
		connectionTimer = new Timer();
		connectionTimer.schedule(connectionTimeout, timeout);

		bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
		// The configuration thread stays blocked until the connection is ready or fails.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int connectionState) {

		if (connectionState == BluetoothProfile.STATE_CONNECTED) {

			// Stop connection timer.
			connectionTimer.purge();
			// Cancelling here stops the connection timeout from tearing down a link that has
			// succeeded.
			connectionTimer.cancel();
			connectionTimer = null;


			Intent intent = new Intent(broadcastActionString);
			intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.GATT_CONNECTION_CREATED);
			context.sendBroadcast(intent);

			Intent discoveringServices = new Intent(broadcastActionString);
			discoveringServices.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.STARTED_DISCOVERING_SERVICES);
			context.sendBroadcast(discoveringServices);

			// Later commands use this GATT through the configuration thread.
			beaconConfigurationThread.setGatt(gatt);

			// Subscribing before discoverServices ensures the discovery callback is delivered to
			// this command.
			beaconConfigurationThread.subscribeToOnServicesDiscoveredEvent(this);

			gatt.discoverServices();

		}

		// A disconnect at any stage stops the timers, drops the bond receiver if still registered,
		// closes the GATT and interrupts the thread. The waiting flag is not cleared here.
		if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
			if (connectionTimer != null) {
				connectionTimer.cancel();
				connectionTimer = null;
			}
			if (bondTimer != null) {
				bondTimer.cancel();
			}
			try {
				context.unregisterReceiver(bondMessageReceiver);
			} catch (IllegalArgumentException alreadyUnregistered) {
				// The bonded, already-bonded and timeout paths unregister it first.
			}

			Intent connectionLost = new Intent(broadcastActionString);
			connectionLost.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.GATT_CONNECTION_LOST);
			context.sendBroadcast(connectionLost);
			gatt.close();
			beaconConfigurationThread.interrupt();
		}

	}


	@Override
	public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {

		// Services have been discovered.
		Intent servicesDiscovered = new Intent(broadcastActionString);
		servicesDiscovered.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.SERVICES_DISCOVERED);
		context.sendBroadcast(servicesDiscovered);

		// The result is not used. Each missing characteristic only triggers a broadcast, and
		// bonding proceeds either way.
		hasAllNeededServicesAndCharacteristics();

		if (!isBonded()) {
			// Send the bonding broadcast and initate the bonding.
			Intent bonding = new Intent(broadcastActionString);
			bonding.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BONDING);
			context.sendBroadcast(bonding);

			bondTimer = new Timer();
			// Bonding must finish within 20000 ms, or the link is closed.
			bondTimer.schedule(bondTimeout, 20000);




			// The outcome arrives through bondMessageReceiver, not through a return value.
			bluetoothDevice.createBond();
		}  else {
			// We are already bonded.

			context.unregisterReceiver(bondMessageReceiver);

			Intent connectionIsReady = new Intent(broadcastActionString);
			connectionIsReady.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CONNECTION_IS_READY);
			context.sendBroadcast(connectionIsReady);

			// We are done waiting for something.
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
	}

	/**
	 * Checks if the given device services have all the needed characteristic required for the 
	 * commands to work.
	 * 
	 * @return true, if it has all needed characteristics
	 */
	private boolean hasAllNeededServicesAndCharacteristics() {

		// All four checks always run, so every missing characteristic produces its own broadcast.
		boolean hasAllNeeded = true;

		if (!characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID, UUIDs.STATUS_CHARACTERISTIC_UUID)) {
			hasAllNeeded = false;
		}

		if (!characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID, UUIDs.IO_CHARACTERISTIC_UUID)) {
			hasAllNeeded = false;
		}

		if (!characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID, UUIDs.AUTHENTICATION_CHARACTERISTIC_UUID)) {
			hasAllNeeded = false;
		}

		if (!characteristicIsPresent(UUIDs.LINK_INFO_SERVICE_UUID, UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID)) {
			hasAllNeeded = false;
		}

		return hasAllNeeded;

	}

	/**
	 * Checks if the characteristic is present.
	 * 
	 * @param serviceUUID the service uuid
	 * @param characteristicUUID the characteristic uuid
	 * @return true, if the characteristic is present
	 */
	private boolean characteristicIsPresent(UUID serviceUUID, UUID characteristicUUID) {

		BluetoothGattService bluetoothGattService = bluetoothGatt.getService(serviceUUID);

		if (bluetoothGattService != null) {
			BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
			if (bluetoothGattCharacteristic != null) {
				return true;
			} 
		}

		SendBroadcast.sendNotValidSnfBeaconBroadcastToClient();
		return false;
	}

	/**
	 * A TimerTask called when the bond timer times out.
	 */
	@SuppressWarnings("deprecation")
	private TimerTask bondTimeout = new TimerTask() {
		@Override
		public void run() {
			// On bond timeout the waiting flag is left set, and the thread is interrupted instead.
			context.unregisterReceiver(bondMessageReceiver);
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			beaconConfigurationThread.interrupt();
			bondTimer.cancel();
		}
	};

	/**
	 * The bond message receiver.
	 */
	BroadcastReceiver bondMessageReceiver = new BroadcastReceiver() {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {

			// Intermediate states such as BOND_BONDING and other devices' bonds are ignored. The
			// default of 0 never equals BOND_BONDED.
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (bondState == BluetoothDevice.BOND_BONDED
					&& device.getAddress().equals(bluetoothDevice.getAddress())) {

				context.unregisterReceiver(bondMessageReceiver);

				// Cancelling keeps bondTimeout from closing the GATT after a successful bond.
				bondTimer.purge();
				bondTimer.cancel();

				Intent bondedIntent = new Intent(broadcastActionString);
				bondedIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BONDED);
				context.sendBroadcast(bondedIntent);

				Intent connectionIsReady = new Intent(broadcastActionString);
				connectionIsReady.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CONNECTION_IS_READY);
				context.sendBroadcast(connectionIsReady);

				// We are done waiting for the bond broadcast message.
				beaconConfigurationThread.setWaitingForBleCallback(false);
			}
		}
	};


	/**
	 * Checks if is bonded.
	 * 
	 * @return true, if is bonded
	 */
	private boolean isBonded() {
		Set<BluetoothDevice> pairedDevices;
		boolean bonded = false;

		pairedDevices = bluetoothAdapter.getBondedDevices();

		for (BluetoothDevice device: pairedDevices) {
			// Devices are matched by address, since the bonded set holds separate BluetoothDevice
			// objects.
			if (device.getAddress().equals(bluetoothDevice.getAddress())) {
				bonded = true;
			}
		}
		return bonded;
	}


	
}
