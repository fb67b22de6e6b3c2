package com.zenlero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenleroUuidTest {
	@Test
	public void deviceIdIsWrittenOnceAndReadBackByEveryInstance() throws Exception {
		zenlero_uuid first = new zenlero_uuid();
		first.writeUUID();
		String id = first.readUUID();
		assertNotNull(id);
		new zenlero_uuid().writeUUID();
		assertEquals(id, new zenlero_uuid().readUUID());
	}
}
