/*
 * Covers the start flow: the splash screen's alternating loading frames and its three-second
 * hand-off to StartPage, back cancelling that hand-off, when StartPage opens the Interract intro,
 * the intro's shared check button and its exit buttons, and the start menu with its exit
 * confirmation. Intro display is driven by the SHOW_TUTORIAL flag and TIME_TUTORIAL timestamp in
 * preferences, which introSeenAgo writes directly. Started activities are read with next(), which
 * consumes one queued intent per call.
 */
package com.weldebex.android.littlepigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.weldebex.android.littlepigs.Dialog.DefaultPopUp;
import com.weldebex.android.littlepigs.Upnp.UpnpTabActivity;
import com.weldebex.android.littlepigs.Util.PreferrenceIO;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The application context reads and writes the same preferences the screens under test use.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Pops one entry from the shadow's started-activity queue and returns its class name, or null
	 * when nothing is queued; a launch read once is gone for the next call.
	 */
	static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Stores the intro as checked millis ago: the flag true and the timestamp as decimal text of
	 * now minus millis, so 1000 gives a check one second old.
	 */
	private void introSeenAgo(long millis) {
		PreferrenceIO.savePreferenceBoolean(context, "SHOW_TUTORIAL", true);
		PreferrenceIO.savePreferenceString(context, "TIME_TUTORIAL", Long.toString(System.currentTimeMillis() - millis));
	}

	@Test
	public void splashAlternatesFramesThenOpensStartPageAfterThreeSeconds() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View loading = main.findViewById(R.id.loadingImg);
		Set<Integer> frames = new HashSet<Integer>();
		// Eight real 160 ms sleeps, each followed by an idle, sample the loading view's
		// background; the set of seen ids must be exactly the two loading frames.
		for (int k = 0; k < 8; k++) {
			Thread.sleep(160);
			shadowOf(Looper.getMainLooper()).idle();
			frames.add(shadowOf(loading.getBackground()).getCreatedFromResId());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.img_loading01, R.drawable.img_loading02)), frames);
		// 2.5 s of looper time must not yet start anything; 0.6 s more passes the 3 s mark, so
		// StartPage must start and the splash finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(next(main));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(StartPage.class.getName(), next(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backOnTheSplashCancelsThePendingStart() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onBackPressed();
		// Four seconds of looper time, past the 3 s delay, must still start nothing after back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(next(main));
	}

	@Test
	public void introShowsOnFirstStartAndOnceItsCheckIsOld() {
		// With empty preferences the first StartPage opens Interract.
		assertEquals(Interract.class.getName(), next(Robolectric.buildActivity(StartPage.class).setup().get()));

		// A check one second old suppresses the intro.
		introSeenAgo(1000);
		assertNull(next(Robolectric.buildActivity(StartPage.class).setup().get()));

		// A check 600000001 ms old counts as old: the intro opens again and the stored flag is
		// reset to false.
		introSeenAgo(600000001L);
		assertEquals(Interract.class.getName(), next(Robolectric.buildActivity(StartPage.class).setup().get()));
		assertFalse(PreferrenceIO.loadPreferenceBoolean(context, "SHOW_TUTORIAL"));
	}

	/**
	 * Looks in the last child the pager currently holds; the check, sync and close buttons are
	 * expected on each page.
	 */
	private View pageView(Interract intro, int id) {
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		return pager.getChildAt(pager.getChildCount() - 1).findViewById(id);
	}

	@Test
	public void introCheckTogglesEveryPageAndSyncAndCloseLeave() {
		Interract intro = Robolectric.buildActivity(Interract.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		// The intro must have six pages.
		assertEquals(6, pager.getAdapter().getCount());

		// One click on a page's check button must select the button on every attached page, set
		// SHOW_TUTORIAL and store a TIME_TUTORIAL value.
		pageView(intro, R.id.checkBtn).performClick();
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertTrue(pager.getChildAt(i).findViewById(R.id.checkBtn).isSelected());
		}
		assertTrue(PreferrenceIO.loadPreferenceBoolean(context, "SHOW_TUTORIAL"));
		String saved = PreferrenceIO.loadPreferenceString(context, "TIME_TUTORIAL");
		assertTrue(saved != null);

		// A second click deselects all of them and clears the flag but leaves the stored time
		// unchanged.
		pageView(intro, R.id.checkBtn).performClick();
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertFalse(pager.getChildAt(i).findViewById(R.id.checkBtn).isSelected());
		}
		assertFalse(PreferrenceIO.loadPreferenceBoolean(context, "SHOW_TUTORIAL"));
		assertEquals(saved, PreferrenceIO.loadPreferenceString(context, "TIME_TUTORIAL"));

		// Sync opens UpnpTabActivity and finishes the intro; a fresh intro is needed to check that
		// close finishes too.
		pageView(intro, R.id.syncBtn).performClick();
		assertEquals(UpnpTabActivity.class.getName(), next(intro));
		assertTrue(intro.isFinishing());

		Interract closing = Robolectric.buildActivity(Interract.class).setup().get();
		pageView(closing, R.id.closeBtn).performClick();
		assertTrue(closing.isFinishing());
	}

	@Test
	public void startMenuOpensItsScreensAndBackAsksBeforeFinishing() {
		// A recent check keeps StartPage from launching Interract, so each next() below sees only
		// the menu's launch.
		introSeenAgo(1000);
		StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
		start.findViewById(R.id.whoamiBtn).performClick();
		assertEquals(CharacterMain.class.getName(), next(start));
		start.findViewById(R.id.infoBtn).performClick();
		assertEquals(Information.class.getName(), next(start));
		start.findViewById(R.id.previewBtn).performClick();
		assertEquals(Preview.class.getName(), next(start));

		// Back does not finish directly: it starts a popup for a result, with mode finish.
		start.onBackPressed();
		ShadowActivity.IntentForResult ask = shadowOf(start).getNextStartedActivityForResult();
		assertEquals("finish", ask.intent.getStringExtra("mode"));

		// The popup runs on the same intent and its result code is fed back to StartPage: No must
		// leave it running, Yes must finish it.
		DefaultPopUp no = Robolectric.buildActivity(DefaultPopUp.class, ask.intent).setup().get();
		no.findViewById(R.id.popup_no).performClick();
		shadowOf(start).receiveResult(ask.intent, shadowOf(no).getResultCode(), null);
		assertFalse(start.isFinishing());

		DefaultPopUp yes = Robolectric.buildActivity(DefaultPopUp.class, ask.intent).setup().get();
		yes.findViewById(R.id.popup_yes).performClick();
		shadowOf(start).receiveResult(ask.intent, shadowOf(yes).getResultCode(), null);
		assertTrue(start.isFinishing());
	}
}
