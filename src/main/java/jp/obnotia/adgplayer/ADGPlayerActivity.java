/*
 * Full-screen Activity that plays one video ad described by an AdConfiguration and then shows an
 * end card. onCreate takes the configuration from saved state or the launching Intent, checks the
 * cache service, reads the optional cancel setting and dialog texts from the host app, and builds
 * the player views. onResume and onPause start and stop playback and audio focus, and a screen
 * on/off receiver holds playback back until the device is unlocked. Player callbacks and
 * control-view messages move between video and end-card states, open landing or install pages, and
 * close the player. Every outcome is reported through AdEventSender under broadcastId, and all
 * close paths and onDestroy share releaseResources.
 */
package jp.obnotia.adgplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import jp.obnotia.adgplayer.view.ControlView;
import jp.obnotia.adgplayer.view.VastPlayerView;
import jp.obnotia.adgplayer.core.AdEventSender;
import jp.obnotia.adgplayer.core.AdConfiguration;
import jp.obnotia.adgplayer.core.CacheServiceChecker;
import jp.obnotia.adgplayer.util.AdLogger;
import jp.obnotia.adgplayer.core.PlayerControl;
import jp.obnotia.adgplayer.core.StringUtils;
import jp.obnotia.adgplayer.util.ViewUtils;
import jp.obnotia.adgplayer.model.PlaybackState;
import jp.obnotia.adgplayer.model.AdContent;

/**
 * 動画広告を表示するためのActivityクラスです。
 */
public class ADGPlayerActivity extends Activity implements VastPlayerView.VastPlayerListener {
    /**
     * Set in onCreate or onRestoreInstanceState and cleared by releaseResources; once it is null,
     * resumePlayback and pausePlayback do nothing.
     */
    private AdContent adContent ;
    private PlayerControl playerControl ;
    private VastPlayerView vastPlayer ;
    private ControlView endCardView ;
    private FrameLayout rootLayout ;
    /**
     * Non-null only while registered, which lets unregisterScreenReceiver be called any number of
     * times.
     */
    private BroadcastReceiver screenReceiver ;
    /**
     * onCreate resets this to AUDIOFOCUS_REQUEST_FAILED, so an onPause before any request abandons
     * nothing.
     */
    private int audioFocusResult ;

    /**
     * The same listener instance is passed to requestAudioFocus and abandonAudioFocus, so
     * abandoning releases the focus this activity requested.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                   break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                   break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                   break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                   break;
                default:
            }
        }
    };

    /**
     * Tags every event sent through AdEventSender; it is -1 when the launching Intent lacks the
     * extra.
     */
    private long broadcastId ;
    private AdConfiguration adConfiguration ;
    private String installUrl ;
    /**
     * True while the end card is up; it decides whether resumePlayback restarts the video or
     * re-shows the card, and it changes what clickable_area and install_button do.
     */
    private boolean endCredits ;
    /**
     * Saved across recreation, so onPlayUpdate can bring the cancel dialog back after the activity
     * is rebuilt.
     */
    private boolean cancelDialogShown ;
    private boolean cancelEnabled; // 再生中止を許可するか (メタデータの設定)
    private boolean lpFinished;   // エンドカード表示を通知済みか
    /**
     * False for a new activity; otherwise restored from state, and refreshed from endCardView
     * before each save.
     */
    private boolean autoInstall ;
    /**
     * True between a completed onResume and the next onPause; the screen receiver resumes playback
     * only while it is set.
     */
    private boolean resumed;
    /**
     * Set by SCREEN_OFF and cleared by USER_PRESENT, so onResume does not start the video behind
     * the lock screen.
     */
    private boolean screenWasOff;
    /**
     * These three stay null unless cancelEnabled; then they come from host-app string resources or
     * built-in defaults.
     */
    private String alertMessage ;
    private String alertOkText ;
    private String alertCancelText ;
    /**
     * Non-null only while a dialog exists; showCancelDialog checks it so dialogs never stack.
     */
    private AlertDialog cancelDialog ;

