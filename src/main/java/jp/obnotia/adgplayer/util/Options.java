/*
 * Option buttons for the title bar, each with the label shown on its button; DEFAULT_OPTIONS lists
 * both in order.
 */
package jp.obnotia.adgplayer.util;

/**
 * タイトルバーのオプションボタンです。
 */
public enum Options {
    RELOAD("Reload"),
    BROWSER("Browser");

    public static final Options[] DEFAULT_OPTIONS = {RELOAD, BROWSER};

    private final String label;

    Options(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
