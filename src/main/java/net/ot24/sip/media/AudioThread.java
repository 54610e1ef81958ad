/*
 * Runs onRun in a loop on its own thread while running is true, with onStart before it and
 * onDestroy after it even when a step throws. close only clears the flag, so the loop stops once
 * the current onRun returns.
 */
package net.ot24.sip.media;

class AudioThread extends Thread {
	volatile boolean running = false;
	volatile boolean closed = false;
	AudioDevice.Listener mListener;
	
    public AudioThread(AudioDevice.Listener listener)
    {
    	mListener = listener;
    }
	public int Create() {
		return onCreate();
	}

	@Override
	public void run() {
		running = true;
		try {
			onStart();
			tryRun();
		} catch (InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			running = false;
			try {
				onDestroy();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Set only after onDestroy has run, so a caller can poll it to learn that cleanup has
		// finished.
		closed = true;
	}

	void tryRun() throws Exception {
		while (running) {
			onRun();
		}
	}

	public void close() {
		running = false;
	}
	
	// Hooks for subclasses; the defaults do nothing.
	public int onCreate() {
		return 0;
	}

	public void onStart() {

	}

	public void onRun() throws Exception {

	}

	public void onDestroy() {

	}
}
