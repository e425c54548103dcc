/*
 * Plays the content named by the launch intent's extras, either by handing every extra to a
 * full-screen CubiPlayer activity or, when CUBI_IS_TRAILER is set, by embedding a
 * FragmentTrailerPlayer in the main layout with the extras as its arguments. The activity
 * registers itself as the playback event listener of both players before either branch runs. Each
 * callback only writes a verbose log line under the MainActivity tag.
 */
package com.garravik.asianettv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zalbevo.cubisdk.CubiConstants;
import com.zalbevo.cubisdk.CubiPlayer;
import com.zalbevo.cubisdk.FragmentTrailerPlayer;
import com.zalbevo.cubisdk.PlaybackEventListener;

import java.util.Arrays;

/**
 * The app's start: plays the content its extras name, full-screen in CubiPlayer or, with
 * CUBI_IS_TRAILER, as a trailer embedded in the main layout.
 */
public class MainActivity extends FragmentActivity implements CubiConstants, PlaybackEventListener {

	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both listeners are set before the branch, so events reach this activity from whichever
		// player ends up running.
		CubiPlayer.setPlaybackEventListener(this);
		FragmentTrailerPlayer.setPlaybackEventListener(this);

		// getBooleanExtra defaults to false, so an intent without CUBI_IS_TRAILER plays
		// full-screen.
		if (getIntent().getBooleanExtra(CUBI_IS_TRAILER, false)) {
			setContentView(R.layout.main);
			Fragment trailer = new FragmentTrailerPlayer();
			trailer.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.player, trailer).commit();
		} else {
			CubiPlayer.onCreate(this);
			// closePlayer() finishes the activity started with request code 0.
			startActivityForResult(new Intent(this, CubiPlayer.class).putExtras(getIntent()), 0);
		}
	}

	/**
	 * Each callback logs its name and arguments separated by spaces, with string arrays shown by
	 * Arrays.toString; for example, onPlaybackError(1, -1004) logs "onPlaybackError 1 -1004".
	 */
	public void onDrmError(int errorCode, String[] details) {
		Log.v(TAG, "onDrmError " + errorCode + " " + Arrays.toString(details));
	}

	public void onMiddlewareError(int errorCode, String[] details, String url) {
		Log.v(TAG, "onMiddlewareError " + errorCode + " " + Arrays.toString(details) + " " + url);
	}

	public void onConnectionError(int errorCode) {
		Log.v(TAG, "onConnectionError " + errorCode);
	}

	public void onPlaybackError(int what, int extra) {
		Log.v(TAG, "onPlaybackError " + what + " " + extra);
	}

	public void onEpgCheckData() {
		Log.v(TAG, "onEpgCheckData");
	}

	public void onPlaybackStart(long position) {
		Log.v(TAG, "onPlaybackStart " + position);
	}

	public void onPlaybackCompleted(long position) {
		Log.v(TAG, "onPlaybackCompleted " + position);
	}

	public void onPlaybackPause(long position) {
		Log.v(TAG, "onPlaybackPause " + position);
	}

	public void onShouldSwipe(long position) {
		Log.v(TAG, "onShouldSwipe " + position);
	}
}
