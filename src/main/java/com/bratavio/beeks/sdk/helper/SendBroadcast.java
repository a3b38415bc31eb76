/*
 * Posts status broadcasts for the client. Each public send method builds an Intent with the shared
 * action string, sets the INTENT_TYPE extra to one BroadcastIntentType value, and passes it to
 * sendBroadcastToClient, which sends it through the shared Context. Both values are static and
 * shared by every caller, so setContext and setActionString must run before any send. A send made
 * before any Context is set throws a NullPointerException.
 */
package com.bratavio.beeks.sdk.helper;

import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;

public class SendBroadcast
{

    /**
     * Action of every Intent built here; the value set last applies to all later sends.
     */
    private static String action;
    private static Context context;

    public static void sendInvalidInputValueBroadcastToClient()
    {
        Intent intent = new Intent(action);
        intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.INVALID_INPUT);
        sendBroadcastToClient(intent);
    }

    public static void sendConnectionNotReadyBroadcastToClient()
    {
        Intent intent = new Intent(action);
        intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CONNECTION_NOT_READY);
        sendBroadcastToClient(intent);
    }

    public static void sendInvalidBluetoothDeviceBroadcastToClient()
    {
        Intent intent = new Intent(action);
        intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.INVALID_BLUETOOTH_DEVICE);
        sendBroadcastToClient(intent);
    }

    public static void sendNotValidSnfBeaconBroadcastToClient()
    {
        Intent intent = new Intent(action);
        intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.NOT_VALID_SNF_BEACON);
        sendBroadcastToClient(intent);
    }

    public static void sendNotificationEnabledBroadcastToClient()
    {
        Intent intent = new Intent(action);
        intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.NOTIFICATION_ENABLED);
        sendBroadcastToClient(intent);
    }

    public static void sendNotificationDisabledBroadcastToClient()
    {
        Intent intent = new Intent(action);
        intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.NOTIFICATION_DISABLED);
        sendBroadcastToClient(intent);
    }

    /**
     * All six send methods end here, so every one of them depends on the Context stored by
     * setContext.
     */
    private static void sendBroadcastToClient(Intent intent)
    {
        context.sendBroadcast(intent);
    }

    public static void setContext(Context c)
    {
        context = c;
    }

    public static void setActionString(String actionString)
    {
        action = actionString;
    }
}
