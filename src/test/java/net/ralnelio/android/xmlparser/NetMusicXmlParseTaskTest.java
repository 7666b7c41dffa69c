/*
 * Serves a fixed two-gift XML feed from a local HTTP server, runs NetMusicXmlParseTask against it,
 * and checks where the parsed gifts go. With a listener, the list reaches the listener and
 * PromotionSDK.flashInfoList stays null. Without one, the list fills flashInfoList. A failed
 * download leaves both untouched. The second gift lists its elements in a different order, so
 * parsing must go by tag name and not by position.
 */
package net.ralnelio.android.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetMusicXmlParseTaskTest {
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?><gifts>"
			+ "<gift><title>Frames</title><app_info>Frames for photos</app_info>"
			+ "<packagename>com.example.frames</packagename></gift>"
			+ "<gift><packagename>com.example.music</packagename><title>Music</title>"
			+ "<app_info>Play songs</app_info></gift></gifts>";

	private HttpServer server;
	private String url;
	private String missing;
	private ArrayList<GiftEntity> loaded;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build both urls.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", exchange -> {
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count of the feed.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
		// No context is registered for /none, so the server answers 404 there.
		missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/none";
		// The static list is cleared because it is shared by every test in the process.
		PromotionSDK.flashInfoList = null;
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void run(String path, LoadAppInfoListener listener, String from) throws Exception {
		// get() blocks until the background part ends; idling the main looper then runs the part
		// posted back to the main thread, which delivers the list.
		new NetMusicXmlParseTask(path, listener, RuntimeEnvironment.getApplication())
				.execute(from).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listenerGetsBothGifts() throws Exception {
		run(PromotionSDK.DOWNLOAD_ICON_PATH, list -> loaded = list, url);
		assertEquals(2, loaded.size());
		assertEquals("Frames", loaded.get(0).getTitle());
		assertEquals("Frames for photos", loaded.get(0).getApp_info());
		assertEquals("com.example.frames", loaded.get(0).getPackagename());
		assertEquals("Music", loaded.get(1).getTitle());
		assertEquals("Play songs", loaded.get(1).getApp_info());
		assertEquals("com.example.music", loaded.get(1).getPackagename());
		assertNull(PromotionSDK.flashInfoList);
	}

	@Test
	public void withoutListenerFillsInterstitialList() throws Exception {
		run(PromotionSDK.DOWNLOAD_INTERSITITAL_AD_PATH, null, url);
		assertEquals(2, PromotionSDK.flashInfoList.size());
		assertEquals("com.example.music", PromotionSDK.flashInfoList.get(1).getPackagename());
	}

	@Test
	public void failedDownloadHandsNothing() throws Exception {
		// The failed download runs once with a listener and once without, and each must hand
		// nothing on.
		run(PromotionSDK.DOWNLOAD_ICON_PATH, list -> loaded = list, missing);
		assertNull(loaded);
		run(PromotionSDK.DOWNLOAD_INTERSITITAL_AD_PATH, null, missing);
		assertNull(PromotionSDK.flashInfoList);
	}
}
