/*
 * Shows an ad in a landscape-locked activity: onCreate installs an empty full-window vertical
 * layout and hands the activity to the shared zenlero_main instance through playAd. Pause, resume
 * and destroy are then forwarded to that same instance.
 */
package com.zenlero.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class zenlero_activity extends Activity {
	
	zenlero_main main;
	String mediaCode = "";
	String slotCode = "";
	String categoryCode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setOrientation(LinearLayout.VERTICAL);

	    FrameLayout.LayoutParams linLayoutParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
	    setContentView(linLayout, linLayoutParam);
		// SENSOR_LANDSCAPE keeps the screen in landscape but lets the sensor flip between the two
		// landscape sides.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		Log.e("#DEBUG#", "zenlero_activity onCreated");
		main = zenlero_main.getSingletoneFactory();
		main.playAd(this);
		
	}
	
	// Back is ignored while the ad is shown.
	public void onBackPressed(){
	}
	
	public void onDestroy(){
		super.onDestroy();
		// main is only set in onCreate; these null checks skip forwarding when no instance was
		// obtained there.
		if(main!=null){
			main.removeAdsPlayer();
			Log.e("#DEBUG#", "visucit_activity onDestroy");
		}
	}
	
	public void onPause(){
		super.onPause();
		if(main!=null){
			main.pauseAds();
		}
		Log.e("#DEBUG#", "visucit_activity onPause");
	}
	
	public void onResume(){
		super.onResume();
		if(main!=null){
			main.restartAds();
		}
		Log.e("#DEBUG#", "visucit_activity onResume");
	}
	
}
