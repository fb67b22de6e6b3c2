/*
 * Base class shared by the SDK tests. Before each test it creates an empty ads folder, serves it
 * with a zenlero_stubServer used as proxy, resets the zenlero_main singleton and the static
 * player, and builds a blank host Activity. Subclasses fill the folder with serve, creative and
 * write, then call init, open and play in that order to reach a playing ad screen. They drive time
 * with advance and until. Every listener callback is recorded as a string in told, which tests
 * compare with expected sequences; after each test any open ad screen is removed and the server is
 * stopped.
 */
package com.zenlero.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** 테스트 공용: 스탠드인 서버와 테스트 광고, 호스트 앱과 그 리스너, 그리고 Android 가 할 일 (화면 생성, 시계). */
@RunWith(RobolectricTestRunner.class)
public abstract class AdsTestBase {
	/**
	 * A fresh folder for each test, deleted afterwards, so served ads never carry over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	zenlero_stubServer stub;
	File ads;
	Activity host;
	/**
	 * Every test gets the same singleton, which is why its fields are reset in startLikeAFreshApp.
	 */
	zenlero_main main = zenlero_main.getSingletoneFactory();
	ActivityController<zenlero_activity> screen;
	/**
	 * Synchronized so callbacks made on any thread can add entries while the test thread reads.
	 * Entries are "name" or "name:message", for example "onFinished:HAS_NO_ADS".
	 */
	final List<String> told = Collections.synchronizedList(new ArrayList<String>());
	final zenlero_listener hostListener = new zenlero_listener() {
		public void onBannerclick(String message) {
			told.add("onBannerclick:" + message);
		}

		public void onFinished(String message) {
			told.add("onFinished:" + message);
		}

		public void onAdsStart() {
			told.add("onAdsStart");
		}

		public void onAdsRemove() {
			told.add("onAdsRemove");
		}
	};

	@Before
	public void startLikeAFreshApp() throws Exception {
		// The folders the tests fill: files/ holds creatives and images, apps/ holds store page
		// data as properties files, and <media>/<slot>.xml or .json holds the ad answers.
		ads = tmp.newFolder("ads");
		new File(ads, "files").mkdir();
		new File(ads, "apps").mkdir();
		stub = new zenlero_stubServer(ads);
		stub.start();
		stub.useAsProxy();
		// Every creative plays for 8000 ms unless a test sets another provider.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
		// Robolectric 은 싱글턴과 정적 플레이어를 테스트 사이에 남긴다.
		main.vap = null;
		main.playingAds = 0;
		main.dbluListener = null;
		main.ads_activity = null;
		main.vf = new zenlero_file();
		zenlero_ads_player.mPlayer = null;
		// A plain Activity serves as the host; its shadow records the activities the SDK starts.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopAds() throws Exception {
		// The ad screen is torn down only if one was opened; the server is stopped either way.
		if (main.ads_activity != null) {
			main.removeAdsPlayer();
		}
		stub.stop();
	}

	// 광고 하나의 VAST
	static String ad(String id, String creative, String duration, String type, String clickThrough, String freq) {
		StringBuilder tracking = new StringBuilder();
		for (String event : new String[] { "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" }) {
			tracking.append("<Tracking event=\"" + event + "\">http://t.example/" + event + "?ad=" + id + "</Tracking>");
		}
		return "<Ad id=\"" + id + "\"><InLine><Impression>http://t.example/imp?ad=" + id + "</Impression>"
				+ "<Creatives><Creative><Linear><Duration>" + duration + "</Duration><TrackingEvents>" + tracking
				+ "</TrackingEvents><MediaFiles><MediaFile>http://cdn.example/c/" + creative + "</MediaFile></MediaFiles>"
				+ "</Linear></Creative></Creatives><Extensions>"
				+ "<Extension type=\"ETC\">http://cdn.example/c/bg" + id + ".png^com.example.app" + id + "</Extension>"
				+ "<Extension type=\"Imp\">http://t.example/endcard_imp?ad=" + id + "</Extension>"
				+ "<Extension type=\"Click\">http://t.example/endcard_click?ad=" + id + "</Extension>"
				+ "<Extension type=\"ClickType\">" + type + "</Extension>"
				+ "<Extension type=\"ClickThrough\">" + clickThrough + "</Extension>"
				+ (freq == null ? "" : "<Extension type=\"Frequency\">" + freq + "</Extension>")
				+ "</Extensions></InLine></Ad>";
	}

