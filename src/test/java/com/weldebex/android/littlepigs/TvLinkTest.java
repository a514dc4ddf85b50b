/*
 * Exercises HzConvergence and HzRestClient against the TV server started by TvTest: connecting,
 * queue posts, incoming messages rebroadcast as intents, image upload as multipart, the polling
 * thread's lifecycle, REST calls over HTTP and HTTPS, and the HzRestUtil JSON and header parsers.
 * Requests are inspected afterwards through tv.received(), via last() and sent(). HTTPS calls rely
 * on the BKS trust store that TvTest loads.
 */
package com.weldebex.android.littlepigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weldebex.android.hzconvergence.device.HzDeviceInfo;
import com.weldebex.android.hzconvergence.device.HzDeviceInformation;
import com.weldebex.android.hzconvergence.http.HzResponse;
import com.weldebex.android.hzconvergence.http.HzRestClient;
import com.weldebex.android.hzconvergence.http.HzRestUtil;
import com.weldebex.android.hzconvergence.listener.HzOnRequestCallbackListener;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvLinkTest extends TvTest {

	@Test
	public void connectSendPollAndDisconnectReachTheTv() throws Exception {
		// Incoming tv messages are expected as broadcasts with action MSG_RECIEVE and type and msg
		// extras, recorded here as type/msg.
		final List<String> heard = new ArrayList<String>();
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				heard.add(i.getStringExtra("type") + "/" + i.getStringExtra("msg"));
			}
		}, new IntentFilter("com.weldebex.android.hzconvergence.MSG_RECIEVE"));

		// connect returns the HTTP status; the connect post must carry a MacAddress JSON key and a
		// User-agent header of Android-Phone.
		HzConvergence.initialize(context, trustStore());
		assertEquals(200, HzConvergence.connect("127.0.0.1", 8080, "CONVERGENCE_APP_ID"));
		TvStandIn.Received connect = last("/ws/app/CONVERGENCE_APP_ID/connect");
		assertTrue(connect.body.contains("\"MacAddress\""));
		assertEquals("Android-Phone", connect.headers.get("User-agent"));

		HzConvergence.sendToTV("oink", "story");
		await(() -> sent("oink", "story"));

		// A message queued on the tv must come back through polling as a broadcast.
		tv.queue("oink", "guide_on");
		await(() -> heard.contains("oink/guide_on"));

		// Disconnect must reach a path ending /disconnect.
		HzConvergence.forceDisconnectFromTV();
		await(() -> last("/disconnect") != null);
	}

	@Test
	public void sendImageUploadsTheFileAsMultipart() throws Exception {
		connect();
		File image = File.createTempFile("shot", ".png");
		FileOutputStream out = new FileOutputStream(image);
		out.write(new byte[] {1, 2, 3, 4});
		out.close();

		// The upload is read with last() right after the call, with no await.
		HzConvergence.sendImage(image.getAbsolutePath());

		TvStandIn.Received upload = last("/queue");
		// Two parts: the file under the name upload_image with its 4 bytes and a file name ending
		// 123.jpg, then a JSON part whose msg is itself an escaped JSON string naming that file.
		assertEquals(2, upload.parts.size());
		assertEquals("upload_image", upload.parts.get(0).name);
		assertTrue(upload.parts.get(0).fileName.endsWith("123.jpg"));
		assertEquals(4, upload.parts.get(0).data.length);
		String json = new String(upload.parts.get(1).data, "UTF-8");
		assertEquals("{\"type\":\"upload_image\",\"msg\":\"{\\\"type\\\":\\\"image_upload\\\", \\\"filename\\\":\\\""
				+ upload.parts.get(0).fileName + "\\\"}\"}", json);

		// Calling postImage directly must send the given text, here {}, unchanged as the second
		// part.
		HzRestClient.postImage(new URL("http://127.0.0.1"), 8080, null, "{}", image.getAbsolutePath(), new HzDeviceInfo(context));
		assertEquals("{}", new String(last("/queue").parts.get(1).data, "UTF-8"));
	}

	/**
	 * Counts live threads named IncomingMessageThread, the name of the polling thread.
	 */
	private static int pollingThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.getName().equals("IncomingMessageThread") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void connectingAgainStopsTheEarlierPollingAndDisconnectStopsAll() throws Exception {
		// Two connects in a row must settle to one polling thread and a disconnect to none; await
		// gives the threads time to end.
		connect();
		connect();
		await(() -> pollingThreads() == 1);
		HzConvergence.forceDisconnectFromTV();
		await(() -> pollingThreads() == 0);
	}

	@Test
	public void restClientCallsReachTheTvOverHttpAndHttps() throws Exception {
		// Collects the status code of each response the client hands to its listener.
		final List<Integer> answers = new ArrayList<Integer>();
		HzDeviceInfo device = new HzDeviceInfo(context);
		HzRestClient client = new HzRestClient(trustStore(), device, new HzOnRequestCallbackListener() {
			public void onRequestCallback(HzResponse response, int method) {
				answers.add(response.getStatusCode());
			}
		});
		client.setConnected(true);
		URL url = new URL("http://127.0.0.1");

		// launchWidget and quitByQueue return their responses; quit and postToGroup are checked by
		// the paths they reach.
		assertEquals(200, HzRestClient.launchWidget(url, 8080, device).getStatusCode());
		assertNotNull(last("/launch"));
		client.quit(url, 8080);
		assertNotNull(last("/quit"));
		assertEquals(200, HzRestClient.quitByQueue(url, 8080, device).getStatusCode());
		// quitByQueue posts a SystemCommand of type QuitTVApp to the queue.
		assertTrue(last("/queue").body.contains("\"SystemCommand\":{\"Type\":\"QuitTVApp\""));
		client.postToGroup(url, 8080, null, "{\"type\":\"oink\",\"msg\":\"group\"}");
		assertTrue(last("/queue/group/" + com.weldebex.android.hzconvergence.http.HzRestConfig.REST_WIDGET_ID) != null);

		// Both posts to port 443 must land on the queue.
		client.sslPost(url, 443, null, "{\"type\":\"oink\",\"msg\":\"secure\"}");
		assertTrue(sent("oink", "secure"));
		assertEquals(200, HzRestClient.postImmediately(url, 443, null, "{\"type\":\"oink\",\"msg\":\"now\"}", device).getStatusCode());
		assertTrue(sent("oink", "now"));
		// Only the instance calls so far, quit, postToGroup and sslPost, can reach the listener,
		// and three answers are expected.
		assertEquals(3, answers.size());
		// A post to port 80, where the tv is not listening, must still call back, with status 0.
		client.post(new URL("http://127.0.0.1"), 80, null, "{\"type\":\"oink\",\"msg\":\"nobody\"}");
		assertEquals(Integer.valueOf(0), answers.get(3));
	}

	@Test
	public void restUtilParsersReadWhatTheyAreGiven() throws Exception {
		// The action string is parsed as an int; a missing msg, or an empty string for type, gives
		// null.
		String message = "{\"action\":\"0\",\"type\":\"oink\",\"msg\":\"page 3\"}";
		assertEquals(0, HzRestUtil.getJSONMessageAction(message));
		assertEquals(7, HzRestUtil.getJSONMessageAction("{\"action\":\"7\"}"));
		assertEquals("oink", HzRestUtil.getJSONMessageType(message));
		assertEquals("page 3", HzRestUtil.getJSONMessageMsg(message));
		assertNull(HzRestUtil.getJSONMessageType(""));
		assertNull(HzRestUtil.getJSONMessageMsg("{\"type\":\"oink\"}"));

		// The device list comes from the third array element; of its two entries only the one with
		// every field is expected back.
		List<HzDeviceInformation> devices = HzRestUtil.parseJSONMessageDeviceList("[{\"action\":\"1\"},{\"devnum\":\"2\"},"
				+ "{\"deviceList\":[{\"deviceId\":\"a\",\"deviceCustomId\":\"b\",\"deviceName\":\"c\",\"deviceColor\":\"d\"},"
				+ "{\"deviceId\":\"e\"}]}]");
		assertEquals(1, devices.size());
		assertEquals("c", devices.get(0).getDeviceName());
		// Image data comes from the second element, or "" when absent; the upload result is read
		// from result, and unparsable text gives false.
		assertEquals("pixels", HzRestUtil.parseJSONMessageImageData("[{\"action\":\"1\"},{\"imageData\":\"pixels\"}]"));
		assertEquals("", HzRestUtil.parseJSONMessageImageData("[{\"action\":\"1\"}]"));
		assertTrue(HzRestUtil.parseJSONMessageUploadImageResult("[{\"action\":\"1\"},{\"result\":true}]"));
		assertFalse(HzRestUtil.parseJSONMessageUploadImageResult("broken"));
		// A group message yields the first element's text, or "" for an empty array.
		assertEquals("hello", HzRestUtil.parseJSONGroupMessage("[{\"text\":\"hello\"},{\"text\":\"later\"}]"));
		assertEquals("", HzRestUtil.parseJSONGroupMessage("[]"));

		// A full status line yields its code, while HTTP/1.1 200 with no reason phrase yields -1;
		// the charset parameter is returned, or null without one.
		assertEquals(404, HzRestUtil.getStatusCodeFromStatusLine("HTTP/1.1 404 Not Found"));
		assertEquals(-1, HzRestUtil.getStatusCodeFromStatusLine("HTTP/1.1 200"));
		assertEquals("UTF-8", HzRestUtil.getCharsetFromContentType("text/plain; charset=UTF-8"));
		assertNull(HzRestUtil.getCharsetFromContentType("text/plain"));

		// 4095 one-byte characters then two characters of 3 UTF-8 bytes each: the first occupies
		// bytes 4095 to 4097, straddling the 4096-byte mark, and the decoded text must still match
		// exactly.
		StringBuilder text = new StringBuilder();
		for (int k = 0; k < 4095; k++) {
			text.append('a');
		}
		text.append("\uD55C\uAE00");
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		assertEquals(text.toString(), HzRestUtil.inputStream2String(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
	}
}
