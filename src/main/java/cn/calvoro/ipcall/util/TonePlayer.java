package cn.calvoro.ipcall.util;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

/**
 * Plays short key tones on its own looper thread. The generator is shared with the constructing
 * thread, so every access holds mToneGeneratorLock.
 */
public class TonePlayer extends Thread {
  static final int MSG_INIT = 1;
  static final int MSG_RELEASE = MSG_INIT + 1;
  static final int MSG_PLAY = MSG_RELEASE + 1;
  static final int MSG_STOP = MSG_PLAY + 1;
  static final int TONE_RELATIVE_VOLUME = 60;
  static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
  static final int TONE_LENGTH_MS = 60;
  ToneGenerator mToneGenerator;
  final Object mToneGeneratorLock = new Object();
  ToneHandler mHandler;
  final CountDownLatch mHandlerReady = new CountDownLatch(1);
  Activity mCtx;

  class ToneHandler extends Handler {
	public ToneHandler(Looper looper) {
	  super(looper);
	}

	@Override
	public void handleMessage(final Message msg) {
	  switch (msg.what) {
	  case MSG_INIT:
		initTonePlayer();
		break;
	  case MSG_RELEASE:
		releaseTonePlayer();
		break;
	  case MSG_PLAY:
		playTone(msg.arg1);
		break;
	  case MSG_STOP:
		synchronized (mToneGeneratorLock) {
		  if (mToneGenerator != null) {
			mToneGenerator.stopTone();
		  }
		}
		break;
	  default:
		break;
	  }
	}
  }

  /**
   * The generator is created here on the caller's thread. The constructor returns once run() has
   * set mHandler, which play and release need.
   */
  public TonePlayer(Activity ctx) {
	mCtx = ctx;
	initTonePlayer();
	this.start();
	try {
	  mHandlerReady.await();
	} catch (InterruptedException e) {
	  Thread.currentThread().interrupt();
	}
  }

  @Override
  public void run() {
	super.run();
	Looper.prepare();
	mHandler = new ToneHandler(Looper.myLooper());
	mHandlerReady.countDown();
	Looper.loop();
  }

  /**
   * Ends the thread once the messages already sent are handled; the player is not used again.
   */
  public void quit() {
	mHandler.post(new Runnable() {
	  @Override
	  public void run() {
		Looper.myLooper().quit();
	  }
	});
  }

  /**
   * Queued behind a pending release, so the generator is made again after it is freed. Before the
   * looper runs, the generator from the constructor is still there.
   */
  public void init() {
	if (mHandler != null) {
	  mHandler.sendEmptyMessage(MSG_INIT);
	}
  }

  void initTonePlayer() {
	synchronized (mToneGeneratorLock) {
	  if (mToneGenerator == null) {
		try {
		  // Volume 60 on the music stream, and the activity's volume keys then adjust that stream.
		  // If creation throws, the generator stays null and play does nothing.
		  mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
		  mCtx.setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
		} catch (RuntimeException e) {
		  mToneGenerator = null;
		}
	  }
	}
  }

  /**
   * After release, play is a no-op until the generator is created again.
   */
  public void release() {
	Message msg = new Message();
	msg.what = MSG_RELEASE;
	mHandler.sendMessage(msg);
  }

  void releaseTonePlayer() {
	synchronized (mToneGeneratorLock) {
	  if (mToneGenerator != null) {
		mToneGenerator.release();
		mToneGenerator = null;
	  }
	}
  }

  public void play(int tone) {
	Message msg = new Message();
	msg.what = MSG_PLAY;
	msg.arg1 = tone;
	mHandler.sendMessage(msg);
  }

  void playTone(int tone) {
	AudioManager audioManager = (AudioManager) mCtx.getSystemService(mCtx.AUDIO_SERVICE);
	int ringerMode = audioManager.getRingerMode();
	// No tone in silent or vibrate mode.
	if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
	  return;
	}

	synchronized (mToneGeneratorLock) {
	  if (mToneGenerator == null) {
		return;
	  }

	  // Dropping the pending stop gives each new tone its full 60 ms, e.g. two keys 30 ms apart
	  // stop 60 ms after the second.
	  mHandler.removeMessages(MSG_STOP);
	  mToneGenerator.startTone(tone);
	  mHandler.sendEmptyMessageDelayed(MSG_STOP, TONE_LENGTH_MS);
	}
  }
}
