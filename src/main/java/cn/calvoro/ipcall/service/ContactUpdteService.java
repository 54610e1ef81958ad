/*
 * Background service that watches the contacts and call log providers and, on any change, raises
 * static flags in DialActivity and ContactActivity so those screens know to reload their data. The
 * observers are registered in onStart and removed in onDestroy, and the service offers no binding.
 */
package cn.calvoro.ipcall.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;

import cn.calvoro.ipcall.activity.ContactActivity;
import cn.calvoro.ipcall.activity.DialActivity;
import cn.calvoro.ipcall.main.Runtimes;

public class ContactUpdteService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("SERVER START");
		Uri contactsURI;
		Uri callLogURI;
		// Chooses the contacts URI by platform level: the com.android.contacts provider from
		// Eclair on, the older contacts/people URI before it.
		if (Runtimes.Sdk.isEclairOrLater()) {
			contactsURI = Uri.withAppendedPath(Uri
					.parse("content://com.android.contacts"), "contacts");
		} else {
			contactsURI = Uri.parse("content://contacts/people");
		}
		callLogURI = CallLog.Calls.CONTENT_URI;
		// Passing true also watches descendant URIs, so a change to any single contact or call
		// entry fires the observer.
		getContentResolver().registerContentObserver(contactsURI, true,
				mContactObserver);
		getContentResolver().registerContentObserver(callLogURI, true,
				mCallLogObserver);
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mContactObserver);
		getContentResolver().unregisterContentObserver(mCallLogObserver);
		super.onDestroy();
	}

	/**
	 * The Handler is built on the thread that creates the service, so onChange callbacks are
	 * posted to that thread's looper.
	 */
	ContentObserver mContactObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			System.out.println("hcl contact is modify");
			DialActivity.isUpdateContact = true;
			ContactActivity.isUpdateContact = true;
			super.onChange(selfChange);
		}
	};
	/**
	 * Call log changes flag only the dial screen.
	 */
	ContentObserver mCallLogObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			
			System.out.println("hcl callLog is change");
			DialActivity.isUpdateCallLog = true;
			super.onChange(selfChange);
		}
	};
}
