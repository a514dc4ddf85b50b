package com.weldebex.android.littlepigs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not a test: launches Main under Robolectric, lets the 3 s splash
 * pass, starts the screen it opens and reports what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The splash opens its next screen only after 3 s, so the looper is run that far.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent opened = shadowOf(main).getNextStartedActivity();
		System.out.println("Main opened " + opened.getComponent().getShortClassName()
				+ (main.isFinishing() ? " and finished" : ""));
		// StartPage gets the very intent Main sent. intro stays null when the tutorial check is
		// already saved and recent.
		StartPage start = Robolectric.buildActivity(StartPage.class, opened).setup().get();
		Intent intro = shadowOf(start).getNextStartedActivity();
		System.out.println("StartPage shows its menu"
				+ (intro == null ? "" : "; on this first start it opened " + intro.getComponent().getShortClassName()));
	}
}
