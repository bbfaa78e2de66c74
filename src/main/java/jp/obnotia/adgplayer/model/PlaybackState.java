/*
 * The three playback states the player records on AdContent.
 */
package jp.obnotia.adgplayer.model;

/**
 * プレーヤが広告に設定する再生状態です。
 */
public enum PlaybackState {
    PLAYING,
    PAUSED,
    COMPLETE
}
