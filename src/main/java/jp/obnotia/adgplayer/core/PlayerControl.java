/*
 * A single mutable flag, false until set, that the player and the app read through the shared
 * configuration.
 */
package jp.obnotia.adgplayer.core;

import java.io.Serializable;

/**
 * プレーヤが動作中かをアプリと共有します。
 */
public class PlayerControl implements Serializable {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
