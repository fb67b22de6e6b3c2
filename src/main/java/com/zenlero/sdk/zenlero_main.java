/*
 * Singleton controller for a full-screen ad player view. Call init first, since playAd uses the
 * player that init creates. playAd lays the player over the given activity and starts it. The
 * player's events pass through the listener from setPlayerListener, which tears the view down,
 * finishes the ad activity and forwards the event to the host listener. The playingAds flag ties
 * these together and gates pausing, resuming and adsPlayerCheck.
 */
package com.zenlero.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class zenlero_main {
	private static final zenlero_main main = new zenlero_main();
	public zenlero_ads_player vap = null;

	/**
	 * Holds 1 while an ad is shown and 0 otherwise. playAd sets it, and the teardown paths reset
	 * it.
	 */
	int playingAds = 0;
	boolean test = true;
	Activity activity, ads_activity;
	zenlero_listener vl = null;
	zenlero_file vf = new zenlero_file();
	FrameLayout.LayoutParams lp = null;

	String mediaCode, slotCode, cateCode;

	/**
	 * PlayerView, Activity, 매체 코드, 광고 슬롯 코드를 설정한다.
	 */
	public void init(Activity act, String media_code, String slot_code,
			String category) {
		// Each call builds a new player and drops any earlier one, so the listener is wired again
		// here.
		this.vap = new zenlero_ads_player(act);
		{
			vap.setDoubleuListener(setPlayerListener());

			mediaCode = media_code;
			slotCode = slot_code;
			cateCode = category;
			vf.setCreFile(media_code, slot_code, category);
		}
	}

	public static zenlero_main getSingletoneFactory() {
		return main;
	}

	/**
	 * 현재 광고가 실행되고 있는지 아닌지 조사한다. 0이면 재생되고 있지않다는 뜻이고 1이면 광고가 재생되고 있다는 의미이다
	 */
	public boolean adsPlaying() {
		boolean ap = true;
		// Only the value 1 counts as playing; any other value returns false.
		if (playingAds == 1) {
			Log.i("#DEBUG#", "ads is play");
			ap = true;
		} else {
			Log.i("#DEBUG#", "ads isn't play");
			ap = false;
		}
		return ap;
	}

	/**
	 * 광고를 보여줄 엑티비티를 파라미터로 넘겨준다. 해당 엑티비티의 최상단에 레이어를 생성하여 광고를 노출한다.
	 */
	public void playAd(Activity act) {
		// vap is null until init has run, so calling playAd before init fails.
		ads_activity = act;
		playingAds = 1; 
		Log.i("#DEBUG#", "vap's parent : " + vap.getParent());
		vap.setMedia(mediaCode);
		vap.setSlot(slotCode);
		vap.setCate2(cateCode);

		vap.setSkipScale(5);
		vap.setDownScale(5);
		vap.setMargin(25);
		Log.i("#DEBUG#", "11111");
		lp = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		Log.i("#DEBUG#", "22222");

		// The MATCH_PARENT layout places the player as a full-screen layer above the activity's
		// content.
		ads_activity.addContentView(vap, lp);
		Log.i("#DEBUG#", "33333");

		vap.setPlay();
		Log.i("#DEBUG#", "44444");
	}

	public void activityFinished() {
		if (vap != null) {
			vap.wpreroll_stop();
			vap.removeAllViews();
			// The view is detached here so a later playAd can attach it again, because Android
			// rejects adding a view that still has a parent.
			ViewGroup parent = (ViewGroup) vap.getParent();
			if (parent != null) {
				parent.removeView(vap);
			}
			// ads_activity is set by playAd, so it is null when no ad was shown yet.
			if (ads_activity != null) {
				ads_activity.finish();
			}
		}
	}

	/**
	 * 광고에서 넘어온 명령어를 받아 처리한다.
	 */
	public zenlero_listener setPlayerListener() {
		vl = new zenlero_listener() {
			@Override
			public void onFinished(String mesg) {
				// The player is stopped here and again inside activityFinished. The host listener
				// is called last, after the flag is reset.
				if (vap != null) {
					vap.wpreroll_stop();
					vap.removeAllViews();
				}
				playingAds = 0;
				Log.i("#DEBUG#", "========finish");
				activityFinished();
				if (dbluListener != null) {
					dbluListener.onFinished(mesg);
				}
			}

			@Override
			public void onAdsStart() {
				if (dbluListener != null) {
					dbluListener.onAdsStart();
				}
			}

			@Override
			public void onBannerclick(String url) {
				if (vap != null) {
					vap.wpreroll_stop();
					vap.removeAllViews();
				}
				playingAds = 0;
				activityFinished();
				if (dbluListener != null) {
					dbluListener.onBannerclick(url);
				}
			}

			@Override
			public void onAdsRemove() {
				if (vap != null) {
					vap.wpreroll_stop();
					vap.removeAllViews();
					// Unlike onFinished, the flag is reset and teardown runs only when a player
					// exists.
					playingAds = 0;
					activityFinished();
				}
				if (dbluListener != null) {
					dbluListener.onAdsRemove();
				}
			}
		};
		return vl;
	}

	public void removeAdsPlayer() {
		if (vap != null) {
			vap.wpreroll_stop();
			vap.removeAllViews();
			playingAds = 0;
			activityFinished();
		}
	}

	public void pauseAds() {
		// Does nothing unless init has run and an ad is marked as playing.
		if (vap != null && 
				playingAds == 1) {
			Log.e("#DEBUG#", "main - pauseAds");
			vap.pauseAds();
		}
	}

	public void restartAds() {
		if (vap != null && 
				playingAds == 1) {
			vap.restartAds();
		}
	}

	public void adsPlayerCheck(Activity act) {
		activity = act;
		// zenlero_activity is opened only while an ad is marked as playing.
		if(adsPlaying()) {
			Log.i("#DEBUG#","ads is playing.... call intent");
			Intent intent = new Intent(activity, zenlero_activity.class);
			act.startActivity(intent);
		}
	}

	/**
	 * Set by the host app and may be null, so each callback checks it first.
	 */
	zenlero_listener dbluListener;

	public void setDoubleuListener(zenlero_listener lisn) {
		this.dbluListener = lisn;
	}

}
