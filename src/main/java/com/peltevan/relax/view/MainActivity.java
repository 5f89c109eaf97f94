/*
 * Builds the main screen of a sound player: a paged grid of sound buttons, a system-volume bar, a
 * per-sound level bar and a sleep timer. onCreate fills soundGroups with fourteen three-sound
 * rows. It spreads them over four pages, placed behind a first page of share and about buttons,
 * and wires every control. A button tap goes through toggleSound, which records the sound in
 * playingSounds, restores its level through PrefsUtil and sends start or stop extras to
 * PlayService. The sleep timer registers StopPlayReceiver and sets an alarm whose broadcast stops
 * PlayService and closes the activity; the back key asks before doing the same.
 */
package com.peltevan.relax.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue.IdleHandler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.peltevan.relax.R;
import com.peltevan.relax.model.Sound;
import com.peltevan.relax.service.PlayService;
import com.peltevan.relax.view.task.DownloadTask;
import com.peltevan.relax.view.util.PrefsUtil;
import com.peltevan.relax.widget.CirclePageIndicator;
import com.peltevan.relax.widget.CustomDialog;
import com.peltevan.relax.widget.SoundButton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no player itself: every play, stop and level change leaves as an Intent to PlayService,
 * while the fields below keep only what the screen needs to toggle buttons and restore levels.
 */
public class MainActivity extends Activity {

	private Button startTimerButton;
	private Button stopTimerButton;
	private ViewPager soundPager;
	private ViewPagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;
	private SeekBar volumeSeekBar;
	private SeekBar soundSeekBar;
	private TextView soundNameText;
	private Spinner trimTimeSpinner;
	private RelativeLayout soundSeekArea;
	/**
	 * Raw resource of the sound whose button was tapped last, whether that tap started or stopped
	 * it; the level bar listener sends its changes for this sound, so a button must set it before
	 * the bar is moved.
	 */
	protected int currentSoundId;

	/**
	 * Set of sounds started from this screen, keyed by raw resource id; the value is always an
	 * empty string and only the key's presence matters, so a tap on a key already present means
	 * stop.
	 */
	private Map<Integer, String> playingSounds = new HashMap<Integer, String>();

	/**
	 * One receiver instance is reused for every timer, so registering, and unregistering from the
	 * stop button, from itself and from onDestroy, all refer to this same object.
	 */
	private StopPlayReceiver stopReceiver = new StopPlayReceiver();

	/**
	 * Maps a group key to its three sounds; the keys are numeric strings because onCreate parses
	 * them to choose the row layout.
	 */
	private HashMap<String, List<Sound>> soundGroups = new LinkedHashMap<String, List<Sound>>();

	/**
	 * Pager pages in display order: index 0 is the share and about page, indexes 1 to 4 are the
	 * sound pages, which is why the idle handler moves to item 1.
	 */
	private List<View> pageViews = new ArrayList<View>();

	/**
	 * Switches the level area's visibility on the main thread: what 0 hides it, what 1 shows it,
	 * anything else is ignored; returning true marks the message handled.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message message) {
			switch (message.what) {
			case 0:
				soundSeekArea.setVisibility(View.INVISIBLE);
				break;
			case 1:
				soundSeekArea.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * Posted with a delay to hide the level area; each post in this class is preceded by
	 * removeCallbacks, so only the latest delay counts.
	 */
	private Runnable hideSeekAreaTask = new Runnable() {

		public void run() {
			soundSeekArea.setVisibility(View.INVISIBLE);
		}

	};

	/**
	 * Sleep timer lengths in minutes, indexed by the spinner position: position 2 means 10
	 * minutes, and the entry at each spinner position pairs with the value at the same index here.
	 */
	private int[] timerMinutes = { 1, 5, 10, 15, 20, 30, 45, 60, 90 };
	private AdView adView;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// let's go full screen
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to come before setContentView, because window features cannot
		// be requested once content has been added.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_main);

