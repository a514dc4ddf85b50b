/*
 * Drives the connect flow against the tv from TvTest: the start page's connect button with Wi-Fi
 * off, with Wi-Fi on and with a saved address, then the UPnP device list and its tap-to-pair path.
 * It also covers how the screens react when the tv refuses, is gone, answers slowly or sends
 * messages. Each test builds its activities with Robolectric and polls with await, because the
 * connection work runs off the UI thread.
 */
package com.weldebex.android.littlepigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.Dialog.DefaultPopUp;
import com.weldebex.android.littlepigs.Upnp.UpnpListView;
import com.weldebex.android.littlepigs.Upnp.UpnpService;
import com.weldebex.android.littlepigs.Upnp.UpnpTabActivity;
import com.weldebex.android.littlepigs.Util.PreferrenceIO;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends TvTest {

	/**
	 * Runs before each test and writes the tutorial flag and the current time in milliseconds as a
	 * string, so every test starts from the same tutorial preferences.
	 */
	@Before
	public void introSeen() {
		PreferrenceIO.savePreferenceBoolean(context, "SHOW_TUTORIAL", true);
		PreferrenceIO.savePreferenceString(context, "TIME_TUTORIAL", Long.toString(System.currentTimeMillis()));
	}

	private StartPage startPage() {
		return Robolectric.buildActivity(StartPage.class).setup().get();
	}

	/**
	 * The tests here read the result as the class name of the next activity started from a, or
	 * null when nothing was started.
	 */
	private static String next(Activity a) {
		return StartTest.next(a);
	}

	/** The device list as the tab starts it, with the UPnP service bound as Android would bind it. */
	private UpnpListView deviceList(Intent tab) {
		// The service is created by hand and its binder is registered with the application's
		// shadow, so the list's bindService call receives this service.
		UpnpService service = Robolectric.buildService(UpnpService.class).create().get();
		shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, UpnpService.class), service.onBind(null));
		// A null tab, as the error tests below pass, builds the list without the tab's intent.
		return Robolectric.buildActivity(UpnpListView.class, tab).setup().get();
	}

	private void tapFirstDevice(UpnpListView list) throws Exception {
		final ListView view = list.getListView();
		// Waits for exactly one entry, the tv the fixture announces, before clicking position 0,
		// because clicking earlier would hit an empty adapter.
		await(() -> view.getAdapter().getCount() == 1);
		view.performItemClick(null, 0, 0);
	}

	@Test
	public void connectButtonNeedsWifiThenUsesTheSavedTvOrTheList() throws Exception {
		StartPage start = startPage();
		View connect = start.findViewById(R.id.connectBtn);
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// With Wi-Fi off, the button only shows the off_wifi toast and starts nothing.
		connect.performClick();
		assertEquals(context.getString(R.string.off_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(next(start));

		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// With Wi-Fi on and no saved address, the button opens the device tabs.
		connect.performClick();
		assertEquals(UpnpTabActivity.class.getName(), next(start));

		// With a saved address, the button connects at once, shows connectImg and the success
		// toast, and starts no new screen.
		PreferrenceIO.savePreferenceString(context, "LAST_CONNECTIP", "127.0.0.1");
		connect.performClick();
		assertTrue(C.app.TV_CONNECTED);
		assertEquals(View.VISIBLE, start.findViewById(R.id.connectImg).getVisibility());
		assertEquals(context.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
		assertNull(next(start));

		// A further press while connected sends the story message to the tv, which the test finds
		// by polling what the tv received.
		connect.performClick();
		await(() -> sent("oink", "story"));
	}

	@Test
	public void aSavedTvThatRefusesSendsTheUserToTheList() {
		// The tv refuses the connection, so the saved address does not help: the page stays
		// unconnected, connectImg stays hidden and the page falls back to the device tabs.
		tv.setMode(TvStandIn.Mode.REFUSE_CONNECT);
		PreferrenceIO.savePreferenceString(context, "LAST_CONNECTIP", "127.0.0.1");
		StartPage start = startPage();
		start.findViewById(R.id.connectBtn).performClick();
		assertFalse(C.app.TV_CONNECTED);
		assertEquals(View.GONE, start.findViewById(R.id.connectImg).getVisibility());
		assertEquals(UpnpTabActivity.class.getName(), next(start));
	}

	@Test
	public void theListShowsTheTvAndPairsWithIt() throws Exception {
		UpnpTabActivity tabs = Robolectric.buildActivity(UpnpTabActivity.class).setup().get();
		// Takes the intent behind the browse tab from the tab host, so the list is built with
		// exactly the intent that tab would use.
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("browse")).getContentAsIntent();
		assertEquals(UpnpListView.class.getName(), tab.getComponent().getClassName());

		UpnpListView list = deviceList(tab);
		final ListView view = list.getListView();
		await(() -> view.getAdapter().getCount() == 1);
		assertEquals("Stand-in TV-100 127.0.0.1", view.getAdapter().getItem(0).toString());

		// Refresh empties the list at once; tapFirstDevice then waits for the tv to be found again
		// before it taps.
		list.findViewById(R.id.refreshBtn).performClick();
		assertEquals(0, view.getAdapter().getCount());
		tapFirstDevice(list);
		// Pairing ends the list activity, saves the address for the start page and sends the
		// connect request to the path checked below.
		await(() -> list.isFinishing());

		assertEquals("127.0.0.1", PreferrenceIO.loadPreferenceString(context, "LAST_CONNECTIP"));
		assertTrue(C.app.TV_CONNECTED);
		assertTrue(list.isFinishing());
		assertEquals("/ws/app/APP_ID_PLACEHOLDER/connect", last("/connect").path);
	}

	@Test
	public void aTvWithoutTheAppIsRetriedOnPort80ThenReported() throws Exception {
		// With the tv gone the tap fails. The test expects the port to have moved to 80 for a
		// retry, then exactly one error_404 popup, with the list left open.
		tv.setMode(TvStandIn.Mode.GONE);
		UpnpListView list = deviceList(null);
		tapFirstDevice(list);
		await(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals(80, C.Port);
		Intent popup = shadowOf(list).getNextStartedActivity();
		assertEquals("error_404", popup.getStringExtra("mode"));
		// A second started activity here would mean the failure was reported twice.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(C.app.TV_CONNECTED);
		assertFalse(list.isFinishing());
	}

	@Test
	public void tappingATvWaitsForItOffTheUiThread() throws Exception {
		UpnpListView list = deviceList(null);
		// A bare socket on 8008 that accepts one connection and holds it for 2 s before closing,
		// without sending anything.
		final ServerSocket slowTv = new ServerSocket(8008, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicBoolean answered = new AtomicBoolean();
		new Thread() {
			public void run() {
				try (Socket phone = slowTv.accept()) {
					Thread.sleep(2000);
					answered.set(true);
				} catch (Exception e) {
				}
			}
		}.start();
		// Points the connection at the slow socket before the tap.
		C.Port = 8008;
		tapFirstDevice(list);
		// Right after the tap the socket has not answered yet, so the tap returned without waiting
		// on the UI thread; the popup only appears after the 2 s hold.
		assertFalse(answered.get());
		await(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertTrue(answered.get());
		slowTv.close();
	}

	@Test
	public void aTvThatRefusesIsReported() throws Exception {
		// A refusal is reported as error_403, not the error_404 of a missing app.
		tv.setMode(TvStandIn.Mode.REFUSE_CONNECT);
		UpnpListView list = deviceList(null);
		tapFirstDevice(list);
		await(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals("error_403", shadowOf(list).getNextStartedActivity().getStringExtra("mode"));
		assertFalse(C.app.TV_CONNECTED);
	}

	@Test
	public void tvMessagesDriveTheStartPage() throws Exception {
		StartPage start = startPage();
		connect();

		// A popup message opens DefaultPopUp for a result in resume mode; next(start) then also
		// names it as the latest started activity.
		tv.queue("oink", "popup");
		await(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult resume = shadowOf(start).getNextStartedActivityForResult();
		assertEquals("resume", resume.intent.getStringExtra("mode"));
		assertEquals(DefaultPopUp.class.getName(), next(start));

		// page 3 opens StoryMain with pageNum 2, so the number in the message counts from one and
		// the extra counts from zero.
		tv.queue("oink", "page 3");
		await(() -> shadowOf(start).peekNextStartedActivity() != null);
		Intent story = shadowOf(start).getNextStartedActivity();
		assertEquals(StoryMain.class.getName(), story.getComponent().getClassName());
		assertEquals(2, story.getIntExtra("pageNum", -1));

		tv.queue("oink", "guide_on");
		await(() -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(Tutorial.class.getName(), next(start));

		// user2 ends the start page with the more_device toast.
		tv.queue("oink", "user2");
		await(() -> start.isFinishing());
		assertEquals(context.getString(R.string.more_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTvThatGoesAwayEndsTheStartPage() throws Exception {
		StartPage start = startPage();
		connect();
		// Once the tv stops answering, the start page opens a Terminated popup for a result
		// exactly once. Pressing OK on that popup and feeding its result back then finishes the
		// page.
		tv.setMode(TvStandIn.Mode.GONE);
		await(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult terminated = shadowOf(start).getNextStartedActivityForResult();
		assertEquals("Terminated", terminated.intent.getStringExtra("mode"));
		assertNull(shadowOf(start).getNextStartedActivityForResult());

		DefaultPopUp popup = Robolectric.buildActivity(DefaultPopUp.class, terminated.intent).setup().get();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_ok).getVisibility());
		popup.findViewById(R.id.popup_ok).performClick();
		// Robolectric does not deliver activity results by itself, so the popup's result code is
		// handed to the start page by hand.
		shadowOf(start).receiveResult(terminated.intent, shadowOf(popup).getResultCode(), null);
		assertTrue(start.isFinishing());
	}

	@Test
	public void aTerminatedStoryOnTheTvEndsTheStartPage() throws Exception {
		StartPage start = startPage();
		connect();
		// A story terminated on the tv gives the same Terminated popup as losing the tv.
		tv.setMode(TvStandIn.Mode.TERMINATED);
		await(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
		assertEquals("Terminated", shadowOf(start).getNextStartedActivityForResult().intent.getStringExtra("mode"));
	}
}
