/*
 * Plays a content stream in a VideoView after registering use of the product with a middleware
 * server, with on-screen seek, play/pause and fullscreen controls. onActivityCreated copies the
 * session, product, middleware and content URL arguments into static fields and starts
 * UseProductTask, which stores the returned ids and tokens, fills the auth token into the URL and
 * starts the video on success. onPrepared then captures the MediaPlayer, sizes the seek bar in
 * milliseconds and starts a one-second label timer. Seeks pause the player, and onSeekComplete
 * resumes it. The static play, pause and stop calls act on the instance held in sMovie, and stop
 * reports end of usage to the middleware.
 */
package com.zalbevo.cubisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state here is static, so a newly created instance overwrites the views, timers, activity
 * and middleware values of any earlier one.
 */
public class FragmentTrailerPlayer extends Fragment implements CubiConstants,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Every method that touches this field checks it for null, so the seek controls and labels do
	 * nothing until the stream has been prepared.
	 */
	private MediaPlayer mMoviePlayer = null; //instantiated when prepared listener called
	/**
	 * Set in onAttach; closePlayer does nothing while it is still null.
	 */
	private static Activity sActivity = null;
	/**
	 * Set in onCreate and again in onActivityCreated, and cleared in onDestroy; the static play,
	 * pause and stop calls do nothing while it is null.
	 */
	private static FragmentTrailerPlayer sMovie = null;
	
	/**
	 * Holds a copy of the embedded layout while fullscreen is active, and is null otherwise.
	 */
	private FrameLayout.LayoutParams oldLayoutParams;
	/**
	 * True while the player has its embedded size; goToFullscreen flips it on each call.
	 */
	private boolean isTrailer = true;

	/**
	 * The contains check uses equals, so registering the same listener twice still gives one
	 * callback per event. The list is static and shared by every instance.
	 */
	public static void setPlaybackEventListener(PlaybackEventListener _listener)
	{
		if (!listeners.contains(_listener))
			listeners.add (_listener);
	}
		
	
	// Middleware stuff
	private static String m_strSessionId = null;
	private static String m_strProductId = null;
	private static String m_strMiddlewareUrl = null;
	/**
	 * Filled from the use_product response and sent back with end_product_usage, which must
	 * therefore run after use_product has succeeded.
	 */
	private static String m_strProductSessionId = null;
	/**
	 * The content URL from the arguments, with line breaks removed; UseProductTask later replaces
	 * its auth token placeholder.
	 */
	private static String _url = null;	
	
	/**
	 * Set from the use_product response, or reset to null when the response has no such entry.
	 */
	private static String m_strConaxToken = null;
	private static String m_strSeawellToken = null;
	
	/**
	 * True while a seek is in progress, so labelUpdater leaves the label and bar alone instead of
	 * snapping them back to the old position; onSeekComplete clears it.
	 */
	private boolean isSeeking = false;
	/**
	 * Target of the pending seek in milliseconds, or -1 when no target is pending.
	 */
	private int seekPosition = -1;
	private static ArrayList<PlaybackEventListener> listeners = new ArrayList<PlaybackEventListener>();
	
	/**
	 * Returns null for a null array and for an empty one. It also returns null when any element
	 * fails getString, because the exception is swallowed before toArray runs. For example,
	 * ["a","b"] gives {"a","b"} and [] gives null.
	 */
	protected String[] JsonArrayToStringList(JSONArray _array)
	{
		List<String> list = new ArrayList<String>();
		String[] res = null;
		if (_array == null)
			return res;
		try {
			for (int i = 0; i < _array.length(); i++)
			{
				list.add (_array.getString(i));
			}
			if (!list.isEmpty())
				res =  list.toArray(new String[list.size()]);
		} catch (JSONException e) { }
		
		
		return res;
	}
	
	/**
	 * Passes the same code, messages and raw JSON to each listener in the order they registered.
	 * The raw JSON is null for end_product_usage failures.
	 */
	protected void HandleMiddlewareError (int _code, String[] _msgs, String json)
	{
		for (PlaybackEventListener l : listeners)
		{
			l.onMiddlewareError (_code, _msgs, json);
		}	
	}
	
	private static VideoView mVideoView = null;
	private static Timer epgCheckTimer = null;
	private static Timer labelSetTimer = null;
	private static TextView currentTimeLabel = null;
	private static TextView durationLabel = null;
	private static int _interval = 0;
	private static boolean seek = false;
	private static View onTopView = null;
	private Button playPauseButton = null;
	/**
	 * Stays false while a delayed resume is pending, so that several seek completions queue only
	 * one resume.
	 */
	private boolean handlerDone = true;
	/**
	 * A Handler created with no arguments binds to the looper of the thread that constructs the
	 * fragment, which is where labelUpdater runs.
	 */
	final Handler labelHandler = new Handler();
	
	/**
	 * The seek bar's maximum is the duration in milliseconds, so the position can be copied across
	 * as it is. setProgress also fires onProgressChanged, which rewrites the current time label.
	 * Reading the position in an invalid player state throws IllegalStateException, which is
	 * ignored here.
	 */
	public void updateSeekBarPosition()
	{
		try{
			if (mMoviePlayer != null) currentTimeSeekBar.setProgress(mMoviePlayer.getCurrentPosition());
		}catch(IllegalStateException e){}
		
	}
	
	/**
	 * Cancels any earlier label timer first, so a second onPrepared does not stack two timers. The
	 * delay and the period are both the interval: with 1, the first tick comes after 1000 ms and
	 * then every 1000 ms.
	 */
	public void createLabelTimer(int secondsInterval)
	{
		clearLabelTimer();
		labelSetTimer = new Timer();
		labelSetTimer.schedule(new TimerTask() {
			@Override
			public void run() 
			{
				// TimerTask runs on a background thread. The label and seek bar updates are posted
				// to labelHandler so they run on the thread that created the fragment.
				labelHandler.post(labelUpdater);
			}
		}, secondsInterval*1000, secondsInterval*1000);
	}
	
	public static void clearLabelTimer()
	{
		if (labelSetTimer != null)
		{
			labelSetTimer.cancel();
			labelSetTimer = null;
		}
	}
	
	/**
	 * Fills the duration label lazily if it is still empty, for example when getDuration failed in
	 * onPrepared. It then refreshes the time label and the bar.
	 */
	final Runnable labelUpdater = new Runnable()
	{
		public void run() 
		{
			if (!isSeeking)
			{
				if (durationLabel.getText().toString().equalsIgnoreCase("")) setDurationText();
				setCurrentTimeText();
				updateSeekBarPosition();
			}
		}    
	};
	
	/**
	 * Calls onEpgCheckData on each listener every interval seconds. The call runs on the Timer's
	 * background thread, not the UI thread.
	 */
	public static void createTimer(int interval)
	{
		clearTimer();
		epgCheckTimer = new Timer();
		epgCheckTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				for (PlaybackEventListener l : listeners)
				{
					l.onEpgCheckData();
				}
			}
		}
		, interval*1000, interval*1000);
		
	}
	
	public static void clearTimer()
	{
		if (epgCheckTimer != null)
		{
			epgCheckTimer.cancel();
			epgCheckTimer = null;
		}
	}	
	
	private Button rewindButton = null;
	private Button forwardButton = null;
	private SeekBar currentTimeSeekBar = null;
	private ImageButton fullscreenButton = null;
	private ProgressDialog progDialog = null;
	/**
	 * Looked up in the host activity's layout rather than in this fragment's view, so the activity
	 * must already hold these ids when onCreateView runs.
	 */
	private TableLayout trailerControls = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) 
	{
		// The root layout is built in code: the video view first, with the transparent
		// tap-catching view on top of it.
		RelativeLayout rl = new RelativeLayout (getActivity());
		rl.setGravity(Gravity.CENTER);
		
		// Videoview
		mVideoView = new VideoView (getActivity());
		mVideoView.setOnPreparedListener (this);
		mVideoView.setOnCompletionListener (this);
		// Places the video surface above other surface views in the window.
		mVideoView.setZOrderMediaOverlay(true);

		//Process button
		trailerControls = (TableLayout) getActivity().findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "trailerControlls"));
		trailerControls.setVisibility(View.INVISIBLE);

		
		forwardButton = (Button)trailerControls.findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "fta_forwardButton"));
		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( mMoviePlayer != null )
				{
					// The flag is set before pausing, so that a label tick arriving during the
					// seek does not move the bar.
					isSeeking = true;
					mMoviePlayer.pause();
					// Jumps 15 s forward, capped at the duration. For example, progress 50,000
					// with a maximum of 60,000 seeks to 60,000.
					seekPosition = Math.min(currentTimeSeekBar.getProgress() + 15*1000, currentTimeSeekBar.getMax());
					mMoviePlayer.seekTo(seekPosition);
				}
			}
		});
		
		rewindButton = (Button)trailerControls.findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "fta_rewindButton"));
		rewindButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( mMoviePlayer != null )
				{
					isSeeking = true;
					mMoviePlayer.pause();
					// Jumps 5 s back, floored at zero. For example, progress 3,000 seeks to 0.
					seekPosition = Math.max(currentTimeSeekBar.getProgress() - 5*1000, 0);
					mMoviePlayer.seekTo(seekPosition);
				}
			}
		});
		
		currentTimeSeekBar = (SeekBar) trailerControls.findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "fta_currentProgressBar"));
		currentTimeSeekBar.setOnSeekBarChangeListener(m_listenerSeekBar);
		
		fullscreenButton = (ImageButton)trailerControls.findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "fta_fullscreenButton"));

		playPauseButton = (Button)trailerControls.findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "fta_playPauseButton"));
		// The selected state means "playing". It starts selected because playback begins on its
		// own once the stream is prepared.
		playPauseButton.setSelected(true);
		playPauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Selected means playing, so a click pauses and shows the play icon; otherwise it
				// plays and shows the pause icon.
				if (playPauseButton.isSelected()) 
				{
					pause();
	                playPauseButton.setSelected(false);
	                playPauseButton.setBackgroundResource(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "drawable", "fta_play"));
				} 
			    else 
			    {
			    	play();
			    	playPauseButton.setSelected(true);
			    	playPauseButton.setBackgroundResource(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "drawable", "fta_pause"));
			    }
			}
		});
		
		currentTimeLabel = (TextView)trailerControls.findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "fta_currentTime"));
		durationLabel = (TextView)trailerControls.findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "fta_duration"));
		
		// A transparent view over the whole video that takes the taps and toggles the control bar
		// between visible and invisible.
		onTopView = new View(getActivity());
		//toggle control bar visibility if clicked
		onTopView.setBackgroundColor(Color.TRANSPARENT);
		onTopView.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (trailerControls.getVisibility() == View.VISIBLE)
					trailerControls.setVisibility(View.INVISIBLE);
				else
					trailerControls.setVisibility(View.VISIBLE);
			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule (RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rl.addView(mVideoView, layoutParams);
		
		//ontop view for grabbing events
		rl.addView(onTopView, new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		return rl;

	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		sActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		sMovie = this;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// Re-registers this instance for the static play, pause and stop calls.
		seek = false;
		sMovie = this;


		// A missing arguments bundle or content URL throws NullPointerException, which is only
		// logged. Fields assigned before the throw keep their values, and UseProductTask still
		// runs.
		try{
			m_strSessionId = getArguments().getString("CUBI_SDK_SESSION_ID");
			m_strProductId = getArguments().getString("CUBI_SDK_PRODUCT_ID");
			m_strMiddlewareUrl = getArguments().getString("CUBI_SDK_MW_URL");
			_url = getArguments().getString("CUBI_SDK_CONTENT_URL");
			_url = _url.replace("\n", "").replace("\r", ""); //replace newlines and carriage returns
		}
		catch (NullPointerException e)
		{	
			Log.v("SDK", "Parameters missing...");
		}

		
		// Returning true marks the error as handled, so the VideoView neither shows its own error
		// dialog nor calls onCompletion.
		mVideoView.setOnErrorListener (new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				for (PlaybackEventListener _listener : listeners)
				{
					_listener.onPlaybackError (what, extra);
				}
				return true;
			}			
		});

		
		fullscreenButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				goToFullscreen();
			}
		});

		// Playback starts only if this request succeeds, since the content URL is set in its
		// onPostExecute.
		new UseProductTask().execute();
	}
	
	/**
	 * Each call toggles between the embedded layout and the full display size. For example, a
	 * 640x360 player at margins 20,40 on a 1280x720 display becomes 1280x720 at 0,0, and the next
	 * call restores 640x360 at 20,40. The "player" view must sit in a FrameLayout for the cast to
	 * hold.
	 */
	private void goToFullscreen()
	{
		RelativeLayout rl = (RelativeLayout) getActivity().findViewById(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "id", "player"));
		rl.setBackgroundColor(Color.BLACK);
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rl.getLayoutParams();
		
		DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// A copy is made only when none is held, so the saved values always describe the layout
		// from before fullscreen.
		if (oldLayoutParams == null)
		{
			oldLayoutParams = new FrameLayout.LayoutParams(lp);
		}
		
		if (!isTrailer)
		{
			Log.v("APP", "SECOND STEP");
			
			lp.width = oldLayoutParams.width;
			lp.height = oldLayoutParams.height;
			lp.topMargin = oldLayoutParams.topMargin; 
			lp.leftMargin = oldLayoutParams.leftMargin;
			
			// Cleared here, so the next entry into fullscreen saves the layout as it is at that
			// moment.
			oldLayoutParams = null;
			
			fullscreenButton.setImageDrawable(getResources().getDrawable(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "drawable", "enlarge_left")));
			isTrailer = true;
		}
		else 
		{
			lp.width = dm.widthPixels;
			lp.height = dm.heightPixels;
			lp.topMargin = 0;
			lp.leftMargin = 0;
			
			fullscreenButton.setImageDrawable(getResources().getDrawable(CommonFunc.getResourceIdByName(getActivity().getPackageName(), "drawable", "minimize_right")));
			isTrailer = false;
		}

		// lp is the view's own params object, changed in place; setting it again and requesting
		// layout applies the new size.
		rl.setLayoutParams(lp);
		rl.requestLayout();
		
		trailerControls.setVisibility(View.INVISIBLE);
		rl.invalidate();
		// The control bar always ends up visible after a toggle, whatever its state was before.
		trailerControls.setVisibility(View.VISIBLE);
	}
	
	public static void stopVideo()
	{
		closePlayer();
	}
	
	/**
	 * Cancels only the EPG check timer; the label timer is cancelled by clearLabelTimer.
	 */
	public void clearTimers()
	{
		clearTimer();
	}	
	
	/**
	 * Stopping here also sends end_product_usage through stopPlayback, and then both timers are
	 * cancelled.
	 */
	public static void closePlayer()
	{
		if (sActivity != null)
		{
			stop();
			clearTimer ();
			clearLabelTimer();
			sActivity.finishActivity(0);
		}
	}
	
	public static void play()
	{
		if (sMovie != null)
			sMovie.startPlayback();
	}

	public static void pause()
	{
		if (sMovie != null)
			sMovie.pausePlayback();
	}

	public static void stop()
	{
		if (sMovie != null)
			sMovie.stopPlayback();
	}

	/**
	 * Clearing sMovie makes later static play, pause and stop calls do nothing. The static views
	 * keep their references.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		clearTimer();
		clearLabelTimer();
		sMovie = null;
	}

	/**
	 * When called before the stream is prepared, VideoView records the start request and begins
	 * playback once preparation finishes.
	 */
	public void startPlayback()
	{
		if (mVideoView.isPlaying())
		{
			mVideoView.resume();
		}
		else
		{
			mVideoView.start();
		}
	}

	public void pausePlayback()
	{
		mVideoView.pause();
	}

	/**
	 * Each call sends its own end_product_usage request, and that request runs in the background
	 * after the video is already stopped.
	 */
	public void stopPlayback()
	{
		new EndProductUsageTask().execute();
		mVideoView.stopPlayback();
	}


	private SeekBar.OnSeekBarChangeListener m_listenerSeekBar = new SeekBar.OnSeekBarChangeListener() 
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// A seek that goes out keeps isSeeking set until onSeekComplete.
			isSeeking = (mMoviePlayer != null);
			
			// The progress is in milliseconds, because onPrepared set the maximum to the duration.
			int nCurrent = seekBar.getProgress();
			if (mMoviePlayer != null)
			{
				mMoviePlayer.pause();
				seekPosition = nCurrent;
				mMoviePlayer.seekTo(seekPosition);
			}
		}

		@Override
		public void onStartTrackingTouch (SeekBar seekBar)
		{
			// Pausing as the drag begins keeps the player from moving while the user picks a
			// position.
			isSeeking = true;
			if (mMoviePlayer != null)
			{
				mMoviePlayer.pause();
			}
		}
		
		@Override
		public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
		{
			// This fires for user drags and for setProgress calls from the timer, so the label
			// follows both.
			setCurrentTimeText(progress);
		}
	}; 	
	
	/**
	 * Converts milliseconds to hours, minutes and seconds. For example, 3,725,000 gives 1, 2 and
	 * 5, shown as "01:02:05". Under one hour the hours are left out, so 125,000 shows as "02:05".
	 */
	protected void setDurationText()
	{
		try{
			if (mMoviePlayer != null)
			{
				int durationInMillis = mMoviePlayer.getDuration();
				int durationHour = (durationInMillis / (1000*60*60));
				int durationMin = (durationInMillis % (1000*60*60) ) / (1000*60);
			    int durationSec = (durationInMillis % (1000*60) ) / 1000;
			    if (durationHour > 0)
			    	durationLabel.setText(String.format("%02d:%02d:%02d", durationHour, durationMin, durationSec));
			    else
			    	durationLabel.setText(String.format("%02d:%02d", durationMin, durationSec));
			}
		}catch(IllegalStateException e){}
	}
	
	
	/**
	 * Uses the same format as the duration label. Nothing is written before the player is
	 * prepared, even though the position comes from the argument.
	 */
	protected void setCurrentTimeText(int currentPosition)
	{
		try{
			if (mMoviePlayer != null)
			{
				int currentHour = (currentPosition / (1000*60*60));
				int currentMin = (currentPosition % (1000*60*60) ) / (1000*60);
			    int currentSec = (currentPosition % (1000*60) ) / 1000;
			    if (currentHour > 0)
			    	currentTimeLabel.setText(String.format("%02d:%02d:%02d", currentHour, currentMin, currentSec));
			    else
			    	currentTimeLabel.setText(String.format("%02d:%02d", currentMin, currentSec));
			}
		}catch(IllegalStateException e){}
	}
	
	/**
	 * Reads the seek bar's progress rather than the player, so the label shows where the bar is.
	 */
	protected void setCurrentTimeText()
	{
		if (mMoviePlayer != null)
		{
			setCurrentTimeText(currentTimeSeekBar.getProgress());
		}
	}

	/**
	 * The order matters. The player is needed for the seek listener, and the seek bar's maximum
	 * must be set before the timer starts copying positions into it.
	 */
	@Override
	public void onPrepared(MediaPlayer _mediaPlayer)
	{
		mMoviePlayer = _mediaPlayer;
		mMoviePlayer.setOnSeekCompleteListener (this);

		currentTimeSeekBar.setMax(mMoviePlayer.getDuration());
		trailerControls.bringToFront();
		setDurationText();
		createLabelTimer(1);
		play();
	}


	/**
	 * Reaching the end leaves the label timer running and the controls unchanged.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) 
	{
		if ( mp != null )
		{
			pause();
			// A seek can land near the requested spot rather than on it, so this re-seeks once
			// when the reported position differs from seekPosition. A stream that seeks to
			// keyframes lands on the same spot again, so the next completion clears the seeking
			// state. A seekPosition of -1 means no re-seek is due.
			if ( (seekPosition >= 0) && (mp.getCurrentPosition() != seekPosition) )
			{
				mp.seekTo(seekPosition);
				seekPosition = -1;
			}
			else
			{
				// The seek is accepted here: the seeking state is cleared, and play resumes 1 s
				// later with the button set back to "playing".
				isSeeking = false;
				seekPosition = -1;
				if (handlerDone)
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							play();
							handlerDone = true;
							playPauseButton.setSelected(true);
					    	playPauseButton.setBackgroundResource(CommonFunc.getResourceIdByName(playPauseButton.getContext().getPackageName(), "drawable", "fta_pause"));
						}
					}, 1000);
					
					handlerDone = false;
				}
			}
		}
	}

	// Middleware AsyncTask
	
	protected class EndProductUsageTask extends AsyncTask <URL, Integer, Long> 
	{
		/**
		 * Reset at the start of each run, and read by onPostExecute when the result is null.
		 */
		protected int errorCode;
		protected JSONArray errorMsgs;

		@Override
		protected Long doInBackground (URL... url)
		{
			// A GET to the middleware's end_product_usage path, carrying the session and product
			// session ids held in the static fields.
			HttpClient httpclient = CommonFunc.getNewHttpClient();
			HttpGet httpget = new HttpGet (m_strMiddlewareUrl + "/devices/end_product_usage?session_id=" + m_strSessionId + 
					"&product_session_id=" + m_strProductSessionId);
			Long ret = null;
			errorCode = 0;
			errorMsgs = null;

			try
			{
				HttpResponse response = httpclient.execute(httpget);  
				
				if(response != null)
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));  
				
					//Read 
					String responseJson = reader.readLine();
					JSONObject response_json = new JSONObject (responseJson);
					if (!response_json.has("error"))
					{
						int status = response_json.getInt("code");
						// Any code other than 200, a missing response or any exception leaves the
						// result null. Then errorCode is 0 unless the body carried an error
						// object.
						if (status == 200)
						{
							ret = Long.valueOf(1);
						}
					}
					else
					{
						JSONObject error_json = response_json.getJSONObject ("error");
						if (error_json.has("code"))
							errorCode = error_json.getInt("code");
						if (error_json.has("messages"))
							errorMsgs = error_json.getJSONArray("messages");
					}
				}
			} catch (Exception e) {  e.printStackTrace(); }  

			return ret;
		}

		@Override
		protected void onProgressUpdate (Integer... progress)
		{
		}

		@Override
		protected void onPostExecute (Long result)
		{
			if (result != null) 
			{
				Log.v ("CUBI_SDK", "End product usage: success");					
			}
			else
			{
				Log.v ("ERROR", "CUBI_SDK: Error during end_product_usage. Code: " + errorCode);
				// onPostExecute runs on the UI thread, so listeners get this error there.
				HandleMiddlewareError (errorCode, JsonArrayToStringList (errorMsgs), null);
			}
		}
	}
	
	// Use product async task
	protected class UseProductTask  extends AsyncTask <URL, Integer, Long> 
	{
		protected int errorCode;
		protected JSONArray errorMsgs;
		/**
		 * Holds the raw response body, and only when it carried an error object.
		 */
		protected String jsonString;

		@Override
		protected Long doInBackground (URL... url)
		{
			HttpClient httpclient = CommonFunc.getNewHttpClient();
			HttpGet httpget = new HttpGet (m_strMiddlewareUrl + "/devices/use_product?product_id=" + m_strProductId + "&session_id=" + m_strSessionId);
			
			Long ret = null;
			errorCode = 0;
			errorMsgs = null;
			jsonString = null;

			try
			{
				HttpResponse response = httpclient.execute(httpget);  

				if(response != null)
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));  

					//Read 
					String responseJson = reader.readLine();
					JSONObject response_json = new JSONObject (responseJson);
					if (!response_json.has("error"))
					{
						// Only code 200 counts as success, yet the ids and tokens below are stored
						// whatever the code is.
						if (response_json.getInt("code") == 200)
							ret = Long.valueOf(1);

						// Prefers product_session_id in the usage log and falls back to its
						// session_id.
						if (response_json.getJSONObject("product_usage_log").has("product_session_id"))
						{
							m_strProductSessionId = response_json.getJSONObject("product_usage_log").getString("product_session_id");
						}						
						else
						{
							m_strProductSessionId = response_json.getJSONObject("product_usage_log").getString("session_id");
						}
							
						//Get CONAX token
						if (response_json.getJSONObject("product_usage_log").has("conax_contego"))
						{
							m_strConaxToken = response_json.getJSONObject("product_usage_log").getJSONObject("conax_contego").getString("token");
							Log.v("SDK", "Conax token received.");
						}
						else
						{
							Log.v("WARNING", "No conax token present. Encrypted playback will not be possible.");
							m_strConaxToken = null;
						}
						
						//Set seawell token
						if (response_json.getJSONObject("product_usage_log").has("seawell"))
						{
							m_strSeawellToken = response_json.getJSONObject("product_usage_log").getJSONObject("seawell").getString("auth_token");

							// The seawell auth token is substituted into the "<auth_token>"
							// placeholder of the content URL before the URL is handed to the
							// VideoView.
							_url = _url.replace("<auth_token>", m_strSeawellToken);
						}
						else
						{
							Log.v("WARNING", "No seawell token present.");
							m_strSeawellToken = null;
						}
						
					}
					else
					{
						JSONObject error_json = response_json.getJSONObject ("error");
						if (error_json.has("code"))
							errorCode = error_json.getInt("code");
						if (error_json.has("messages"))
							errorMsgs = error_json.getJSONArray("messages");
						
						// The raw body is passed to the listeners along with the parsed code and
						// messages.
						jsonString =  responseJson;
					}	
				}
				else
				{
					//no response: report a connection error
					for (PlaybackEventListener _listener : listeners)
					{
						// This runs on the background thread. The result stays null, so
						// onPostExecute then also reports a middleware error with code 0.
						_listener.onConnectionError(0);							
					}
					
				}

			} catch (Exception e) {  e.printStackTrace(); }  

			return ret;
		}

		@Override
		protected void onProgressUpdate (Integer... progress)
		{
		}

		@Override
		protected void onPostExecute (Long result)
		{
			if (result != null) 
			{
				Log.v ("CUBI_SDK", "Use product: success");		
				// The content URL now holds the auth token when the response carried one.
				mVideoView.setVideoURI(Uri.parse(_url));
				startPlayback();
			}
			else
			{
				Log.v ("ERROR", "CUBI_SDK: Error during use_product.  Code: " + errorCode);
				// For example, an error object with code 5 and two messages reaches each listener
				// as 5, a two-element array and the raw body. Playback is then stopped, which also
				// sends end_product_usage.
				HandleMiddlewareError (errorCode, JsonArrayToStringList (errorMsgs), jsonString);
				stopPlayback();
				
			}
		}
	}
}
