/*
 * Gives a NetworkDeviceImpl user the same start, loop and cleanup cycle as AudioThread. onCreate
 * runs inside the constructor, before any subclass field initializers, and close stops the loop
 * once the current onRun returns.
 */
package net.ot24.sip.media;

class NetThread extends Thread {
	volatile boolean running;

	protected NetworkDeviceImpl mDevice;

	public NetThread(NetworkDeviceImpl device) {
		this.mDevice = device;
		onCreate();
	}

	public void run() {
		running = true;
		try {
			onStart();
			tryRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				onDestroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void tryRun() throws Exception {
		while (running) {
			onRun();
		}
	}

	public void close() {
		running = false;
	}

	public void onCreate() {

	}

	public void onStart() {

	}

	public void onRun() throws Exception {

	}

	public void onDestroy() {
	}
}
