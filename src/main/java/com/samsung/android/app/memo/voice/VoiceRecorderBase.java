/*
 * Holds the playback and audio-interruption logic shared by voice recorders, leaving recording
 * itself to subclasses through the abstract methods. One MediaPlayer in mPlayer is paired with
 * mPlayerState. playSound stops any recording or playback, requests audio focus, asks the music
 * service to pause, prepares the player through preParePlayVoiceR and getRealPathFromURI, then
 * starts it. Focus callbacks and the call states passed to onCallStateChanged pause or stop
 * recording and playback, and the flags playerWasPlaying and pauseDuringCall record which pauses
 * should later resume.
 */
package com.samsung.android.app.memo.voice;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.io.IOException;

public abstract class VoiceRecorderBase implements OnAudioFocusChangeListener{
	public static final int PLAYER_NOT_INITIALIZED = -1;
	public static final int PLAYER_NOW_PLAYING = 1;
	public static final int PLAYER_PAUSED = 2;
	public static final int PLAYER_NOT_STOPED = 3;
	public static final int PLAYER_PREPARED = 0;
	private static String TAG = VoiceRecorderBase.class.getSimpleName();
	public static final String MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
	public static final String COMMAND = "command";
	public static final String MUSIC_COMMAND_PAUSE = "pause";
	public RecordListener mRecordListener;
	public SoundListener mSoundListener;
	public MediaPlayer mPlayer;
	public static final String ENTERPRISEMANAGER = "android.sec.enterprise.EnterpriseDeviceManager";
	public static final String SECMEDIALIB = "com.sec.android.secmediarecorder.SecMediaRecorder";
	/**
	 * Set once when the class loads: true only when the static initializer could load both classes
	 * named above.
	 */
	public static boolean isSecMediaLibraryEnabled = false;
	public static Toast mToastMicrophoneIsDisabled = null;
	public TelephonyManager mTelMan;
	public Context mActivity;
	public VoiceInfo mCurVoiceInfo;
	/**
	 * One of the PLAYER_ constants. It is PREPARED after preParePlayVoiceR succeeds, NOW_PLAYING
	 * after a start and PAUSED after a pause. It is NOT_INITIALIZED at construction, after a
	 * failed prepare and after stopSoundPlay.
	 */
	public int mPlayerState;
	/**
	 * Set when a ringing or answered call paused playback; checked and cleared when the call ends
	 * or focus returns.
	 */
	private boolean pauseDuringCall = false;
	/**
	 * Set when a short focus loss paused playback, so that regaining focus resumes it; a permanent
	 * loss clears it.
	 */
	public boolean playerWasPlaying = false;

	public VoiceRecorderBase(Context activity) {
		mActivity = activity;
		mPlayerState = PLAYER_NOT_INITIALIZED;
	}

	public interface SoundListener {
		public void onStartPlaying();

		public void onFailPlaying();

		public void onStopPlaying();

		public void onPausePlaying();
	}

	public interface RecordListener {
		public void onStartRecording(VoiceInfo info);

		public void onFailRecording();

		public void onStopRecording();
		
		public void onForceStop();
		
		public void onPauseRecording();
	}
	public boolean playerSeekTo(int p) {
		if (mPlayer != null) {
			mPlayer.seekTo(p);
			return true;
		}
		return false;

	}

