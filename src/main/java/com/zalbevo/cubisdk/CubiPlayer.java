/*
 * Plays a content URL full screen in a VideoView once the middleware has accepted use of the
 * product. A UseProductTask call fills the static ids and tokens, and its onPostExecute either
 * starts playback or reports the error to the listeners and finishes. Every finish sends an
 * end_product_usage request through EndProductUsageTask. The ids, URL, view, controller and
 * listener list are static, so they are shared by all instances and outlive each activity. The
 * static play, pause and stop methods reach the current instance through sMovie, which is set only
 * by a landscape onCreate and cleared in onDestroy.
 */
package com.zalbevo.cubisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.MediaController;
import android.widget.RelativeLayout;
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

public class CubiPlayer extends Activity implements CubiConstants,
		OnCompletionListener, OnPreparedListener, OnSeekCompleteListener {

	/**
	 * Set from the intent extras in onCreate and read by both tasks; being static, they keep the
	 * previous launch's values until a new launch overwrites them.
	 */
	private static String m_strSessionId;
	private static String m_strProductId;
	private static String m_strMiddlewareUrl;
	/**
	 * Set by UseProductTask and sent back by EndProductUsageTask; stays null until a use_product
	 * reply carries a usage log.
	 */
	private static String m_strProductSessionId;
	private static String m_strConaxToken;
	private static String m_strSeawellToken;
	private static Activity sActivity = null;
	/**
	 * The instance that play, pause and stop forward to; while it is null, those calls do nothing.
	 */
	private static CubiPlayer sMovie = null;
	/**
	 * Set only in onPrepared; until then onPause does nothing and finish reports no completion.
	 */
	private MediaPlayer mMoviePlayer = null;
	private static MediaController sMediaController = null;
	/**
	 * Content URL with CR and LF removed; any "<auth_token>" in it is replaced once use_product
	 * returns that token.
	 */
	private static String _url;
	/**
	 * Listeners are called from several threads: the EPG timer thread, the use_product background
	 * thread for connection errors, and the UI thread for the rest.
	 */
	private static ArrayList<PlaybackEventListener> listeners = new ArrayList<PlaybackEventListener>();
	private static VideoView mVideoView = null;
	private static Timer epgCheckTimer = null;
	private static int _interval = 0;
	/**
	 * Passed to MediaPlayer.seekTo, so it is in milliseconds; zero or less skips the seek.
	 */
	private static int _initialTime = 0;
	private static boolean seek = false;

	public native void playOnStb(int mode);
	public native void setCurrentPosition(int position);
	

	/**
	 * contains() uses equals, so registering the same listener twice keeps a single entry.
	 */
	public static void setPlaybackEventListener(PlaybackEventListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	

    /**
     * Requests /devices/use_product in the background, reading the reply's first line as JSON; a
     * non-null result means success.
     */
    protected class UseProductTask extends AsyncTask<URL, Integer, Long> {
    	protected int errorCode;
    	protected JSONArray errorMsgs;
    	protected String jsonString;
    	
        protected Long doInBackground(URL... urls) {
        	 HttpClient httpclient = CommonFunc.getNewHttpClient();
             HttpGet httpget = new HttpGet(m_strMiddlewareUrl + "/devices/use_product?product_id=" + m_strProductId + "&session_id=" + m_strSessionId);
             // Stays null on a null response, an error object, a code other than 200, or any
             // exception, and onPostExecute treats null as failure.
             Long reply = null;
             
             // The error fields are cleared before the request so that onPostExecute sees only
             // this call's outcome.
             errorCode=0;
             errorMsgs=null;
             jsonString=null;
             try {
                 HttpResponse response = httpclient.execute(httpget);
                 
                 if(response != null)
                 {
                	 // Only the first line of the body is parsed, so the JSON must arrive on one
                	 // line.
                	 BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                	 
                	 String sResponse = reader.readLine();
                	 JSONObject jObject = new JSONObject(sResponse);
                	 
                	 // reply is set before product_usage_log is read, so a 200 reply without that
                	 // object still counts as success and leaves the tokens from earlier.
                	 if(!jObject.has("error"))
                	 {
                	 	if(jObject.getInt("code")==200)
                	 		reply = 1L;
                	 	
                	 	// Prefers product_session_id and falls back to session_id;
                	 	// EndProductUsageTask later sends this value back.
                	 	if(jObject.getJSONObject("product_usage_log").has("product_session_id"))
                	 			m_strProductSessionId=jObject.getJSONObject("product_usage_log").getString("product_session_id");
                	 		else
                	 			m_strProductSessionId=jObject.getJSONObject("product_usage_log").getString("session_id");
                	 		
                	 	// When the key is absent the token is set to null rather than kept from an
                	 	// earlier call.
                	 	if(jObject.getJSONObject("product_usage_log").has("conax_contego"))
                	 	{
                	 		m_strConaxToken=jObject.getJSONObject("product_usage_log").getJSONObject("conax_contego").getString("token");
                	 		Log.v("SDK","Conax token received.");
                	 	}
                	 	else
                	 	{
                	 		Log.v("WARNING", "No conax token present. Encrypted playback will not be possible.");
                	 		m_strConaxToken=null;
                	 	}
                	 	
                	 	if(jObject.getJSONObject("product_usage_log").has("seawell"))
                	 	{
                	 		m_strSeawellToken=jObject.getJSONObject("product_usage_log").getJSONObject("seawell").getString("auth_token");
                	 		// Replaces every "<auth_token>" in the URL; without this key the
                	 		// placeholder stays in place.
                	 		_url = _url.replace("<auth_token>",m_strSeawellToken);
                	 	}
                	 	else
                	 	{
                	 		Log.v("WARNING", "No seawell token present.");
                	 		m_strSeawellToken=null;
                	 	}
                	 }
                	 else
                	 {
                		 // Both code and messages are optional; with no code, errorCode stays 0.
                		 JSONObject jError = jObject.getJSONObject("error");
                		 
                		 if(jError.has("code"))
                			 errorCode = jError.getInt("code");
                		 
                		 if(jError.has("messages"))
                		 {
                			 errorMsgs = jError.getJSONArray("messages");
                		 }
                		 
                		 jsonString = sResponse;
                	 }
                 }
                 else
                 {
                	 // This listener runs on the background thread, and because reply stays null,
                	 // onPostExecute also reports a middleware error with code 0 and finishes.
                	 for (PlaybackEventListener listener : listeners) 
                		 listener.onConnectionError(0);
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
             return reply;
        }

        protected void onProgressUpdate(Integer... progress) {
       
        }

        protected void onPostExecute(Long result) {
        	   	
       	    if(result!=null)
        	{
        		Log.v("CUBI_SDK", "Use product: success");
        		// The controller is wired to the view before the URI is set; start() only queues
        		// playback, and preparation ends in onPrepared.
        		sMediaController.findFocus();
        		sMediaController.setEnabled(true);
        		sMediaController.setAnchorView(mVideoView);
        		mVideoView.setMediaController(sMediaController);    		
        		mVideoView.setVideoURI(Uri.parse(_url));
        		mVideoView.requestFocus();
        		startPlayback();
        		
        		
        	}
        	else
        	{
        		Log.v("ERROR","CUBI_SDK: Error during use_product.  Code: " + errorCode);
        		// errorMsgs may be null, in which case the listeners receive a null message array.
        		HandleMiddlewareError(errorCode,JsonArrayToStringList(errorMsgs),jsonString);
        		stopPlayback();
        		// Dismissed, not cancelled: the cancel listener would call finish() a second time.
        		progDialog.dismiss();
        		// finish() also sends end_product_usage.
        		CubiPlayer.this.finish();
        	}
        }
    }
    /**
     * Requests /devices/end_product_usage with the session and product session ids; a failure is
     * only reported to the listeners and logged.
     */
    protected class EndProductUsageTask extends AsyncTask<URL, Integer, Long> {
    	protected int errorCode;
    	protected JSONArray errorMsgs;
    	
        protected Long doInBackground(URL... urls) {
        	 HttpClient httpclient = CommonFunc.getNewHttpClient();
        	 // Only the pipe is escaped for the query string, as %7C; a product session id that
        	 // use_product never set goes out as "null", for the middleware to refuse.
        	 String encodedProductSession = String.valueOf(m_strProductSessionId).replace("|", "%7C");
             HttpGet httpget = new HttpGet(m_strMiddlewareUrl + "/devices/end_product_usage?session_id=" + m_strSessionId + "&product_session_id=" + encodedProductSession);
             Long reply = null;
             
             errorCode=0;
             errorMsgs=null;
             try {
                 HttpResponse response = httpclient.execute(httpget);
                 
                 if(response != null)
                 {
                	 BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                	 
                	 String sResponse = reader.readLine();
                	 JSONObject jObject = new JSONObject(sResponse);
                	 
                	 if(!jObject.has("error"))
                	 {
                		 if(jObject.getInt("code")==200)
                			 reply = 1L;
                	 }
                	 else
                	 {
                		 JSONObject jError = jObject.getJSONObject("error");
                		 
                		 if(jError.has("code"))
                			 errorCode = jError.getInt("code");
                		 
                		 if(jError.has("messages"))
                		 {
                			 errorMsgs = jError.getJSONArray("messages");
                		 }
                	 }
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
             return reply;
        }

        protected void onProgressUpdate(Integer... progress) {
       
        }

        protected void onPostExecute(Long result) {
        	   	
       	    if(result!=null)
        	{
        		Log.v("CUBI_SDK", "End product usage: success");
        	}
        	else
        	{
        		Log.v("ERROR","CUBI_SDK: Error during end_product_usage. Code: " + errorCode);
        		// No raw JSON is passed on for this request.
        		HandleMiddlewareError(errorCode,JsonArrayToStringList(errorMsgs),null);
        	}
        }
    }
    
	/**
	 * Returns null for a null or empty array, and also when any element fails getString. For
	 * example, ["a","b"] gives {"a","b"}, while [] gives null.
	 */
	protected String [] JsonArrayToStringList(JSONArray array) {
		String [] out = null;
		if (array != null) {
			List<String> list = new ArrayList<String>();
			try {
				for (int i=0; i<array.length(); i++) {
					list.add(array.getString(i));
				}
				if (!list.isEmpty())
					out = list.toArray(new String[list.size()]);
			} catch (JSONException e) {}
		} 
		return out;
	}
	
    
    /**
     * Pauses only after onPrepared has run and while video is playing; the static pause() reaches
     * this instance through sMovie.
     */
    protected void onPause()
    {
    	super.onPause();
    	if(mMoviePlayer!=null)
    	{
    		if(mMoviePlayer.isPlaying())
    		pause();
    	}
    }
    
    
    protected void HandleMiddlewareError(int _errorCode, String[] _errorMsgs,String _jsonString) {
        Log.e("ERROR", "HandleMiddlewareError");
    	for (PlaybackEventListener listener : listeners) 
    		listener.onMiddlewareError(_errorCode, _errorMsgs, _jsonString);
    }
	
	
	/**
	 * A static overload distinct from the lifecycle onCreate(Bundle); it only stores the activity
	 * that closePlayer finishes.
	 */
	public static void onCreate(Activity activity) {
		sActivity = activity;
	}
	/**
	 * Interval is in seconds; both first delay and period are interval*1000 ms, so 30 fires every
	 * 30000 ms. A previous timer is cancelled first.
	 */
	public static void createTimer(int interval){
		clearTimer();
		epgCheckTimer = new Timer();
		// TimerTask runs on the Timer's own thread, so onEpgCheckData is called off the UI thread.
		epgCheckTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				for (PlaybackEventListener listener : listeners) {
					 listener.onEpgCheckData();
				}
			}
		}, interval*1000, interval*1000);
	}
	
	public static void clearTimer(){
		if (epgCheckTimer != null) {
			epgCheckTimer.cancel();
			epgCheckTimer = null;
		}
	}
	
	/**
	 * Stops playback and the EPG timer, then finishes the activity that sActivity started with
	 * request code 0; it does nothing until onCreate(Activity) has run.
	 */
	public static void closePlayer() {
		if (sActivity != null) { 
			stop();
			clearTimer();
			sActivity.finishActivity(0);
		}
	}
	

	public static void play() {
		if (sMovie != null)
		{
			sMovie.startPlayback();	
		}
	}

	public static void pause() {		
		if(sMovie!=null)
			sMovie.pausePlayback();	
		
	}

	public static void stop() {
		if (sMovie != null)
			sMovie.stopPlayback();
	}
	
	
	/**
	 * Shown in onCreate and dismissed by the delayed start, a playback error, a use_product
	 * failure or onDestroy.
	 */
	private ProgressDialog progDialog;
	
	/**
	 * Set by the error listener so that finish skips onPlaybackCompleted.
	 */
	private boolean errorEncountered = false; 
	
	/**
	 * True until the first seek completes or the no-seek path runs, so onSeekComplete acts only on
	 * that first seek.
	 */
	private boolean initialRun = true;
	
	private static boolean _shouldSwipe = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		     
		// All set-up happens only in landscape; in portrait the activity stays blank, sMovie is
		// not set and no use_product request is made.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
		
			// These static flags are reset because they persist from a previous launch.
			_shouldSwipe = false;
			seek=false;
			sMovie = this;
					
		
			progDialog = ProgressDialog.show(this,
                null, "Loading content. Please wait...", true);
			
			progDialog.setCanceledOnTouchOutside(false);
			// Back cancels the dialog, and the cancel listener finishes the activity; touches
			// outside it are ignored.
			progDialog.setCancelable(true);
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CubiPlayer.this.finish();
				}			
			});

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			RelativeLayout layout = new RelativeLayout(this);
			layout.setGravity(Gravity.CENTER);

			mVideoView = new VideoView(this);		
			
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnCompletionListener(this);

			RelativeLayout.LayoutParams vRlp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			vRlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			vRlp.addRule(RelativeLayout.CENTER_VERTICAL);

			layout.addView(mVideoView, vRlp);
			setContentView(layout, rlp); 

			// get parameters from bundle
			try {

				// Product id and session id
				m_strSessionId = getIntent().getExtras().getString(
						CUBI_SESSION_ID);
				m_strProductId = getIntent().getExtras().getString(CUBI_PRODUCT_ID);
				m_strMiddlewareUrl = getIntent().getExtras().getString(CUBI_MW_URL);
				_shouldSwipe = getIntent().getExtras().getBoolean(CUBI_SHOULD_SWIPE);
				_initialTime = getIntent().getExtras().getInt(CUBI_INITIAL_TIME);
	
				// Content URL
				_url = getIntent().getExtras().getString(CUBI_CONTENT_URL);
	
				// Line breaks inside the URL would make it invalid for Uri.parse.
				_url = _url.replace("\n", "").replace("\r", "");
			
			}catch (NullPointerException e) {
				// A null extras bundle or a missing content URL lands here, leaving the static
				// fields with their previous values.
				Log.v("SDK","Parameters missing...");
			}

			// Set Video Controller
			sMediaController = new MediaController(this);

			// Returning true marks the error as handled, so VideoView shows no dialog of its own
			// and the completion listener is not called.
			mVideoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
	
					for (PlaybackEventListener listener : listeners) {
						listener.onPlaybackError(what, extra);
					}
					errorEncountered = true;
					progDialog.dismiss();
					
					CubiPlayer.this.finish();
	
					return true;
				}

			});
			
			// No URL argument is needed because doInBackground builds the request from the static
			// fields.
			new UseProductTask().execute();

		}
	}
	/**
	 * Every exit path comes through here, so end_product_usage is sent once per finish call.
	 */
	public void finish() {
		// The task runs on after the activity finishes. Completion with position 0 is reported
		// only if the player was prepared and no playback error occurred.
		new EndProductUsageTask().execute();
		super.finish();
		
        if (mMoviePlayer != null && !errorEncountered) {
    		for(PlaybackEventListener listener : listeners){
    			listener.onPlaybackCompleted(0);
    		}
        }
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so its window does not outlive the activity. Clearing
		// sMovie makes later static calls and the delayed play() do nothing.
		super.onDestroy();
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
			progDialog = null;
		}
		clearTimer();
		sMovie = null;
	}

	
	/**
	 * Starts playback if it is stopped, or calls resume() if it is already playing.
	 */
	public void startPlayback(){
			
		if (mVideoView.isPlaying())
			mVideoView.resume();
		else 
			mVideoView.start();
	}
	public void pausePlayback(){
		mVideoView.pause();
	}
	public void stopPlayback(){
		mVideoView.stopPlayback();
	}

	/**
	 * With _initialTime 5000, playback starts, seeks to 5000 ms, and onSeekComplete pauses it and
	 * restarts it 1 s later. With 0, it starts, pauses at once, and restarts 2 s later. The dialog
	 * is dismissed at that restart.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		
		mMoviePlayer = mediaPlayer;
		mMoviePlayer.setOnSeekCompleteListener(this);
		
		mVideoView.setBackgroundColor(Color.TRANSPARENT);
	    mVideoView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		startPlayback();

       	 if(_initialTime>0)
       		 mediaPlayer.seekTo(_initialTime);
       	 else 
       	 {
       		 pause();
       		 seek=true;
       		 initialRun=false;
       		 startWithDelay(2);
       	 }
		
		// Hide media controller.
		sMediaController.hide();
		
				
		// Acts only when swiping is enabled and the player exists. Each listener gets the current
		// position, and finish runs only if at least one listener is registered.
		mVideoView.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeTop() 
			{
				if(_shouldSwipe)
				{
					
					boolean swiped=false;
					if (mMoviePlayer != null) {						
						for (PlaybackEventListener listener : listeners) {
							 listener.onShouldSwipe(mMoviePlayer.getCurrentPosition());
							 swiped = true;
						}
						if(swiped)
							CubiPlayer.this.finish();
					}
				 }
			}
		});
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Reports the position reached at the end of playback; this does not finish the activity.
		for(PlaybackEventListener listener : listeners){
			listener.onPlaybackCompleted(mMoviePlayer.getCurrentPosition());
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Later seeks, such as those made from the controller, do nothing here because initialRun
		// is already false.
		if(initialRun)
		{
			pause();
			initialRun=false;
			startWithDelay(1);

		}
	}
	
	 /**
	  * The Handler is bound to the calling thread, which is the UI thread from onPrepared and
	  * onSeekComplete, so play() runs there after delaySeconds times 1000 ms.
	  */
	 private void startWithDelay(int delaySeconds)
		{
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		         	// onDestroy drops a dialog that is still showing.
		         	if (progDialog != null)
		         		progDialog.dismiss();
		         	play();
		        } 
		    }, (delaySeconds*1000));   
		}
}
