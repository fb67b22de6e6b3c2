/*
 * 예제 실행: 스탠드인 서버(stubs/)에 example/ads 의 광고를 싣고, Robolectric 위에서 HostActivity 를 돌린다.
 * Android 가 할 일만 대신한다: 액티비티 생성, 화면(surface) 생성, MediaPlayer 의 재생 길이, 시계.
 *   mvn -B -q test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.zenlero.example;

import static com.zenlero.sdk.AdsTestBase.advance;
import static com.zenlero.sdk.AdsTestBase.find;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlero.sdk.zenlero_activity;
import com.zenlero.sdk.zenlero_stubServer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs as a JUnit test under Robolectric only to drive the example; it asserts nothing and prints
 * each stage instead.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		// Serves the ads under example/ads; start() returns the port the server listens on.
		zenlero_stubServer stub = new zenlero_stubServer(new File("example/ads"));
		System.out.println("stand-in ad server and store page on 127.0.0.1:" + stub.start());
		// Routes the SDK's HTTP requests through the stub, so ad, tracking and creative URLs on
		// any host reach it and are logged.
		stub.useAsProxy();
		// 예제 소재는 8초짜리 동영상으로 재생된다.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));

		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		File creative = new File(Environment.getExternalStorageDirectory(), "zenlero/ad101.mp4");
		// Waits at most 50 × 100 ms = 5 s for init's download, judged by the local file reaching
		// the served file's length. A timeout is not an error; the printed size then shows how far
		// the download got.
		for (int i = 0; i < 50 && creative.length() != new File("example/ads/files/ad101.mp4").length(); i++) {
			Thread.sleep(100);
		}
		System.out.println("prefetched at init: " + creative + " (" + creative.length() + " bytes)");

		// 이미지 광고: 이미지가 내려오면 누른다.
		advance(0);
		// The advance(0) above lets the image download post its result to the main thread, so the
		// ImageView should have a drawable by now.
		ImageView image = find(host.banner, ImageView.class);
		System.out.println("image ad shows " + ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + " px wide image");
		image.performClick();
		// Robolectric records started activities instead of launching them, so the tap's intent is
		// read back here.
		Intent view = shadowOf(host).getNextStartedActivity();
		System.out.println("image ad tap opens " + view.getAction() + " " + view.getData());

		// 동영상 광고 화면
		host.showAd.performClick();
		// The button's startActivity is only recorded, so the ad screen is built here from that
		// same intent; setup() takes it through create, start and resume.
		ActivityController<zenlero_activity> screen = Robolectric.buildActivity(zenlero_activity.class,
				shadowOf(host).getNextStartedActivity()).setup();
		Thread.sleep(1300); // onResume 의 restartAds 가 1초 뒤 부르는 start() 를 먼저 지나보낸다.
		SurfaceView surface = find(screen.get().getWindow().getDecorView(), SurfaceView.class);
		SurfaceHolder holder = surface.getHolder();
		// Robolectric never creates a surface, so surfaceCreated is called by hand on each
		// registered callback. The list is copied so the loop is not disturbed if a callback
		// changes the registrations.
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The first TextView in the screen's view tree is the countdown.
		TextView countdown = find(screen.get().getWindow().getDecorView(), TextView.class);
		// Eight one-second steps cover the 8000 ms the media player reports. Each step moves the
		// looper clock, gives the countdown thread real time, and then runs what that thread
		// posted.
		for (int second = 1; second <= 8; second++) {
			advance(1000);
			Thread.sleep(600); // 카운트다운 스레드가 새 값을 올리도록
			ShadowLooper.idleMainLooper();
			System.out.println("after " + second + " s the countdown shows: " + countdown.getText());
		}
		// One more second goes past the end of playback, so the end card appears.
		advance(1000);

		WebView endCard = find(screen.get().getWindow().getDecorView(), WebView.class);
		ShadowWebView web = shadowOf(endCard);
		System.out.println("end card page: " + web.getLastLoadedUrl());
		// Robolectric does not run page loads, so onPageFinished is called by hand. The SDK loads
		// its script at that point, and the last loaded URL now shows it.
		web.getWebViewClient().onPageFinished(endCard, web.getLastLoadedUrl());
		System.out.println("pushed into it: " + web.getLastLoadedUrl());
		Object bridge = web.getJavascriptInterface("Android");
		// The bridge class is not visible here, so closeEndcard is found by reflection;
		// setAccessible lets the call through when that class is not public.
		Method close = bridge.getClass().getMethod("closeEndcard");
		close.setAccessible(true);
		close.invoke(bridge);
		// Runs what closeEndcard posted to the main thread before the finishing state is read.
		advance(0);
		System.out.println("ad screen finishing: " + screen.get().isFinishing());

		System.out.println("stand-in request log:");
		// Every URL the stub received, in order, including tracking pings, page loads and
		// downloads.
		for (String url : stub.requests()) {
			System.out.println("  " + url);
		}
		stub.stop();
	}
}
