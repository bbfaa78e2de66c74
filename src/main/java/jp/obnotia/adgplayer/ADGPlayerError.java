/*
 * Error kinds whose names AdEventSender puts into error broadcasts for the app.
 */
package jp.obnotia.adgplayer;

/**
 * プレーヤがアプリへ通知するエラーです。
 */
public enum ADGPlayerError {
    UNSPECIFIED,
    CACHE_SERVICE_ERROR
}
