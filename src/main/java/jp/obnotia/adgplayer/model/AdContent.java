/*
 * Holds one ad's URLs and link text as fixed values, and the player's progress and playback state
 * as mutable fields, all serializable so they travel with the configuration. Tracking sends
 * fire-and-forget GET requests on a new background thread per call, and pages are opened through
 * UrlHandler as outside views.
 */
package jp.obnotia.adgplayer.model;

import android.content.Context;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.obnotia.adgplayer.util.AdLogger;
import jp.obnotia.adgplayer.util.UrlHandler;

/**
 * アプリが渡す広告のデータです。再生位置と再生状態はプレーヤが設定します。
 */
public class AdContent implements Serializable {
    private final String videoUrl;
    private final String landingPageUrl;
    private final String endCardUrl;
    private final String linkText;
    private final String[] resumeTrackingUrls;
    private final String[] endCardTrackingUrls;
    /**
     * Progress starts at 0 and playbackState at null until the player sets them.
     */
    private int progress;
    private PlaybackState playbackState;

    public AdContent(String videoUrl, String landingPageUrl, String endCardUrl, String linkText,
                     String[] resumeTrackingUrls, String[] endCardTrackingUrls) {
        this.videoUrl = videoUrl;
        this.landingPageUrl = landingPageUrl;
        this.endCardUrl = endCardUrl;
        this.linkText = linkText;
        this.resumeTrackingUrls = resumeTrackingUrls;
        this.endCardTrackingUrls = endCardTrackingUrls;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getEndCardUrl() {
        return endCardUrl;
    }

    public String getLinkText() {
        return linkText;
    }

    // 再生位置 (ミリ秒)
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    public void trackResume() {
        track(resumeTrackingUrls);
    }

    public void trackEndCardShown() {
        track(endCardTrackingUrls);
    }

    public boolean openLandingPage(Context context) {
        // inWebView is false, so even an http or https page is handed to an outside activity.
        return UrlHandler.handleUrl(context, landingPageUrl, false);
    }

    /**
     * Uses the URL passed in, not a field, so the caller supplies the install URL from the
     * configuration.
     */
    public boolean openInstallPage(Context context, String installUrl) {
        return UrlHandler.handleUrl(context, installUrl, false);
    }

    // トラッキングURLへメインスレッドの外で GET を送ります。失敗はログに残します。
    private static void track(final String[] urls) {
        // A null array starts no thread; an empty one starts a thread that sends nothing.
        if (urls == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Asking for the response code is what sends the request; the code itself
                        // is ignored.
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (Exception e) {
                        AdLogger.error("tracking failed: " + url, e);
                    }
                }
            }
        }).start();
    }
}
