/*
 * Shows the selected station's title and subtitle and a button that plays or pauses it through
 * RadioManager. The screen redraws itself only from status strings posted on EventBus. onStart
 * subscribes, starts the service and binds to it; onStop unsubscribes and unbinds. Each status
 * sets the labels from Config, picks the pause or play icon, and shows a toast on ERROR.
 */
package com.renlavex.renlavex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavex.renlavex.player.PlaybackStatus;
import com.renlavex.renlavex.player.RadioManager;
import com.renlavex.renlavex.player.RadioService;
import com.renlavex.renlavex.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity {

	private RadioManager radioManager;
	private TextView title;
	private TextView subtitle;
	private Button playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		title = findViewById(R.id.title);
		subtitle = findViewById(R.id.subtitle);
		playButton = findViewById(R.id.play);
		radioManager = RadioManager.with(getApplicationContext());
		// The stream URL is read from Config at click time, so it follows any station change the
		// service has made since the screen was created.
		playButton.setOnClickListener(v -> radioManager.playOrPause(Config.STATIONS[Config.station][2]));
		// Draws the labels and the play icon before the service has posted any status.
		onEvent(PlaybackStatus.IDLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
		// Starting the service as well as binding means it is not tied to this screen's binding,
		// so it can keep running after onStop unbinds.
		startService(new Intent(this, RadioService.class));
		radioManager.bind();
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		radioManager.unbind();
		super.onStop();
	}

	@Subscribe
	public void onEvent(String status) {
		title.setText(Config.PLAYER_TITLE);
		subtitle.setText(Config.PLAYER_SUBTITLE);
		// LOADING counts as busy, so the pause icon appears as soon as the button is tapped,
		// before the stream is ready.
		boolean busy = status.equals(PlaybackStatus.LOADING) || status.equals(PlaybackStatus.PLAYING);
		playButton.setCompoundDrawablesWithIntrinsicBounds(busy ? R.drawable.ic_pause_white : R.drawable.ic_play_white, 0, 0, 0);
		if (status.equals(PlaybackStatus.ERROR))
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
	}
}
