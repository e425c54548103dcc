package com.garravik.asianettv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.zalbevo.cubisdk.CubiConstants;
import com.zalbevo.cubisdk.PlaybackEventListener;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import middleware.Middleware;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the extras the app is started with, and the device's part of playback. */
public class Host implements CubiConstants {

    /**
     * Tests replace "<auth_token>" with the open session's authToken to get the URI the video must
     * end up playing.
     */
    public static final String CONTENT_URL = "http://cdn.test/movie7/index.m3u8?token=<auth_token>";

    /**
     * These ids reappear in the middleware requests the tests check, e.g.
     * "product_id=movie7&session_id=device1".
     */
    public static Intent start(Middleware middleware, boolean trailer) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(CUBI_SESSION_ID, "device1")
                .putExtra(CUBI_PRODUCT_ID, "movie7")
                .putExtra(CUBI_MW_URL, middleware.url())
                .putExtra(CUBI_CONTENT_URL, CONTENT_URL)
                .putExtra(CUBI_IS_TRAILER, trailer);
    }

    /** Runs the main looper until done holds, while the AsyncTasks talk to the middleware. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, about five seconds. The sleep lets background threads finish, and
        // idle() runs the main-thread posts they queued.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again so that a timeout fails the test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for the given time, as the device's clock moves on. */
    public static void idleFor(long millis) {
        // Moves the paused looper's clock and runs the delayed posts that fall due. idleFor(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static boolean logged(String message) {
        // Only an exact message matches; a prefix or partial text does not count.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals(message));
    }

    /** The first view of the given type in the tree below root. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: root itself is tested first. Returns null when nothing in the
        // tree matches.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Waits for the middleware's answer to give the video its URI, then plays the device's part: the
     * media player, prepared on a video of the given length, is handed to the video's listener.
     */
    public static MediaPlayer prepare(VideoView video, int durationMs, MediaPlayer player) throws Exception {
        await(() -> shadowOf(video).getVideoURIString() != null);
        // The source URL carries the duration, so each video length gets its own media info.
        DataSource source = DataSource.toDataSource("http://cdn.test/video" + durationMs);
        // Robolectric's media player needs this info registered before setDataSource on that
        // source.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        player.setDataSource("http://cdn.test/video" + durationMs);
        player.prepare();
        // Hands the prepared player to the video's own listener, as the platform would after
        // preparing.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** A listener that records each call it gets into calls, as "name arg arg". */
    public static PlaybackEventListener recorder(List<String> calls) {
        return (PlaybackEventListener) Proxy.newProxyInstance(PlaybackEventListener.class.getClassLoader(),
                new Class<?>[] {PlaybackEventListener.class}, (proxy, method, args) -> {
                    // Identity equals and hashCode make a recorder registered twice count as one
                    // listener. The EPG timer tests expect exactly one call per interval.
                    if (method.getName().equals("equals"))
                        return proxy == args[0];
                    if (method.getName().equals("hashCode"))
                        return System.identityHashCode(proxy);
                    StringBuilder call = new StringBuilder(method.getName());
                    // A proxy gets null args for a method without parameters. String arrays are
                    // printed as "[a, b]", e.g. "onMiddlewareError 404 [no open product session x]
                    // null".
                    for (Object arg : args == null ? new Object[0] : args)
                        call.append(' ').append(arg instanceof String[] strings ? Arrays.toString(strings) : arg);
                    calls.add(call.toString());
                    // Every listener method returns void.
                    return null;
                });
    }
}
