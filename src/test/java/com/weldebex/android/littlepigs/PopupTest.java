/*
 * Checks the popup and tutorial screens: the text and buttons each DefaultPopUp mode shows, and
 * the result codes and messages sent to the tv when the user answers. It also checks that the same
 * screens close themselves when the tv sends the answer instead. Tests that talk to the tv call
 * connect first and poll with await, because messages travel off the UI thread.
 */
package com.weldebex.android.littlepigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldebex.android.littlepigs.Dialog.DefaultPopUp;
import com.weldebex.android.littlepigs.Dialog.EndPopUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupTest extends TvTest {

	/**
	 * Builds a DefaultPopUp with only the mode extra, the one input these tests vary.
	 */
	private DefaultPopUp popup(String mode) {
		Intent i = new Intent(context, DefaultPopUp.class).putExtra("mode", mode);
		return Robolectric.buildActivity(DefaultPopUp.class, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void tutorialSendsGuideOffAndClosesWhenTheTvSaysSo() throws Exception {
		connect();
		Tutorial ok = Robolectric.buildActivity(Tutorial.class).setup().get();
		// OK, back and a guide_off from the tv each close the tutorial; the first two also send
		// guide_off to the tv.
		ok.findViewById(R.id.okBtn).performClick();
		assertTrue(ok.isFinishing());
		await(() -> sent("oink", "guide_off"));

		Tutorial back = Robolectric.buildActivity(Tutorial.class).setup().get();
		// Clears the received messages, so the second guide_off check cannot pass on the first
		// one.
		tv.received().clear();
		back.onBackPressed();
		assertTrue(back.isFinishing());
		await(() -> sent("oink", "guide_off"));

		Tutorial fromTv = Robolectric.buildActivity(Tutorial.class).setup().get();
		tv.queue("oink", "guide_off");
		await(() -> fromTv.isFinishing());
	}

	@Test
	public void eachPopupModeShowsItsTextAndButtons() {
		// Each row is a mode, its text, its yes label and its no label; a text of 0 means the
		// popup text stays empty, and every one of these modes hides popup_ok.
		Object[][] questions = {
				{"resume", R.string.resume_page, R.string.yes, R.string.no_start},
				{"pause", R.string.popup_pause, R.string.yes, R.string.cancel},
				{"finish", R.string.finish_text, R.string.yes, R.string.no},
				{"end", 0, R.string.home, R.string.back}};
		for (Object[] m : questions) {
			DefaultPopUp p = popup((String) m[0]);
			assertEquals(m[1].equals(0) ? "" : context.getString((Integer) m[1]), text(p, R.id.popupTxt));
			assertEquals(context.getString((Integer) m[2]), text(p, R.id.popup_yes));
			assertEquals(context.getString((Integer) m[3]), text(p, R.id.popup_no));
			assertEquals(View.GONE, p.findViewById(R.id.popup_ok).getVisibility());
		}
		// Notices show only popup_ok, and error_unknown shares the error_403 text.
		Object[][] notices = {{"Terminated", R.string.terminate_tv}, {"error_404", R.string.error_404},
				{"error_403", R.string.error_403}, {"error_unknown", R.string.error_403}};
		for (Object[] m : notices) {
			DefaultPopUp p = popup((String) m[0]);
			assertEquals(context.getString((Integer) m[1]), text(p, R.id.popupTxt));
			assertEquals(View.VISIBLE, p.findViewById(R.id.popup_ok).getVisibility());
			assertEquals(View.GONE, p.findViewById(R.id.popup_yes).getVisibility());
			assertEquals(View.GONE, p.findViewById(R.id.popup_no).getVisibility());
		}
	}

	@Test
	public void popupAnswersGoToTheTvExceptWhenFinishingAndTheTvCanAnswer() throws Exception {
		connect();
		// A yes click returns RESULT_OK and sends popup_yes, and a back press below returns
		// RESULT_OK and sends popup_cancel.
		DefaultPopUp yes = popup("pause");
		yes.findViewById(R.id.popup_yes).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
		await(() -> sent("oink", "popup_yes"));

		DefaultPopUp back = popup("resume");
		back.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		await(() -> sent("oink", "popup_cancel"));

		// In finish mode a no answer returns RESULT_CANCELED but sends nothing; the 500 ms wait
		// gives any send time to show up.
		DefaultPopUp finish = popup("finish");
		finish.findViewById(R.id.popup_no).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(finish).getResultCode());
		Thread.sleep(500);
		assertFalse(sent("oink", "popup_no"));

		// Answers from the tv close the popup with the matching result: popup_yes gives RESULT_OK,
		// popup_no gives RESULT_CANCELED, and popup_cancel is only checked to close it.
		DefaultPopUp tvYes = popup("resume");
		tv.queue("oink", "popup_yes");
		await(() -> tvYes.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tvYes).getResultCode());

		DefaultPopUp tvNo = popup("pause");
		tv.queue("oink", "popup_no");
		await(() -> tvNo.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tvNo).getResultCode());

		DefaultPopUp tvCancel = popup("pause");
		tv.queue("oink", "popup_cancel");
		await(() -> tvCancel.isFinishing());
	}

	@Test
	public void endPopupSendsItsAnswerAndTakesTheTvs() throws Exception {
		connect();
		// EndPopUp sends popup_yes from its yes button, and a popup_no from the tv closes it with
		// RESULT_CANCELED.
		EndPopUp home = Robolectric.buildActivity(EndPopUp.class).setup().get();
		assertTrue(home.findViewById(R.id.popup_yes) instanceof Button);
		home.findViewById(R.id.popup_yes).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		await(() -> sent("oink", "popup_yes"));

		EndPopUp fromTv = Robolectric.buildActivity(EndPopUp.class).setup().get();
		tv.queue("oink", "popup_no");
		await(() -> fromTv.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fromTv).getResultCode());
	}
}
