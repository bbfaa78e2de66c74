/*
 * Abstract overlay drawn over a video player: a subclass builds its views and assigns the control
 * button fields in initialize(), and the constructor then gives each non-null button a click
 * handler that forwards to a PlayerControlListener. The listener is set later through
 * setVideoViewControl, so taps before that are dropped. Views marked with setClickableTag carry a
 * String tag that this class's own onClick passes on as a link through notifyLinkClicked. Because
 * initialize() runs inside this constructor, a subclass's own field initializers have not yet run
 * when it executes.
 */
package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.obnotia.adgplayer.ADGPlayerError;
import jp.obnotia.adgplayer.util.AdLogger;
import jp.obnotia.adgplayer.util.ViewUtils;

/**
 * PlayerViewのオーバーレイ表示担当class.
 */
public abstract class PlayerOverlayView extends FrameLayout implements View.OnClickListener {

    // 再生制御系
    protected ImageView replayButton;
    protected ImageView skipButton;
    protected TextView countDownView;
    protected ImageView muteButton;
    protected ImageView pauseButton;
    protected ImageView playButton;

    /**
     * Stays null until setVideoViewControl is called; every forwarding path checks it, so taps
     * before then are ignored.
     */
    private PlayerControlListener listener;

    @SuppressWarnings("WeakerAccess")
    public PlayerOverlayView(@NonNull Context context) {
        super(context);
        setup(context);
    }

    private void setup(@NonNull Context context) {
        // Must run before bindClickListeners, which reads the button fields; a button assigned
        // after construction gets no control handler.
        initialize(context);
        bindClickListeners();
    }

