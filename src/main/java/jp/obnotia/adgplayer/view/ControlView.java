/*
 * Builds the overlay drawn over the video: a full-size clickable area underneath, the playback
 * buttons and countdown, the link text, the install button, and an end-card page with replay and
 * close. Playback and end-card controls share corners, so setEndCardControls and showEndCard
 * switch visibility between the two sets. A self-reposting runnable lowers the countdown once a
 * second. End-card events and title-bar taps are reported by tag name through notifyLinkClicked,
 * and the same instance handles the end card's title-bar options.
 */
package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.obnotia.adgplayer.R;
import jp.obnotia.adgplayer.core.StringUtils;
import jp.obnotia.adgplayer.util.Options;
import jp.obnotia.adgplayer.util.UrlHandler;

/**
 * 動画に重ねる操作部とエンドカード.
 */
public class ControlView extends PlayerOverlayView implements TitleBar.TitleBarListener {

    private static final int BUTTON_SIZE_DP = 48;
    private static final int MARGIN_DP = 8;

    // initialize(Context) で設定するため初期化子を持ちません.
    private ImageView closeButton;
    private TextView linkTextView;
    private TextView installButton;

    private boolean autoInstall;
    private WebBrowserView browserView;
    /**
     * Last value passed to setCountDownText, which the countdown runnable continues from.
     */
    private int secondsLeft;

    // 再生中は1秒ごとに残り秒数を減らします.
    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            // The chain ends at zero: from 3 it shows 2, 1 and 0 over three seconds, and the
            // fourth run does not repost.
            if (secondsLeft > 0) {
                setCountDownText(secondsLeft - 1);
                postDelayed(this, 1000);
            }
        }
    };

    public ControlView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initialize(@NonNull Context context) {
        View clickableArea = new View(context);
        setClickableTag(clickableArea, "clickable_area", true);
        // Added first, so it is child 0 and lies under everything; showEndCard relies on this to
        // put the page at index 1.
        addView(clickableArea, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        countDownView = createTextView(Gravity.TOP | Gravity.LEFT, "", this, 4, MARGIN_DP);
        skipButton = createButton(context, R.drawable.adgplayer_skip, Gravity.TOP | Gravity.RIGHT);
        // Pause, play and close share the bottom-right corner, mute and replay the bottom-left;
        // the visibility calls in setEndCardControls and showEndCard switch between them.
        muteButton = createButton(context, R.drawable.adgplayer_mute_off, Gravity.BOTTOM | Gravity.LEFT);
        pauseButton = createButton(context, R.drawable.adgplayer_pause, Gravity.BOTTOM | Gravity.RIGHT);
        playButton = createButton(context, R.drawable.adgplayer_play, Gravity.BOTTOM | Gravity.RIGHT);
        replayButton = createButton(context, R.drawable.adgplayer_replay, Gravity.BOTTOM | Gravity.LEFT);
        closeButton = createButton(context, R.drawable.adgplayer_close, Gravity.BOTTOM | Gravity.RIGHT);
        setClickableTag(closeButton, "close_button", true);
        linkTextView = createTextView(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, "", this, 4, MARGIN_DP);
        setClickableTag(linkTextView, "clickable_text", true);
        installButton = createTextView(Gravity.CENTER_VERTICAL | Gravity.RIGHT, "", this, 4, MARGIN_DP);
        setClickableTag(installButton, "install_button", true);
        showPlayButton();
        setEndCardControls(false);
    }

    private ImageView createButton(Context context, int drawable, int gravity) {
        float density = getResources().getDisplayMetrics().density;
        ImageView button = new ImageView(context);
        button.setImageResource(drawable);
        // Truncated to whole pixels; at density 2.5 the button is 120 px square with a 20 px
        // margin.
        layoutView(button, gravity, (int) (BUTTON_SIZE_DP * density), 0, (int) (MARGIN_DP * density));
        addView(button);
        return button;
    }

    // インストールボタンはインストールURLがある場合のみ表示します.
    public void initialize(String installUrl, boolean autoInstall) {
        installButton.setVisibility(StringUtils.isEmpty(installUrl) ? GONE : VISIBLE);
        setIsAutoInstall(autoInstall);
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setIsAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
        installButton.setText(autoInstall ? "Install \u2713" : "Install");
    }

    // 再生中のタップでインストールを予約、または予約を取り消します.
    public void handleInstallButton() {
        setIsAutoInstall(!autoInstall);
    }

    @Override
    public void setCountDownText(int seconds) {
        // Storing the value lets the runnable continue from whatever was set last, including a
        // value set from outside.
        secondsLeft = seconds;
        super.setCountDownText(seconds);
    }

    @Override
    public void startTimer() {
        // Removing first keeps at most one countdown queued; two would lower it twice a second.
        stopTimer();
        postDelayed(countDown, 1000);
    }

    @Override
    public void stopTimer() {
        removeCallbacks(countDown);
    }

    @Override
    public void setLinkText(String text) {
        linkTextView.setText(text);
        linkTextView.setVisibility(StringUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * エンドカードのページを表示します。表示中は何もしません.
     */
    public void showEndCard(String url) {
        if (browserView != null) {
            return;
        }
        stopTimer();
        setEndCardControls(true);
        // Hidden here because setEndCardControls does not touch pause and play, which would
        // otherwise share the corner with close.
        pauseButton.setVisibility(GONE);
        playButton.setVisibility(GONE);
        browserView = new WebBrowserView(getContext(), this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 下段のボタンはページに重ねません.
        params.bottomMargin = (int) ((BUTTON_SIZE_DP + 2 * MARGIN_DP) * getResources().getDisplayMetrics().density);
        // Index 1 is directly above the clickable area and below every button.
        addView(browserView, 1, params);
        browserView.loadUrl(url);
        // Each first display reports show_endcard; a reserved install is then reported as a tap on
        // the install button.
        notifyLinkClicked("show_endcard");
        if (autoInstall) {
            notifyLinkClicked("install_button");
        }
    }

    public void hideEndCard() {
        if (browserView != null) {
            // Clearing the field lets a later showEndCard, as on replay, build a fresh page.
            browserView.destroy();
            browserView = null;
        }
        setEndCardControls(false);
    }

    private void setEndCardControls(boolean endCard) {
        int playback = endCard ? GONE : VISIBLE;
        countDownView.setVisibility(playback);
        skipButton.setVisibility(playback);
        muteButton.setVisibility(playback);
        replayButton.setVisibility(endCard ? VISIBLE : GONE);
        closeButton.setVisibility(endCard ? VISIBLE : GONE);
    }

    public boolean hasBackAction() {
        return browserView != null && browserView.canGoBack();
    }

    public void performBackAction() {
        // Expects a shown end card, as hasBackAction checks; with none the field is null.
        browserView.goBack();
    }

    /* TitleBar.TitleBarListener */
    @Override
    public void onCloseClick() {
        notifyLinkClicked("close_button");
    }

    @Override
    public void onOptionClick(Options option) {
        if (option == Options.RELOAD) {
            // Both branches need a shown end card; BROWSER opens the page's current URL outside
            // the app, since inWebView is false.
            browserView.reload();
        } else {
            UrlHandler.handleUrl(getContext(), browserView.getUrl(), false);
        }
    }
}
