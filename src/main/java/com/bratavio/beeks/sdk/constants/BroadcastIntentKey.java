/*
 * String keys for the extras of broadcast Intents, each a constant under one shared namespace
 * prefix. A sender and a receiver match only when both use the same constant. TemperatureLog and
 * UserAdvKey put the three envelope keys INTENT_TYPE, RETURNING_COMMAND_CORRECT and
 * RETURNING_VALUE on every reply they broadcast. The keys after those three name separate values.
 */
package com.bratavio.beeks.sdk.constants;

/**
 * Contains strings used as extra keys in Intents sent to and read by BroadcastReceivers
 */

public class BroadcastIntentKey {

	/**
	 * Carries a BroadcastIntentType value naming the command the broadcast answers, such as
	 * TEMPERATURE_LOG or USER_ADV_KEY.
	 */
	public static final String INTENT_TYPE = "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE";
	/**
	 * Carries the raw byte array read back from the IO characteristic, attached on success and
	 * failure alike.
	 */
	public static final String RETURNING_VALUE = "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE";
	/**
	 * A boolean extra: true only when the reply's first byte equals the reply code the command
	 * expects, and false otherwise.
	 */
	public static final String RETURNING_COMMAND_CORRECT = "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT";

	/**
	 * Each key from here on has its own distinct string. A second putExtra under an existing key
	 * replaces the earlier value, so no string may serve two meanings.
	 */
	public static final String ALERT_LEVEL = "com.bratavio.programmersdk.constants.broadcastintentkeys.ALERT_LEVEL";
	public static final String CON_POWER = "com.bratavio.programmersdk.constants.broadcastintentkeys.CON_POWER";
	public static final String TEMPERATURE = "com.bratavio.programmersdk.constants.broadcastintentkeys.TEMPERATURE";
	public static final String BATTERY = "com.bratavio.programmersdk.constants.broadcastintentkeys.BATTERY";
	public static final String POWER_OFF_TIMER = "com.bratavio.programmersdk.constants.broadcastintentkeys.POWER_OFF_TIMER";
	public static final String RSSI_MODE = "com.bratavio.programmersdk.constants.broadcastintentkeys.RSSI_MODE";
	public static final String PAIRING_RSSI = "com.bratavio.programmersdk.constants.broadcastintentkeys.PAIRING_RSSI";

	public static final String SMALLEST_ACCEPTABLE_INTERVAL = "com.bratavio.programmersdk.constants.broadcastintentkeys.SMALLEST_ACCEPTABLE_INTERVAL";
	public static final String HIGHEST_ACCEPTABLE_INTERVAL = "com.bratavio.programmersdk.constants.broadcastintentkeys.HIGHEST_ACCEPTABLE_INTERVAL";
	public static final String CONNECTION_LATENCY = "com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LATENCY";
	public static final String CONNECTION_LOST_TIMEOUT = "com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LOST_TIMEOUT";

	public static final String NUMBER_OF_SLOTS = "com.bratavio.programmersdk.constants.broadcastintentkeys.NUMBER_OF_SLOTS";
	public static final String LEVEL_DIFFERENCE = "com.bratavio.programmersdk.constants.broadcastintentkeys.LEVEL_DIFFERENCE";
	public static final String AMOUNT = "com.bratavio.programmersdk.constants.broadcastintentkeys.AMOUNT";
	public static final String CONNECTION_WATCHER_TIMEOUT = "com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_WATCHER_TIMEOUT";
	public static final String AUTH_KEY = "com.bratavio.programmersdk.constants.broadcastintentkeys.AUTH_KEY";

	public static final String SYSTEM_TIME = "com.bratavio.programmersdk.constants.broadcastintentkeys.SYSTEM_TIME";

	public static final String NAME = "com.bratavio.programmersdk.constants.broadcastintentkeys.NAME";


	public static final String MELODY = "com.bratavio.programmersdk.constants.broadcastintentkeys.MELODY";

	public static final String NOTIFICATION_FRAME_FORMAT = "com.bratavio.programmersdk.constants.broadcastintentkeys.NOTIFICATION_FRAME_FORMAT";

	public static final String NUMBER_OF_RSSI_VALUES = "com.bratavio.programmersdk.constants.broadcastintentkeys.NUMBER_OF_RSSI_VALUES";
	public static final String CHANNEL = "com.bratavio.programmersdk.constants.broadcastintentkeys.CHANNEL";
	public static final String ARRAY_OF_RSSI_VALUES = "com.bratavio.programmersdk.constants.broadcastintentkeys.ARRAY_OF_RSSI_VALUES";
	public static final String AVG_OF_RSSI_VALUES = "com.bratavio.programmersdk.constants.broadcastintentkeys.AVG_OF_RSSI_VALUES";
	public static final String SINGLE_RSSI_VALUE = "com.bratavio.programmersdk.constants.broadcastintentkeys.SINGLE_RSSI_VALUE";
	public static final String FRAME_COUNT = "com.bratavio.programmersdk.constants.broadcastintentkeys.FRAME_COUNT";
	public static final String SET_OPERATION = "com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION";

}
