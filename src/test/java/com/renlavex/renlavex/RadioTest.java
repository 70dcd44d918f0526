/*
 * Robolectric tests that run MainActivity, RadioManager and RadioService together. setUp clears
 * the static singletons so no state leaks between tests. It gives every station URL a 10000 ms
 * stream, creates the service and makes bindService return its binder. It then subscribes so that
 * every posted event is recorded. The helpers tap the button or a notification action and then
 * idle the main looper, so that prepare callbacks and event posts run before the assertions.
 */
package com.renlavex.renlavex;

import static com.renlavex.renlavex.player.PlaybackStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.renlavex.renlavex.player.RadioManager;
import com.renlavex.renlavex.player.RadioService;
import com.renlavex.renlavex.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Object> events = new ArrayList<>();
	private RadioService service;
	private ShadowMediaPlayer player;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Clears the RadioManager singletons and the default EventBus, so each test starts without
		// earlier subscribers or bindings.
		ReflectionHelpers.setStaticField(RadioManager.class, "instance", null);
		ReflectionHelpers.setStaticField(RadioManager.class, "service", null);
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
		Config.station = 0;
		Config.PLAYER_PREV_NEXT = true;
		for (String[] station : Config.STATIONS)
			ShadowMediaPlayer.addMediaInfo(toDataSource(station[2]), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Captures the shadow of the player that the service creates in onCreate on the next line.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		service = Robolectric.buildService(RadioService.class).create().get();
		// Makes bindService, when called by RadioManager, connect to this exact service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(null));
		EventBus.getDefault().register(this);
	}

	@Subscribe
	public void onEvent(Object event) {
		events.add(event);
	}

	private ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return controller;
	}

	private void tapPlay() {
		activity.findViewById(R.id.play).performClick();
		idle();
	}

	private void startPlaying() {
		start();
		tapPlay();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int icon() {
		return shadowOf(((TextView) activity.findViewById(R.id.play)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private Notification notification() {
		return shadowOf(service).getLastForegroundNotification();
	}

	private void tapAction(int index) {
		// Sends the action's saved intent straight into onStartCommand. The tests rely on index 0
		// being prev, 1 play or pause, 2 next and 3 stop.
		service.onStartCommand(shadowOf(notification().actions[index].actionIntent).getSavedIntent(), 0, 1);
		idle();
	}

	@Test
	public void startShowsTheStationAndBindsTheStartedService() {
		ActivityController<MainActivity> controller = start();
		assertEquals(Config.PLAYER_TITLE, text(R.id.title));
		assertEquals(Config.PLAYER_SUBTITLE, text(R.id.subtitle));
		// Once started, once bound.
		assertEquals(2, shadowOf(app).getAllStartedServices().size());
		assertSame(service, RadioManager.getService());
		controller.stop();
		assertFalse(EventBus.getDefault().isRegistered(activity));
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void buttonPlaysPausesAndResumes() {
		start();
		// Clicks without idling to check that the pause icon already shows while the stream is
		// LOADING. The idle that follows lets preparation finish and PLAYING be posted.
		activity.findViewById(R.id.play).performClick();
		assertEquals(R.drawable.ic_pause_white, icon());
		idle();
		tapPlay();
		assertEquals(R.drawable.ic_play_white, icon());
		tapPlay();
		assertEquals(asList(LOADING, PLAYING, PAUSED, PLAYING), events);
		assertTrue(player.isReallyPlaying());
	}

	@Test
	public void streamThatCannotBeOpenedShowsErrorAndIsTriedAgain() {
		// A negative preparation delay keeps preparation from finishing on its own, so the test
		// can fail it by hand.
		ShadowMediaPlayer.addMediaInfo(toDataSource(Config.STATIONS[0][2]), new ShadowMediaPlayer.MediaInfo(10000, -1));
		startPlaying();
		player.invokeErrorListener(1, 0);
		assertEquals(R.drawable.ic_play_white, icon());
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		// setDataSource now throws, so play's catch posts ERROR without any LOADING. This gives
		// the events LOADING, ERROR, ERROR.
		ShadowMediaPlayer.addException(toDataSource(Config.STATIONS[0][2]), new IOException());
		tapPlay();
		assertEquals(asList(LOADING, ERROR, ERROR), events);
	}

	@Test
	public void notificationShowsTheStationAndItsActions() {
		startPlaying();
		Notification notification = notification();
		assertEquals(Config.PLAYER_TITLE, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(service.getMediaSession().getSessionToken().getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		tapPlay();
		assertEquals(R.drawable.ic_play_white, notification().actions[1].getIcon().getResId());
		// With prev and next turned off, the rebuilt notification must still produce a content
		// view.
		Config.PLAYER_PREV_NEXT = false;
		tapPlay();
		assertNotNull(Notification.Builder.recoverBuilder(app, notification()).createContentView());
	}

	@Test
	public void notificationActionsPauseResumeAndStop() {
		startPlaying();
		tapAction(1);
		tapAction(1);
		assertEquals(asList(LOADING, PLAYING, PAUSED, PLAYING), events);
		tapAction(3);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void prevAndNextStepRoundTheStations() {
		startPlaying();
		// Next moves from station 0 to 1, then two prevs go to 0 and wrap round to 2.
		tapAction(2);
		tapAction(0);
		tapAction(0);
		assertEquals(Config.STATIONS[2][0], text(R.id.title));
		assertEquals(toDataSource(Config.STATIONS[2][2]), player.getDataSource());
		// After an error the button starts a fresh play. It uses Config.station, so station 2 is
		// tried again.
		player.invokeErrorListener(1, 0);
		tapPlay();
		assertEquals(toDataSource(Config.STATIONS[2][2]), player.getDataSource());
	}

	@Test
	public void stopEndsPlaybackAndTheService() {
		startPlaying();
		RadioManager.with(app).stop();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The shadow only records stopSelf, so the test calls onDestroy itself to check the player
		// reaches END and STOPPED is posted last.
		service.onDestroy();
		assertEquals(STOPPED, events.get(events.size() - 1));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void progressComesFromThePlayer() {
		startPlaying();
		RadioManager manager = RadioManager.with(app);
		// Seeks to 4000 of the 10000 ms set in setUp.
		manager.setProgress(4000);
		idle();
		assertEquals(10000, manager.getDuration());
		assertEquals(4000, manager.getCurrentPosition());
		manager.getProgress();
		assertEquals(4000L, events.get(events.size() - 1));
	}

	@Test
	public void rebindPostsTheCurrentStatus() {
		startPlaying();
		// Clearing the events first shows that binding alone reposts the current status.
		events.clear();
		RadioManager.with(app).bind();
		assertEquals(asList(PLAYING), events);
		assertTrue(RadioManager.with(app).isPlaying());
	}
}
