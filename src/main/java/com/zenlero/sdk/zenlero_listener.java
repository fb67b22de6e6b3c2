/*
 * Callbacks by which an ad view reports clicks, completion, start and removal.
 */
package com.zenlero.sdk;

public interface zenlero_listener {
	void onBannerclick(String message);
	
	void onFinished(String message);
	
	void onAdsStart();
	
	void onAdsRemove();

}
