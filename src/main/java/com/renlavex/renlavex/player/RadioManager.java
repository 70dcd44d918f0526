/*
 * Singleton front end that binds to RadioService and forwards player calls to it. The service
 * reference is static and is filled in asynchronously by the ServiceConnection once binding
 * completes, so the delegating methods depend on bind having connected first.
 */
package com.renlavex.renlavex.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

public class RadioManager {

	private static RadioService service;
	private static RadioManager instance = null;
	private Context context;
	private boolean serviceBound;
	/**
	 * onServiceDisconnected only clears the flag; the static service reference stays set.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((RadioService.LocalBinder) binder).getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private RadioManager(Context context) {
		this.context = context;
		this.serviceBound = false;
	}

	/**
	 * The context passed on the first call is kept for the life of the singleton, and contexts
	 * from later calls are ignored.
	 */
	public static RadioManager with(Context context) {

		if (instance == null)
			instance = new RadioManager(context);

		return instance;
	}

	public static RadioService getService() {
		return service;
	}

	/**
	 * Each delegate dereferences service directly, so a call made before onServiceConnected has
	 * run throws NullPointerException.
	 */
	public void playOrPause(String streamURL) {
		service.playOrPause(streamURL);
	}

	public boolean isPlaying() {
		return service.isPlaying();
	}

	public void bind() {

		Intent intent = new Intent(context, RadioService.class);
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		// bindService returns before the connection is made, so on a first bind service is still
		// null and nothing is posted; a later bind re-broadcasts the current status on the default
		// EventBus.
		if (service != null)
			EventBus.getDefault().post(service.getStatus());
	}

	public void stop() {
		service.stopSelf();
	}

	public long getDuration() {
		return service.getDuration();
	}

	public long getCurrentPosition() {
		return service.getCurrentPosition();
	}

	public void getProgress() {
		service.getProgress();
	}

	public void setProgress(int progress) {
		service.setProgress(progress);
	}

	public void unbind() {
		context.unbindService(serviceConnection);
	}
}
