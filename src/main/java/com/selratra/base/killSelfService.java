/*
 * Unbindable service that, 500 ms after each start command, opens the launch activity of the given
 * package with FLAG_ACTIVITY_CLEAR_TOP and then stops itself.
 */
package com.selratra.base;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class killSelfService extends Service {
	private Handler handler = new Handler();
	private String PackageName;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart brings a null intent; the package is then this app's own.
		this.PackageName = intent == null ? getPackageName() : intent.getStringExtra("PackageName");
		// The Handler was created along with the service, so the delayed launch runs on that same
		// thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				stopSelf();
			}
		}, 500);
		return super.onStartCommand(intent,flags,startId);
	}
}
