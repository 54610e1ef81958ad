package cn.calvoro.ipcall.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a worker thread and the callbacks after it on the main thread. Tasks run
 * in parallel; onPreExecute runs on the thread that calls execute.
 */
public abstract class UserTask<Params, Progress, Result> {

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	private static Handler sHandler;

	private volatile boolean mCancelled;

	private volatile boolean mRunning;

	/** Taken by the worker when it starts the task, or by cancel when it comes first. */
	private final AtomicBoolean mStarted = new AtomicBoolean();

	private Future<?> mFuture;

	private static synchronized Handler getHandler() {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onPostExecute(Result result) {
	}

	public void onCancelled() {
	}

	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		mRunning = true;
		onPreExecute();
		mFuture = sExecutor.submit(new Runnable() {

			public void run() {
				if (!mStarted.compareAndSet(false, true)) {
					return;
				}
				Result result = null;
				try {
					if (!mCancelled) {
						result = doInBackground(params);
					}
				} finally {
					finish(result);
				}
			}
		});
		return this;
	}

	private void finish(final Result result) {
		getHandler().post(new Runnable() {

			public void run() {
				try {
					if (mCancelled) {
						onCancelled();
					} else {
						onPostExecute(result);
					}
				} finally {
					mRunning = false;
				}
			}
		});
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (!mRunning || mCancelled) {
			return false;
		}
		mCancelled = true;
		if (mStarted.compareAndSet(false, true)) {
			// not started yet: it never runs, and onCancelled still comes
			finish(null);
		} else if (mFuture != null) {
			mFuture.cancel(mayInterruptIfRunning);
		}
		return true;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	public boolean isRunning() {
		return mRunning;
	}
}
