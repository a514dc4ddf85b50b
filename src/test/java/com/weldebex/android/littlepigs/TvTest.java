package com.weldebex.android.littlepigs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.teleal.cling.android.AndroidUpnpServiceConfiguration;

import standin.TvStandIn;

/**
 * Base of the tests that talk to the TV stand-in: starts it before each test and puts the app's
 * shared connection state back afterwards. Android's part, BKS in the JVM, is added here.
 */
public abstract class TvTest {

	protected static final String SEARCH_ADDRESS = "127.0.0.1:19001";
	protected TvStandIn tv;
	protected Context context;

	@Before
	public void startTv() throws Exception {
		// The BKS keystore type comes from Bouncy Castle, which a plain JVM lacks. It is
		// registered only once per JVM.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		// The UPnP search address is set to the local port before anything searches.
		System.setProperty(AndroidUpnpServiceConfiguration.SEARCH_ADDRESS, SEARCH_ADDRESS);
		context = RuntimeEnvironment.getApplication();
		tv = new TvStandIn("Stand-in", "TV-100");
		tv.start();
	}

	@After
	public void stopTv() throws Exception {
		// Disconnecting first stops the poll thread before the server goes, and the 300 ms lets it
		// end. Port and connection flag are static, so they are reset for the next test.
		HzConvergence.forceDisconnectFromTV();
		Thread.sleep(300);
		tv.stop();
		C.Port = 8080;
		C.app.TV_CONNECTED = false;
	}

	protected KeyStore trustStore() throws Exception {
		KeyStore store = KeyStore.getInstance("BKS");
		InputStream in = context.getResources().openRawResource(R.raw.hzconvergence);
		store.load(in, "KEYSTORE_PASSWORD".toCharArray());
		in.close();
		return store;
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit. The last idle and check make a timeout fail the
		// test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** The last post to a path ending with the given text, or null. */
	protected TvStandIn.Received last(String pathEnd) {
		TvStandIn.Received found = null;
		for (TvStandIn.Received r : tv.received()) {
			// Later matches replace earlier ones, so the newest post wins.
			if (r.path.endsWith(pathEnd)) {
				found = r;
			}
		}
		return found;
	}

	protected boolean sent(String type, String msg) {
		for (TvStandIn.Received r : tv.received()) {
			// Only exact compact bodies on /queue count; a body with extra spacing does not match.
			if (r.path.endsWith("/queue") && r.body.equals("{\"type\":\"" + type + "\",\"msg\":\"" + msg + "\"}")) {
				return true;
			}
		}
		return false;
	}

	/** Connects the app to the stand-in as StartPage does, through HzConvergence. */
	protected void connect() throws Exception {
		HzConvergence.initialize(context, trustStore());
		HzConvergence.connect("127.0.0.1", C.Port, "CONVERGENCE_APP_ID");
		// The shared connected flag is set here too, and stopTv clears it.
		C.app.TV_CONNECTED = true;
	}
}
