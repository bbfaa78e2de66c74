package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import jp.obnotia.adgplayer.ADGPlayerError;
import jp.obnotia.adgplayer.R;
import jp.obnotia.adgplayer.core.AdConfiguration;
import jp.obnotia.adgplayer.model.AdContent;
import jp.obnotia.adgplayer.model.PlaybackState;
import jp.obnotia.adgplayer.util.AdLogger;

/**
 * 広告の動画を MediaPlayer で再生し、操作部のイベントをリスナへ渡す View.
 */
public class VastPlayerView extends FrameLayout implements PlayerOverlayView.PlayerControlListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        SurfaceHolder.Callback {

    /**
     * Four progress updates per second while playing.
     */
    private static final int UPDATE_INTERVAL_MS = 250;

    /**
     * One MediaPlayer for the life of the view; after release() it cannot be used again.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Main looper, so updater touches the controls on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ControlView controller;
    private VastPlayerListener listener;
    private AdContent adContent;
    private boolean prepared;
    /**
     * Remembers a start() that came before preparation finished.
     */
    private boolean playWhenPrepared;
    /**
     * Set once replay is used; later completions then send no completed event.
     */
    private boolean replayed;
    private boolean muted;

    // 再生中は再生位置を広告に記録し、リスナへ通知します.
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            // Runs once right after start() and then every 250 ms; after pause or completion it
            // stops posting itself.
            adContent.setProgress(mediaPlayer.getCurrentPosition());
            listener.onPlayUpdate();
            if (isPlaying()) {
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    public VastPlayerView(Context context) {
        super(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void setVideoViewController(ControlView controller) {
        this.controller = controller;
        // Must be called before setAdConfiguration, which uses controller.
        controller.setVideoViewControl(this);
        // Added after the SurfaceView, so the controls draw above the video.
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    /**
     * Must be set before setAdConfiguration, because a failing data source reports through it.
     */
    public void setVastPlayerListener(VastPlayerListener listener) {
        this.listener = listener;
    }

    // 動画の準備を始めます。準備は表示面を待ちません.
    public void setAdConfiguration(AdConfiguration configuration) {
        adContent = configuration.getAdContent();
        controller.setLinkText(adContent.getLinkText());
        try {
            // Any exception here is logged and reported as UNSPECIFIED instead of thrown.
            mediaPlayer.setDataSource(adContent.getVideoUrl());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            AdLogger.error(ADGPlayerError.UNSPECIFIED.toString(), e);
            listener.onError(ADGPlayerError.UNSPECIFIED);
        }
    }

    // 準備前とエラーの後は MediaPlayer に問い合わせません.
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    // 準備ができ次第再生します。再生を完了した動画は replay でのみ再生し直します.
    public void start() {
        // No content yet, or already complete: nothing to start.
        if (adContent == null || adContent.getPlaybackState() == PlaybackState.COMPLETE) {
            return;
        }
        // Deferred; onPrepared then tells the listener instead of starting playback itself.
        if (!prepared) {
            playWhenPrepared = true;
            return;
        }
        if (isPlaying()) {
            return;
        }
        mediaPlayer.start();
        adContent.setPlaybackState(PlaybackState.PLAYING);
        controller.showPauseButton();
        // Shows the whole seconds left before the timer starts ticking.
        controller.setCountDownText(secondsLeft());
        controller.startTimer();
        // Posted rather than run directly, so the first progress update comes on the next loop
        // pass.
        handler.post(updater);
    }

    public void pause() {
        // Also cancels a start() that is waiting for preparation.
        playWhenPrepared = false;
        if (!isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        adContent.setPlaybackState(PlaybackState.PAUSED);
        stopUpdates();
        controller.showPlayButton();
    }

    // 最初から再生し直します.
    public void replay() {
        replayed = true;
        // PAUSED rather than COMPLETE, so the start() below is not refused.
        adContent.setPlaybackState(PlaybackState.PAUSED);
        adContent.setProgress(0);
        // Before preparation, onPrepared seeks to the progress of 0 set above.
        if (prepared) {
            mediaPlayer.seekTo(0);
        }
        start();
        // Notified after start(), whether playback began or was deferred.
        listener.onReplayStart();
    }

    public void showEndCard() {
        controller.showEndCard(adContent.getEndCardUrl());
    }

    public void hideEndCard() {
        controller.hideEndCard();
    }

    public void release() {
        handler.removeCallbacks(updater);
        controller.stopTimer();
        // No MediaPlayer call may follow this.
        mediaPlayer.release();
    }

    private void stopUpdates() {
        handler.removeCallbacks(updater);
        controller.stopTimer();
        // 準備前 (準備前のスキップ) は再生位置を読みません.
        if (prepared) {
            adContent.setProgress(mediaPlayer.getCurrentPosition());
        }
    }

    private int secondsLeft() {
        // Rounds up to whole seconds: 2001 ms left shows 3, 2000 ms shows 2, 0 ms shows 0.
        return (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() + 999) / 1000;
    }

    private void complete(boolean sendEvent) {
        // Pauses only while playing, so a skip before start or after natural completion leaves the
        // player as it is.
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        stopUpdates();
        // Set after stopUpdates; start() then does nothing until replay.
        adContent.setPlaybackState(PlaybackState.COMPLETE);
        listener.onCompleted(sendEvent);
    }

    /* MediaPlayer listeners */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Resumes from the saved position, 0 on a first run.
        mp.seekTo(adContent.getProgress());
        controller.setCountDownText(secondsLeft());
        if (playWhenPrepared) {
            // Only an earlier start() is answered; otherwise playback waits for the next start().
            listener.onPrepared();
        }
    }

    // 初回の完了のみ completed を通知します.
    @Override
    public void onCompletion(MediaPlayer mp) {
        complete(!replayed);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AdLogger.error("media error " + what + " " + extra);
        // Clearing prepared keeps isPlaying(), pause and stopUpdates away from the failed player.
        prepared = false;
        listener.onError(ADGPlayerError.UNSPECIFIED);
        // true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /* SurfaceHolder.Callback */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Preparation does not wait for this; the video gets a picture once the surface exists.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /* PlayerOverlayView.PlayerControlListener */
    @Override
    public void onLinkClicked(String action) {
        listener.onCtlClickEvent(action);
    }

    @Override
    public void onReplayClick() {
        // Goes through the listener; replay() is not called here.
        listener.onCtlReplay();
    }

    // スキップは completed を通知せずに完了します.
    @Override
    public void onSkipClick() {
        complete(false);
    }

    @Override
    public void onMuteClick() {
        // Mute state lives only in this view and is not stored in AdContent.
        muted = !muted;
        float volume = muted ? 0.f : 1.f;
        mediaPlayer.setVolume(volume, volume);
        // The icon follows the state: mute_on while muted.
        controller.muteButton.setImageResource(muted ? R.drawable.adgplayer_mute_on : R.drawable.adgplayer_mute_off);
    }

    @Override
    public void onPlayClick() {
        // Start and pause go through the listener rather than acting here.
        listener.onCtlStart();
    }

    @Override
    public void onPauseClick() {
        listener.onCtlPause();
    }

    public interface VastPlayerListener {

        void onPrepared();

        void onCompleted(boolean sendEvent);

        void onCtlClickEvent(String message);

        void onReplayStart();

        void onCtlReplay();

        void onCtlPause();

        void onCtlStart();

        void onPlayUpdate();

        void onError(ADGPlayerError error);
    }
}
