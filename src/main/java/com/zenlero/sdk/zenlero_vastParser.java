/*
 * Fetches a VAST XML document over HTTP and turns it into parallel lists with one entry per Ad
 * element, so index i of adsNo, impressionUrl, mediaFileUrl, duration and of every tracking and
 * extension list belongs to the same ad. The constructor does all the work. It creates the empty
 * lists, runs the request and readAds on a worker thread, joins that thread, and then puts "-1"
 * into adsNo when no ad was read. Callers only read the results afterwards, through getters that
 * return the live field lists.
 */
package com.zenlero.sdk;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class zenlero_vastParser {
	// getTrackingByType 의 번호 : 2 start, 3 firstQuartile, 4 midpoint, 5 thirdQuartile, 6 complete
	private static final String[] TRACKING_EVENTS = { null, null, "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" };
	/**
	 * The index in this array is the index into extensions and matches the fixed numbers the
	 * getExtensions getters use; for example, "ClickType" is 3.
	 */
	private static final String[] EXTENSION_TYPES = { "ETC", "Imp", "Click", "ClickType", "ClickThrough", "Frequency" };

	/**
	 * Ad id attributes in document order; after the constructor this list is never empty.
	 */
	List<String> adsNo = new ArrayList<String>();
	List<String> impressionUrl = new ArrayList<String>();
	List<String> mediaFileUrl = new ArrayList<String>();
	List<String> duration = new ArrayList<String>();
	List<List<String>> tracking = new ArrayList<List<String>>();
	List<List<String>> extensions = new ArrayList<List<String>>();
	// 서버에서 응답을 받지 못한 경우 true
	boolean noAds = false;

	/**
	 * url 의 VAST 문서를 timeout(ms) 안에 받아 광고(Ad) 별로 읽는다. 메인 스레드에서 불리므로 요청은 별도 스레드에서 하고 끝날때까지 기다린다.
	 */
	public zenlero_vastParser(Context context, final String url, final int timeout) {
		// One list per tracking event and per extension type is created up front, so the getters
		// return an empty list, not an error, when no Ad was read.
		for (int i = 0; i < TRACKING_EVENTS.length; i++) {
			tracking.add(new ArrayList<String>());
		}
		for (int i = 0; i < EXTENSION_TYPES.length; i++) {
			extensions.add(new ArrayList<String>());
		}
		// timeout applies to connecting and to each read separately, so the total wait in the join
		// below can be longer than timeout.
		Thread tr = new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					conn.setUseCaches(false);
					conn.setRequestMethod("GET");
					// getInputStream throws for an HTTP error status, which ends in the catch and
					// sets noAds.
					InputStream stream = conn.getInputStream();
					// A body that is not XML also throws here and is counted as no answer.
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
					stream.close();
					conn.disconnect();
					// readAds fills the lists on this worker thread; the caller reads them only
					// after join, which makes these writes visible to it.
					readAds(doc);
				} catch (Exception e) {
					Log.i("#DEBUG#", "VAST 요청 실패 : " + e.getMessage());
					noAds = true;
				}
			}
		});
		tr.start();
		try {
			tr.join();
		} catch (InterruptedException e) {
			// An interrupted wait counts the same as an answer that never came.
			noAds = true;
		}
		// 광고가 없으면 "-1" 하나만 돌려준다.
		if (adsNo.size() == 0) {
			// When the answer held no Ad elements, noAds stays false. Callers can therefore tell
			// an empty answer (adsNo = ["-1"], noAds false) from a failed one (noAds true).
			adsNo.add("-1");
		}
	}

	private void readAds(Document doc) {
		// getElementsByTagName searches the whole document, so Ad elements at any depth count, in
		// document order.
		NodeList ads = doc.getElementsByTagName("Ad");
		for (int i = 0; i < ads.getLength(); i++) {
			Element ad = (Element) ads.item(i);
			adsNo.add(ad.getAttribute("id"));
			// Each value is the first match inside this Ad, or null, so every list grows by
			// exactly one entry per ad. TRACKING_EVENTS slots 0 and 1 are null and no attribute
			// value equals null, so tracking lists 0 and 1 get null for every ad.
			impressionUrl.add(text(ad, "Impression", null, null));
			mediaFileUrl.add(text(ad, "MediaFile", null, null));
			duration.add(text(ad, "Duration", null, null));
			for (int t = 0; t < TRACKING_EVENTS.length; t++) {
				tracking.get(t).add(text(ad, "Tracking", "event", TRACKING_EVENTS[t]));
			}
			for (int t = 0; t < EXTENSION_TYPES.length; t++) {
				extensions.get(t).add(text(ad, "Extension", "type", EXTENSION_TYPES[t]));
			}
		}
	}

	// ad 안에서 tag 이름(과 attr 값)이 맞는 첫 요소의 글, 없으면 null
	private static String text(Element ad, String tag, String attr, String value) {
		// Descendants at any depth of the Ad are searched, for example Impression under InLine.
		// The text is trimmed, so whitespace around a URL in the XML is dropped.
		NodeList list = ad.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			// With attr null the first element with that tag wins. Otherwise the attribute must
			// equal value exactly; a missing attribute reads as an empty string, which matches
			// none of the values used here.
			if (attr == null || e.getAttribute(attr).equals(value)) {
				return e.getTextContent().trim();
			}
		}
		return null;
	}

	public List<String> getAdsNo() {
		return adsNo;
	}

	public List<String> getImpressionTrackerUrl() {
		return impressionUrl;
	}

	public List<String> getMediaFileUrl() {
		return mediaFileUrl;
	}

	public List<String> getDuration() {
		return duration;
	}

	public List<String> getTrackingByType(int type) {
		// type indexes TRACKING_EVENTS, from 0 to 6; any other value throws
		// IndexOutOfBoundsException.
		return tracking.get(type);
	}

	public List<String> getExtensionsETC() {
		// The getters below read extensions in EXTENSION_TYPES order, 0 ETC through 5 Frequency.
		return extensions.get(0);
	}

	public List<String> getExtensionsImp() {
		return extensions.get(1);
	}

	public List<String> getExtensionsClick() {
		return extensions.get(2);
	}

	public List<String> getExtensionsClickType() {
		return extensions.get(3);
	}

	public List<String> getExtensionsClickThrough() {
		return extensions.get(4);
	}

	public List<String> getExtensionsFrequency() {
		return extensions.get(5);
	}

	public boolean getNoAds() {
		return noAds;
	}
}
