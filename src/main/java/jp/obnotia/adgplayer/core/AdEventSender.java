/*
 * Turns player events into broadcasts limited to the host app's own package, each tagged with the
 * player's broadcast id so a receiver can tell which player sent it.
 */
package jp.obnotia.adgplayer.core;

import android.content.Context;
import android.content.Intent;

import jp.obnotia.adgplayer.ADGPlayerError;

/**
 * プレーヤのイベントをアプリ内のブロードキャストで通知します。
 */
public final class AdEventSender {
    public static final String BROADCAST_ID_KEY = "jp.obnotia.adgplayer.AdBroadcastIdentifier";
    public static final String ACTION_ERROR = "jp.obnotia.adgplayer.action.error";
    public static final String ERROR_KEY = "jp.obnotia.adgplayer.AdError";

    private AdEventSender() {
    }

    // broadcastId が無い (-1) 場合は宛先が無いため送らずに false を返します。
    public static boolean sendAction(Context context, long broadcastId, String action) {
        return send(context, broadcastId, new Intent(action));
    }

    public static void sendError(Context context, long broadcastId, ADGPlayerError error) {
        // The error travels as its enum name, for example "CACHE_SERVICE_ERROR", and whether it
        // was sent is not reported to the caller.
        send(context, broadcastId, new Intent(ACTION_ERROR).putExtra(ERROR_KEY, error.name()));
    }

    /**
     * The caller's intent is only filled in and sent when an id exists; otherwise it is dropped
     * unsent.
     */
    private static boolean send(Context context, long broadcastId, Intent intent) {
        if (broadcastId == -1) {
            return false;
        }
        intent.setPackage(context.getPackageName());
        intent.putExtra(BROADCAST_ID_KEY, broadcastId);
        context.sendBroadcast(intent);
        return true;
    }
}