		startTimerButton = (Button) findViewById(R.id.btn_timer_start);
		stopTimerButton = (Button) findViewById(R.id.btn_timer_stop);
		soundPager = (ViewPager) findViewById(R.id.vp_sound);
		volumeSeekBar = (SeekBar) findViewById(R.id.sb_seekBar);
		soundSeekBar = (SeekBar) findViewById(R.id.sb_sound_seek_bar);
		soundNameText = (TextView) findViewById(R.id.tv_sound_name);
		trimTimeSpinner = (Spinner) findViewById(R.id.sp_trim_time);
		soundSeekArea = (RelativeLayout) findViewById(R.id.ll_sound_seek_area);

		// setup trim time spinner
		List<String> models = new ArrayList<String>();
		// The spinner choices come from a string array resource; their positions are later used as
		// indexes into timerMinutes.
		String[] timers = getResources().getStringArray(R.array.arrayTime);
		for (String string : timers) {
			models.add(string);
		}
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, models);
		trimTimeSpinner.setAdapter(spAdapter);
		trimTimeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// let's create sound_view and put into ViewPager
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// create sound list info
		List<Sound> group1 = new ArrayList<Sound>();
		// Each Sound carries an id, a normal and a selected image, a label and a raw sound; the
		// raw resource, not the id, is what playingSounds, the saved levels and the PlayService
		// extras are keyed by.
		group1.add(new Sound(1, R.drawable.button_sound1,
				R.drawable.button_sel_sound1, R.string.sound_label_1,
				R.raw.sound1));
		group1.add(new Sound(2, R.drawable.button_sound2,
				R.drawable.button_sel_sound2, R.string.sound_label_2,
				R.raw.sound2));
		group1.add(new Sound(3, R.drawable.button_sound3,
				R.drawable.button_sel_sound3, R.string.sound_label_3,
				R.raw.sound3));
		soundGroups.put("1", group1);

		List<Sound> group2 = new ArrayList<Sound>();
		group2.add(new Sound(4, R.drawable.button_sound4,
				R.drawable.button_sel_sound4, R.string.sound_label_4,
				R.raw.sound4));
		group2.add(new Sound(5, R.drawable.button_sound5,
				R.drawable.button_sel_sound5, R.string.sound_label_5,
				R.raw.sound5));
		group2.add(new Sound(6, R.drawable.button_sound6,
				R.drawable.button_sel_sound6, R.string.sound_label_6,
				R.raw.sound6));
		soundGroups.put("2", group2);

		List<Sound> group3 = new ArrayList<Sound>();
		group3.add(new Sound(7, R.drawable.button_sound7,
				R.drawable.button_sel_sound7, R.string.sound_label_7,
				R.raw.sound7));
		group3.add(new Sound(8, R.drawable.button_sound8,
				R.drawable.button_sel_sound8, R.string.sound_label_8,
				R.raw.sound8));
		group3.add(new Sound(9, R.drawable.button_sound9,
				R.drawable.button_sel_sound9, R.string.sound_label_9,
				R.raw.sound9));
		soundGroups.put("3", group3);

		List<Sound> group4 = new ArrayList<Sound>();
		group4.add(new Sound(10, R.drawable.button_sound10,
				R.drawable.button_sel_sound10, R.string.sound_label_10,
				R.raw.sound10));
		group4.add(new Sound(11, R.drawable.button_sound11,
				R.drawable.button_sel_sound11, R.string.sound_label_11,
				R.raw.sound11));
		group4.add(new Sound(12, R.drawable.button_sound12,
				R.drawable.button_sel_sound12, R.string.sound_label_12,
				R.raw.sound12));
		soundGroups.put("4", group4);

		List<Sound> group5 = new ArrayList<Sound>();
		group5.add(new Sound(13, R.drawable.button_sound13,
				R.drawable.button_sel_sound13, R.string.sound_label_13,
				R.raw.sound13));
		group5.add(new Sound(14, R.drawable.button_sound14,
				R.drawable.button_sel_sound14, R.string.sound_label_14,
				R.raw.sound14));

		group5.add(new Sound(15, R.drawable.button_sound15,
				R.drawable.button_sel_sound15, R.string.sound_label_15,
				R.raw.sound15));
		soundGroups.put("5", group5);

		List<Sound> group6 = new ArrayList<Sound>();
		group6.add(new Sound(16, R.drawable.button_sound16,
				R.drawable.button_sel_sound16, R.string.sound_label_16,
				R.raw.sound16));
		group6.add(new Sound(19, R.drawable.button_sound19,
				R.drawable.button_sel_sound19, R.string.sound_label_19,
				R.raw.sound19));
		group6.add(new Sound(26, R.drawable.button_sound26,
				R.drawable.button_sel_sound26, R.string.sound_label_26,
				R.raw.sound26));
		soundGroups.put("6", group6);

		List<Sound> group7 = new ArrayList<Sound>();
		group7.add(new Sound(27, R.drawable.button_sound27,
				R.drawable.button_sel_sound27, R.string.sound_label_27,
				R.raw.sound27));
		group7.add(new Sound(28, R.drawable.button_sound28,
				R.drawable.button_sel_sound28, R.string.sound_label_28,
				R.raw.sound28));
		group7.add(new Sound(42, R.drawable.button_sound42,
				R.drawable.button_sel_sound42, R.string.sound_label_42,
				R.raw.sound42));
		soundGroups.put("7", group7);

		List<Sound> group8 = new ArrayList<Sound>();
		group8.add(new Sound(48, R.drawable.button_sound48,
				R.drawable.button_sel_sound48, R.string.sound_label_48,
				R.raw.sound48));
		group8.add(new Sound(49, R.drawable.button_sound49,
				R.drawable.button_sel_sound49, R.string.sound_label_49,
				R.raw.sound49));
		group8.add(new Sound(56, R.drawable.button_sound56,
				R.drawable.button_sel_sound56, R.string.sound_label_56,
				R.raw.sound56));
		soundGroups.put("8", group8);

		List<Sound> group9 = new ArrayList<Sound>();
		group9.add(new Sound(59, R.drawable.button_sound59,
				R.drawable.button_sel_sound59, R.string.sound_label_59,
				R.raw.sound59));
		group9.add(new Sound(61, R.drawable.button_sound61,
				R.drawable.button_sel_sound61, R.string.sound_label_61,
				R.raw.sound61));
		group9.add(new Sound(62, R.drawable.button_sound62,
				R.drawable.button_sel_sound62, R.string.sound_label_62,
				R.raw.sound62));
		soundGroups.put("9", group9);

		List<Sound> group10 = new ArrayList<Sound>();
		group10.add(new Sound(63, R.drawable.button_sound63,
				R.drawable.button_sel_sound63, R.string.sound_label_63,
				R.raw.sound63));
		group10.add(new Sound(64, R.drawable.button_sound64,
				R.drawable.button_sel_sound64, R.string.sound_label_64,
				R.raw.sound64));
		group10.add(new Sound(65, R.drawable.button_sound65,
				R.drawable.button_sel_sound65, R.string.sound_label_65,
				R.raw.sound65));
		soundGroups.put("10", group10);

		List<Sound> group11 = new ArrayList<Sound>();
		group11.add(new Sound(66, R.drawable.button_sound66,
				R.drawable.button_sel_sound66, R.string.sound_label_66,
				R.raw.sound66));
		group11.add(new Sound(69, R.drawable.button_sound69,
				R.drawable.button_sel_sound69, R.string.sound_label_69,
				R.raw.sound69));
		group11.add(new Sound(70, R.drawable.button_sound70,
				R.drawable.button_sel_sound70, R.string.sound_label_70,
				R.raw.sound70));
		soundGroups.put("11", group11);
		
		List<Sound> group12 = new ArrayList<Sound>();
		group12.add(new Sound(73, R.drawable.button_sound73,
				R.drawable.button_sel_sound73, R.string.sound_label_73,
				R.raw.sound73));
		group12.add(new Sound(74, R.drawable.button_sound74,
				R.drawable.button_sel_sound74, R.string.sound_label_74,
				R.raw.sound74));
		group12.add(new Sound(77, R.drawable.button_sound77,
				R.drawable.button_sel_sound77, R.string.sound_label_77,
				R.raw.sound77));
		soundGroups.put("12", group12);
		
		List<Sound> group13 = new ArrayList<Sound>();
		group13.add(new Sound(78, R.drawable.button_sound78,
				R.drawable.button_sel_sound78, R.string.sound_label_78,
				R.raw.sound78));
		group13.add(new Sound(79, R.drawable.button_sound79,
				R.drawable.button_sel_sound79, R.string.sound_label_79,
				R.raw.sound79));
		group13.add(new Sound(81, R.drawable.button_sound81,
				R.drawable.button_sel_sound81, R.string.sound_label_81,
				R.raw.sound81));
		soundGroups.put("13", group13);

		List<Sound> group14 = new ArrayList<Sound>();
		group14.add(new Sound(83, R.drawable.button_sound83,
				R.drawable.button_sel_sound83, R.string.sound_label_83,
				R.raw.sound83));
		group14.add(new Sound(84, R.drawable.button_sound84,
				R.drawable.button_sel_sound84, R.string.sound_label_84,
				R.raw.sound84));
		group14.add(new Sound(89, R.drawable.button_sound89,
				R.drawable.button_sel_sound89, R.string.sound_label_89,
				R.raw.sound89));
		soundGroups.put("14", group14);
		
		// Four identical empty containers hold the sound rows; the row loop below picks one by
		// p/4.
		LinearLayout pageOne = (LinearLayout) inflater.inflate( R.layout.ll_content,
						null);
		LinearLayout pageTwo = (LinearLayout) inflater.inflate( R.layout.ll_content,
						null);
		LinearLayout pageThree = (LinearLayout) inflater.inflate(R.layout.ll_content,
						null);
		LinearLayout pageFour = (LinearLayout) inflater.inflate(R.layout.ll_content,
						null);
		
		// Keyed by strings so the lookup in the row loop can use p/4 turned into text.
		HashMap<String, LinearLayout> pages = new HashMap<String, LinearLayout>();
		pages.put("0", pageOne);
		pages.put("1", pageTwo);
		pages.put("2", pageThree);
		pages.put("3", pageFour);
		
		// The first pager page holds the more-apps, share and about buttons rather than sounds.
		RelativeLayout findLayout = (RelativeLayout) inflater.inflate(R.layout.rl_find, null);
		Button moreAppButton = (Button) findLayout.findViewById(R.id.btn_moreapp);
		moreAppButton.setVisibility(View.GONE);
		moreAppButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
			}
		});
		
		Button shareButton = (Button) findLayout.findViewById(R.id.btn_share);
		shareButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType("text/plain");
				shareIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.title_share_subject ) );
				// The shared text is the title_share_content pattern with this package's store
				// link put in its first placeholder.
				shareIntent.putExtra( Intent.EXTRA_TEXT, MessageFormat.format( getString( R.string.title_share_content ), "market://details?id=" + getPackageName()));
				shareIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity(Intent.createChooser( shareIntent, "分享"));
			}
		});
		
		Button aboutButton = (Button) findLayout.findViewById(R.id.btn_about);
		// The about button is made visible only when PrefsUtil allows it; otherwise it keeps the
		// visibility given in the layout.
		if( PrefsUtil.isAboutEnabled(this) ){
			aboutButton.setVisibility(View.VISIBLE);
		}
		
		aboutButton.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://about.example/m.asp?target=android"); 
				Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
				startActivity(intent);
			}
		} );

		pageViews.add(findLayout);
		
		pageViews.add(pageOne);
		pageViews.add(pageTwo);
		pageViews.add(pageThree);
		pageViews.add(pageFour);

		// once idle, jump to the first sound page and refresh the pager
		Looper.myQueue().addIdleHandler(new IdleHandler() {
			
			// Runs once, when the main looper first has no work, because returning false removes
			// the handler. By then onCreate has returned, so pageIndicator and pagerAdapter,
			// assigned further down, are set; the catch covers an indicator that failed to set up.
			public boolean queueIdle() {
				try {
					pageIndicator.setCurrentItem(1);
					pagerAdapter.notifyDataSetChanged();
					pageIndicator.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		
		// Counts the rows placed so far; it selects the target page.
		int p = 0;
		// soundGroups keeps insertion order, so the rows reach the pages as groups "1" to "14".
		Iterator<String> iterator = soundGroups.keySet().iterator();
		while (iterator.hasNext()) {
			String groupKey = iterator.next();
			final List<Sound> soundList = soundGroups.get(groupKey);
			View soundRow = inflater.inflate(R.layout.rl_sound_list_01, null);
			// Even group keys switch to the second row layout, so rows alternate: group 1 uses
			// layout 01, group 2 uses 02, group 3 uses 01 again.
			if( Integer.parseInt(groupKey)%2 == 0){
				soundRow = inflater.inflate(R.layout.rl_sound_list_02, null);
			}
			
			// Each row layout is expected to hold three SoundButtons, matching the three sounds
			// every group holds; the get(0) to get(2) calls rely on that.
			SoundButton soundButton1 = (SoundButton) soundRow.findViewById(R.id.sb_01);
			SoundButton soundButton2 = (SoundButton) soundRow.findViewById(R.id.sb_02);
			SoundButton soundButton3 = (SoundButton) soundRow.findViewById(R.id.sb_03);

			soundButton1.textView.setText(getString(soundList.get(0).labelRes));
			soundButton2.textView.setText(getString(soundList.get(1).labelRes));
			soundButton3.textView.setText(getString(soundList.get(2).labelRes));
			soundButton1.setImageViewSrc(soundList.get(0).imageRes);
			soundButton2.setImageViewSrc(soundList.get(1).imageRes);
			soundButton3.setImageViewSrc(soundList.get(2).imageRes);

			// The three listeners differ only in the list index they read; each stores the sound's
			// raw resource in the field first, so later level changes target this sound.
			soundButton1.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					int imageSrc = soundList.get(0).imageRes;
					int selImageSrc = soundList.get(0).selectedImageRes;
					int soundLabel = soundList.get(0).labelRes;
					int soundNumber = soundList.get(0).id;
					currentSoundId = soundList.get(0).soundRes;

					toggleSound(v, imageSrc, selImageSrc, currentSoundId, soundLabel, soundNumber);
				}
			});

			soundButton2.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					int imageSrc = soundList.get(1).imageRes;
					int selImageSrc = soundList.get(1).selectedImageRes;
					int soundLabel = soundList.get(1).labelRes;
					int soundNumber = soundList.get(1).id;
					currentSoundId = soundList.get(1).soundRes;

					toggleSound(v, imageSrc, selImageSrc, currentSoundId, soundLabel, soundNumber);
				}
			});

			soundButton3.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					int imageSrc = soundList.get(2).imageRes;
					int selImageSrc = soundList.get(2).selectedImageRes;
					int soundLabel = soundList.get(2).labelRes;
					int soundNumber = soundList.get(2).id;
					currentSoundId = soundList.get(2).soundRes;

					toggleSound(v, imageSrc, selImageSrc, currentSoundId, soundLabel, soundNumber);
				}
			});
			
			// Four rows per page: with fourteen groups, p 0 to 3 go to page "0", 4 to 7 to "1", 8
			// to 11 to "2", and 12 and 13 to "3", which ends up with two rows.
			LinearLayout page = pages.get(p/4+"");
			page.addView(soundRow);
			p++;
		}

		// let's setting viewpager
		pagerAdapter = new ViewPagerAdapter(pageViews);
		// The adapter shares the pageViews list, so the five pages it serves are the views built
		// above.
		soundPager.setAdapter(pagerAdapter);
		try {
			// Indicator setup is wrapped so that a failure there only prints a trace and leaves
			// the pager working.
			pageIndicator = (CirclePageIndicator) findViewById(R.id.cpi_sound);
			pageIndicator.setViewPager(soundPager);
			pageIndicator.setFillColor(getResources().getColor(R.color.red));
			pageIndicator.setPageColor(getResources().getColor(R.color.white));
			pageIndicator.setStrokeColor(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		// let's setting volume seek bar
		final AudioManager audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// The volume bar spans 0 to the music stream's own maximum, so each bar step is one system
		// volume step.
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		volumeSeekBar.setMax(max);
		int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The starting level is set before the listener is attached, so opening the screen does
		// not write the volume back.
		volumeSeekBar.setProgress(current);
		Log.d("SYSTEM", "max : " + max + " current :" + current);

		volumeSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Every change, by the user or by code, sets the music stream volume;
						// FLAG_PLAY_SOUND asks the system to play its feedback tone.
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, progress,
								AudioManager.FLAG_PLAY_SOUND);
					}
				});

		// let's setting sound volume seek bar
		soundSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					// Each change keeps the level area visible for another four seconds and sends
					// the new level as the voice extra for the current sound. The level is saved
					// under that sound's raw resource, so toggleSound can restore it next time.
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						handler.removeCallbacks(hideSeekAreaTask);
						handler.postDelayed(hideSeekAreaTask, 4000);
						Intent itt = new Intent(MainActivity.this,
								PlayService.class);
						itt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Marking the sound as playing here means that a later tap on its button
						// sends a stop, since the service has been started for it.
						playingSounds.put(currentSoundId, "");
						PrefsUtil
								.putInt(MainActivity.this, currentSoundId
										+ "", progress);
						itt.putExtra("soundId", currentSoundId);
						itt.putExtra("voice", progress);
						startService(itt);
					}
				});

		// let's setting timer button
		startTimerButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				startSleepTimer();
			}
		});

		stopTimerButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// cancel the receiver; with no timer running it is not registered, and no
				// success is shown
				try {
					MainActivity.this.unregisterReceiver(stopReceiver);
					Toast.makeText(MainActivity.this,
							R.string.title_cancel_succ, Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		setupAdBanner();

		// The download task starts last, once the screen is built, and receives this activity.
		DownloadTask downloader = new DownloadTask( this );
		downloader.execute();
	}

	
	/**
	 * Adds the banner in its own LinearLayout through addContentView, so it sits above the layout
	 * set in onCreate rather than inside it, then requests an ad.
	 */
	private void setupAdBanner() {
		// 创建广告View
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout adLayout = new LinearLayout(this);

		// 广告宽度充满屏幕，且在屏幕底端居中排列
		FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		adParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		addContentView(adLayout, adParams);
		adLayout.addView(adView, adParams);
		adView.loadAd(new AdRequest());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A timer still running when the activity goes leaves its receiver registered.
		try {
			unregisterReceiver(stopReceiver);
		} catch (IllegalArgumentException e) {
			// no timer was running
		}
		super.onDestroy();
	}

	/**
	 * play or stop sound
	 * 
	 * @param v
	 */
	public void toggleSound(View v, int imageSrc, int selImageSrc,
			int currentSoundId, int soundLabel, final int soundNumber) {
		// Two rotations run back to back: the first plays once and, when it ends, the listener
		// starts the second on the same button.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_round_01);
		final Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_round_02);
		anim.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation arg0) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation arg0) {
				v.startAnimation(animation);
			}
		});
 		
		// A present key means this sound was started and not yet stopped, so the tap stops it;
		// otherwise the tap starts it.
		String playId = playingSounds.get(currentSoundId);
		if (playId != null) {
			((SoundButton) v).setImageViewSrc(imageSrc);
			// The stop intent carries only stopSound with the raw resource; PlayService is reached
			// through startService for both starting and stopping.
			Intent itt = new Intent(this, PlayService.class);
			itt.putExtra("stopSound", currentSoundId);
			playingSounds.remove(currentSoundId);
			startService(itt);
			// clearAnimation ends whichever rotation is running, and the what 0 message hides the
			// level area at once.
			v.clearAnimation();
			
			Message message = handler.obtainMessage();
			message.what = 0;
			handler.sendMessage(message);
		} else {
			soundNameText.setText(getString(soundLabel));
			
			// Saved level for this sound, keyed by its raw resource as text; 0 is treated as
			// nothing saved, so a first play starts at 100 and stores that value.
			int sv = PrefsUtil.getInt(this, currentSoundId + "");
			
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
			// let's hide progress after 6 seconds
			handler.removeCallbacks(hideSeekAreaTask);
			handler.postDelayed(hideSeekAreaTask, 6000);
			
			// setProgress reaches the level bar listener when the value changes, which sends a
			// voice intent to PlayService and reposts the hide task with four seconds instead of
			// the six above.
			if( sv == 0 ){
				PrefsUtil.putInt(this, currentSoundId+"", 100);
				soundSeekBar.setProgress(100);
			} else {
				soundSeekBar.setProgress(sv);
			}
			((SoundButton) v).setImageViewSrc(selImageSrc);
			v.startAnimation(anim);

 			// The start intent sends only soundId; the level reaches PlayService separately
 			// through the level bar listener.
 			Intent itt = new Intent(this, PlayService.class);
			itt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			playingSounds.put(currentSoundId, "");
			itt.putExtra("soundId", currentSoundId);
			startService(itt);
		}

	}

	/**
	 * start sleep timer
	 */
	public void startSleepTimer() {
		// The receiver is registered before the alarm is set, so the broadcast has a listener by
		// the time it fires.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.stopplay.action");
		filter.setPriority(Integer.MAX_VALUE); // 将BroadcastReceiver的优先级设为最大值
		this.registerReceiver(stopReceiver, filter); // 动态注册StopPlayReceiver实例为BroadcastReceiver
		AlarmManager am = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		Calendar c = Calendar.getInstance();
		// The selected minutes become seconds from now: position 3 gives 15 × 60 = 900 seconds.
		c.add(Calendar.SECOND,
				timerMinutes[trimTimeSpinner.getSelectedItemPosition()] * 60);
		Toast.makeText(
				this,
				MessageFormat.format(getString(R.string.title_timing_tip),
						timerMinutes[trimTimeSpinner.getSelectedItemPosition()]),
				Toast.LENGTH_SHORT).show();
		Intent intent = new Intent("android.stopplay.action");
		// Request code 100 with FLAG_CANCEL_CURRENT replaces any earlier timer intent of the same
		// action, so starting a new timer moves the alarm to the new time.
		PendingIntent sender = PendingIntent.getBroadcast(
				getApplicationContext(), 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
	}

	/**
	 * Serves the prebuilt views by position; it creates no views, so the list must already hold
	 * every page.
	 */
	protected class ViewPagerAdapter extends PagerAdapter {

		public List<View> views;

		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public boolean isViewFromObject(View v, Object object) {
			// instantiateItem returns the page view itself, so the key is the view and an identity
			// comparison is enough.
			return v == object;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view from the container; the view stays in the list and is added
			// again when its page comes back.
			container.removeView(views.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// The default answer treats every page as unchanged, so notifyDataSetChanged keeps the
			// current page views instead of rebuilding them.
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
	}

	class StopPlayReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the timer action and only when a context is given.
			if ("android.stopplay.action".equals(intent.getAction())
					&& context != null) { // 当收到广播时，如果收到的广播为android.stopplay.action
				// stopType 0 is written before the service is stopped, the same value the exit
				// dialog writes.
				PrefsUtil.putInt(getApplicationContext(),
						"stopType", 0);
				context.getApplicationContext().stopService(
						new Intent(context.getApplicationContext(),
								PlayService.class));
				// The receiver unregisters itself, so a later stop-timer tap or onDestroy finds
				// nothing registered, and the exception that follows is caught there.
				MainActivity.this.unregisterReceiver(stopReceiver);
				finish();
			}

		}
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back never closes the screen directly; it opens the exit dialog and the event is
		// reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);

		}
		return consumed;
	}
	
	/**
	 * Exit action click dialog
	 */
	public void showExitDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage( getString( R.string.title_sureexit ));
		builder.setTitle(R.string.title_notice);
		// The negative button opens this app's store page and leaves the activity open.
		builder.setNegativeButton(R.string.title_evaluate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName()); 
    				Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
    				startActivity(intent);
                }});
		builder.setPositiveButton(R.string.title_exitnow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Exiting follows the same steps as the timer receiver: stopType 0, then stop
                	// PlayService, then finish.
                	PrefsUtil.putInt(getApplicationContext(), "stopType", 0);
        			stopService(new Intent(MainActivity.this,PlayService.class));
        			finish();
        			dialog.dismiss();
                }});
		
		CustomDialog dialog = builder.create();
        Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Dims what lies behind the dialog by 0.55; assigning flags replaces all flags the window
		// had with FLAG_DIM_BEHIND alone.
		lp.dimAmount = 0.55f;
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.windowAnimations = R.style.dialog_fragment_animation;

		dialogWindow.setAttributes(lp);
        
		dialog.show();
	}
}