    /**
     * Wraps the VastPlayerView in a hardware-layered frame inside a black root. The ControlView
     * goes to the player as its controller rather than being added to a layout here. initialize
     * reads installUrl and autoInstall, so both must be set before this runs. The API 11 target
     * covers setLayerType and setMotionEventSplittingEnabled.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupPlayerView() {
        // setup views
        rootLayout = new FrameLayout(this) ;
        // With splitting off, extra pointers are sent to the child that received the first touch
        // instead of being spread across children.
        rootLayout.setMotionEventSplittingEnabled(false) ;
        rootLayout.setBackgroundColor(Color.BLACK) ;
        FrameLayout frameLayout = new FrameLayout(this) ;
        // H/W 加速はAPI LEVEL 11から有効
        frameLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null) ;
        // Children of the video frame never take focus.
        frameLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS) ;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) ;
        layoutParams.gravity = Gravity.CENTER;
        rootLayout.addView(frameLayout, layoutParams);

        endCardView = new ControlView(this) ;
        vastPlayer = new VastPlayerView(this) ;
        vastPlayer.setVideoViewController(endCardView);
        vastPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        vastPlayer.setVastPlayerListener(this);
        frameLayout.addView(vastPlayer, layoutParams);

        endCardView.initialize(installUrl, autoInstall);

        setContentView(rootLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) ;
        vastPlayer.setAdConfiguration(adConfiguration) ;
    }

    // broadcastId にエラーを送信します。
    private void finishWithError(ADGPlayerError error) {
        // エラーを通知します。
        AdEventSender.sendError(this, broadcastId, error);
        // プレーヤを閉じます。
        closeAndFinish();
    }

    // 再生中止ダイアログを表示します。
    private void showCancelDialog() {
        // Repeated back presses or onPlayUpdate calls therefore open at most one dialog, and none
        // when cancelling is disabled.
        if(!this.cancelEnabled)
            return;
        if(this.cancelDialog != null)
            return;
        // 画面のロックを許可します。
        allowScreenOff();
        // 再生中止ダイアログを生成します。
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setPositiveButton(alertOkText, new DialogInterface.OnClickListener() {
            // The state is cleared before closeAndFinish, because releaseResources dismisses any
            // cancelDialog that is still referenced.
            public void onClick(DialogInterface dialog, int which) {
                // 再生を中止してプレーヤを閉じます。
                cancelDialogShown = false;
                cancelDialog = null;
                AdEventSender.sendAction(ADGPlayerActivity.this, broadcastId, "jp.obnotia.adgplayer.action.cancel");
                closeAndFinish();
            }
        });
        // Both the negative button and a cancel (back or outside tap) clear the flag first,
        // because resumePlayback sends its play or resume tracking only when cancelDialogShown is
        // false.
        builder.setNegativeButton(alertCancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelDialogShown = false;
                cancelDialog = null;
                resumePlayback();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelDialogShown = false;
                cancelDialog = null;
                resumePlayback();
            }
        });
        cancelDialogShown = true;
        cancelDialog = builder.create();
        cancelDialog.show();
    }



    // Activityが消える際に呼び出してください。ここでViewやリソースを正しく開放します。
    private void releaseResources() {
        if(vastPlayer != null) {
            if(vastPlayer.isPlaying())
                vastPlayer.pause();
            vastPlayer.release();
            vastPlayer = null;
        }
        unregisterScreenReceiver();
        if(cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
        if (playerControl != null) {
            playerControl.setActive(false);
            playerControl = null;
        }

        // With adContent gone, any late callback that reaches resumePlayback or pausePlayback
        // returns early.
        adContent = null;
        installUrl = null;
        adConfiguration = null;
        if(rootLayout != null) {
            ViewUtils.releaseViews(rootLayout);
            rootLayout = null;
        }
    }

    // プレーヤを閉じます。
    private void closeAndFinish() {
        // Resources are released now instead of waiting for onDestroy; when onDestroy runs, it
        // finds only nulls.
        releaseResources();
        finish();
    }


    /**
     * Called on every onResume, asking for full music-stream focus.
     */
    private void requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The result is kept so that abandonAudioFocus only gives up focus that was actually
        // granted.
        this.audioFocusResult = am.requestAudioFocus(this.audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ;
    }

    private void abandonAudioFocus() {
        if (this.audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(this.audioFocusListener);
        }
    }

