/*
 * Drives MainActivity under Robolectric: start builds the activity and drains the main looper, and
 * each test then acts on the views. Before each test, AsyncTasks run inline and the config URL
 * points at a closed loopback port, so DownloadTask's fetch fails at once unless a test starts its
 * own server. Helpers reach into the pager adapter's views, drain the intents the activity sent to
 * services, and handOn feeds those intents to a real PlayService controller, so playback is
 * checked through the service's players.
 */
package com.peltevan.relax.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltevan.relax.R;
import com.peltevan.relax.service.PlayService;
import com.peltevan.relax.view.util.PrefsUtil;
import com.peltevan.relax.widget.CirclePageIndicator;
import com.peltevan.relax.widget.SoundButton;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Loopback host string shared by both config URLs.
	 */
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

	private MainActivity activity;

	@Before
	public void pointTheConfigServerAtNothing() throws Exception {
		// DownloadTask runs at once, against a loopback port where nothing listens
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port. Closing the socket right away leaves nothing
		// listening there, so connections are refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("relax.config.url", "http://" + LOOPBACK + ":" + socket.getLocalPort() + "/");
		socket.close();
	}

	@After
	public void clearConfigServer() {
		// System properties are JVM-wide, so clearing this keeps one test's URL out of the next.
		System.clearProperty("relax.config.url");
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks the activity posted while setting up, so views are settled before
		// assertions.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.vp_sound);
	}

	private ViewGroup page(int index) {
		// Index 0 is the page holding Share and About, and indexes 1 and up hold the sound rows.
		return (ViewGroup) ((MainActivity.ViewPagerAdapter) pager().getAdapter()).views.get(index);
	}

	private SoundButton soundButton(int page, int row, int id) {
		// row is the child index within the page, and id picks the button within that row.
		return (SoundButton) page(page).getChildAt(row).findViewById(id);
	}

	private static int imageOf(SoundButton button) {
		ImageView image = (ImageView) button.findViewById(R.id.iv_sound);
		// Compares the resource each drawable was created from, since drawable objects themselves
		// can't be matched.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private Intent lastStartedService() {
		// Drains the whole queue and keeps only the newest intent, so the next call sees only
		// later ones.
		Intent intent, last = null;
		while ((intent = shadowOf(activity).getNextStartedService()) != null) {
			last = intent;
		}
		return last;
	}

	private void assertPlayServiceStopped() {
		// Consumes one stopped-service entry, so something must have been stopped first.
		assertEquals(PlayService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void opensFullScreenOnTheFirstSoundPageWithTheGroupsInOrder() {
		start();
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Five pages: page 0 plus four sound pages.
		assertEquals(5, pager().getAdapter().getCount());
		assertEquals(1, pager().getCurrentItem());
		// the first sound of groups "1" to "14", four rows a page
		int[] firstSounds = { 1, 4, 7, 10, 13, 16, 27, 48, 59, 63, 66, 73, 78, 83 };
		for (int group = 0; group < firstSounds.length; group++) {
			// Four groups per page from page 1. For example, group 9 lands on page 1 + 9 / 4 = 3,
			// row 9 % 4 = 1.
			assertEquals("Sound " + firstSounds[group], soundButton(1 + group / 4,
					group % 4, R.id.sb_01).textView.getText().toString());
		}
		// 14 groups at four a page fill pages 1 to 3, leaving 2 rows on page 4.
		assertEquals(2, page(4).getChildCount());
		// Row 2 of page 3 is group index 10, first sound 66, and its second button is sound 69.
		assertEquals("Sound 69", soundButton(3, 2, R.id.sb_02).textView.getText().toString());
		assertEquals(R.drawable.button_sound69, imageOf(soundButton(3, 2, R.id.sb_02)));
		assertEquals(9, ((Spinner) activity.findViewById(R.id.sp_trim_time)).getCount());
		assertEquals(View.GONE, page(0).findViewById(R.id.btn_about).getVisibility());
	}

	@Test
	public void tappingASoundPlaysItAndTappingAgainStopsIt() {
		start();
		SoundButton button = soundButton(1, 0, R.id.sb_01);
		View area = activity.findViewById(R.id.ll_sound_seek_area);

		button.performClick();
		idle();
		assertEquals(R.drawable.button_sel_sound1, imageOf(button));
		assertTrue(button.getAnimation() != null);
		assertEquals("Sound 1", ((TextView) activity.findViewById(R.id.tv_sound_name)).getText().toString());
		assertEquals(View.VISIBLE, area.getVisibility());
		assertEquals(100, ((SeekBar) activity.findViewById(R.id.sb_sound_seek_bar)).getProgress());
		// Playing is a startService intent carrying the raw id under "soundId".
		assertEquals(R.raw.sound1, lastStartedService().getIntExtra("soundId", 0));

		button.performClick();
		idle();
		assertEquals(R.drawable.button_sound1, imageOf(button));
		assertNull(button.getAnimation());
		assertEquals(View.INVISIBLE, area.getVisibility());
		// Stopping also goes through startService, with "stopSound", not through stopService.
		assertEquals(R.raw.sound1, lastStartedService().getIntExtra("stopSound", 0));

		// played again, the level area hides itself after 6 seconds
		button.performClick();
		// At 5 seconds the area is still shown. The next second crosses the 6-second mark.
		idleFor(5);
		assertEquals(View.VISIBLE, area.getVisibility());
		idleFor(1);
		assertEquals(View.INVISIBLE, area.getVisibility());
	}

	@Test
	public void playServicePlaysTheTappedSoundsTogetherAtTheirLevels() {
		// A 1000 ms duration with no preparation delay lets create return a player that can start
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Players are recorded in creation order, so index 0 is sound 1 and index 1 is sound 2.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		start();
		ServiceController<PlayService> service = Robolectric.buildService(PlayService.class).create();

		soundButton(1, 0, R.id.sb_01).performClick();
		soundButton(1, 0, R.id.sb_02).performClick();
		((SeekBar) activity.findViewById(R.id.sb_sound_seek_bar)).setProgress(40);
		// The level bar acts on the last tapped sound, sound 2, and saves its level under its raw
		// id.
		assertEquals(40, PrefsUtil.getInt(activity, String.valueOf(R.raw.sound2)));
		idleFor(4);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_sound_seek_area).getVisibility());
		// Intents are handed over only now, so the service gets every play and level command in
		// order.
		handOn(service);
		assertEquals(2, players.size());
		for (MediaPlayer player : players) {
			assertTrue(player.isPlaying() && player.isLooping());
		}
		assertEquals(1f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
		// 0.4f is 40 / 100 from the service's level / 100f. The first player's 1f means its
		// command came at level 100.
		assertEquals(0.4f, shadowOf(players.get(1)).getLeftVolume(), 0.001f);

		soundButton(1, 0, R.id.sb_01).performClick();
		handOn(service);
		// The second tap on sound 1 sends "stopSound", so that player is stopped and released
		// while sound 2 plays on.
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertTrue(players.get(1).isPlaying());

		service.destroy();
		// destroy releases the players still in the service's map.
		assertEquals(State.END, shadowOf(players.get(1)).getState());
	}

	/** Hands the intents that MainActivity started the service with to the service. */
	private void handOn(ServiceController<PlayService> service) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedService()) != null) {
			// Each intent becomes its own onStartCommand, in the order the activity sent them.
			service.withIntent(intent).startCommand(0, 0);
		}
	}

	@Test
	public void volumeBarSetsTheMusicStream() {
		start();
		AudioManager audio = activity.getSystemService(AudioManager.class);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_seekBar);
		// The bar's range matches the music stream's range, so progress maps one to one onto the
		// volume.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		bar.setProgress(bar.getMax() - 1);
		assertEquals(bar.getMax() - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private ScheduledAlarm startSleepTimer(int position) {
		((Spinner) activity.findViewById(R.id.sp_trim_time)).setSelection(position);
		activity.findViewById(R.id.btn_timer_start).performClick();
		// The spinner position picks the duration, and Start schedules one alarm with
		// AlarmManager.
		return shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
	}

	@Test
	public void sleepTimerStopsEverySoundAndClosesTheApp() throws Exception {
		start();
		long now = Calendar.getInstance().getTimeInMillis();
		ScheduledAlarm alarm = startSleepTimer(2);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("10"));
		// Position 2 is 10 minutes, that is 600000 ms after now. The 5000 ms slack covers the time
		// between reading now and scheduling.
		assertEquals(now + 10 * 60 * 1000, alarm.triggerAtTime, 5000);
		// Sending the PendingIntent directly stands for the alarm going off.
		alarm.operation.send();
		idle();
		assertTrue(activity.isFinishing());
		assertPlayServiceStopped();
	}

	@Test
	public void cancelledSleepTimerDoesNothing() throws Exception {
		start();
		ScheduledAlarm alarm = startSleepTimer(0);
		activity.findViewById(R.id.btn_timer_stop).performClick();
		assertEquals(activity.getString(R.string.title_cancel_succ), ShadowToast.getTextOfLatestToast());
		// Firing the alarm after Stop must neither finish the activity nor stop PlayService.
		alarm.operation.send();
		idle();
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStoppedService());
	}

	@Test
	public void shareOffersTheMarketLinkAsPlainText() {
		start();
		page(0).findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=com.peltevan.relax"));
	}

	@Test
	public void aboutSettingComesFromTheConfigServerAndStaysWhenNoneAnswers() throws Exception {
		// Port 0 picks a free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/about", exchange -> {
			// One line "1". DownloadTask trims it and parses it to 1.
			byte[] body = "1\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("relax.config.url", "http://" + LOOPBACK + ":" + server.getAddress().getPort() + "/about");
		try {
			start();
		} finally {
			// The server can stop right after start because AsyncTasks run inline, so the fetch
			// has already finished.
			server.stop(0);
		}
		assertTrue(PrefsUtil.isAboutEnabled(activity));
		// The value is stored during this start, yet this start still hides About.
		assertEquals(View.GONE, page(0).findViewById(R.id.btn_about).getVisibility());

		// the next start shows About, and the setting stays with nothing listening any more
		start();
		// This start's fetch is refused, DownloadTask swallows the exception, and the stored 1
		// stays.
		assertTrue(PrefsUtil.isAboutEnabled(activity));
		View about = page(0).findViewById(R.id.btn_about);
		assertEquals(View.VISIBLE, about.getVisibility());
		about.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://about.example/m.asp?target=android", intent.getDataString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void indicatorFollowsThePagerAndMovesIt() {
		start();
		CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.cpi_sound);
		// Moving the pager through the indicator must change the pager's current item.
		indicator.setCurrentItem(3);
		assertEquals(3, pager().getCurrentItem());
		pager().setCurrentItem(2);
		// Moving the pager directly reaches the indicator through its page-change listener. Page 2
		// is the third of five circles, so it alone is red.
		assertEquals("WWRWW", circles(indicator));
	}

	/** The circles along the view's middle line: R for a red one, W for a white one. */
	private String circles(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int red = activity.getResources().getColor(R.color.red);
		StringBuilder circles = new StringBuilder();
		char last = ' ';
		// Walks the middle row and appends a letter only when a new run of red or white begins.
		// Edge and ring pixels map to a blank, which separates runs, so each circle yields one
		// letter; a run like W W blank R R gives "WR".
		for (int x = 0; x < bitmap.getWidth(); x++) {
			int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
			char c = pixel == Color.WHITE ? 'W' : pixel == red ? 'R' : ' ';
			if (c != last && c != ' ') {
				circles.append(c);
			}
			last = c;
		}
		return circles.toString();
	}

	@Test
	public void backOpensTheExitDialog() {
		start();
		// onKeyDown returning true means the back key is consumed, not passed on.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.title_notice),
				((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(activity.getString(R.string.title_sureexit),
				((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());

		// The negative button opens the market page and leaves the dialog showing.
		dialog.findViewById(R.id.btn_negative).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.peltevan.relax", market.getDataString());
		assertTrue(dialog.isShowing());

		// The positive button finishes the activity, closes the dialog and stops PlayService.
		dialog.findViewById(R.id.btn_positive).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(dialog.isShowing());
		assertPlayServiceStopped();
	}
}
