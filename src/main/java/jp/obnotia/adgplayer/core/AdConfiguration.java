/*
 * Bundles the ad content, the shared player-control flag and an optional install URL into one
 * serializable value; every field is final and set once in the constructor, with no null checks.
 */
package jp.obnotia.adgplayer.core;

import java.io.Serializable;

import jp.obnotia.adgplayer.model.AdContent;

/**
 * アプリがプレーヤへ渡す広告の設定です。Intent と保存状態に乗ります。
 */
public class AdConfiguration implements Serializable {
    private final AdContent adContent;
    private final PlayerControl playerControl;
    private final String installUrl;

    public AdConfiguration(AdContent adContent, PlayerControl playerControl, String installUrl) {
        this.adContent = adContent;
        this.playerControl = playerControl;
        this.installUrl = installUrl;
    }

    public AdContent getAdContent() {
        return adContent;
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public String getInstallUrl() {
        return installUrl;
    }
}