    // 画面のオンオフを検知するBroadcastReceiverを登録します。
    private void registerScreenReceiver() {
        // Unregistering first stops a second call from leaving an earlier receiver registered.
        unregisterScreenReceiver();
        // 画面のオンオフを検知するためのBroadcastReceiverを設定します。
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Example: the screen goes off during playback, so onPause pauses and screenWasOff
                // becomes true. When the screen comes back, onResume skips resuming. On unlock,
                // USER_PRESENT arrives with resumed true, and playback resumes.
                if(Intent.ACTION_USER_PRESENT.equals(action)) {
                    // ユーザによる画面のロックが解除されました。
                    if(screenWasOff) {
                        // 画面がオフになったことがある場合は再生状態を戻します。
                        if(resumed)
                            resumePlayback();
                    }
                    // Cleared even when not resumed, so a later onResume can resume playback
                    // directly.
                    screenWasOff = false;
                }
                else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // 何らかの理由で画面全体がオフになりました。
                    screenWasOff = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    // 登録していたBroadcastReceiverを開放します。
    private void unregisterScreenReceiver() {
        if(screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    // 再生状態の回復を行います。
    private void resumePlayback() {

        // Both are null before setup succeeds and after releaseResources.
        if(this.adContent == null || this.vastPlayer == null) {
            return;
        }

        // In the end-card state the card is shown again instead of being hidden.
        if(this.endCredits) {
            showEndCredits();
            this.vastPlayer.start();
            return;
        }
        // Acts only when the video is stopped, so a second call during playback sends no duplicate
        // tracking.
        if(!this.vastPlayer.isPlaying()) {
            hideEndCredits();
            this.vastPlayer.start();
            // No tracking while the cancel dialog is flagged. Progress 0 means a first start and
            // sends the play action; progress above 0, after a pause, calls trackResume.
            if(!this.cancelDialogShown) {
                if(this.adContent.getProgress() > 0) {
                    this.adContent.trackResume();
                }
                else {
                    AdEventSender.sendAction(this, this.broadcastId, "jp.obnotia.adgplayer.action.play");
                }
            }
        }
    }

    // 再生状態の停止を行います。
    private void pausePlayback() {
        // Same guard as resumePlayback, so pausing after release is a no-op.
        if(this.adContent == null || this.vastPlayer == null)
            return;
        this.vastPlayer.pause();
    }

    // 画面ロックを抑制します。
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // 画面ロックを許可します。
    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // エンドカードを表示状態にします。
    private void showEndCredits() {
        // The screen may sleep on the end card; hideEndCredits keeps it awake during video.
        allowScreenOff();
        endCredits = true;
        this.vastPlayer.showEndCard();
    }

    // エンドカードを非表示状態にします。
    private void hideEndCredits() {
        keepScreenOn();
        endCredits = false;
        this.vastPlayer.hideEndCard();
    }

    // ランディングページを開きます。
    private boolean openLandingPage() {
        // Returns adContent's result, which the callers here ignore.
        return adContent.openLandingPage(this);
    }

    // 動画の準備が完了しました。
    @Override
    public void onPrepared() {
        // Playback starts as soon as the video is prepared.
        this.vastPlayer.start();
    }

    // 標準の戻るキーが押されました。
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onBackPressed() {
        // After completion, back runs the end card's own back action if it has one; otherwise it
        // sends close and finishes. Before completion, back only pauses and asks to cancel when
        // cancelling is enabled; super is never called, so back alone never leaves an unfinished
        // ad.
        if(adContent.getPlaybackState() == PlaybackState.COMPLETE) {
            // 再生完了している場合
            if(endCredits && endCardView != null && endCardView.hasBackAction()) {
                // エンドカード表示状態で戻る動作がある場合
                endCardView.performBackAction();
                return;
            }
            AdEventSender.sendAction(this, broadcastId, "jp.obnotia.adgplayer.action.close");
            // プレーヤを閉じます。
            closeAndFinish();
        }
        else {
            // 再生完了していない場合
            if(cancelEnabled) {
                // 再生中止が有効な場合
                if(!cancelDialogShown) {
                    // ダイアログが表示されていない場合
                    pausePlayback();
                    showCancelDialog();
                }
            }
        }
    }


    // 広告再生の完了を待ち受けます。
    @Override
    public void onCompleted(boolean sendEvent) {
        // When sendEvent is false, the end card is still shown but no completed action is sent.
        if(sendEvent) {
            AdEventSender.sendAction(ADGPlayerActivity.this, broadcastId, "jp.obnotia.adgplayer.action.completed");
        }
        showEndCredits();
    }

    // ビデオコントローラの呼び出しを待ち受けます。
    @Override
    public void onCtlClickEvent(String message) {
        // clickable_text, and clickable_area and install_button in the end-card state, each finish
        // by dispatching close_button to this same method, so the close action is sent and the
        // activity finishes.
        switch (message) {
            case "show_endcard":
                // lpFinished limits trackEndCardShown to one call per ad and is kept across
                // recreation.
                if(! this.lpFinished) {
                    this.lpFinished = true;
                    this.adContent.trackEndCardShown();
                }
                break;

            case "close_button":
                AdEventSender.sendAction(this, broadcastId, "jp.obnotia.adgplayer.action.close");
                closeAndFinish();
                break;

            case "clickable_text":
                openLandingPage();
                onCtlClickEvent("close_button");
                break;


            case "clickable_area":
                // During the video, a tap on the area resumes playback; on the end card, it opens
                // the landing page.
                if(!this.endCredits) {
                    resumePlayback();
                }
                else {
                    openLandingPage();
                    onCtlClickEvent("close_button");
                }
                break;

            case "install_button":
                // During the video, the end card view handles the install button itself; on the
                // end card, the install page opens with installUrl.
                if (! this.endCredits) {
                    if(this.endCardView != null)
                        this.endCardView.handleInstallButton();
                } else {
                    this.adContent.openInstallPage(this, this.installUrl);
                    onCtlClickEvent("close_button");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Leaves the end-card state so the screen stays on during the replay.
     */
    @Override
    public void onReplayStart() {
        hideEndCredits();
    }

    @Override
    public void onCtlReplay() {
        this.vastPlayer.replay();
    }

    @Override
    public void onCtlPause() {
        this.vastPlayer.pause();
    }
    @Override
    public void onCtlStart() {
        hideEndCredits();
        this.vastPlayer.start();
    }
    // プレーヤの定期更新を受け取ります。
    @Override
    public void onPlayUpdate() {
        // If the flag is set, for example after recreation with the dialog open, the player is
        // kept paused and the dialog is rebuilt; showCancelDialog returns early when one already
        // exists.
        if(cancelDialogShown) {
            this.vastPlayer.pause();
            showCancelDialog();
        }
    }

    // エラーが発生しました。
    @Override
    public void onError(final ADGPlayerError error) {
        finishWithError(error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags and requestWindowFeature must come before setupPlayerView calls
        // setContentView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The receiver is registered before the configuration check; the error paths unregister it
        // through releaseResources.
        registerScreenReceiver();

        // コンフィギュレーションの取得を試みます。
        if(savedInstanceState != null) {
            // Activity の復帰
            adConfiguration = (AdConfiguration) savedInstanceState.getSerializable("jp.obnotia.adgplayer.AdConfigurationKey");
            // These keys match those written in onSaveInstanceState.
            broadcastId = savedInstanceState.getLong("jp.obnotia.adgplayer.AdBroadcastIdentifier");
            endCredits = savedInstanceState.getBoolean("jp.obnotia.adgplayer.EndCredits");
            cancelDialogShown = savedInstanceState.getBoolean("jp.obnotia.adgplayer.CancelDialogKey");
            lpFinished = savedInstanceState.getBoolean("jp.obnotia.adgplayer.LpFinishKey");
            autoInstall = savedInstanceState.getBoolean("jp.obnotia.adgplayer.AutoInstallKey");

        }
        else {
            // 新規の Activity
            Intent intent = getIntent();
            if (intent != null) {
                adConfiguration = (AdConfiguration) intent.getSerializableExtra("jp.obnotia.adgplayer.AdConfigurationKey");
                broadcastId = intent.getLongExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", -1);
            }
            endCredits = false;
            cancelDialogShown = false;
            lpFinished = false;
            autoInstall = false;
        }

        // Nothing has been requested yet, so abandonAudioFocus must not act before
        // requestAudioFocus runs.
        audioFocusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED ;

        // Without a configuration, the error is reported and the activity closes.
        if(adConfiguration == null)
        {
            finishWithError(ADGPlayerError.UNSPECIFIED) ;
        }
        else
        {
            adContent = adConfiguration.getAdContent();
            playerControl = adConfiguration.getPlayerControl();
            // The control stays active until releaseResources sets it inactive.
            playerControl.setActive(true) ;
            installUrl = adConfiguration.getInstallUrl();
            if(!CacheServiceChecker.isAvailable(this))
            {
               finishWithError(ADGPlayerError.CACHE_SERVICE_ERROR) ;
            }
            else
            {

                // 再生中止について
                cancelEnabled = false;
                alertMessage = null;
                alertOkText = null;
                alertCancelText = null;
                PackageManager packageManager = getPackageManager() ;
                String packageName = getPackageName() ;
                try
                {
                    // Any exception, including a null metaData when the app declares none, is
                    // caught and leaves cancelling disabled.
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    if(appInfo.metaData.containsKey("adgplayer_cancel_enable"))
                       cancelEnabled = appInfo.metaData.getBoolean("adgplayer_cancel_enable", false);
                } catch(Exception ex) {
                }

                if(cancelEnabled)
                {
                    Resources resources = getResources() ;
                    // getIdentifier returns 0 for a missing name; the names are looked up in the
                    // host package, so the app can supply its own texts.
                    int alert_message_id = resources.getIdentifier("adgplayer_alert_text", "string", packageName) ;
                    int alert_ok_text_id = resources.getIdentifier("adgplayer_alert_ok", "string", packageName)  ;
                    int alert_cancel_text_id = resources.getIdentifier("adgplayer_alert_cancel", "string", packageName) ;

                    if (alert_message_id != 0) {
                        try {
                            alertMessage = resources.getString(alert_message_id);
                        }
                        catch (Exception ex) {
                        }
                    }

                    if (alert_ok_text_id != 0) {
                        try {
                            alertOkText = resources.getString(alert_ok_text_id);
                        }
                        catch (Exception ex) {
                        }
                    }


                    if (alert_cancel_text_id != 0) {
                        try {
                            alertCancelText = resources.getString(alert_cancel_text_id);
                        }
                        catch (Exception ex) {
                        }
                    }

                    // Missing or empty resources fall back to built-in texts, so the dialog always
                    // has a message and two buttons.
                    if (StringUtils.isEmpty(alertMessage)) {
                        alertMessage = "再生を中止するとインセンティブが受け取れません。よろしいですか？";
                    }
                    if (StringUtils.isEmpty(alertOkText)) {
                        alertOkText = "OK";
                    }
                    if (StringUtils.isEmpty(alertCancelText)) {
                        alertCancelText = "Cancel";
                    }
                }
                // Views are built only when configuration and cache service are both available.
                setupPlayerView() ;
            }
        }
    }

    // Activityが破棄される直前に呼ばれます。
    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }


    // onPause が呼ばれるケース:
    // - ユーザの戻るキーにより finish
    // - ホームボタン押下
    // - 電話着信等の割り込み.
    // - 端末オフ
    // - ユーザによるスイッチ (マルチタスキング)
    @Override
    protected void onPause() {
        // resumed is cleared first, so the screen receiver cannot restart playback while the
        // activity is in the background.
        super.onPause();
        this.resumed = false;
        pausePlayback();
        abandonAudioFocus();
        allowScreenOff();
    }

    // オーディオフォーカスを取得し、画面がオフでなければ再生を再開します。
    @Override
    protected void onResume() {
        // Focus is requested before super.onResume. If sendAction returns false, the error is
        // logged and the method returns before setting resumed or resuming playback.
        requestAudioFocus();
        super.onResume();
        if(!AdEventSender.sendAction(this, this.broadcastId, "jp.obnotia.adgplayer.action.resume"))
        {
            AdLogger.error(ADGPlayerError.UNSPECIFIED.toString()) ;
            return;
        }
        this.resumed = true;
        // While the screen has been off, resuming waits for the USER_PRESENT broadcast.
        if(!this.screenWasOff) {
            resumePlayback();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the same fields as onCreate's saved-state branch and passes autoInstall to the
        // end card view if it exists.
        super.onRestoreInstanceState(savedInstanceState);
        adConfiguration = (AdConfiguration) savedInstanceState.getSerializable("jp.obnotia.adgplayer.AdConfigurationKey");
        broadcastId = savedInstanceState.getLong("jp.obnotia.adgplayer.AdBroadcastIdentifier");
        this.endCredits = savedInstanceState.getBoolean("jp.obnotia.adgplayer.EndCredits");
        this.cancelDialogShown = savedInstanceState.getBoolean("jp.obnotia.adgplayer.CancelDialogKey");
        this.lpFinished = savedInstanceState.getBoolean("jp.obnotia.adgplayer.LpFinishKey");
        this.autoInstall = savedInstanceState.getBoolean("jp.obnotia.adgplayer.AutoInstallKey");
        if(this.endCardView != null) {
            this.endCardView.setIsAutoInstall(this.autoInstall);
        }
        // With a null configuration, the content, control and URL fields keep their current
        // values.
        if(this.adConfiguration != null) {
            this.adContent = adConfiguration.getAdContent();
            this.playerControl = adConfiguration.getPlayerControl();
            this.installUrl = adConfiguration.getInstallUrl();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState){
        // The keys must match those read in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        outState.putSerializable("jp.obnotia.adgplayer.AdConfigurationKey", adConfiguration);
        outState.putLong("jp.obnotia.adgplayer.AdBroadcastIdentifier", broadcastId);
        outState.putBoolean("jp.obnotia.adgplayer.EndCredits", endCredits);
        outState.putBoolean("jp.obnotia.adgplayer.CancelDialogKey", cancelDialogShown);
        outState.putBoolean("jp.obnotia.adgplayer.LpFinishKey", lpFinished);
        if(this.endCardView != null) {
            // The end card view can change auto-install, so its current value is copied back
            // before saving.
            this.autoInstall  = this.endCardView.isAutoInstall();
        }
        outState.putBoolean("jp.obnotia.adgplayer.AutoInstallKey", autoInstall);
    }
}
