/*
 * Runs the player the way a host app would, inside Robolectric: it registers a 5 s simulated
 * video, builds a configuration with no tracking URLs, listens for the player's broadcasts and
 * starts ADGPlayerActivity with broadcast id 1. It then advances the main looper one second at a
 * time, printing the ad's playback state and progress, and finally prints the URL of the first web
 * view in the window.
 */
package jp.obnotia.adgplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import jp.obnotia.adgplayer.core.AdConfiguration;
import jp.obnotia.adgplayer.core.AdEventSender;
import jp.obnotia.adgplayer.core.PlayerControl;
import jp.obnotia.adgplayer.model.AdContent;

/**
 * The app's part: starts the player for a sample ad and prints what it broadcasts and shows.
 * Not part of the test run: mvn test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void playSampleAd() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's simulated media player stands in for the decoder: a 5 s video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/sample.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AdContent content = new AdContent("/sdcard/sample.mp4", "https://example.com/landing",
                "https://example.com/endcard", "Learn more", new String[0], new String[0]);
        AdConfiguration configuration = new AdConfiguration(content, new PlayerControl(),
                "market://details?id=com.example.app");

        IntentFilter filter = new IntentFilter(AdEventSender.ACTION_ERROR);
        // Listens for the error action and five player actions; each received event is printed
        // with its broadcast id, or -1 when the id is absent.
        for (String action : new String[]{"play", "resume", "completed", "close", "cancel"}) {
            filter.addAction("jp.obnotia.adgplayer.action." + action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                System.out.println("event: " + intent.getAction() + " id="
                        + intent.getLongExtra(AdEventSender.BROADCAST_ID_KEY, -1));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The id is passed as a long; -1 would make AdEventSender send nothing.
        Intent intent = new Intent(context, ADGPlayerActivity.class)
                .putExtra("jp.obnotia.adgplayer.AdConfigurationKey", configuration)
                .putExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", 1L);
        ADGPlayerActivity activity = Robolectric.buildActivity(ADGPlayerActivity.class, intent).setup().get();
        // Six one-second steps run past the end of the 5000 ms video.
        for (int second = 1; second <= 6; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println(second + " s: " + content.getPlaybackState() + " at " + content.getProgress() + " ms");
        }
        System.out.println("end card page: " + endCardUrl(activity.getWindow().getDecorView()));
    }

    /**
     * Depth-first search for the first WebView, returning its URL, or null when the tree holds
     * none or the view is not a group.
     */
    private static String endCardUrl(View view) {
        if (view instanceof WebView) {
            return ((WebView) view).getUrl();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = endCardUrl(((ViewGroup) view).getChildAt(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }
}
