/*
 * Tests the SDK's work on the device against the stub server. The tests check that init downloads
 * each creative named in the JSON answer and deletes old local videos, that the device id stays
 * the same across instances, and that the network check needs a connected mobile or Wi-Fi network.
 */
package com.zenlero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** 기기 쪽 일: 소재 미리 받기와 파일 정리, 기기 ID, 네트워크 확인 */
public class DeviceTest extends AdsTestBase {

	@Test
	public void initDownloadsEachCreativeOnceAndDropsOldVideos() throws Exception {
		// A JSON answer that lists two creatives, at the m/s path the request below asks for.
		write(new File(ads, "m/s.json"), "{\"adverts\":[{\"sources\":[{\"value\":\"http://cdn.example/c/a.mp4\"}]},"
				+ "{\"sources\":[{\"value\":\"http://cdn.example/c/b.mp4\"}]}]}");
		creative("a.mp4", false);
		creative("b.mp4", false);
		File old = local("old.mp4"), recent = local("recent.mp4");
		write(old, "old");
		write(recent, "recent");
		// The 16-day-old file must be deleted and the 14-day-old file kept, so the age limit lies
		// between the two.
		old.setLastModified(System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000);
		recent.setLastModified(System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000);
		init();
		// 11 is the length of "video a.mp4", the content creative() writes.
		until(() -> local("a.mp4").length() == 11 && local("b.mp4").length() == 11);
		assertEquals("video a.mp4", new String(Files.readAllBytes(local("a.mp4").toPath())));
		// The JSON ad list is the first request, sent before any download.
		assertEquals("https://ads.example/cgi-bin/conad_sdk.fcgi/m/s?xml=json&ac=10&cat2=cat", stub.requests().get(0));
		assertFalse(old.exists());
		assertTrue(recent.exists());

		// 같은 날짜와 길이면 다시 받지 않고, 서버의 소재가 더 새로우면 다시 받는다.
		write(local("a.mp4"), "local a.mp4");
		// The server copy of b.mp4 is made newer than the local copy, which the test expects to
		// cause a new download.
		new File(ads, "files/b.mp4").setLastModified(System.currentTimeMillis() + 60000);
		init();
		// The expected counts, 4 for b and 3 for a over both inits, mean two requests per download
		// and one per file that is only checked.
		until(() -> pings("/c/b.mp4") == 4);
		// Extra real time, so a late request for a.mp4 would still be counted.
		Thread.sleep(300);
		assertEquals("local a.mp4", new String(Files.readAllBytes(local("a.mp4").toPath())));
		assertEquals(3, pings("/c/a.mp4"));
	}

	@Test
	public void deviceIdIsWrittenOnceAndReadBackByEveryInstance() throws Exception {
		zenlero_uuid first = new zenlero_uuid();
		// writeUUID is called twice, by different instances; the second call must not change the
		// stored id.
		first.writeUUID();
		String id = first.readUUID();
		assertNotNull(id);
		new zenlero_uuid().writeUUID();
		assertEquals(id, new zenlero_uuid().readUUID());
	}

	@Test
	public void networkCheckNeedsMobileOrWifi() throws Exception {
		init();
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			// Both networks are marked disconnected first, so neither can pass the check.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(main.vap.getCheckNetwordState());
		// A connected Wi-Fi network alone is enough.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(main.vap.getCheckNetwordState());
	}
}
