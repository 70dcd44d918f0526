/*
 * Streams one station at a time through a single MediaPlayer. It is driven by bound calls such as
 * playOrPause and seeking, and by notification intents that arrive through onStartCommand. Every
 * state change goes through setStatus, which stores the status, refreshes the foreground
 * notification while playing or paused, and posts the status string on EventBus. play resets the
 * player and prepares it asynchronously; onPrepared then starts playback, and onError reports
 * ERROR. step moves round the station list in Config and updates its shared static title fields
 * before it plays.
 */
package com.renlavex.renlavex.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import com.renlavex.renlavex.settings.Config;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

public class RadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private final IBinder binder = new LocalBinder();
	private MediaPlayer player;
	private MediaSessionCompat mediaSession;
	private MediaNotificationManager notificationManager;
	private String status = PlaybackStatus.IDLE;

	public class LocalBinder extends Binder {
		public RadioService getService() {
			return RadioService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		mediaSession = new MediaSessionCompat(this, "RadioService");
		notificationManager = new MediaNotificationManager(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// String.valueOf turns a null action into the text "null", so the switch does not throw.
		// Unknown actions fall through and do nothing.
		switch (String.valueOf(intent.getAction())) {
			case "com.renlavex.renlavex.player.ACTION_PAUSE": pause(); break;
			case "com.renlavex.renlavex.player.ACTION_PLAY": resume(); break;
			case "com.renlavex.renlavex.player.ACTION_STOP": stopSelf(); break;
			case "com.renlavex.renlavex.player.ACTION_PREV": step(-1); break;
			case "com.renlavex.renlavex.player.ACTION_NEXT": step(1); break;
		}
		// If the system kills the service, it is not recreated until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		player.release();
		// STOPPED is posted after the player is released, so subscribers see the final state.
		setStatus(PlaybackStatus.STOPPED);
		notificationManager.cancelNotify();
		mediaSession.release();
		super.onDestroy();
	}

	/**
	 * Any status other than PLAYING or PAUSED, which includes IDLE, LOADING, ERROR and STOPPED,
	 * starts a fresh play of the given URL. A tap during LOADING therefore restarts loading.
	 */
	public void playOrPause(String streamURL) {
		if (status.equals(PlaybackStatus.PLAYING))
			pause();
		else if (status.equals(PlaybackStatus.PAUSED))
			resume();
		else
			play(streamURL);
	}

	private void play(String streamURL) {
		// reset puts the player back to its idle state, so setDataSource is allowed whatever state
		// it was in before.
		player.reset();
		try {
			player.setDataSource(streamURL);
			setStatus(PlaybackStatus.LOADING);
			player.prepareAsync();
		} catch (IOException e) {
			setStatus(PlaybackStatus.ERROR);
		}
	}

	private void pause() {
		player.pause();
		setStatus(PlaybackStatus.PAUSED);
	}

	private void resume() {
		player.start();
		setStatus(PlaybackStatus.PLAYING);
	}

	/** Moves to the station by steps away, round the list, and plays it. */
	private void step(int by) {
		int count = Config.STATIONS.length;
		// Adding count before the modulo keeps the index from going negative when stepping back.
		// For example, (0 - 1 + 3) % 3 = 2 wraps to the last station.
		Config.station = (Config.station + by + count) % count;
		Config.PLAYER_TITLE = Config.STATIONS[Config.station][0];
		Config.PLAYER_SUBTITLE = Config.STATIONS[Config.station][1];
		notificationManager.updateNotify();
		play(Config.STATIONS[Config.station][2]);
	}

	private void setStatus(String status) {
		this.status = status;
		// LOADING, ERROR and STOPPED update subscribers but leave the notification as it was.
		if (status.equals(PlaybackStatus.PLAYING) || status.equals(PlaybackStatus.PAUSED))
			notificationManager.startNotify(status);
		EventBus.getDefault().post(status);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Preparation is complete, so playback starts and PLAYING is posted.
		resume();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		setStatus(PlaybackStatus.ERROR);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call a
		// completion listener.
		return true;
	}

	public String getStatus() {
		return status;
	}

	public boolean isPlaying() {
		return status.equals(PlaybackStatus.PLAYING);
	}

	public long getDuration() {
		return player.getDuration();
	}

	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public void getProgress() {
		EventBus.getDefault().post(getCurrentPosition());
	}

	public void setProgress(int progress) {
		player.seekTo(progress);
	}

	public MediaSessionCompat getMediaSession() {
		return mediaSession;
	}
}
