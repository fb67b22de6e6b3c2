/*
 * Tests the full video ad on the ad screen with one served 8-second ad whose creative is on disk.
 * The tests cover the VAST request URL, local playback and countdown, tracking pings, replay, and
 * the end card for each click type. oneAd sets everything up through play(), so each test starts
 * with the ad playing. End card checks go through endCard, endCardScript and bridge from
 * AdsTestBase.
 */
package com.zenlero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** 광고 화면의 동영상 광고: 요청, 재생, 트래킹, 엔드카드와 그 동작 */
public class VideoAdTest extends AdsTestBase {

	/**
	 * type and clickThrough become the ClickType and ClickThrough extensions, which choose the end
	 * card page and what a click opens.
	 */
	void oneAd(String type, String clickThrough) throws Exception {
		serve("m", "s", ad("1", "a.mp4", "00:00:08", type, clickThrough, null));
		creative("a.mp4", true);
		init();
		open();
		play();
	}

	@Test
	public void adScreenAsksForTheAdAndPlaysTheLocalCreativeWithCountdown() throws Exception {
		oneAd("type1-1", "https://www.example.com/app");
		String uuid = new zenlero_uuid().readUUID();
		// The request carries media, slot, the device id after "$", category and device fields;
		// vendor is empty under Robolectric.
		assertEquals(1, pings("https://ads.adplayer.example/cgi-bin/conad.fcgi/m/s$" + uuid
				+ "?xml=vast&cat2=cat&vendor=&osv=15&device=robolectric&ac=10"));
		advance(2500);
		assertTrue(zenlero_ads_player.mPlayer.isPlaying());
		// After 2.5 s more of an 8 s ad the countdown must show "5초".
		until(() -> main.vap.TV.getText().toString().equals("5초"));
		assertEquals(Arrays.asList("onAdsStart"), told);
	}

	@Test
	public void playbackPingsEachEventOnceAndReplayPlaysAgainWithoutRequestOrPings() throws Exception {
		oneAd("type1-1", "https://www.example.com/app");
		// 9 s goes past the 8 s end, so every quartile and complete fire and the end card loads.
		advance(9000);
		until(() -> pings("endcard_imp") == 1);
		// The impression and each tracking event must be pinged exactly once per ad.
		for (String event : new String[] { "imp", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" }) {
			assertEquals(event, 1, pings("/" + event + "?ad=1"));
		}

		// rePlay goes back to the video; play() creates the surface again.
		bridge("rePlay");
		play();
		assertTrue(zenlero_ads_player.mPlayer.isPlaying());
		advance(9000);
		// Replay sends no new VAST request and repeats no pings, so the counts stay at 1.
		assertEquals(1, pings("xml=vast"));
		assertEquals(1, pings("endcard_imp"));
		assertEquals(1, pings("/start?ad=1"));
		assertEquals(1, pings("/imp?ad=1"));
		assertEquals(Arrays.asList("onAdsStart", "onAdsStart"), told);

		bridge("closeEndcard");
		// Closing the end card reports ADS_COMPLETE as the third callback and finishes the screen.
		assertEquals("onFinished:ADS_COMPLETE", told.get(2));
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void endCardShowsStorePageDataForAppTypes() throws Exception {
		// Store page data served for com.example.app1, the package that follows "^" in the ETC
		// extension.
		write(new File(ads, "apps/com.example.app1.properties"),
				"title=Good App\nicon=http://i.example/icon.png\ndeveloper=Dev Co\nrating=80.5%\nreviews=1,024\n");
		oneAd("type2-1", "https://www.example.com/app");
		String script = endCardScript("type2-1");
		// Each value must appear as a JavaScript call in the script; the rating arrives with a
		// leading space.
		for (String part : new String[] { "setAppTitle(\"Good App\")", "setAppIcon(\"http://i.example/icon.png\")",
				"setAppImage(\"http://cdn.example/c/bg1.png\")", "setAppRate(\" 80.5%\")", "setAppPub(\"Dev Co\")",
				"setAppInfoWriter(\"1,024\")" }) {
			assertTrue(script, script.contains(part));
		}
		// The store page is fetched once for the package.
		assertEquals(1, pings("https://play.google.com/store/apps/details?id=com.example.app1"));
	}

	@Test
	public void endCardOfType3GetsTheBackgroundImageAndFollowsOnlyItsOwnLinks() throws Exception {
		oneAd("type3-1", "https://www.example.com/app");
		// A type3 end card gets only the background image taken from ETC.
		assertEquals("javascript:setAppBackground(\"http://cdn.example/c/bg1.png\")", endCardScript("type3-1"));

		// 엔드카드의 링크는 그 안에서, 다른 사이트는 바깥에서 연다.
		WebView web = endCard();
		String own = "https://ads.adplayer.example/makeulike/type3-1/more.html";
		// A link under the end card's own folder loads inside the WebView; any other URL is opened
		// through the host.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/news");
		assertEquals(own, shadowOf(web).getLastLoadedUrl());
		assertEquals("https://www.example.com/news", shadowOf(host).getNextStartedActivity().getDataString());
	}

	// 재생이 시작되면 엔드카드 페이지를 싣고, 페이지가 끝나면 넣는 스크립트
	String endCardScript(String type) throws Exception {
		WebView web = endCard();
		ShadowWebView shadow = shadowOf(web);
		until(() -> shadow.getLastLoadedUrl() != null);
		// The page is the folder for the type plus the package taken from ETC.
		assertEquals("https://ads.adplayer.example/makeulike/" + type + "/index.html?package=com.example.app1", shadow.getLastLoadedUrl());
		// Firing onPageFinished makes the SDK load its javascript: URL, which becomes the last
		// loaded URL returned below.
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
		return shadow.getLastLoadedUrl();
	}

	@Test
	public void endCardClickPingsOnceOpensHttpTargetAndTellsHost() throws Exception {
		oneAd("type1-1", "https://www.example.com/app");
		// clickEvent must ping the Click extension once, open ClickThrough as ACTION_VIEW, report
		// onBannerclick:endcard and close the ad screen.
		bridge("clickEvent");
		until(() -> pings("endcard_click") == 1);
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.example.com/app", opened.getDataString());
		assertEquals(Arrays.asList("onAdsStart", "onBannerclick:endcard"), told);
		assertTrue(screen.get().isFinishing());
		assertFalse(main.adsPlaying());
	}

	@Test
	public void endCardDeeplinkOpensTheInstalledAppElseTheMarket() throws Exception {
		oneAd("type2-2", "exampleapp://open");
		// The deep link's app is not installed, so the market page for the package opens with the
		// link as url; here ADS_COMPLETE comes before the click report.
		bridge("clickEvent");
		assertEquals("market://details?id=com.example.app1&url=exampleapp://open", shadowOf(host).getNextStartedActivity().getDataString());
		assertEquals(Arrays.asList("onAdsStart", "onFinished:ADS_COMPLETE", "onBannerclick:endcard"), told);

		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.app1";
		// Once the package is installed, the deep link itself is opened, and the click ping is
		// counted again, 2 in all.
		shadowOf(host.getPackageManager()).installPackage(app);
		open();
		play();
		bridge("clickEvent");
		assertEquals("exampleapp://open", shadowOf(host).getNextStartedActivity().getDataString());
		until(() -> pings("endcard_click") == 2);
	}
}
