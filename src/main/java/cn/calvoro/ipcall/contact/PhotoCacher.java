/*
 * Caches contact photos by contact id: the first request for an id returns null and queues a read
 * on one background thread, and later requests get the cached result. The map and the listener
 * field are guarded by the instance lock, because the reader thread writes the map.
 */
package cn.calvoro.ipcall.contact;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.main.Runtimes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 联系人照片缓存（全进程一个）。没缓存的照片在后台线程读取，读到后通知 Listener（在那个线程上）；
 * 没有照片也记住，不再读取，也不通知。
 */
public class PhotoCacher {

	public interface Listener {
		void onImageLoad(Long cid, Bitmap icon);
	}

	static final PhotoCacher sInstance = new PhotoCacher();

	/** 值为 null 表示这个联系人没有照片 */
	final Map<Long, Bitmap> mPhotos = new HashMap<Long, Bitmap>();
	final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	Listener mListener;

	public static PhotoCacher getInstance() {
		return sInstance;
	}

	/** 只有一个 Listener，后设的替换先设的 */
	public synchronized void setListener(Listener listener) {
		mListener = listener;
	}

	public Drawable getDefaultContactIcon() {
		return Runtimes.getContext().getResources().getDrawable(R.drawable.contact_item_default);
	}

	/**
	 * 已缓存就返回（没有照片为 null）；否则返回 null，并在后台读取。id <= 0 不是联系人，返回 null。
	 */
	public Bitmap getPhotoById(final long cid) {
		if (cid <= 0) {
			return null;
		}
		synchronized (this) {
			if (mPhotos.containsKey(cid)) {
				return mPhotos.get(cid);
			}
			// 读取中也算已知：一个 id 只读一次
			mPhotos.put(cid, null);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap photo = PhotoColumn.create(Runtimes.getContext()).query(cid);
				Listener listener;
				// The listener is read under the lock but called outside it, on the reader thread.
				synchronized (PhotoCacher.this) {
					mPhotos.put(cid, photo);
					listener = mListener;
				}
				if (photo != null && listener != null) {
					listener.onImageLoad(cid, photo);
				}
			}
		});
		return null;
	}
}