    /**
     * Each of the five buttons is bound only if initialize() assigned it, so a subclass may leave
     * any of them null.
     */
    private void bindClickListeners() {
        if (replayButton != null) {
            replayButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (PlayerOverlayView.this.listener != null) {
                        PlayerOverlayView.this.listener.onReplayClick();
                    }
                }
            });
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (PlayerOverlayView.this.listener != null) {
                        PlayerOverlayView.this.listener.onSkipClick();
                    }
                }
            });
        }
        if (muteButton != null) {
            muteButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (PlayerOverlayView.this.listener != null) {
                        PlayerOverlayView.this.listener.onMuteClick();
                    }
                }
            });
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PlayerOverlayView.this.listener != null) {
                        PlayerOverlayView.this.listener.onPauseClick();
                    }
                }
            });
        }
        if (playButton != null) {
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PlayerOverlayView.this.listener != null) {
                        PlayerOverlayView.this.listener.onPlayClick();
                    }
                }
            });
        }
    }

    protected TextView createTextView(int gravity, String text, ViewGroup parent, int padding, int side_margin) {
        // Passing -1 makes the minWidth check below fail, so no minimum width is applied.
        return createTextView(gravity, text, parent, padding, side_margin, -1);
    }

    protected TextView createTextView(int gravity, String text, ViewGroup parent, int padding, int side_margin, int minWidth) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        TextView textview = new TextView(getContext());
        textview.setText(text);
        textview.setTextColor(Color.WHITE);
        float scale = 1.f;
        // Text size follows the shorter screen side: for a 720x1280 screen, minimum is 720, scale
        // is 720/480 = 1.5, and the text is 15 × 1.5 = 22.5 px.
        float minimum = Math.min(dm.widthPixels, dm.heightPixels);
        if (minimum > 200.f) {
            scale = minimum / 480.f;
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.f * scale);
        } else {
            // Small screens (shorter side at most 200 px) use a fixed 12 sp and leave scale at 1,
            // which also affects minWidth, corner radius and margins below.
            textview.setTextSize(12.f);
        }
        // padding is in dp and horizontal padding is doubled; padding 4 at density 2 gives 8 px
        // top and bottom and 16 px left and right.
        int padding_px = (int) Math.floor(padding * density);
        textview.setPadding(padding_px * 2, padding_px, padding_px * 2, padding_px);
        textview.setGravity(Gravity.CENTER);

        if (minWidth > 0) {
            // Only scale is applied here, not density, so minWidth is effectively in pixels at the
            // 480 px reference size.
            textview.setMinWidth((int) (minWidth * scale));
        }

        // 背景色
        GradientDrawable drawable_bg = new GradientDrawable();
        drawable_bg.setShape(GradientDrawable.RECTANGLE);
        // Half-transparent black (alpha 128 of 255) behind white text, with a 1 px white border.
        drawable_bg.setColor(Color.argb(128, 0, 0, 0));
        drawable_bg.setStroke(1, Color.WHITE);
        drawable_bg.setCornerRadius(7.5f * scale);
        ViewUtils.setBackgroundDrawable(textview, drawable_bg);

        LayoutParams paramInner = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramInner.gravity = gravity;
        // The margin uses both density and scale: side_margin 5 at density 2 and scale 1.5 gives
        // 15 px on every side.
        int side_margin_px = (int) Math.floor(side_margin * density * scale);
        paramInner.setMargins(side_margin_px, side_margin_px, side_margin_px, side_margin_px);
        parent.addView(textview, paramInner);
       return textview;
    }

    abstract protected void initialize(@NonNull Context context);

    public void reset() {
    }

    /**
     * Unlike createTextView, size, padding and margin are taken as raw pixels; the view gets a
     * square size × size frame and is not added to a parent here.
     */
    protected void layoutView(View view, int gravity, int size, int padding, int margin) {
        view.setAlpha(1.f);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setPadding(padding, padding, padding, padding);

        LayoutParams param = new LayoutParams(size, size);
        param.gravity = gravity;
        param.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(param);
    }

    /**
     * The tag is the string later handed to the listener as a link by onClick, and this overlay
     * becomes the click listener.
     */
    protected void setClickableTag(View view, String tag, boolean consume_long_click) {
        view.setTag(tag);
        view.setOnClickListener(this);
        if (consume_long_click) {
            // ロングタップの抑制
            view.setOnLongClickListener(new LongClickConsumer());
        }
    }

    protected void loadImage(ImageView iv, String url) {
        Context context = getContext();
        try {
            ViewUtils.loadImage(context, iv, url);
        } catch (Exception e) {
            AdLogger.error(ADGPlayerError.UNSPECIFIED.toString(), e);
        }
    }

    protected void notifyLinkClicked(String url) {
        if (listener != null) {
            listener.onLinkClicked(url);
        }
    }

    public abstract void startTimer();

    public abstract void stopTimer();

    public abstract void setLinkText(String text);

    public void showPauseButton(){
        // Pause and play are toggled as a pair; INVISIBLE keeps the hidden button's layout space,
        // so both can share one position.
        if(pauseButton != null){
            pauseButton.setVisibility(VISIBLE);
        }
        if(playButton != null){
            playButton.setVisibility(INVISIBLE);
        }
    }

    public void showPlayButton(){
        if(pauseButton != null){
            pauseButton.setVisibility(INVISIBLE);
        }
        if(playButton != null){
            playButton.setVisibility(VISIBLE);
        }
    }

    /* View.OnClickListener */
    @Override
    public void onClick(View v) {
        // Only views registered through setClickableTag reach here; the control buttons have their
        // own listeners, and a view whose tag is not a String is ignored.
        if (v != null) {
            Object tag = v.getTag();
            if (tag instanceof String) {
                String url = (String) tag;
                notifyLinkClicked(url);
            }
        }
    }

    public void setCountDownText(int seconds) {
        if (countDownView != null) {
            // Shows the bare number of seconds with no unit.
            countDownView.setText(Integer.toString(seconds));
        }
    }


    public interface PlayerControlListener {

        void onLinkClicked(String action);

        void onReplayClick();

        void onSkipClick();

        void onMuteClick();

        void onPlayClick();

        void onPauseClick();

    }

    private class LongClickConsumer implements OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // consume long click
            return true;
        }
    }

    public void setVideoViewControl(PlayerControlListener playerControlListener) {
        listener = playerControlListener;
    }
}
