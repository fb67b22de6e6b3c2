/*
 * 예제: SDK 를 쓰는 호스트 앱의 화면. 시작할때 SDK 를 설정하고 이미지 광고를 띄우며, 버튼을 누르면 동영상 광고 화면을 연다.
 */
package com.zenlero.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlero.sdk.zenlero_activity;
import com.zenlero.sdk.zenlero_adImageView;
import com.zenlero.sdk.zenlero_listener;
import com.zenlero.sdk.zenlero_main;

public class HostActivity extends Activity {
	/**
	 * Package-private, so RunExample can press the button through host.showAd.
	 */
	Button showAd;
	/**
	 * Package-private, so RunExample can search this view for the ImageView that shows the image
	 * ad.
	 */
	zenlero_adImageView banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		showAd = new Button(this);
		showAd.setText("Show ad");
		layout.addView(showAd);
		banner = new zenlero_adImageView(this);
		// The image ad view fills the width and is a fixed 150 pixels high, placed below the
		// button.
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
		setContentView(layout);

		// 동영상 광고: 매체, 슬롯, 카테고리 설정 (소재를 미리 받는다)
		zenlero_main.getSingletoneFactory().init(this, "m1", "s1", "game");
		// The listener is tagged "video", so the video ad's console lines can be told apart from
		// the image ad's lines.
		zenlero_main.getSingletoneFactory().setDoubleuListener(new PrintingListener("video"));
		showAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts the video ad screen with an explicit intent that carries no extras.
				startActivity(new Intent(HostActivity.this, zenlero_activity.class));
			}
		});

		// 이미지 광고
		banner.setMedia("m1");
		banner.setSlot("banner");
		banner.setDoubleuListener(new PrintingListener("image"));
		// Called last, after media, slot and listener are set; the tests show that this call
		// reports to the listener at once, so the setters must come first.
		banner.setImagePopup();
	}

	/**
	 * Only prints each callback to standard output with its ad tag, for example "host <- image
	 * onAdsStart()".
	 */
	static class PrintingListener implements zenlero_listener {
		final String ad;

		PrintingListener(String ad) {
			this.ad = ad;
		}

		public void onBannerclick(String message) {
			System.out.println("host <- " + ad + " onBannerclick(" + message + ")");
		}

		public void onFinished(String message) {
			System.out.println("host <- " + ad + " onFinished(" + message + ")");
		}

		public void onAdsStart() {
			System.out.println("host <- " + ad + " onAdsStart()");
		}

		public void onAdsRemove() {
			System.out.println("host <- " + ad + " onAdsRemove()");
		}
	}
}
