/*
 * Drives the story pages through StoryMain while connected to the tv: tapping characters, dragging
 * puzzle pieces, knocking, blowing into a faked microphone, toggling characters, tapping objects
 * and shaking a faked accelerometer. Each check looks at the views, the sounds played, the
 * vibration and the interact_on messages sent to the tv. Private fields are read by reflection to
 * reach each page's sound pool and recording task. Every activity that page builds goes into shown
 * and is torn down after each test, along with the microphone source.
 */
package com.weldebex.android.littlepigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Dialog.CharactorDialog;
import com.weldebex.android.littlepigs.Fragment.MainFragment;
import com.weldebex.android.littlepigs.Story.Page4;
import com.weldebex.android.littlepigs.Story.Page9;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

import standin.TvStandIn;

/** The story pages as StoryMain shows them, on the 1280x800 screen their drag bounds assume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PagesTest extends TvTest {

	/**
	 * Holds the controllers of every StoryMain that page built, in order. Tests that tear pages
	 * down themselves clear this list, so closePages does not destroy them a second time.
	 */
	private final List<ActivityController<StoryMain>> shown = new ArrayList<ActivityController<StoryMain>>();
	/** The microphone's level: every sample it gives. */
	private volatile short level;
	/** The recorder that the page reads the microphone through. */
	private volatile AudioRecord recorder;

	@After
	public void closePages() {
		for (ActivityController<StoryMain> c : shown) {
			c.pause().stop().destroy();
		}
		// Removes the microphone source provider, so the next test starts without one.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Resets the vibrator count and connects before each page, because succeeded checks for a 300
	 * ms vibration and an interact_on message. pageNum counts from zero, so page(5) opens index 4.
	 */
	private StoryMain page(int number) throws Exception {
		ShadowVibrator.reset();
		connect();
		Intent i = new Intent().putExtra("pageNum", number - 1);
		ActivityController<StoryMain> c = Robolectric.buildActivity(StoryMain.class, i).setup();
		shown.add(c);
		// Runs the main looper's pending tasks, so the page fragment is in place before the test
		// looks it up.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/**
	 * Reaches the current page fragment's SoundManager and then its SoundPool by field name, and
	 * asks the shadow whether rawId was played.
	 */
	private static boolean played(StoryMain story, int rawId) throws Exception {
		Fragment page = story.getSupportFragmentManager().findFragmentById(R.id.mainPage);
		Object sounds = field(page, "m_soundManager");
		return shadowOf((SoundPool) field(sounds, "mSoundPool")).wasResourcePlayed(rawId);
	}

	/**
	 * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Returns the resource id the view's background was created from, which tells which image the
	 * view shows.
	 */
	private static int drawable(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static int leftMargin(View v) {
		return ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin;
	}

	/**
	 * Total milliseconds the vibrator was asked to run since ShadowVibrator.reset in page.
	 */
	private long vibration() {
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/**
	 * Counts the interact_on messages the tv received. Tests clear tv.received() between pages, so
	 * each page is counted on its own.
	 */
	private int interactions() {
		int n = 0;
		for (TvStandIn.Received r : tv.received()) {
			n += r.body.equals("{\"type\":\"oink\",\"msg\":\"interact_on\"}") ? 1 : 0;
		}
		return n;
	}

	/**
	 * A page's success: the animation view is shown, exactly one interact_on reaches the tv, and
	 * the phone vibrates for 300 ms.
	 */
	private void succeeded(StoryMain story) throws Exception {
		assertEquals(View.VISIBLE, story.findViewById(R.id.aniImg).getVisibility());
		await(() -> interactions() == 1);
		assertEquals(300, vibration());
	}

	/**
	 * Sends down, move and up at the same instant. Down is at 0,0, so the move and up carry the x
	 * and y the test wants as the drop point.
	 */
	private static void drag(View piece, int x, int y) {
		long t = SystemClock.uptimeMillis();
		piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tappingACharacterPlaysThePageAndOpensItsCard() throws Exception {
		// Each row is a page number, the button to tap and the sound that tap should play. types
		// holds the expected card type for each row, indexed by how many pages have been shown so
		// far.
		int[][] pages = {{1, R.id.pig1Btn, R.raw.page1}, {4, R.id.wolfBtn, R.raw.page4},
				{12, R.id.pig1Btn, R.raw.page12}, {14, R.id.pig1Btn, R.raw.page14}};
		String[] types = {"pig1", "wolf", "pig2", "pig3"};
		for (int[] p : pages) {
			StoryMain story = page(p[0]);
			story.findViewById(p[1]).performClick();
			assertTrue(played(story, p[2]));
			Intent card = shadowOf(story).getNextStartedActivity();
			assertEquals(CharactorDialog.class.getName(), card.getComponent().getClassName());
			assertEquals(types[shown.size() - 1], card.getStringExtra("type"));
		}
	}

	@Test
	public void draggingEveryPieceOntoItsTargetSnapsItAndSucceeds() throws Exception {
		// Per page, the first row holds only the page number, and each later row holds a piece id,
		// its target x and y, and the drawable it shows once snapped.
		int[][][] pages = {
				{{2}, {R.id.moveImg, 700, 200, R.drawable.img_puzzle01_b}},
				{{6}, {R.id.moveImg1, 750, 540, R.drawable.img_puzzle02_b}, {R.id.moveImg2, 700, 200, R.drawable.img_puzzle03_b}},
				{{9}, {R.id.moveImg1, 750, 370, R.drawable.img_puzzle04_b}, {R.id.moveImg2, 500, 570, R.drawable.img_puzzle05_b},
						{R.id.moveImg3, 500, 200, R.drawable.img_puzzle06_b}}};
		for (int[][] p : pages) {
			tv.received().clear();
			StoryMain story = page(p[0][0]);
			for (int k = 1; k < p.length; k++) {
				assertEquals(View.GONE, story.findViewById(R.id.aniImg).getVisibility());
				View piece = story.findViewById(p[k][0]);
				// A drop at 300,300 is off target, so the piece must keep its unsnapped image.
				drag(piece, 300, 300);
				assertFalse(drawable(piece) == p[k][3]);
				drag(piece, p[k][1], p[k][2]);
				assertEquals(p[k][3], drawable(piece));
			}
			// All three puzzle pages are expected to play the page2 and page2_success sounds.
			assertTrue(played(story, R.raw.page2) && played(story, R.raw.page2_success));
			succeeded(story);
		}
	}

	@Test
	public void knockingThreeTimesCountsDownAndSucceeds() throws Exception {
		for (int number : new int[] {3, 7, 10}) {
			tv.received().clear();
			StoryMain story = page(number);
			View knock = story.findViewById(R.id.numImg);
			// The knock counter starts at 3 and shows the knocks left; no interaction is sent
			// until the third knock hides it.
			assertEquals(R.drawable.img_knock_3, drawable(knock));
			knock.performClick();
			assertEquals(R.drawable.img_knock_2, drawable(knock));
			knock.performClick();
			assertEquals(R.drawable.img_knock_1, drawable(knock));
			assertEquals(0, interactions());
			knock.performClick();
			assertEquals(View.GONE, knock.getVisibility());
			assertTrue(played(story, R.raw.page2_success));
			succeeded(story);
		}
	}

	/**
	 * Installs a fake microphone. Each read sleeps 20 ms, so the page reads at most about 50 times
	 * a second, and fills the buffer with the current level. The provider also keeps the
	 * AudioRecord, so a test can wait for it to be released.
	 */
	private void microphone() {
		final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				java.util.Arrays.fill(data, offset, offset + size, level);
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> {
			recorder = record;
			return source;
		});
	}

	@Test
	public void blowingIntoTheMicrophoneMovesTheWindAndSucceeds() throws Exception {
		microphone();
		for (int number : new int[] {5, 8, 11}) {
			tv.received().clear();
			// Silence first: after 300 ms of reads the wind must still be hidden and nothing sent.
			level = 0;
			StoryMain story = page(number);
			View wind = story.findViewById(R.id.windGroup);
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, wind.getVisibility());
			assertEquals(0, interactions());

			// At full level the wind is expected to end at left margin 0, and the page then
			// succeeds.
			level = -Short.MAX_VALUE;
			await(() -> wind.getVisibility() == View.VISIBLE && leftMargin(wind) == 0);
			assertTrue(played(story, R.raw.page5));
			await(() -> interactions() == 1);
			assertEquals(300, vibration());
			// Tears this page down and waits until its recorder is uninitialized before installing
			// a fresh source, so the next page gets a new one.
			closePages();
			shown.clear();
			await(() -> recorder.getState() == AudioRecord.STATE_UNINITIALIZED);
			microphone();
		}
	}

	@Test
	public void theWindFollowsTheBandsOfTheBlowRate() throws Exception {
		microphone();
		level = -512; // rate 40
		StoryMain story = page(5);
		View wind = story.findViewById(R.id.windGroup);
		await(() -> wind.getVisibility() == View.VISIBLE && leftMargin(wind) == 900);
		level = -768; // rate 60
		await(() -> leftMargin(wind) == 200);
		level = -384; // rate 30, between the bands
		// Between the bands the wind keeps its last state, so after 200 ms it is still visible at
		// margin 200.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, wind.getVisibility());
		assertEquals(200, leftMargin(wind));
		level = -128; // rate 10
		// A low rate hides the wind again, and no band reached success, so nothing was sent.
		await(() -> wind.getVisibility() == View.GONE);
		assertEquals(0, interactions());
	}

	/**
	 * Looks the field up on MainFragment rather than on f's runtime class, so it still resolves
	 * for a fragment whose own class does not declare it.
	 */
	private static Object sounds(Fragment f) throws Exception {
		Field sounds = MainFragment.class.getDeclaredField("m_soundManager");
		sounds.setAccessible(true);
		return sounds.get(f);
	}

	/** Whether the sound pool of a SoundManager was released. */
	private static boolean released(Object sounds) throws Exception {
		// The field is looked up on android.media.PlayerBase, where it is declared; the test
		// treats a value of 0 as released.
		Field state = Class.forName("android.media.PlayerBase").getDeclaredField("mState");
		state.setAccessible(true);
		return state.getInt(field(sounds, "mSoundPool")) == 0;
	}

	@Test
	public void aRotatedStoryKeepsItsPageSoundsAndRecordingAndTurnsOncePerMessage() throws Exception {
		microphone();
		StoryMain story = page(8);
		Fragment page = story.getSupportFragmentManager().findFragmentById(R.id.mainPage);
		Fragment bar = story.getSupportFragmentManager().findFragmentById(R.id.bottom);
		Object sounds = field(page, "m_soundManager");
		Object recording = field(page, "recordTask");
		Object barSounds = sounds(bar);

		assertFalse(released(sounds));
		// Recreating the activity must release the old page's sound pool, yet keep the same
		// recordTask and the bottom bar's SoundManager.
		StoryMain rotated = shown.get(0).recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(released(sounds));
		assertSame(recording, field(page, "recordTask"));
		assertSame(barSounds, sounds(rotated.getSupportFragmentManager().findFragmentById(R.id.bottom)));

		// One page_next must move page 8 to page 9 only once; the extra 500 ms wait checks that no
		// second turn follows.
		tv.queue("oink", "page_next");
		await(() -> rotated.getSupportFragmentManager().findFragmentById(R.id.mainPage) instanceof Page9);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rotated.getSupportFragmentManager().findFragmentById(R.id.mainPage) instanceof Page9);
	}

	@Test
	public void aPageMessageAfterTheStoryIsSavedStillTurnsThePage() throws Exception {
		StoryMain story = page(1);
		ActivityController<StoryMain> c = shown.remove(0);
		// State is saved before the message arrives, and the page must still turn. The controller
		// is removed from shown because it is destroyed here.
		c.pause().saveInstanceState(new Bundle()).stop();
		tv.queue("oink", "page 4");
		await(() -> story.getSupportFragmentManager().findFragmentById(R.id.mainPage) instanceof Page4);
		c.destroy();
	}

	@Test
	public void togglingShowsOneCharacterAndTheBackgroundHidesThem() throws Exception {
		StoryMain story = page(13);
		View pig = story.findViewById(R.id.pigImg);
		View wolf = story.findViewById(R.id.wolfImg);
		// Each press of pigBtn shows the pig and steps its image. Pressing wolfBtn hides the pig,
		// and tapping the background hides whichever character is shown.
		story.findViewById(R.id.pigBtn).performClick();
		assertEquals(View.VISIBLE, pig.getVisibility());
		assertEquals(R.drawable.img_pig01, drawable(pig));
		story.findViewById(R.id.pigBtn).performClick();
		assertEquals(R.drawable.img_pig02, drawable(pig));
		story.findViewById(R.id.wolfBtn).performClick();
		assertEquals(View.GONE, pig.getVisibility());
		assertEquals(R.drawable.img_wolf01, drawable(wolf));
		story.findViewById(R.id.bg).performClick();
		assertEquals(View.GONE, wolf.getVisibility());

		// Page 18 works the same way with three pigs: showing pig 3 hides pig 1.
		story = page(18);
		View pig3 = story.findViewById(R.id.pigImg3);
		story.findViewById(R.id.piBtn1).performClick();
		assertEquals(View.VISIBLE, story.findViewById(R.id.pigImg1).getVisibility());
		story.findViewById(R.id.piBtn3).performClick();
		assertEquals(View.GONE, story.findViewById(R.id.pigImg1).getVisibility());
		assertEquals(R.drawable.img_pig03_1, drawable(pig3));
		story.findViewById(R.id.piBtn3).performClick();
		assertEquals(R.drawable.img_pig03_2, drawable(pig3));
		story.findViewById(R.id.bg).performClick();
		assertEquals(View.GONE, pig3.getVisibility());
	}

	@Test
	public void tappingAllFiveCountsEachOnceAndSucceeds() throws Exception {
		StoryMain story = page(15);
		int[] buttons = {R.id.appleBtn, R.id.basketBtn, R.id.pigBtn, R.id.wolfBtn, R.id.treeBtn};
		// Two taps on each of the first four buttons leave them selected and count once each; the
		// fifth, different tap completes the set.
		for (int k = 0; k < 4; k++) {
			story.findViewById(buttons[k]).performClick();
			story.findViewById(buttons[k]).performClick();
			assertTrue(story.findViewById(buttons[k]).isSelected());
		}
		// Waits so that a late send would show up before checking that four of the five taps sent
		// nothing.
		Thread.sleep(300);
		assertEquals(0, interactions());
		story.findViewById(R.id.treeBtn).performClick();
		assertTrue(played(story, R.raw.page15));
		succeeded(story);
	}

	private SensorManager accelerometer() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Adds an accelerometer to the shadow SensorManager, so the pages find one to register
		// with.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	/** The accelerometer's x: each shake swings it between 0 and 12. */
	private float shakeX;

	/** Readings count 300 ms apart, by the wall clock that the pages read. */
	private void tilt(SensorManager sensors) throws InterruptedException {
		// 310 ms keeps each reading just past the 300 ms gap, and settle runs any animation from
		// the previous reading first.
		Thread.sleep(310);
		settle();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {shakeX, 0f, 0f}).build());
	}

	/** A still reading first, so that a page just shown has one to compare with. */
	private void shake(SensorManager sensors, int times) throws InterruptedException {
		tilt(sensors);
		for (int k = 0; k < times; k++) {
			// Flips x between 0 and 12, so each step swings 12 away from the last reading.
			shakeX = 12f - shakeX;
			tilt(sensors);
		}
		settle();
	}

	/** Lets 3 s of the clock pass in 10 ms steps, so that a falling apple lands. */
	private static void settle() {
		for (int k = 0; k < 300; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@Test
	public void shakingDropsTheApplesMovesTheWolfAndChangesThePigs() throws Exception {
		SensorManager sensors = accelerometer();
		StoryMain story = page(16);
		View apple4 = story.findViewById(R.id.appleImg4);
		int top = ((RelativeLayout.LayoutParams) apple4.getLayoutParams()).topMargin;
		// Three shakes send nothing; the fourth drops apple 4 by 260 and succeeds.
		shake(sensors, 3);
		assertEquals(0, interactions());
		shake(sensors, 1);
		assertEquals(top + 260, ((RelativeLayout.LayoutParams) apple4.getLayoutParams()).topMargin);
		assertTrue(played(story, R.raw.page16));
		succeeded(story);

		tv.received().clear();
		story = page(17);
		View wolf = story.findViewById(R.id.wolfImg);
		// Fourteen shakes bring the wolf to top margin 420 without success; the fifteenth
		// succeeds.
		shake(sensors, 14);
		assertEquals(420, ((RelativeLayout.LayoutParams) wolf.getLayoutParams()).topMargin);
		assertEquals(0, interactions());
		shake(sensors, 1);
		succeeded(story);

		tv.received().clear();
		story = page(19);
		// On page 19 one shake changes pig 1's image and sends the interaction.
		shake(sensors, 1);
		assertEquals(R.drawable.img_pig19_01, drawable(story.findViewById(R.id.pigImg1)));
		await(() -> interactions() == 1);
		assertTrue(played(story, R.raw.page19));
	}

	@Test
	public void leavingThePageWhileAnAppleFallsStopsItsMoves() throws Exception {
		SensorManager sensors = accelerometer();
		page(16);
		tilt(sensors);
		shakeX = 12f;
		tilt(sensors);
		// Tears the page down in the middle of a fall and then runs 3 s of the clock, so any move
		// still pending for the apple runs against a destroyed page.
		closePages();
		shown.clear();
		settle();
	}

	@Test
	public void theSuccessAnimationShowsFrames0To38InOrderThenHides() throws Exception {
		StoryMain story = page(9);
		int[][] pieces = {{R.id.moveImg1, 750, 370}, {R.id.moveImg2, 500, 570}, {R.id.moveImg3, 500, 200}};
		for (int[] p : pieces) {
			drag(story.findViewById(p[0]), p[1], p[2]);
		}
		View ani = story.findViewById(R.id.aniImg);
		List<Integer> frames = new ArrayList<Integer>();
		// Polls every 10 ms for up to 400 rounds while the animation shows, recording each new
		// background id once.
		for (int k = 0; k < 400 && ani.getVisibility() == View.VISIBLE; k++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			int frame = drawable(ani);
			if (frames.isEmpty() || frames.get(frames.size() - 1) != frame) {
				frames.add(frame);
			}
		}
		assertEquals(View.GONE, ani.getVisibility());
		// The last frame must be success_00038 and the ids must rise strictly. More than 20
		// distinct frames means the poll saw over half of the 39.
		assertEquals(R.drawable.success_00038, (int) frames.get(frames.size() - 1));
		assertEquals(2130837833, R.drawable.success_00038);
		assertTrue(frames.size() > 20);
		for (int k = 1; k < frames.size(); k++) {
			assertTrue(frames.get(k) > frames.get(k - 1));
		}
	}
}
