/*
 * Tests zenlero_adImageView. With an ad served for slot "banner", it must request the VAST once,
 * ping the impression once, show the image and a close button, report the tap and open the Click
 * URL. With no ad it must report HAS_NO_ADS.
 */
package com.zenlero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** zenlero_adImageView 의 이미지 광고 */
public class ImageAdTest extends AdsTestBase {

	/**
	 * Same order as the example host: media, slot and listener are set before setImagePopup.
	 */
	zenlero_adImageView banner() {
		zenlero_adImageView view = new zenlero_adImageView(host);
		view.setMedia("m");
		view.setSlot("banner");
		view.setDoubleuListener(hostListener);
		view.setImagePopup();
		return view;
	}

	@Test
	public void imageAdPingsShowsTheImageAndATapOpensTheClickUrl() throws Exception {
		serve("m", "banner", "<Ad id=\"7\"><InLine><Impression>http://t.example/imp?ad=7</Impression><Creatives><Creative><Linear>"
				+ "<MediaFiles><MediaFile>http://cdn.example/c/banner.png</MediaFile></MediaFiles></Linear></Creative></Creatives>"
				+ "<Extensions><Extension type=\"Click\">https://www.example.com/banner</Extension></Extensions></InLine></Ad>");
		// A real PNG from the example ads, so the image decodes to a bitmap.
		Files.copy(Paths.get("example/ads/files/banner201.png"), ads.toPath().resolve("files/banner.png"));
		zenlero_adImageView view = banner();
		ImageView image = find(view, ImageView.class);
		until(() -> image.getDrawable() != null);
		// Exactly one VAST request, with media and slot in its path, and one impression ping for
		// the shown ad.
		assertEquals(1, pings("https://203.0.113.10/cgi-bin/conad_vw.fcgi/m/banner?xml=vast"));
		assertEquals(1, pings("http://t.example/imp?ad=7"));
		assertEquals(Arrays.asList("onAdsStart"), told);
		// The first child of web is the close button, which must hold a bitmap.
		ImageView close = (ImageView) view.web.getChildAt(0);
		assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());

		image.performClick();
		// The tap reports onBannerclick with the message "banner" and opens the Click extension
		// URL as ACTION_VIEW.
		assertEquals(Arrays.asList("onAdsStart", "onBannerclick:banner"), told);
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.example.com/banner", opened.getDataString());

		// A second view for the close check; tapping close must remove all of its children.
		zenlero_adImageView closing = banner();
		((ImageView) closing.web.getChildAt(0)).performClick();
		assertEquals(0, closing.getChildCount());
	}

	@Test
	public void slotWithNoAdTellsHasNoAds() throws Exception {
		// Nothing is served for m/banner, so the view reports HAS_NO_ADS and never onAdsStart.
		banner();
		assertEquals(Arrays.asList("onFinished:HAS_NO_ADS"), told);
	}
}
