/*
 * Drives StoryMain against the TV server set up by TvTest: bar clicks must post oink messages to
 * the queue, and messages queued on the tv must turn pages, switch voice and script state, and
 * open popups. Each test connects first, then opens the page given by the pageNum extra. Replies
 * arrive asynchronously, so checks wait with await, which idles the main looper until the
 * condition holds. Popups are read from the shadow's for-result queue and answered with
 * receiveResult.
 */
package com.weldebex.android.littlepigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.weldebex.android.littlepigs.Dialog.DefaultPopUp;
import com.weldebex.android.littlepigs.Dialog.EndPopUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class StoryTest extends TvTest {

	/**
	 * Opens StoryMain on the given page and drains the looper so its layout is in place; page 0 is
	 * expected to carry pig1Btn and page 25 pigImg3.
	 */
	static StoryMain story(int pageNum) {
		Intent i = new Intent().putExtra("pageNum", pageNum);
		StoryMain story = Robolectric.buildActivity(StoryMain.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return story;
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Waits for a for-result start, then drops that launch from the plain started queue before
	 * popping it from the for-result queue, so a later call sees the next launch rather than this
	 * one.
	 */
	private ShadowActivity.IntentForResult awaitStartedForResult(final Activity a) throws Exception {
		await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void theBarSendsToTheTvAndTheTvTurnsThePages() throws Exception {
		connect();
		StoryMain story = story(0);
		assertNotNull(story.findViewById(R.id.pig1Btn));
		click(story, R.id.prevBtn);
		click(story, R.id.nextBtn);
		// Sound off deselects soundBtn at once; text pressed twice ends selected, so script_off
		// and then script_on must both be posted.
		click(story, R.id.soundBtn);
		assertFalse(story.findViewById(R.id.soundBtn).isSelected());
		click(story, R.id.textBtn);
		click(story, R.id.textBtn);
		assertTrue(story.findViewById(R.id.textBtn).isSelected());
		await(() -> sent("oink", "page_prev") && sent("oink", "page_next") && sent("oink", "voice_off")
				&& sent("oink", "script_off") && sent("oink", "script_on"));

		// voice_on reselects the sound button; length_3 shows the third script button and the
		// script background.
		tv.queue("oink", "voice_on");
		tv.queue("oink", "length_3");
		await(() -> story.findViewById(R.id.script3Btn).getVisibility() == View.VISIBLE);
		assertTrue(story.findViewById(R.id.soundBtn).isSelected());
		assertEquals(View.VISIBLE, story.findViewById(R.id.script_bg).getVisibility());
		// A script click only posts; the button becomes selected once the tv echoes script_2 back.
		click(story, R.id.script2Btn);
		await(() -> sent("oink", "script_2"));
		tv.queue("oink", "script_2");
		await(() -> story.findViewById(R.id.script2Btn).isSelected());
		// script_off from the tv hides the script buttons and deselects the text button.
		tv.queue("oink", "script_off");
		await(() -> story.findViewById(R.id.script1Btn).getVisibility() == View.GONE);
		assertFalse(story.findViewById(R.id.textBtn).isSelected());

		// page_next shows a page with moveImg, page 4 jumps to a page with wolfBtn, and page_prev
		// shows one with numImg.
		tv.queue("oink", "page_next");
		await(() -> story.findViewById(R.id.moveImg) != null);
		tv.queue("oink", "page 4");
		await(() -> story.findViewById(R.id.wolfBtn) != null);
		tv.queue("oink", "page_prev");
		await(() -> story.findViewById(R.id.numImg) != null);

		// Back posts popup instead of leaving; only the_end from the tv opens EndPopUp, whose OK
		// result finishes the story.
		story.onBackPressed();
		await(() -> sent("oink", "popup"));

		tv.queue("oink", "the_end");
		ShadowActivity.IntentForResult end = awaitStartedForResult(story);
		assertEquals(EndPopUp.class.getName(), end.intent.getComponent().getClassName());
		shadowOf(story).receiveResult(end.intent, Activity.RESULT_OK, null);
		assertTrue(story.isFinishing());
	}

	@Test
	public void theTvOpensThePauseAndGuideAndItsEndLeadsBackToTheStart() throws Exception {
		connect();
		StoryMain story = story(0);
		// A tv popup message opens the pause popup; a cancelled result keeps the story open.
		tv.queue("oink", "popup");
		ShadowActivity.IntentForResult pause = awaitStartedForResult(story);
		assertEquals("pause", pause.intent.getStringExtra("mode"));
		assertEquals(DefaultPopUp.class.getName(), pause.intent.getComponent().getClassName());
		shadowOf(story).receiveResult(pause.intent, Activity.RESULT_CANCELED, null);
		assertFalse(story.isFinishing());

		tv.queue("oink", "guide_on");
		assertEquals(Tutorial.class.getName(), awaitStartedForResult(story).intent.getComponent().getClassName());

		// With the tv in GONE mode the story must open a Terminated popup; its OK result starts
		// StartPage with finish_flag 1 and finishes the story.
		tv.setMode(TvStandIn.Mode.GONE);
		ShadowActivity.IntentForResult terminated = awaitStartedForResult(story);
		assertEquals("Terminated", terminated.intent.getStringExtra("mode"));
		shadowOf(story).receiveResult(terminated.intent, Activity.RESULT_OK, null);
		Intent start = shadowOf(story).getNextStartedActivity();
		assertEquals(StartPage.class.getName(), start.getComponent().getClassName());
		assertEquals(1, start.getIntExtra("finish_flag", 0));
		assertTrue(story.isFinishing());
	}

	@Test
	public void scriptButtonsSendOnceUntilTheTvAnswersAndLengthNeedsTheScriptOn() throws Exception {
		connect();
		StoryMain story = story(25);
		assertNotNull(story.findViewById(R.id.pigImg3));
		// length_2 while the script is off must leave script_bg GONE even after voice_on is
		// handled.
		tv.queue("oink", "length_2");
		tv.queue("oink", "voice_on");
		await(() -> story.findViewById(R.id.soundBtn).isSelected());
		assertEquals(View.GONE, story.findViewById(R.id.script_bg).getVisibility());

		// With the script on, length_2 shows the second button but not the third.
		tv.queue("oink", "script_on");
		tv.queue("oink", "length_2");
		await(() -> story.findViewById(R.id.script2Btn).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, story.findViewById(R.id.script3Btn).getVisibility());

		// Clicking script1 then script2 before any answer must post only script_1; script2 can be
		// posted once the tv has echoed script_1.
		click(story, R.id.script1Btn);
		click(story, R.id.script2Btn);
		await(() -> sent("oink", "script_1"));
		tv.queue("oink", "script_1");
		await(() -> story.findViewById(R.id.script1Btn).isSelected());
		click(story, R.id.script2Btn);
		await(() -> sent("oink", "script_2"));
		// Counts bodies containing script_ but not script_o, which leaves out script_on and
		// script_off; exactly 2 means the early script2 click sent nothing.
		int sent = 0;
		for (TvStandIn.Received r : tv.received()) {
			sent += r.body.contains("script_") && !r.body.contains("script_o") ? 1 : 0;
		}
		assertEquals(2, sent);
	}
}