	/**
	 * Writes <media>/<slot>.xml with the given ads in order; with no adXml the document has no Ad
	 * at all.
	 */
	void serve(String media, String slot, String... adXml) throws Exception {
		new File(ads, media).mkdirs();
		write(new File(ads, media + "/" + slot + ".xml"), "<VAST version=\"2.0\">" + String.join("", adXml) + "</VAST>");
	}

	// 서버의 소재, onDisk 면 이미 받아 둔 것처럼 로컬에도 둔다.
	void creative(String name, boolean onDisk) throws Exception {
		// The content is "video " plus the name, so a downloaded copy can be checked by length;
		// for example, "video b.mp4" is 11 bytes.
		write(new File(ads, "files/" + name), "video " + name);
		if (onDisk) {
			write(local(name), "video " + name);
		}
	}

	static File local(String name) {
		// The folder on external storage where the tests expect the SDK to keep downloaded
		// creatives.
		return new File(Environment.getExternalStorageDirectory(), "zenlero/" + name);
	}

	static void write(File f, String text) throws Exception {
		// Missing parent folders are created first, and an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** 호스트 앱처럼 SDK 를 설정하고 광고 화면을 연다. */
	void init() {
		// Media "m", slot "s" and category "cat" match the folder that serve("m", "s", ...)
		// writes.
		main.init(host, "m", "s", "cat");
		main.setDoubleuListener(hostListener);
	}

	void open() {
		// No intent is given; setup() runs create, start and resume on the ad screen.
		screen = Robolectric.buildActivity(zenlero_activity.class).setup();
	}

	/** onResume 의 지연된 start() 를 지나보내고 화면(surface)을 만든다. */
	void play() throws Exception {
		Thread.sleep(1300);
		// main.vap.iPreview is a SurfaceView; its callbacks are fired by hand, as a device would
		// do when the surface appears.
		SurfaceHolder holder = main.vap.iPreview.getHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(main.vap.iPreview).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// Runs what surfaceCreated posted to the main thread.
		advance(0);
	}

	/** 시계를 ms 만큼 움직이며 백그라운드 일(요청, 카운트다운)이 메인 스레드에 남긴 일을 처리한다. */
	public static void advance(long ms) throws Exception {
		// Steps the main looper 100 ms at a time, with 20 ms of real sleep between steps so
		// background threads can post; ms = 2500 gives 25 steps. The final 300 ms sleep and idle
		// pick up late posts, so even advance(0) waits and drains once.
		for (long t = 0; t < ms; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	static void until(BooleanSupplier condition) throws Exception {
		// Polls up to 200 times 50 ms, about 10 s of real time, running the main looper before
		// each check so posted work can meet the condition; the test fails on timeout.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	long pings(String part) {
		// Counts the logged URLs that contain part as a plain substring.
		return stub.requests().stream().filter(url -> url.contains(part)).count();
	}

	WebView endCard() {
		// The first WebView under the ad player view, which is the end card.
		return find(main.vap, WebView.class);
	}

	/** 엔드카드 페이지의 "Android" 자바스크립트 인터페이스를 부른다. */
	void bridge(String method) throws Exception {
		Object bridge = shadowOf(endCard()).getJavascriptInterface("Android");
		// getMethod finds public methods only; setAccessible lets the call through when the bridge
		// class itself is not public.
		Method m = bridge.getClass().getMethod(method);
		m.setAccessible(true);
		m.invoke(bridge);
		// Runs what the bridge call posted to the main thread before the test checks results.
		advance(0);
	}

	public static <T extends View> T find(View v, Class<T> type) {
		// Depth-first in pre-order: v itself is tested first, then each child in index order, so
		// the first match in layout order wins; returns null when nothing matches.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
