/*
 * Tests the ad screen's life cycle with one 30-second ad whose creative is already on disk: pause
 * and resume, removal after a long pause, removeAdsPlayer, player errors and adsPlayerCheck. JUnit
 * runs this @Before after the one in AdsTestBase, so the server and the reset singleton exist
 * before the ad is served and init runs.
 */
package com.zenlero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** 광고 화면의 일시정지, 재개, 제거, 오류와 adsPlayerCheck */
public class LifecycleTest extends AdsTestBase {

	@Before
	public void oneAd() throws Exception {
		serve("m", "s", ad("1", "a.mp4", "00:00:30", "type1-1", "https://www.example.com/app", null));
		// 30 s of media, so the ad is still playing through the 11 s and 10 s waits below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		creative("a.mp4", true);
		init();
	}

	@Test
	public void pausedAdIsRemovedAfter10sUnlessResumed() throws Exception {
		open();
		play();
		screen.pause();
		// Pausing the screen must pause the static player.
		assertFalse(zenlero_ads_player.mPlayer.isPlaying());
		// 다른 앱에 가렸다 돌아오면 화면(surface)이 다시 만들어진다. 기기의 MediaPlayer 처럼 잘못된 상태의 호출은 예외를 던진다.
		shadowOf(zenlero_ads_player.mPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		SurfaceHolder holder = main.vap.iPreview.getHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(main.vap.iPreview).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceDestroyed(holder);
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 1280, 720);
		}
		screen.resume();
		// Playback must start again after resume.
		until(() -> zenlero_ads_player.mPlayer.isPlaying());
		advance(11000);
		// 11 s of resumed play must not remove the ad.
		assertEquals(Arrays.asList("onAdsStart"), told);
		screen.pause();
		advance(10000);
		// A pause that lasts 10 s ends the ad: onAdsRemove is reported and the screen finishes.
		assertEquals(Arrays.asList("onAdsStart", "onAdsRemove"), told);
		assertTrue(screen.get().isFinishing());
		assertFalse(main.adsPlaying());
	}

	@Test
	public void removeAdsPlayerStopsDetachesFinishesAndLetsTheNextAdShow() throws Exception {
		// 아직 광고를 보이지 않았어도 부를 수 있다.
		main.removeAdsPlayer();
		open();
		play();
		main.pauseAds();
		// After pauseAds, removal must clear the static player, detach main.vap from its parent,
		// finish the screen and clear adsPlaying.
		main.removeAdsPlayer();
		assertNull(zenlero_ads_player.mPlayer);
		assertNull(main.vap.getParent());
		assertTrue(screen.get().isFinishing());
		assertFalse(main.adsPlaying());
		// Gives the worker threads 700 ms to end; after that no live thread may have
		// zenlero_ads_player on its stack.
		Thread.sleep(700);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertFalse(t.getName(), Arrays.toString(t.getStackTrace()).contains("zenlero_ads_player"));
		}
		// A second ad screen must play normally, so onAdsStart is told twice.
		open();
		play();
		assertTrue(zenlero_ads_player.mPlayer.isPlaying());
		assertEquals(Arrays.asList("onAdsStart", "onAdsStart"), told);
	}

	@Test
	public void creativeThatCannotBeOpenedEndsInPlayerError() throws Exception {
		// 플레이어가 열지 못하는 소재
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		open();
		play();
		// A creative the player cannot open still gets onAdsStart, then PLAYER_ERROR, and the
		// screen finishes.
		assertEquals(Arrays.asList("onAdsStart", "onFinished:PLAYER_ERROR"), told);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void playerErrorRemovesTheAd() throws Exception {
		open();
		play();
		// An error raised after playback has started is reported as onAdsRemove, unlike a failure
		// to open.
		shadowOf(zenlero_ads_player.mPlayer).invokeErrorListener(1, 0);
		assertEquals(Arrays.asList("onAdsStart", "onAdsRemove"), told);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void adsPlayerCheckOpensTheAdScreenOnlyWhilePlayingAndBackIsIgnored() throws Exception {
		// With no ad screen open, adsPlayerCheck starts nothing.
		main.adsPlayerCheck(host);
		assertNull(shadowOf(host).getNextStartedActivity());
		open();
		main.adsPlayerCheck(host);
		// With the screen open, adsPlayerCheck starts zenlero_activity again from the host.
		assertEquals(zenlero_activity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		screen.get().onBackPressed();
		// Back is ignored, so the screen keeps running.
		assertFalse(screen.get().isFinishing());
	}
}
