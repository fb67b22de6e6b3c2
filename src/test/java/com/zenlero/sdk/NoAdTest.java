/*
 * Tests the paths that show no ad and tell the host onFinished:HAS_NO_ADS. They cover an empty or
 * unreachable ad server, a creative not yet on disk, an emulator, and impression and click caps
 * set by the Frequency extension.
 */
package com.zenlero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** 광고를 보여주지 않는 길: 광고 없음, 응답 없음, 소재 없음, 에뮬레이터, 빈도 제한 */
public class NoAdTest extends AdsTestBase {

	@Test
	public void noAdOrNoAnswerTellsHostHasNoAds() throws Exception {
		init();
		open();
		// One VAST request goes out even though nothing is served; pings uses contains, so the "$"
		// is matched literally.
		assertEquals(1, pings("conad.fcgi/m/s$"));
		assertEquals(Arrays.asList("onFinished:HAS_NO_ADS"), told);
		assertTrue(screen.get().isFinishing());

		// With the server stopped the request fails, and that must end the same way.
		stub.stop();
		told.clear();
		open();
		assertEquals(Arrays.asList("onFinished:HAS_NO_ADS"), told);
	}

	@Test
	public void missingCreativeIsDownloadedAndTheNextAdPlays() throws Exception {
		// Ad 1 needs b.mp4, which is only on the server; ad 2's c.mp4 is on disk. Ad 2's duration
		// is a plain "4000", not hh:mm:ss.
		serve("m", "s", ad("1", "b.mp4", "00:00:08", "type1-1", "https://www.example.com/app", null),
				ad("2", "c.mp4", "4000", "type1-1", "https://www.example.com/app", null));
		creative("b.mp4", false);
		creative("c.mp4", true);
		init();
		open();
		// The missing creative still gets downloaded while the next ad is used.
		until(() -> local("b.mp4").length() == "video b.mp4".length());
		play();
		advance(500);
		// The countdown reaching "3초" shows that ad 2 is playing.
		until(() -> main.vap.TV.getText().toString().equals("3초"));
		assertEquals(Arrays.asList("onAdsStart"), told);
	}

	@Test
	public void lastCreativeMissingTellsHostHasNoAds() throws Exception {
		// The only ad's creative is missing, so nothing can play, yet the test expects the file to
		// be downloaded.
		serve("m", "s", ad("1", "b.mp4", "00:00:08", "type1-1", "https://www.example.com/app", null));
		creative("b.mp4", false);
		init();
		open();
		assertEquals(Arrays.asList("onFinished:HAS_NO_ADS"), told);
		until(() -> local("b.mp4").exists());
	}

	@Test
	public void emulatorGetsNoAdRequest() throws Exception {
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		// A running service with this process name makes the SDK treat the device as an emulator,
		// so not even a VAST request is sent.
		service.process = "com.bluestacks.bstfolder";
		shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
		serve("m", "s", ad("1", "a.mp4", "00:00:08", "type1-1", "https://www.example.com/app", null));
		creative("a.mp4", true);
		init();
		open();
		assertEquals(Arrays.asList("onFinished:HAS_NO_ADS"), told);
		assertEquals(0, pings("xml=vast"));
	}

	@Test
	public void impressionCapLetsNViewsThroughThenNoAds() throws Exception {
		// With this Frequency value the test expects two shows and then HAS_NO_ADS.
		serve("m", "s", ad("1", "a.mp4", "00:00:08", "type1-1", "https://www.example.com/app", "x|i|x|2"));
		creative("a.mp4", true);
		init();
		for (int view = 0; view < 3; view++) {
			open();
			// No play() is needed: opening the screen is what counts as a view here.
			main.removeAdsPlayer();
		}
		assertEquals(Arrays.asList("onAdsStart", "onAdsStart", "onFinished:HAS_NO_ADS"), told.subList(0, 3));
	}

	@Test
	public void clickCapStopsTheAdAfterNClicks() throws Exception {
		// With this Frequency value one click is allowed.
		serve("m", "s", ad("1", "a.mp4", "00:00:08", "type1-1", "https://www.example.com/app", "c|c|x|1"));
		creative("a.mp4", true);
		init();
		open();
		// The first view is closed without a click, so it does not use up the cap.
		main.removeAdsPlayer();
		open();
		play();
		// The end card click uses the cap, so the next open must be refused before any onAdsStart.
		bridge("clickEvent");
		told.clear();
		open();
		assertEquals("onFinished:HAS_NO_ADS", told.get(0));
		assertFalse(told.contains("onAdsStart"));
	}
}