	public long getCurrentPlayPosition() {
		if (mPlayer == null) {
			return -1;
		} else
			return mPlayer.getCurrentPosition();
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	public boolean isNowPlaying() {
		if (mPlayer != null) {
			return mPlayer.isPlaying();
		} else {
			return false;
		}
	}

	public boolean isNowPaused() {
		if (mPlayerState == PLAYER_PAUSED)
			return true;
		else
			return false;
	}

	public abstract boolean startRecording(VoiceInfo info, RecordListener listener);

	public abstract void resumeRecording();

	public abstract void pauseRecording();

	public abstract VoiceInfo stopRecording();

	public abstract boolean isNowStopped();

	public abstract boolean isNowRecording();

	public abstract boolean isRecording();

	public abstract long getCurRecordingTime();
	
	public abstract boolean isRecordActive(Context context);
	
	/**
	 * Measures a clip's length in milliseconds with a throwaway player. Any existing player is
	 * released first, so calling this during playback ends that playback. mPlayer is null on
	 * return, so a later playSound prepares afresh, and each caught failure returns 0.
	 */
	public long getVoiceRecordingTime(Uri mUri) {
	   long calcTime = 0;
         
      if(mPlayer != null) {
		    mPlayer.release();
      }
       
	  mPlayer = new MediaPlayer();

      if(mPlayer != null) {
    	 try {
    		 
	         mPlayer.setDataSource(getRealPathFromURI(mUri));
	         mPlayer.prepare();
	         calcTime = mPlayer.getDuration();
	         
    	 } catch(IOException e) {
    		mPlayer.release();
    		mPlayer = null;
    		return calcTime;
    	 }
	  	 catch (IllegalStateException e) {
	  		mPlayer.release();
	  		mPlayer = null; 
	  		return calcTime;
	  	 }
	  	 catch (NullPointerException e) {
	  		mPlayer.release();
	  		mPlayer = null; 
	  		return calcTime;
	  	 }
	  	 catch (SecurityException e) {
	  		mPlayer.release();
	  		mPlayer = null; 
	  		return calcTime;
	  	 }
	         
         mPlayer.release();
         mPlayer = null;
      }
      
      return calcTime;
   }
	
   /**
    * Resolves a URI to a file path. If the query returns a row, the path is its DATA column made
    * absolute by Utils.getAbsolutePath; otherwise it is the URI's own path. A null URI gives null,
    * and an SQLiteException is logged and yields whatever result held when it was thrown.
    */
   public String getRealPathFromURI(Uri contentURI) {
	   Cursor cursor = null;
	  try {
		   String result = null;
		   try {
		   if    ( mActivity != null
				   && mActivity.getContentResolver() != null
				   && contentURI != null ) {
				                     
				   cursor = mActivity.getContentResolver().query(contentURI, null, null, null, null);
		   
				   if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					    int idx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
					        
					   	result = cursor.getString(idx);
					   	result = Utils.getAbsolutePath(mActivity, result);
				   }
				   else {
					   	result = contentURI.getPath();
				   }
		    } else if(contentURI != null) {
		    	result = contentURI.getPath();
		    }
		   
		  }
		  catch (SQLiteException sqle) {

		   Logger.e(TAG, "SQLiteException: " + sqle);
		   
		  }
		  
		  return result;
	  } finally {
		  if (cursor != null) {
			  cursor.close();
		  }
	  }
   }
   
   /**
    * Replaces any existing player with a new one, prepared synchronously from the resolved path
    * with the caller's listeners attached. On success it sets PLAYER_PREPARED and returns the
    * duration in milliseconds. On IOException it returns 0 with a null player and
    * PLAYER_NOT_INITIALIZED; other exceptions are not caught here.
    */
   public long preParePlayVoiceR(Uri uri, MediaPlayer.OnCompletionListener callback,
   		MediaPlayer.OnErrorListener callback_error) {
   	if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();

		try {
			mPlayer.setDataSource(getRealPathFromURI(uri));
			mPlayer.setOnCompletionListener(callback);
			mPlayer.setOnErrorListener(callback_error);
			mPlayer.prepare();

		} catch (IOException e) {
			mPlayer.release();
			mPlayer = null;
			mPlayerState = PLAYER_NOT_INITIALIZED;
			return 0;
		}
		mPlayerState = PLAYER_PREPARED;
		return mPlayer.getDuration();	
   }
   
