/*
 * Drives MainActivity under Robolectric in landscape against a local middleware, once in each
 * mode. In full-screen mode it checks that CubiPlayer is started for result with request code 0
 * and the launch extras. It then runs that activity, waits for the use_product request to yield
 * the video URI with the issued auth token in place, and checks that a playback error is logged
 * and the open product session ends. In trailer mode it checks that the trailer fragment fills the
 * player container and plays the same URI.
 */
package com.garravik.asianettv;

import static com.garravik.asianettv.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.zalbevo.cubisdk.CubiPlayer;
import com.zalbevo.cubisdk.FragmentTrailerPlayer;

import middleware.Middleware;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {

    private Middleware middleware;

    @Before
    public void startMiddleware() throws Exception {
        middleware = new Middleware(0);
    }

    @After
    public void stopMiddleware() {
        middleware.stop();
    }

    private String videoWithToken() {
        // Takes the first open session's token; each test opens one session, so this is the token
        // the player received.
        return Host.CONTENT_URL.replace("<auth_token>", middleware.open.values().iterator().next().authToken());
    }

    @Test
    public void fullScreenModeStartsCubiPlayerWithItsExtras() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.start(middleware, false)).setup().get();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CubiPlayer.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);

        // Robolectric does not launch started activities, so the test builds CubiPlayer from the
        // captured intent.
        CubiPlayer player = Robolectric.buildActivity(CubiPlayer.class, started.intent).setup().get();
        VideoView video = Host.find(player.getWindow().getDecorView(), VideoView.class);
        await(() -> shadowOf(video).getVideoURIString() != null);
        assertTrue(middleware.requests.get(0).startsWith("/devices/use_product?product_id=movie7&session_id=device1"));
        assertEquals(videoWithToken(), shadowOf(video).getVideoURIString());

        // The codes 1 and -1004 are MediaPlayer.MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO.
        shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
        assertTrue(Host.logged("onPlaybackError 1 -1004"));
        // The open sessions empty out after the error, which shows the player ended its product
        // usage.
        await(() -> middleware.open.isEmpty());
    }

    @Test
    public void trailerModeEmbedsTheTrailerPlayer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.start(middleware, true)).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.player) instanceof FragmentTrailerPlayer);
        VideoView video = Host.find(main.findViewById(R.id.player), VideoView.class);
        await(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals(videoWithToken(), shadowOf(video).getVideoURIString());

        shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
        assertTrue(Host.logged("onPlaybackError 1 -1004"));
    }
}
