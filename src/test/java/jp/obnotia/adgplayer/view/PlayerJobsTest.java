/*
 * Drives ADGPlayerActivity end to end under Robolectric and checks what an app can observe:
 * broadcast events, simulated media-player state, the views in the window, activities started for
 * URLs, and tracking requests. Each test starts the activity with a configuration whose tracking
 * URLs point at a loopback HTTP server, then advances the main looper's clock to move playback
 * along. Events are recorded in arrival order as short names, and the player field holds the most
 * recently created simulated media player.
 */
package jp.obnotia.adgplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.obnotia.adgplayer.ADGPlayerActivity;
import jp.obnotia.adgplayer.R;
import jp.obnotia.adgplayer.core.AdConfiguration;
import jp.obnotia.adgplayer.core.AdEventSender;
import jp.obnotia.adgplayer.core.PlayerControl;
import jp.obnotia.adgplayer.model.AdContent;
import jp.obnotia.adgplayer.util.Options;
import jp.obnotia.adgplayer.util.UrlHandler;

/**
 * The player's jobs, run through ADGPlayerActivity as an app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private static final long ID = 7;
    /**
     * Registered in setUp as a 3000 ms video; tests expect a starting countdown of 3 and wait 3100
     * ms to get past its end.
     */
    private static final String VIDEO = "/cache/ad.mp4";
    private static final String END_CARD = "https://ad.test/endcard";
    private static final String LANDING = "https://ad.test/landing";
    private static final String INSTALL = "market://details?id=com.example";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Synchronized because the server's handler threads add paths while the test thread counts
     * them.
     */
    private final List<String> tracked = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ShadowMediaPlayer player;
    private ActivityController<ADGPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each new media player replaces the field, so after recreation or a second start it
        // refers to the newest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Port 0 lets the system pick a free port, which config reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tracked.add(exchange.getRequestURI().getPath());
            // A 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(AdEventSender.ACTION_ERROR);
        for (String action : new String[]{"play", "resume", "completed", "close", "cancel"}) {
            filter.addAction("jp.obnotia.adgplayer.action." + action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // Every broadcast must carry this test's id, so a mismatched id fails inside the
                // receiver.
                assertEquals(ID, intent.getLongExtra(AdEventSender.BROADCAST_ID_KEY, -1));
                // Errors are recorded by enum name and other actions by the part after the last
                // dot, so "jp.obnotia.adgplayer.action.play" becomes "play".
                events.add(action.equals(AdEventSender.ACTION_ERROR)
                        ? intent.getStringExtra(AdEventSender.ERROR_KEY) : action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AdConfiguration config(String video, String installUrl) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Resume tracking requests /resume and end-card tracking requests /endcard on the local
        // server, which awaitTracked counts.
        AdContent content = new AdContent(video, LANDING, END_CARD, "Learn more",
                new String[]{base + "/resume"}, new String[]{base + "/endcard"});
        return new AdConfiguration(content, new PlayerControl(), installUrl);
    }

    private ADGPlayerActivity start(AdConfiguration config, long id) {
        Intent intent = new Intent(context, ADGPlayerActivity.class)
                .putExtra("jp.obnotia.adgplayer.AdConfigurationKey", config)
                .putExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", id);
        // setup() takes the activity through create, start and resume and makes it visible;
        // idle(0) then runs whatever is already posted to the main looper.
        controller = Robolectric.buildActivity(ADGPlayerActivity.class, intent).setup();
        idle(0);
        return controller.get();
    }

    private ADGPlayerActivity start(String installUrl) {
        return start(config(VIDEO, installUrl), ID);
    }

    private static void idle(long millis) {
        // Advances the main looper's simulated clock, running the tasks that fall due; 0 runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T find(Class<T> type) {
        return find(controller.get().getWindow().getDecorView(), type);
    }

    /**
     * Depth-first search returning the first view of the type, the root included, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tap(String tag) {
        // Looks the tag up inside the ControlView only, then flushes the looper so any posted
        // reactions run.
        find(ControlView.class).findViewWithTag(tag).performClick();
        idle(0);
    }

    private boolean playing() {
        return player.getState() == ShadowMediaPlayer.State.STARTED;
    }

    private String countDown() {
        // Reads the countdown text straight from the overlay's field, which is reachable from this
        // package.
        return find(ControlView.class).countDownView.getText().toString();
    }

    private String nextStartedUrl() {
        // Pops the next started activity, so each call sees a different one; null means none is
        // left in the queue.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    private void awaitTracked(String path, int count) throws InterruptedException {
        // Polls up to 100 times at 20 ms, two seconds in all, until the count is reached.
        for (int i = 0; i < 100 && Collections.frequency(tracked, path) < count; i++) {
            Thread.sleep(20);
        }
        // The extra 100 ms lets a duplicate request arrive before the exact count is checked, so
        // double tracking fails.
        Thread.sleep(100);
        assertEquals(count, Collections.frequency(tracked, path));
    }

    // 1. Play, and 4. pause and play: the countdown falls while playing and stands while paused.
    @Test
    public void playsAndCountsDownWhilePlaying() {
        start(null);
        assertTrue(playing());
        assertEquals(Arrays.asList("resume", "play"), events);
        // 3000 ms shows as 3; one second of playback makes it 2, and two paused seconds leave it
        // at 2.
        assertEquals("3", countDown());
        idle(1000);
        assertEquals("2", countDown());
        find(ControlView.class).pauseButton.performClick();
        idle(2000);
        assertFalse(playing());
        assertEquals("2", countDown());
        find(ControlView.class).playButton.performClick();
        idle(0);
        assertTrue(playing());
    }

    // 2. Complete: completed once, the end card page, its tracking once, also after recreation.
    @Test
    public void completionShowsTheEndCardAndTracksItOnce() throws Exception {
        start(null);
        idle(3100);
        assertEquals(Arrays.asList("resume", "play", "completed"), events);
        assertEquals(END_CARD, shadowOf(find(WebView.class)).getLastLoadedUrl());
        // Recreation must show the same end card again without restarting playback or sending its
        // tracking a second time.
        controller.recreate();
        idle(100);
        assertEquals(END_CARD, shadowOf(find(WebView.class)).getLastLoadedUrl());
        assertFalse(playing());
        // A count of exactly one covers both the first display and the recreated one.
        awaitTracked("/endcard", 1);
    }

    // 3. End card: close, link text, tap and install each open their page, then close and leave
    // the player control inactive.
    @Test
    public void endCardLinksOpenTheirPageAndClose() {
        // Each case pairs a tag with the URL it must open; close opens nothing, so null is
        // expected.
        String[][] cases = {{"close_button", null}, {"clickable_text", LANDING}, {"clickable_area", LANDING},
                {"install_button", INSTALL}};
        for (String[] c : cases) {
            events.clear();
            // A fresh configuration per case lets the control flag be checked going from active to
            // inactive each time.
            AdConfiguration config = config(VIDEO, INSTALL);
            ADGPlayerActivity activity = start(config, ID);
            assertTrue(config.getPlayerControl().isActive());
            idle(3100);
            tap(c[0]);
            assertEquals(c[1], nextStartedUrl());
            assertEquals("close", events.get(events.size() - 1));
            assertTrue(activity.isFinishing());
            assertFalse(config.getPlayerControl().isActive());
        }
    }

    // 3. End card: replay plays again without the card and completes silently; back goes back in
    // the page, then closes.
    @Test
    public void endCardReplaysAndGoesBack() {
        ADGPlayerActivity activity = start(null);
        idle(3100);
        find(ControlView.class).replayButton.performClick();
        idle(0);
        assertNull(find(WebView.class));
        assertTrue(playing());
        idle(3100);
        // Still only one completed event: the second end of the video adds none.
        assertEquals(Arrays.asList("resume", "play", "completed"), events);
        ShadowWebView page = shadowOf(find(WebView.class));
        // With history, the back press goes back in the page and keeps the activity; without it,
        // the next back press closes.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        activity.onBackPressed();
        idle(0);
        assertEquals("close", events.get(events.size() - 1));
        assertTrue(activity.isFinishing());
    }

    // 4. During playback: mute, a tap on the paused video resumes and tracks resume, skip shows the
    // end card without completed.
    @Test
    public void controlsMuteResumeAndSkip() throws Exception {
        start(null);
        ControlView controls = find(ControlView.class);
        controls.muteButton.performClick();
        // Muting is checked on the left-channel volume and on the drawable the mute button was
        // created from.
        assertEquals(0.f, player.getLeftVolume(), 0);
        assertEquals(R.drawable.adgplayer_mute_on,
                shadowOf(controls.muteButton.getDrawable()).getCreatedFromResId());
        idle(500);
        // Pausing and then tapping the video area must resume playback and send the resume
        // tracking once.
        controls.pauseButton.performClick();
        tap("clickable_area");
        assertTrue(playing());
        awaitTracked("/resume", 1);
        controls.skipButton.performClick();
        idle(0);
        assertFalse(playing());
        assertEquals(END_CARD, shadowOf(find(WebView.class)).getLastLoadedUrl());
        // Skipping shows the end card but sends no completed event.
        assertEquals(Arrays.asList("resume", "play"), events);
    }

    // 4. and 6. Install during playback is reserved, survives recreation and opens at the end card.
    @Test
    public void reservedInstallSurvivesRecreationAndOpensAtTheEndCard() {
        start(INSTALL);
        // Tapping install during playback only reserves it, and the video keeps playing.
        tap("install_button");
        assertTrue(find(ControlView.class).isAutoInstall());
        assertTrue(playing());
        controller.recreate();
        idle(0);
        assertTrue(find(ControlView.class).isAutoInstall());
        idle(3100);
        // At completion the reserved install opens its URL and the player closes.
        assertEquals(INSTALL, nextStartedUrl());
        assertEquals("close", events.get(events.size() - 1));
        assertTrue(controller.get().isFinishing());
    }

    // 5. Back during playback pauses and asks with the app's words; Cancel resumes, OK cancels.
    @Test
    public void backDuringPlaybackAsksBeforeCancelling() {
        ADGPlayerActivity activity = start(null);
        idle(500);
        activity.onBackPressed();
        // Back must pause first and show a dialog whose message and negative button come from the
        // library's string resources.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(playing());
        assertEquals(context.getString(R.string.adgplayer_alert_text),
                shadowOf(dialog).getMessage().toString());
        assertEquals(context.getString(R.string.adgplayer_alert_cancel),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(playing());
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Arrays.asList("resume", "play", "cancel"), events);
        assertTrue(activity.isFinishing());
    }

    // 6. Lifecycle: pause and resume, a screen lock waits for the unlock, the dialog survives recreation.
    @Test
    public void lifecyclePausesResumesAndKeepsTheDialog() {
        start(null);
        controller.pause();
        assertFalse(playing());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Pausing the activity must give up audio focus.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        // After a screen-off broadcast, resuming the activity is not enough; playback waits for
        // ACTION_USER_PRESENT.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        controller.resume();
        idle(0);
        assertFalse(playing());
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertTrue(playing());
        // Back shows the dialog, which must still be showing after recreation, with playback
        // stopped.
        controller.get().onBackPressed();
        controller.recreate();
        idle(0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(playing());
    }

    // 7. Errors: no configuration, an unusable cache, a media error; no broadcast id keeps it paused.
    @Test
    public void errorsFinishWithTheirEvent() {
        // A null configuration must finish the activity, with UNSPECIFIED as the first event.
        assertTrue(start(null, ID).isFinishing());
        assertEquals("UNSPECIFIED", events.get(0));

        events.clear();
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // The simulated player raises an error 1000 ms in, so by 1500 ms the error event follows
        // resume and play.
        broken.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/broken.mp4"), broken);
        ADGPlayerActivity activity = start(config("/cache/broken.mp4", null), ID);
        idle(1500);
        assertEquals(Arrays.asList("resume", "play", "UNSPECIFIED"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unusableCacheFinishesWithCacheServiceError() throws Exception {
        File cache = context.getCacheDir();
        // Replacing the cache directory with a plain file leaves the path existing but failing the
        // directory check.
        cache.delete();
        assertTrue(cache.createNewFile());
        assertTrue(start(null).isFinishing());
        assertEquals("CACHE_SERVICE_ERROR", events.get(0));
    }

    @Test
    public void noBroadcastIdKeepsThePlayerPaused() {
        // With broadcast id -1 AdEventSender sends nothing, and the player is expected to stay
        // paused.
        start(config(VIDEO, null), -1);
        idle(1000);
        assertFalse(playing());
        assertTrue(events.isEmpty());
    }

    // 8. The end card's browser: title and URL in the bar, reload, open outside, store links out,
    // web links in place, empty links refused.
    @Test
    public void endCardBrowserShowsThePageAndHandlesLinks() {
        ADGPlayerActivity activity = start(null);
        idle(3100);
        WebView webView = find(WebView.class);
        TitleBar bar = find(TitleBar.class);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Our app");
        ArrayList<View> found = new ArrayList<>();
        for (String text : new String[]{END_CARD, "Our app"}) {
            // Expects one view each for the page URL and the received title, found by their text
            // in the bar.
            bar.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(2, found.size());
        bar.findViewWithTag(Options.RELOAD).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        bar.findViewWithTag(Options.BROWSER).performClick();
        assertEquals(END_CARD, nextStartedUrl());
        // Links the web view cannot show go outside and return true; https links stay in the page,
        // return false and start nothing.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, INSTALL));
        assertEquals(INSTALL, nextStartedUrl());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LANDING));
        assertNull(nextStartedUrl());
        // Empty input is refused before any scheme check.
        assertFalse(UrlHandler.handleUrl(activity, "", false));
        assertFalse(activity.isFinishing());
    }
}