	/**
	 * Acts only while playing or paused, so a player that is merely prepared is neither stopped
	 * nor released. A stop tells the listener and gives up audio focus.
	 */
	public void stopSoundPlay() {
		if (mPlayer != null
			&& (mPlayerState == PLAYER_NOW_PLAYING || mPlayerState == PLAYER_PAUSED)) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			if (mSoundListener != null) {
				mSoundListener.onStopPlaying();
			}
			mPlayerState = PLAYER_NOT_INITIALIZED;
			abandonAudioFocus();
		}
	}

	public void pauseSoundPlay() {
		if (mPlayer != null) {
			if (mPlayerState == PLAYER_NOW_PLAYING) {
				mPlayer.pause();
				mPlayerState = PLAYER_PAUSED;

				if (mSoundListener != null) 
					mSoundListener.onPausePlaying();
			}
		}
	}

	/**
	 * Recording and any current playback stop before focus is requested, and the music pause
	 * broadcast goes out only once focus was granted.
	 */
	public void playSound(VoiceInfo info,
			MediaPlayer.OnCompletionListener callback, MediaPlayer.OnErrorListener callback_error,
			SoundListener listner) {

		mSoundListener = listner;

		if (isNowRecording())
			stopRecording();

		if (isNowPlaying()) 
			stopSoundPlay();
		
		// requestAudioFocus returns true when focus was refused, so this returns without playing.
		if(requestAudioFocus())
			return;
		
		Intent i = new Intent(MUSIC_SERVICE_COMMAND);
		i.putExtra(COMMAND, MUSIC_COMMAND_PAUSE);
		mActivity.getApplicationContext().sendBroadcast(i);

		mCurVoiceInfo = info;

		// A new player is prepared only when none exists. A paused player survives the stop step
		// above, because isNowPlaying is false for it, and resumes from its position. If
		// preparation fails, mPlayer stays null, mTotalTime becomes 0 and no listener is called.
		if (mPlayer == null) { // prepare player
			if (info != null) {
   			info.mTotalTime = preParePlayVoiceR(info.mUri, callback, callback_error);
			}
		} 
		if(mPlayer != null && 
				(mPlayerState == PLAYER_PREPARED || mPlayerState == PLAYER_PAUSED)) { // and play
			mPlayer.start();
			mPlayerState = PLAYER_NOW_PLAYING;
			if (mSoundListener != null) {
				mSoundListener.onStartPlaying();
			}
		}
	}

	/**
	 * With isSeeking true the state still becomes PAUSED, but the listener is not told.
	 */
	public void pauseSound(boolean isSeeking) throws IllegalStateException {
		if (mPlayer != null) {
			if (mPlayerState == PLAYER_NOW_PLAYING) {
				mPlayer.pause();
				mPlayerState = PLAYER_PAUSED;
				if (mSoundListener != null && !isSeeking) {
					mSoundListener.onPausePlaying();
				}
			}
		}
	}

	/**
	 * Resumes only from PAUSED; a player that is prepared but was never started is not started
	 * here.
	 */
	public void startSound() {
		if (mPlayer != null) {
			if (mPlayerState == PLAYER_PAUSED) {
				mPlayer.start();
				mPlayerState = PLAYER_NOW_PLAYING;
				if (mSoundListener != null) {
					mSoundListener.onStartPlaying();
				}
			}
		}
	}
	
	/**
	 * Returns true on failure, when focus was not granted. With a null context no request is made
	 * and false comes back, so playSound goes on as if focus were granted.
	 */
	public boolean requestAudioFocus() {

		boolean result = false;
		if(mActivity != null) {
			AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
	
			// Request audio focus for playback
			int audioFocusRequestResult = am.requestAudioFocus(this,
					// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request permanent focus.
					AudioManager.AUDIOFOCUS_GAIN);													
			if (audioFocusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				result = true;
			}
		}
		
		return result;
	}
	
	public boolean isRecordingActive() {
		boolean isActive = false;
				
		if (mActivity != null) {
			AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			if (am.isRecordActive()) {
				isActive = true;
			}
		}
		
		return isActive;
	}

	public void abandonAudioFocus() {
		
		if(mActivity != null) {
			AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(this);
		}
	}
	
	/**
	 * mRecordListener is called without a null check, so it must be set whenever a recording can
	 * be active.
	 */
	public void processAudioFocusLoss() {

		if (isNowRecording()) {
			stopRecording();
			mRecordListener.onForceStop();
		}
		
		if (mPlayer != null && mPlayer.isPlaying()) {
			pauseSound(false);
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// Resumes only playback this class paused: after a short focus loss (PAUSED with
		// playerWasPlaying) or after a call (pauseDuringCall while not playing). Both flags are
		// cleared on resume.
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback
			if (mPlayer != null) {
				if ((mPlayerState == PLAYER_PAUSED && playerWasPlaying) ||
						(!isNowPlaying() && pauseDuringCall)) {
					try {
						mPlayer.start();
						pauseDuringCall = false;
						playerWasPlaying = false;
						mPlayerState = PLAYER_NOW_PLAYING;				
	
						if (mSoundListener != null) {
							mSoundListener.onStartPlaying();
						}
					} catch (IllegalStateException e) {
						Logger.e(TAG, "onAudioFocusChange Exception :" + e);
					}					
				}
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time:
			// stop recording and pause playback
			playerWasPlaying = false;
			processAudioFocusLoss();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time, but we have to stop recording and
			// pause playback. We don't release the media player because playback
			// is likely to resume
			
			if (isNowRecording()) {
				stopRecording();
				mRecordListener.onForceStop();
			}
			
			if (mPlayer != null && mPlayer.isPlaying()) {
				pauseSound(false);
				// Unlike a permanent loss, this sets the flag after pausing, so the next focus
				// gain resumes playback.
				playerWasPlaying = true;
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time, but it's ok to keep recording
			// currently
			if (mPlayer != null && mPlayer.isPlaying()) {
				pauseSound(false);
				playerWasPlaying = true;
			}
			break;
		}
	}
	
	/**
	 * Takes telephony call states from the caller. For example, while playback runs, a ringing
	 * call pauses it and sets pauseDuringCall. Answering then finds nothing playing, and hanging
	 * up reaches IDLE, where startSound resumes from PAUSED. Ringing pauses recording only when
	 * isRecordActive reports it active, while answering stops recording outright.
	 */
	public void onCallStateChanged(int state) {
		
		switch(state) {
		case TelephonyManager.CALL_STATE_IDLE:
		    if(pauseDuringCall) {
		        pauseDuringCall = false;
		        startSound();
		    }
		    break;
		case TelephonyManager.CALL_STATE_RINGING:
		    if(isNowRecording() && isRecordActive(mActivity)) {
		        pauseRecording();
		        mRecordListener.onPauseRecording();
		    }
		    if(isNowPlaying()) {
		        pauseDuringCall = true;
		        pauseSoundPlay();
		    }
		    break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
		    if(isNowRecording()) {
		        stopRecording();
		        mRecordListener.onForceStop();
		    }
		    if(isNowPlaying()) {
		        pauseSoundPlay();
		        
		        pauseDuringCall = true;
		        Toast.makeText(mActivity, R.string.unable_play, Toast.LENGTH_SHORT).show();
		    }
		    break;
		}
	}
	
	static { 
		// Probes two classes by name, the second only if the first loaded; any caught failure
		// leaves isSecMediaLibraryEnabled false.
		try {
			Class<?> mSP = Class.forName(SECMEDIALIB);			
			if (mSP != null){
				isSecMediaLibraryEnabled = true;
			} else {
				isSecMediaLibraryEnabled = false;
			}			
		} catch (ClassNotFoundException e) {
			isSecMediaLibraryEnabled = false;
			Logger.e(TAG, "VoiceRecorderProxy", e);
		} catch (SecurityException e) {
			isSecMediaLibraryEnabled = false;
			Logger.e(TAG, "VoiceRecorderProxy", e);
		} catch (IllegalArgumentException e) {
			isSecMediaLibraryEnabled = false;
			Logger.e(TAG, "VoiceRecorderProxy", e);
		} catch (Exception e) {
			isSecMediaLibraryEnabled = false;
			Logger.e(TAG, "VoiceRecorderProxy", e);
		} catch (NoClassDefFoundError e) { 
			isSecMediaLibraryEnabled = false;
		}	
		
		if (isSecMediaLibraryEnabled) {
			try {
				Class<?> emanager = Class.forName(ENTERPRISEMANAGER);
				if (emanager != null) {
					isSecMediaLibraryEnabled = true;
				} else {
					isSecMediaLibraryEnabled = false;
				} 
			} catch (ClassNotFoundException e) {
				isSecMediaLibraryEnabled = false;
				Logger.e(TAG, "VoiceRecorderProxy", e);
			} catch (SecurityException e) {
				isSecMediaLibraryEnabled = false;
				Logger.e(TAG, "VoiceRecorderProxy", e);
			} catch (IllegalArgumentException e) {
				isSecMediaLibraryEnabled = false;
				Logger.e(TAG, "VoiceRecorderProxy", e);
			}
		}
	}	
}
