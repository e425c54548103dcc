/*
 * Exercises the trailer player that MainActivity embeds in trailer mode, against a local
 * middleware and with a recording listener. Each test starts the app, waits for the middleware's
 * answer to set the video URI, then prepares a shadow MediaPlayer of a chosen length. The checks
 * cover the duration and position labels, the seek bar, the play-pause, rewind, forward and
 * fullscreen controls, seeks that land early, leaving mid-seek, the static stop and timer
 * controls, and error reporting. The label and EPG timers are static, so @After clears both before
 * stopping the middleware, which keeps them from firing into the next test.
 */
package com.zalbevo.cubisdk;

import static com.garravik.asianettv.Host.await;
import static com.garravik.asianettv.Host.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garravik.asianettv.Host;
import com.garravik.asianettv.MainActivity;
import com.garravik.asianettv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import middleware.Middleware;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class FragmentTrailerPlayerTest implements CubiConstants {

    private Middleware middleware;
    /**
     * The list is synchronized because callbacks may be recorded from threads other than the
     * test's while the test reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final PlaybackEventListener listener = Host.recorder(calls);
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private VideoView video;
    private MediaPlayer media;

    @Before
    public void startMiddleware() throws Exception {
        middleware = new Middleware(0);
        FragmentTrailerPlayer.setPlaybackEventListener(listener);
    }

    @After
    public void stopTimers() {
        FragmentTrailerPlayer.clearLabelTimer();
        FragmentTrailerPlayer.clearTimer();
        middleware.stop();
    }

    /** Starts the app in trailer mode with these extras besides the usual ones. */
    private void start(Intent extras) {
        controller = Robolectric.buildActivity(MainActivity.class, Host.start(middleware, true).putExtras(extras)).setup();
        main = controller.get();
        video = Host.find(main.findViewById(R.id.player), VideoView.class);
    }

    /** Starts the app and lets the device prepare a video of the given length once the middleware has answered. */
    private void play(int durationMs) throws Exception {
        start(new Intent());
        media = Host.prepare(video, durationMs, new MediaPlayer());
    }

    /**
     * Controls are looked up through the activity, since the fragment's views sit in its
     * hierarchy.
     */
    private <T extends View> T control(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>control(id).getText().toString();
    }

    /**
     * Tells which drawable resource a control shows, using Robolectric's record of the resource id
     * each drawable was created from.
     */
    private static int createdFrom(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Lets the one-second label timer run once. */
    private static void nextSecond() throws InterruptedException {
        // The timer runs on real time, so 1.3 s is enough for one tick; idleFor(0) then runs the
        // main looper's due tasks so the new values show.
        Thread.sleep(1300);
        idleFor(0);
    }

    @Test
    public void playbackShowsTheDurationAndRefreshesThePosition() throws Exception {
        play(75000);
        String token = middleware.open.values().iterator().next().authToken();
        assertEquals(Host.CONTENT_URL.replace("<auth_token>", token), shadowOf(video).getVideoURIString());
        // Started on the middleware's answer, resumed once prepared.
        assertEquals(ShadowVideoView.RESUME, shadowOf(video).getCurrentVideoState());
        assertEquals(75000, this.<SeekBar>control(R.id.fta_currentProgressBar).getMax());
        // 75000 ms is one minute and fifteen seconds, shown as two-digit minutes and seconds.
        assertEquals("01:15", text(R.id.fta_duration));

        media.seekTo(65000);
        nextSecond();
        // After the seek to 65000, one tick moves the bar to 65000 and the label to 01:05.
        assertEquals(65000, this.<SeekBar>control(R.id.fta_currentProgressBar).getProgress());
        assertEquals("01:05", text(R.id.fta_currentTime));
    }

    @Test
    public void labelsShowHoursFromOneHour() throws Exception {
        play(3725000);
        // 3725000 ms is 1 h 2 min 5 s, so the label gains an hours field.
        assertEquals("01:02:05", text(R.id.fta_duration));
        media.seekTo(3599000);
        nextSecond();
        // 3599000 ms stays under an hour and shows 59:59; the next seek to 3600000 shows 01:00:00.
        assertEquals("59:59", text(R.id.fta_currentTime));
        media.seekTo(3600000);
        nextSecond();
        assertEquals("01:00:00", text(R.id.fta_currentTime));
    }

    @Test
    public void theControlsPlayPauseSeekAndShow() throws Exception {
        play(75000);
        View playPause = control(R.id.fta_playPauseButton);
        playPause.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        // The button shows the action its next click takes: the play icon while paused, the pause
        // icon while playing.
        assertEquals(R.drawable.fta_play, createdFrom(playPause.getBackground()));
        playPause.performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(R.drawable.fta_pause, createdFrom(playPause.getBackground()));

        SeekBar seekBar = control(R.id.fta_currentProgressBar);
        seekBar.setProgress(3000);
        control(R.id.fta_rewindButton).performClick();
        idleFor(0);
        // Rewinding from 3000 ends at 0, not below, and the video stays paused through the seek
        // until a second later.
        assertEquals(0, media.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        idleFor(1000);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        seekBar.setProgress(70000);
        control(R.id.fta_forwardButton).performClick();
        idleFor(1000);
        // Forward from 70000 stops at the 75000 duration.
        assertEquals(75000, media.getCurrentPosition());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(40000);
        drag.onStopTrackingTouch(seekBar);
        idleFor(1000);
        // The drag applies on stop-tracking: a second later the position follows the 40000
        // progress.
        assertEquals(40000, media.getCurrentPosition());

        // The view stacked above the video in its parent toggles the control bar on each click.
        View onTop = ((ViewGroup) video.getParent()).getChildAt(1);
        onTop.performClick();
        assertEquals(View.VISIBLE, control(R.id.trailerControlls).getVisibility());
        onTop.performClick();
        assertEquals(View.INVISIBLE, control(R.id.trailerControlls).getVisibility());
    }

    @Test
    public void aSeekThatLandsOnAKeyframeSettlesAndResumes() throws Exception {
        start(new Intent());
        // Seeks land on the keyframe before the requested spot, one every two seconds.
        media = Host.prepare(video, 75000, new MediaPlayer() {
            @Override
            public void seekTo(int msec) {
                // A seek to 19500, for example, lands at 19500 - 1500 = 18000.
                super.seekTo(msec - msec % 2000);
            }
        });
        // Each seek completes 100 ms late at a keyframe short of the request; the test expects the
        // player to settle at 18000 and start again within 1.5 s.
        shadowOf(media).setSeekDelay(100);
        this.<SeekBar>control(R.id.fta_currentProgressBar).setProgress(4500);
        control(R.id.fta_forwardButton).performClick();
        idleFor(1500);
        assertEquals(18000, media.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void leavingRightAfterASeekLeavesNoDelayedResumeBehind() throws Exception {
        play(75000);
        control(R.id.fta_rewindButton).performClick();
        idleFor(0);
        // Rewind pauses and schedules a restart a second later; destroying the activity first must
        // leave the video paused.
        controller.pause().stop().destroy();
        idleFor(1000);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void fullscreenIsEnteredAndLeftAgain() throws Exception {
        play(75000);
        View player = main.findViewById(R.id.player);
        // The embedded size is copied before toggling, because the same LayoutParams object may be
        // changed in place.
        FrameLayout.LayoutParams embedded = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) player.getLayoutParams());
        ImageButton fullscreen = control(R.id.fta_fullscreenButton);

        fullscreen.performClick();
        // Fullscreen sizes the player container to the display and switches to the minimize icon;
        // a second click restores the copied size and the enlarge icon.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, player.getLayoutParams().width);
        assertEquals(main.getResources().getDisplayMetrics().heightPixels, player.getLayoutParams().height);
        assertEquals(R.drawable.minimize_right, createdFrom(fullscreen.getDrawable()));

        fullscreen.performClick();
        assertEquals(embedded.width, player.getLayoutParams().width);
        assertEquals(embedded.height, player.getLayoutParams().height);
        assertEquals(R.drawable.enlarge_left, createdFrom(fullscreen.getDrawable()));
    }

    @Test
    public void stoppingEndsTheUsageAndClearsTheTimers() throws Exception {
        play(75000);
        FragmentTrailerPlayer.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        FragmentTrailerPlayer.play();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        FragmentTrailerPlayer.createTimer(1);
        // The test expects stopVideo to stop the video, end the product usage and stop both
        // timers, so after a seek and a tick the bar stays at 0 and no EPG call arrives.
        FragmentTrailerPlayer.stopVideo();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        await(() -> middleware.open.isEmpty());
        media.seekTo(30000);
        nextSecond();
        assertFalse(calls.contains("onEpgCheckData"));
        assertEquals(0, this.<SeekBar>control(R.id.fta_currentProgressBar).getProgress());
    }

    @Test
    public void errorsReachTheListeners() throws Exception {
        play(75000);
        shadowOf(video).getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(calls.contains("onPlaybackError 1 -1004"));

        // A second activity started with an empty product id gets a 400 from use_product, which
        // arrives with its raw body.
        start(new Intent().putExtra(CUBI_PRODUCT_ID, ""));
        await(() -> calls.contains("onMiddlewareError 400 [product_id and session_id are required] "
                + "{\"error\":{\"code\":400,\"messages\":[\"product_id and session_id are required\"]}}"));
        // video now belongs to the new activity and is stopped after the refusal.
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // The test waits for exactly three requests, the last being an end_product_usage that
        // follows the refused start.
        await(() -> middleware.requests.size() == 3 && middleware.requests.get(2).startsWith("/devices/end_product_usage"));
    }

    @Test
    public void theEpgTimerCallsEachListenerOnceAnIntervalUntilCleared() throws Exception {
        FragmentTrailerPlayer.setPlaybackEventListener(listener);
        FragmentTrailerPlayer.createTimer(1);
        await(() -> !calls.isEmpty());
        Thread.sleep(200);
        FragmentTrailerPlayer.clearTimer();
        assertEquals(List.of("onEpgCheckData"), calls);
        // If the timer were still running, a second call would show up during this 1.2 s sleep.
        Thread.sleep(1200);
        assertEquals(List.of("onEpgCheckData"), calls);
    }
}
