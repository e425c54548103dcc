/*
 * Exercises CubiPlayer the way the app starts it, against a local middleware and with a recording
 * listener that turns each callback into a "name args" string. Each test launches MainActivity in
 * full-screen mode and builds CubiPlayer from the intent it started. Where playback is needed, the
 * test hands the video a prepared one-minute MediaPlayer once the middleware has set the URI. The
 * tests cover the initial seek and delayed start, leaving while loading, swipes, finishing with
 * its end_product_usage request, middleware and playback errors, the static remote controls and
 * the EPG timer. The listener is set through a static call, so it is registered again before every
 * test.
 */
package com.zalbevo.cubisdk;

import static com.garravik.asianettv.Host.await;
import static com.garravik.asianettv.Host.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.garravik.asianettv.Host;
import com.garravik.asianettv.MainActivity;

import java.lang.reflect.Field;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CubiPlayerTest implements CubiConstants {

    private Middleware middleware;
    /**
     * The list is synchronized because callbacks may be recorded from threads other than the
     * test's while the test reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final PlaybackEventListener listener = Host.recorder(calls);
    private ActivityController<CubiPlayer> controller;
    private CubiPlayer player;
    private VideoView video;

    @Before
    public void startMiddleware() throws Exception {
        middleware = new Middleware(0);
        CubiPlayer.setPlaybackEventListener(listener);
    }

    @After
    public void stopMiddleware() {
        middleware.stop();
    }

    /** Starts the app in full-screen mode with these extras besides the usual ones, as a user would. */
    private void start(Intent extras) {
        // The extras are merged after Host.start's, so a key given here replaces the default, as
        // the empty CUBI_PRODUCT_ID does below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.start(middleware, false).putExtras(extras)).setup().get();
        // This is the intent MainActivity passed to startActivityForResult, so it carries every
        // launch extra.
        controller = Robolectric.buildActivity(CubiPlayer.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        player = controller.get();
        video = Host.find(player.getWindow().getDecorView(), VideoView.class);
    }

    /** Starts the app and lets the device prepare a one-minute video once the middleware has answered. */
    private MediaPlayer play(Intent extras) throws Exception {
        start(extras);
        return Host.prepare(video, 60000, new MediaPlayer());
    }

    @Test
    public void playbackSeeksToTheInitialTimeThenResumesAndReportsCompletion() throws Exception {
        MediaPlayer media = play(new Intent().putExtra(CUBI_INITIAL_TIME, 30000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String token = middleware.open.values().iterator().next().authToken();
        assertEquals(Host.CONTENT_URL.replace("<auth_token>", token), shadowOf(video).getVideoURIString());

        // Running the due tasks performs the seek to the 30000 ms initial time; the video stays
        // paused and the loading dialog stays up.
        idleFor(0);
        assertEquals(30000, media.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        // A second later the dialog is gone and the video has started.
        idleFor(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        shadowOf(video).getOnCompletionListener().onCompletion(media);
        // Completion reports the position at that moment, which here is the 30000 seek target.
        assertTrue(calls.contains("onPlaybackCompleted 30000"));
    }

    @Test
    public void withoutAnInitialTimePlaybackPausesAndResumesAfterTwoSeconds() throws Exception {
        MediaPlayer media = play(new Intent());
        assertEquals(0, media.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        // Without an initial time the start waits two seconds, so the dialog still shows at one
        // second and is gone at two.
        idleFor(1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleFor(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void leavingWhileLoadingLeavesNoDelayedStartBehind() throws Exception {
        play(new Intent());
        // The activity is destroyed before the two-second start is due, so the idle that follows
        // must leave the video paused.
        controller.pause().stop().destroy();
        idleFor(2000);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void anUpwardSwipeReportsThePositionAndFinishes() throws Exception {
        MediaPlayer media = play(new Intent().putExtra(CUBI_SHOULD_SWIPE, true));
        media.seekTo(12000);
        idleFor(0);
        // A touch down at (200,300) and up at (210,100) rises 200 px and drifts 10 px sideways,
        // which is more than 50 dp at the default density, so it counts as an upward swipe.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 210, 100, 0));
        // The swipe reports the 12000 ms position set by the seek above.
        assertTrue(calls.contains("onShouldSwipe 12000"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void finishingEndsTheProductUsageAndReportsCompletion() throws Exception {
        play(new Intent());
        String productSessionId = middleware.open.keySet().iterator().next();
        player.finish();
        assertTrue(calls.contains("onPlaybackCompleted 0"));
        await(() -> middleware.open.isEmpty());
        assertTrue(middleware.requests.contains("/devices/end_product_usage?session_id=device1&product_session_id=" + productSessionId));
    }

    @Test
    public void anEndOfUsageThatTheMiddlewareRefusesReachesTheListeners() throws Exception {
        play(new Intent());
        String productSessionId = middleware.open.keySet().iterator().next();
        // Once the middleware forgets the session, it answers end_product_usage with 404, and the
        // test expects that to reach the listener with a null URL.
        middleware.open.clear();
        player.finish();
        await(() -> calls.contains("onMiddlewareError 404 [no open product session " + productSessionId + "] null"));
    }

    @Test
    public void aMiddlewareErrorIsReportedAndFinishesThePlayer() throws Exception {
        // As on the app's first start, no product session has been opened yet.
        Field productSession = CubiPlayer.class.getDeclaredField("m_strProductSessionId");
        // The field is static, so a value left by an earlier test in the same process would
        // otherwise still be there.
        productSession.setAccessible(true);
        productSession.set(null, null);

        // An empty product id makes use_product fail with 400. The test expects that error with
        // the raw JSON body, the player finishing, a 404 end_product_usage for the null session,
        // and no video URI.
        start(new Intent().putExtra(CUBI_PRODUCT_ID, ""));
        await(() -> player.isFinishing());
        assertTrue(calls.contains("onMiddlewareError 400 [product_id and session_id are required] "
                + "{\"error\":{\"code\":400,\"messages\":[\"product_id and session_id are required\"]}}"));
        await(() -> calls.contains("onMiddlewareError 404 [no open product session null] null"));
        assertNull(shadowOf(video).getVideoURIString());
    }

    @Test
    public void aPlaybackErrorIsReportedAndFinishesWithoutCompletion() throws Exception {
        MediaPlayer media = play(new Intent());
        shadowOf(video).getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(calls.contains("onPlaybackError 1 -1004"));
        assertTrue(player.isFinishing());
        // Finishing after an error must not also report completion, unlike the plain finish() in
        // the earlier test.
        assertFalse(calls.stream().anyMatch(call -> call.startsWith("onPlaybackCompleted")));
    }

    @Test
    public void remoteControlPlaysPausesAndStops() throws Exception {
        MediaPlayer media = play(new Intent());
        CubiPlayer.play();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        CubiPlayer.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        CubiPlayer.play();
        media.start();
        // Pausing the activity pauses the video.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

        CubiPlayer.createTimer(1);
        CubiPlayer.closePlayer();
        // closePlayer stops the video, and the test expects it to clear the EPG timer as well, so
        // the 1.2 s sleep sees no onEpgCheckData.
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        Thread.sleep(1200);
        assertFalse(calls.contains("onEpgCheckData"));
    }

    @Test
    public void theEpgTimerCallsEachListenerOnceAnIntervalUntilCleared() throws Exception {
        // The listener is registered a second time, and the test still expects a single call per
        // interval.
        CubiPlayer.setPlaybackEventListener(listener);
        CubiPlayer.createTimer(1);
        await(() -> !calls.isEmpty());
        Thread.sleep(200);
        CubiPlayer.clearTimer();
        assertEquals(List.of("onEpgCheckData"), calls);
        Thread.sleep(1200);
        // If the timer, which fired within await's roughly five-second window, were still running,
        // a second call would show up during this 1.2 s sleep.
        assertEquals(List.of("onEpgCheckData"), calls);
    }
}
