/*
 * Checks that a UserTask cancelled right after execute still reaches one of its end callbacks, by
 * running many tasks and counting the callbacks.
 */
package cn.calvoro.ipcall.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UserTaskTest {

	/** A task cancelled before its worker starts it still ends (the registration's flag is cleared there). */
	@Test
	public void cancelRightAfterExecuteStillEndsTheTask() throws Exception {
		AtomicInteger ended = new AtomicInteger();
		// Many tasks make it likely that some are cancelled before their worker has started them.
		int n = 500;
		for (int i = 0; i < n; i++) {
			UserTask<Void, Void, Void> t = new UserTask<Void, Void, Void>() {
				public Void doInBackground(Void... params) {
					return null;
				}

				public void onPostExecute(Void result) {
					ended.incrementAndGet();
				}

				public void onCancelled() {
					ended.incrementAndGet();
				}
			};
			t.execute();
			t.cancel(true);
		}
		// The end callbacks arrive through the main looper, so it is idled for up to about 2 s
		// until all of them are in.
		for (int wait = 0; wait < 200 && ended.get() < n; wait++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The count must reach n: every task reached onPostExecute or onCancelled.
		assertEquals(n, ended.get());
	}
}
