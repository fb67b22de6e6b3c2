/*
 * Plays a preroll video ad inside a LinearLayout and then shows an HTML end card. setPlay builds a
 * request from the media, slot and category settings, the device UUID and the network operator,
 * then reads the VAST result. It applies a per-ad frequency cap kept in files and picks an ad
 * whose creative is already stored locally; prerollviewEgg then builds the views and a static
 * MediaPlayer plays that file on a SurfaceView. While the ad plays, a CountDownTimer calls
 * sendImpressionCheck, which fires quartile tracking GETs on threads and, once, builds a WebView
 * end card filled with data scraped by DownloadHtml; onCompletion reveals it. A JavaScript bridge
 * handles click, replay and close, and nearly every path reports to the zenlero_listener, so
 * setDoubleuListener must be called before setPlay.
 */
package com.zenlero.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Acts as every MediaPlayer listener for its own player, and implements zenlero_listener only to
 * forward events to dbluListener after resetting its own state.
 */
@SuppressLint("SetJavaScriptEnabled") @TargetApi(19)
public class zenlero_ads_player extends LinearLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,zenlero_listener {

	Context mContext,_this;
	Activity _activity;
	/**
	 * Static, so one player is shared by every instance; wpreroll_stop releases it and sets it to
	 * null, and readyMediaPlayer creates a new one on the next play.
	 */
	static MediaPlayer mPlayer;
	SurfaceView iPreview;
	/**
	 * Static flag reset to false by setPlay and set to true by payCheck when playback completes.
	 */
	private static Boolean isPayed=false;
	private LinearLayout w_lineback,topLayout,skipLayout,downLayout;
	public FrameLayout w_main,web,frameCount;
	TextView TV,skipMessage;
	String UUID;
	private WebView webView;
	zenlero_uuid vu = new zenlero_uuid();
	zenlero_file vf = new zenlero_file();
	impCheck track;
	zenlero_listener dbluListener;
	/**
	 * Created anew by each setPlay; it receives the countdown messages posted by
	 * currentTimeThread.
	 */
	getMessageHandler sHandler = null;
	Display thisDisplay;
	/**
	 * Raw pipe-separated frequency rule from the VAST extension; checkFrequency and clickEvent
	 * only use the cap when it is non-null.
	 */
	String freq="";
	/**
	 * Key for the counter file: "c" when the rule's first field is "c", otherwise the media id.
	 */
	String freqType ="";
	boolean isAbuse = false;
	/**
	 * Cap taken from the fourth field of freq, compared with current_count, the counter read back
	 * from the file.
	 */
	int count = 0;
	int current_count;
	String addQuery ="";
	/**
	 * Index into every list the parser returns; checkCreativeFile moves it forward past ads whose
	 * creative is not yet stored locally.
	 */
	int adCount = 0;
	private int response_code;
	/**
	 * Set from media_ext_url split on '^': index 0 is used as the end-card image or background,
	 * and index 1 as the app package name.
	 */
	String[] extArray = {};
	boolean useDownBtn = false;
	String FileName ="";
	boolean useDebugMode =false;
	int skipBtnPosition =0;
	/**
	 * One-shot 0/1 guards: each stops a tracking ping or setup step from repeating within one
	 * play, and click, close and remove reset them together.
	 */
	int start_flag = 0, first_flag = 0, skip_flag=0, mid_flag = 0, third_flag = 0, end_flag=0, cardTrack_flag =0, endcard_flag = 0,progress_flag = 0, request_flag = 0, endcard_imp_flag = 0,webview_flag = 0, replay_flag = 0, icon_cnt = 0;
	/**
	 * fileSize holds the server Content-Length written by the thread in creativeFind, which is -1
	 * or 0 when it is unknown or the request fails.
	 */
	int length=0,fileSize=0;
	/**
	 * duration is in milliseconds and is parsed from the VAST duration in setPlay.
	 */
	int duration, videoWidth, videoHeight, mVideoWidth, mVideoHeight, mWidth, mHeight;
	boolean isfirst=false;
	SurfaceHolder mHolder;
	private boolean bVideo = false;
	private boolean bPrepared = false;
	String media="",slot="",cate1="",cate2="",bjid="";
	String conurl,tURL="",appIcon,appTitle,appDescription1,appDescription2,appDescription3,appDescription4,appDescription5,appDeveloper,appRating,reviewsNum;
	zenlero_vastParser vasttype;
	int skipScale = 5;
	int downScale = 5;
	/**
	 * Sent as the xml query value of the ad request.
	 */
	public String _CALLTYPE_="vast";
	/**
	 * Appended raw to the request URL; rePlay sets it to "&ads_no=<id>" so the same ad is asked
	 * for again.
	 */
	public String ads_no = "";
	
	int marginScale = 25;
	/**
	 * Start from the int scales and change only through setSkipScale and setDownScale.
	 */
	double skipButtonScale = skipScale;
	double downButtonScale = downScale;
	private boolean _ISWEBVIEWOPEN = false;
	boolean hasDown = false,hasFacebook=false,hasTwitter=false,hasMap=false,hasCall=false,hasSkip=false,hasEvent = false,noAdsFile = false;

	/**
	 * endcardURL is also the prefix that shouldOverrideUrlLoading uses to keep a link inside the
	 * WebView; marketURL plus a package name is the page DownloadHtml scrapes.
	 */
	String server_url = "https://ads.adplayer.example/cgi-bin/conad.fcgi/";
	String marketURL = "https://play.google.com/store/apps/details?id=";
	String endcardURL = "https://ads.adplayer.example/makeulike/";

	/**
	 * Folder on external storage that holds the creatives (prepareMP and creativeFind read
	 * FileName from it) and the freq counter subfolder.
	 */
	String _MEDIA_PATH_ = Environment.getExternalStorageDirectory().getAbsolutePath() +"/zenlero";
	String state = Environment.getExternalStorageState();
	String mediaFileURL = "",strPackageName="";
	int download_flag = 0;
	Thread currentTimeThread,fileCheckThread;
	
	URL clickURL;

	DownloadHtml DH;
	String webViewString;
	Document doc;
	
	Handler handler = new Handler();
	int dpi;

	// Tracking URLs
	String media_imp_url,media_start_url,media_first_url,media_mid_url,media_third_url,media_end_url,endcard_imp,endcard_click,endcard_type,media_cre_url,media_click_url,clickThrough,media_custom_tag,media_ext_url;
	ArrayList<String[]> prerollList;
	
	String appDescription6;
	String protocolType;
	
	/**
	 * pauseTimer comes from pauseAds and impTimer from prepareMP; both are cancelled from the
	 * teardown paths.
	 */
	private CountDownTimer pauseTimer,impTimer;	
	String progressTime;



	/**
	 * Only caches the screen density; no views exist until setPlay reaches prerollviewEgg.
	 */
	public zenlero_ads_player(Context context) {
		super(context);
		mContext=context;
		dpi = mContext.getResources().getDisplayMetrics().densityDpi; 
	}

	public zenlero_ads_player(Context context, AttributeSet attrs) {
		super(context ,attrs);
		mAttr = attrs;
		mContext = context;
		dpi = mContext.getResources().getDisplayMetrics().densityDpi; 
	}
	private AttributeSet mAttr;



	/**
	 * Margin in pixels applied on all four sides of the countdown text.
	 */
	public void setMargin(int margin){
		marginScale = margin;
	}
	public void setMedia(String mediaData){
		this.media = mediaData;
	}
	
	public void setSlot(String slotData){
		this.slot = slotData;
	}

	public void setDebugMode(boolean mode){
		this.useDebugMode = mode;
	}
	
	public void setCate1(String cat1){
		this.cate1 = cat1;
	}
	
	public void setCate2(String cat2){
		this.cate2 = cat2;
	}
	
	public void setBJid(String bjData){
		this.bjid = bjData;
	}
	/**
	 * Stored as a double in skipButtonScale and read back through getSkipScale.
	 */
	public void setSkipScale(int sc){
		this.skipButtonScale = sc;
	}
	
	public void setDownScale(int dc){
		this.downButtonScale = dc;
	}
	
	String getMedia(){
		return this.media;
	}
	String getSlot(){
		return this.slot;
	}
	String getCate1(){
		return this.cate1;
	}
	String getCate2(){
		return this.cate2;
	}
	String getBJid(){
		return this.bjid;
	}
	double getSkipScale(){
		return this.skipButtonScale;
	}
	double getDownScale(){
		return this.downButtonScale;
	}

	
	/**
	 * Appended to the request after ads_no with nothing in between, so the caller must include its
	 * own leading '&'.
	 */
	public void setAddQuery(String query){
		this.addQuery = query;
	}

	/**
	 * Prefetches creatives: a background thread asks the server for the ad list as JSON and passes
	 * each advert's first source URL and its last path segment to vf.creativeDownload; any failure
	 * is printed and ignored.
	 */
	public void setCreFile(){
		Thread tr = new Thread(new Runnable() {
			@Override
			public void run() {
			try{
				// This first block only makes sure a UUID exists, writing one when the read
				// returns null; the second block rereads it with a "$" prefix, and that value is
				// the one kept.
				try {
					UUID = vu.readUUID();
					if(UUID==null){
						vu.writeUUID();
						UUID = vu.readUUID();
					}
				} catch (IOException e1) {
					UUID = "$e96ed6d4-a6af-11e0-be42-00188b8f4058";	
				}
				try {
					    UUID = "$" + vu.readUUID();
				} catch (IOException e) {
						UUID = "$e96ed6d4-a6af-11e0-be42-00188b8f4058";	
				}

				// Unlike setPlay's request, this one carries no UUID and asks for json instead of
				// _CALLTYPE_.
				URL url = new URL(server_url + media +"/"+slot +"?xml=json&ac=10" + "&cat2=" +cate2);
				HttpURLConnection conn=(HttpURLConnection) url.openConnection();
				if(conn != null){
					//SET Timeout
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(3000);
					conn.setUseCaches(false);
					//Set Request Type
					conn.setRequestMethod("GET");
					//GET Json Info Using InputStream
					InputStream stream = conn.getInputStream();
					InputStreamReader isReader = new InputStreamReader(stream);
					BufferedReader br = new BufferedReader(isReader);
					StringBuilder sb = new StringBuilder();
					String sLine ="";
					// Lines are joined without separators, which leaves the JSON text valid.
					while((sLine = br.readLine()) != null){
						sb.append(sLine);
					}
					br.close();
					conn.disconnect();
					JSONObject adsJson = new JSONObject(sb.toString());
					JSONArray adverts = adsJson.getJSONArray("adverts");
				    for(int i=0;i<adverts.length();i++){
				    	JSONArray sources = new JSONArray(adverts.getJSONObject(i).getString("sources"));
						// For a value ending in "/a/clip.mp4", splitting on '/' makes the last
						// element "clip.mp4", which becomes the local file name.
						int countNum = sources.getJSONObject(0).getString("value").split("\\/").length;
				    	FileName = sources.getJSONObject(0).getString("value").split("\\/")[countNum-1];
						vf.creativeDownload(sources.getJSONObject(0).getString("value"), FileName);
				    }
					}
				}catch(Exception e){ 
					e.printStackTrace();
					}			
			}		
				
			
		});
		tr.start();
	}

	/**
	 * Main entry point. It creates a Handler and adds views, so it must be called on a thread with
	 * a Looper, normally the UI thread. When checkAbuse reports abuse, the listener has already
	 * received HAS_NO_ADS and nothing further is built.
	 */
	public void setPlay () {
		endcard_flag =0;
		sHandler = new getMessageHandler();
		this.isPayed = false;
		boolean checkAbuseValue = checkAbuse();
			
		try {
			UUID = vu.readUUID();
			if(UUID==null){
				vu.writeUUID();
				UUID = vu.readUUID();
			}
		} catch (IOException e1) {
			UUID = "$e96ed6d4-a6af-11e0-be42-00188b8f4058";	
		}
		try {
		    UUID = "$" + vu.readUUID();
		} catch (IOException e) {
				UUID = "$e96ed6d4-a6af-11e0-be42-00188b8f4058";	
		}
		
		
		if(!checkAbuseValue){
			// Three operator names are replaced by the codes "1", "2" and "4"; any other name is
			// sent URL-encoded as it is.
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String vendor = tm.getNetworkOperatorName();
			if(vendor.equals("SKTelecom")){
				vendor = "1";
			}else if(vendor.equals("olleh")){
				vendor ="2";
			}else if(vendor.equals("LG U+")){
				vendor ="4";
			}
			// The UUID follows the slot with no separator: slot "s1" and UUID "$abc" give
			// "/s1$abc?xml=vast&cat2=...". ads_no and addQuery are appended unencoded.
			String xmlDoc = server_url + media +"/"+slot +UUID+"?xml="+_CALLTYPE_+"&cat2="+cate2+ads_no+addQuery+"&vendor="+Uri.encode(vendor)
					+"&osv="+android.os.Build.VERSION.RELEASE+"&device="+Uri.encode(android.os.Build.MODEL)+"&ac=10";
			// A new WebView is made for each play; sendImpressionCheck configures it later, during
			// playback.
			webView = new WebView(mContext);

			// request_flag is 1 only after rePlay, which skips the request and reuses every field
			// parsed for the previous play.
			if(request_flag == 0){
						vasttype = new zenlero_vastParser(null, xmlDoc, 3000);
						// An empty ad list, or a first ad id of "-1", is reported as HAS_NO_ADS.
						if(vasttype.getAdsNo().size()!=0 && !vasttype.getAdsNo().get(0).equals("-1")){
							boolean checkFreq = checkFrequency();
							if(checkFreq){
								// This can advance adCount, so every read below uses the ad that
								// was chosen, not necessarily the first.
								checkCreativeFile();
								if(noAdsFile){
									dbluListener.onFinished("HAS_NO_ADS");									
								}else{
								media_imp_url =  vasttype.getImpressionTrackerUrl().get(adCount);
								media_ext_url = vasttype.getExtensionsETC().get(adCount);
								media_custom_tag = vasttype.getExtensionsETC().get(adCount);
								media_cre_url = vasttype.getMediaFileUrl().get(adCount);
								int countNum = media_cre_url.split("\\/").length;
								FileName = media_cre_url.split("\\/")[countNum-1];
								// "00:00:15.000" gives h=0, m=0, s=15 (the fraction is dropped),
								// so duration is 15000 ms; any other form is parsed directly as
								// milliseconds.
								String[] dur = vasttype.getDuration().get(adCount).split("\\:");
								if(dur.length==3){
									int h = Integer.parseInt(dur[0]);
									int m = Integer.parseInt(dur[1]);
									int s = Integer.parseInt(dur[2].split("\\.")[0]);
									duration = (h*60*60 + m*60 + s)*1000;	
								}else{
									duration = Integer.parseInt(vasttype.getDuration().get(adCount));
								}
								// Tracking types 2 to 6 fill start, first quartile, midpoint,
								// third quartile and end, which sendImpressionCheck fires by
								// playback second.
								media_start_url = vasttype.getTrackingByType(2).get(adCount);
								media_first_url = vasttype.getTrackingByType(3).get(adCount);
								media_mid_url = vasttype.getTrackingByType(4).get(adCount);
								media_third_url = vasttype.getTrackingByType(5).get(adCount);
								media_end_url = vasttype.getTrackingByType(6).get(adCount);
								endcard_imp = vasttype.getExtensionsImp().get(adCount);
								endcard_click = vasttype.getExtensionsClick().get(adCount);
								endcard_type = vasttype.getExtensionsClickType().get(adCount);														
								clickThrough = vasttype.getExtensionsClickThrough().get(adCount);
								extArray = media_ext_url.split("\\^");
								prerollviewEgg();
							}
							}else{
								dbluListener.onFinished("HAS_NO_ADS");							
							}
						}else{
							dbluListener.onFinished("HAS_NO_ADS");
						}

			}else{
				prerollviewEgg();
			}
		}

	}
	
	/**
	 * Frequency cap. freq fields are split on '|': field 0 selects the counter key, field 1 the
	 * type, field 3 the cap. For type "i" the counter is raised at request time; for type "c" it
	 * is only checked here and raised in clickEvent. For example, "c|i|x|3" with a stored 2 writes
	 * 3 and allows the ad; a stored 4 sends HAS_NO_ADS and returns false. When freq is null, true
	 * is returned with no check.
	 */
	private boolean checkFrequency(){
		boolean returnValue = true;
		freq = vasttype.getExtensionsFrequency().get(adCount);
		if(freq != null && freq !=""){
			String s = vasttype.getAdsNo().get(adCount);
			if(freq.split("\\|")[0].equals("c")){
				freqType ="c";
			}else{
					freqType = media;
			}

			String type = freq.split("\\|")[1];
			count = Integer.parseInt(freq.split("\\|")[3]);
			vf.deleteFile(_MEDIA_PATH_ + "/freq/", 1, "txt");

			if(type.equals("i")){
				try {
					String result = vf.readFreqFile(freqType, vasttype.getAdsNo().get(adCount),type);
					
					// An empty stored value is treated as a count of 1.
					if(result!=null&&!result.equals("")&&result!=""){
						
					current_count  = Integer.parseInt(result);	
					}else{
					current_count = 1;
					}
				} catch (IOException e1) {
					vf.writeFreqFile(freqType, vasttype.getAdsNo().get(adCount), type, "1");
					try {
						current_count = Integer.parseInt(vf.readFreqFile(freqType, vasttype.getAdsNo().get(adCount), type));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}


					}

				// A stored 0 is also let through and raised to 1.
				if(current_count == 0 || current_count <= count) {
						current_count++;
						vf.writeFreqFile(freqType, vasttype.getAdsNo().get(adCount), type,Integer.toString(current_count));
						returnValue = true;
					
				}else{
					dbluListener.onFinished("HAS_NO_ADS");
					returnValue = false;
				}
			}else if(type.equals("c")){


				try {
					String result = vf.readFreqFile(freqType, vasttype.getAdsNo().get(adCount),type);
					if(result!=null&&!result.equals("")&&result!=""){
					current_count  = Integer.parseInt(result);	
					}else{
					current_count = 1;
					}
				} catch (IOException e1) {
					
				}
				    // A failed read leaves current_count at its previous value for this
				    // comparison.
				    if(current_count <= count) {
						returnValue = true;
					}else{
						dbluListener.onFinished("HAS_NO_ADS");
						returnValue = false;
					}
			}
		}
		return returnValue;

	}
	
	/**
	 * Chooses the ad to play. When the current ad's creative is missing locally or its size
	 * differs, its download starts and the method recurses on the next ad; the loop runs at most
	 * once because of the breaks. With three ads, ad 0 missing and ad 1 present: ad 0 is
	 * downloaded, adCount becomes 1, and the recursion sets noAdsFile to false. When the last ad
	 * is also missing, noAdsFile is true.
	 */
	private void checkCreativeFile(){
		int countNum = vasttype.getMediaFileUrl().get(adCount).split("\\/").length;
		FileName = vasttype.getMediaFileUrl().get(adCount).split("\\/")[countNum-1];
		boolean exist_file = creativeFind(vasttype.getMediaFileUrl().get(adCount), FileName);
		if(exist_file){
			noAdsFile = false;
		}
		// Download the missing creative and fall through to the next ad
		while(!exist_file && adCount < vasttype.getMediaFileUrl().size()){
			vf.creativeDownload(vasttype.getMediaFileUrl().get(adCount), FileName);
			if(adCount==vasttype.getMediaFileUrl().size()-1){
				noAdsFile = true;
				break;
			}
			adCount++;
			checkCreativeFile();
			break;
		}
				
	}
	/**
	 * Looks for emulator signs: a running service process containing "bluestack", or either
	 * manufacturer string. The manufacturer test sits inside the loop, so it only counts when at
	 * least one running service is listed. isAbuse is never reset, so after one hit every later
	 * call returns true.
	 */
	private boolean checkAbuse(){

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> listservice = am.getRunningServices(Integer.MAX_VALUE);
		for(int i=0; i<listservice.size(); i++){
			if(listservice.get(i).process.indexOf("bluestack")!=-1 || android.os.Build.MANUFACTURER.indexOf("Windroy") !=-1 || android.os.Build.MANUFACTURER.indexOf("Genymotion") !=-1){
				isAbuse = true; 
				dbluListener.onFinished("HAS_NO_ADS");
				break;
			}
		}
		return isAbuse;
	}

	/**
	 * Builds the view tree: w_main fills this layout and stacks the black w_lineback (which holds
	 * the SurfaceView) under frameCount, whose countdown text sits at the bottom left. It then
	 * readies the player and the surface, and starts a poller that posts a countdown update every
	 * 500 ms while playing.
	 */
	public void prerollviewEgg () {
		w_main = new FrameLayout(mContext);
		w_main.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
	
	    TV = new TextView(mContext);
	    TV.setTypeface(Typeface.MONOSPACE);
		
		FrameLayout.LayoutParams textView_layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textView_layout.gravity = Gravity.BOTTOM |Gravity.LEFT;
		textView_layout.setMargins(marginScale, marginScale, marginScale, marginScale);
		
		frameCount = new FrameLayout(mContext);
		frameCount.setLayoutParams(textView_layout);
		
		

		TV.setPaintFlags(TV.getPaintFlags() |  Paint.FAKE_BOLD_TEXT_FLAG);
		TV.setTextColor(Color.WHITE);
		TV.setLayoutParams(textView_layout);

		frameCount.addView(TV);
		
		w_lineback = new LinearLayout(mContext);
		w_lineback.setOrientation(LinearLayout.VERTICAL);
		w_lineback.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams lmParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		w_lineback.setBackgroundColor(Color.BLACK);
		lmParms.weight = 1;
		w_lineback.setLayoutParams(lmParms);
		w_lineback.setGravity(Gravity.CENTER);

		addView(w_main);
		w_main.addView(w_lineback);
		w_main.addView(frameCount);
		

		iPreview = new SurfaceView(mContext);
		LinearLayout.LayoutParams sParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		iPreview.setLayoutParams(sParms);
		iPreview.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {

			}

		});

		
		readyMediaPlayer();
		dbluListener.onAdsStart();
		w_lineback.addView(iPreview);
		// Before layout these are 0; readySurfaceview receives them but does not read its
		// arguments.
		mVideoWidth = iPreview.getWidth();
		mVideoHeight = iPreview.getHeight();
		readySurfaceview(mVideoWidth,mVideoHeight);
		w_lineback.setVisibility(View.VISIBLE);
		iPreview.setVisibility(View.VISIBLE);
		currentTimeThread = new Thread(new Runnable() {
			public void run(){
			try{
					// The loop only ends when wpreroll_stop interrupts the thread during sleep;
					// the resulting InterruptedException is caught below.
					while(true){
						if(mPlayer != null && mPlayer.isPlaying()){
							Message message = sHandler.obtainMessage();
							// Remaining whole seconds: duration 15000 and position 14200 give
							// 800/1000 = 0, so message 0 is sent once (webview_flag) and message 1
							// every other time.
							if(((duration - mPlayer.getCurrentPosition())/1000)==0&&webview_flag==0){
								webview_flag = 1;
								message.what = 0;
							}else{
							message.what = 1;
							}
							sHandler.sendMessage(message);
							}
							Thread.sleep(500);
						}
					}
			catch(Exception e){
				e.printStackTrace();
				}
			}
		});	
			if(currentTimeThread != null && currentTimeThread.isAlive() == false){
				currentTimeThread.start();
		}
	}
		 
	

	/**
	 * Marks the static isPayed flag and always returns true.
	 */
	private boolean payCheck () {
		if(!isPayed){
			isPayed = true;
		}
		return true;
	}

	
		
	/**
	 * Reuses the static player after a reset, or creates one, and registers this view for every
	 * callback; playback itself starts in onPrepared.
	 */
	private void readyMediaPlayer () {
		bVideo = false;
		bPrepared = false;
	
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		} else {
			mPlayer.reset();
		} // End of IF-ELSE
	
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setScreenOnWhilePlaying(true);
		mPlayer.setVolume(1, 1);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
	} // End of readyMediaPlayer
	
		private void readySurfaceview (int _w,int _h) {
			mHolder = iPreview.getHolder();
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Takes the major version from the release string ("4.4.2" gives 4): 4 and above
			// prepare at once, while older releases prepare in surfaceCreated.
			if ( Integer.parseInt(android.os.Build.VERSION.RELEASE.split("\\.")[0]) > 3) {
				prepareMP();
			}
			mHolder.addCallback(new SurfaceHolder.Callback() {
	
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Clearing the holder is what lets surfaceChanged know that the surface was
					// recreated and must be reattached.
					mHolder = null;
				}
	
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					if(iPreview.getVisibility() == View.VISIBLE ){
						isfirst = true;
						if ( Integer.parseInt(android.os.Build.VERSION.RELEASE.split("\\.")[0]) < 4) {
							prepareMP();
						}
						try {
							mPlayer.setDisplay(mHolder);
						} catch (Exception e) {
						}
					 }
					
	
				}
	
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					// Runs only after surfaceDestroyed; it reattaches the new surface and resumes
					// through restartAds.
					if (mHolder == null) {
						mHolder = iPreview.getHolder();
						mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						mPlayer.setDisplay(mHolder);
						restartAds();
					}
					
	
				}
	
			});
	
		} // End of readySurfaceview
	
		/**
		 * Prepares the local creative synchronously from a file descriptor; MediaPlayer allows the
		 * descriptor to be closed after setDataSource returns, which the try-with-resources does.
		 * onPrepared then starts playback. Any exception ends the ad with PLAYER_ERROR.
		 */
		private void prepareMP () {
		try {
						if (mPlayer != null) {
								File f = new File(_MEDIA_PATH_+"/" + FileName);
								try (FileInputStream inputStream = new FileInputStream(f)) {
									mPlayer.setDataSource(inputStream.getFD());
								}
								mPlayer.prepare();
							}
						impTimer = null;
						// Ticks every 900 ms for duration plus 5 s (15000 ms gives a 20000 ms
						// timer) and restarts itself on finish while mPlayer exists, so only
						// prerollEnding or removeAllview stop it.
						impTimer = new CountDownTimer(duration + 5000, 900){
							@Override
							public void onFinish() {
								if(mPlayer != null){
									impTimer.start();
								}
							}

							@Override
							public void onTick(long millisUntilFinished) {
								if(mPlayer != null && mPlayer.isPlaying()){
									sendImpressionCheck();
								}
							}
						};
						impTimer.start();
		}catch(Exception e){
			onEnd("PLAYER_ERROR");
		}
	} // End of prepareMP

	/**
	 * Starts only once the video size is known and the player is prepared, and never while it is
	 * already playing.
	 */
	private void playMP () {
		if(bVideo && bPrepared && !mPlayer.isPlaying()){
			try{
				if(mPlayer != null){
					mPlayer.start();
				}
			}catch(Exception e){
				
			}
		} // End of IF
	
	} // End of playMP

	// CallBack Method by MediaPlayer
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Any size report marks the video as present for playMP.
		bVideo = true;
		mWidth = width;
		mHeight = height;
	}

	// CallBack Method by MediaPlayer
	public void onPrepared(MediaPlayer mp) {
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		bPrepared = true;
		bVideo = true;
		// Playback begins as soon as preparation ends.
		if (mp != null) {
			mp.start();
		}
	}

	/**
	 * "00:01:30.5" gives 90000 and returns "90000"; a string without exactly three ':' parts
	 * returns "".
	 */
	private String calcOffset(String durationText){
		String offset = "";
		String[] dur = durationText.split("\\:");
		if(dur.length==3){
		int h = Integer.parseInt(dur[0]);
		int m = Integer.parseInt(dur[1]);
		int s = Integer.parseInt(dur[2].split("\\.")[0]);
		int total = (h*60*60 + m*60 + s)*1000;
			offset = String.valueOf(total);
		}
		return offset;
	}
	/**
	 * Truncates: 2999 ms gives 2.
	 */
	private int getTime(int millis)
	  {
	    return millis / 1000;
	  }	
	
	/**
	 * Pads single digits: 7 gives "07" and 12 gives "12".
	 */
	private String addZero(int n){
	    return (n < 10) ? "0" + String.valueOf(n) : String.valueOf(n);
	}
	 
	
	/**
	 * Adds an empty bottom-aligned row holding downLayout, plus skipLayout, on top of w_main.
	 */
	private void setVideoOnButtons(){
		FrameLayout buttonLayout = new FrameLayout(mContext);
		FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.gravity = Gravity.BOTTOM;
		buttonLayout.setLayoutParams(buttonLayoutParams);
		LinearLayout ll = new LinearLayout(mContext);
		LinearLayout.LayoutParams linearp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(linearp);
		downLayout = new LinearLayout(mContext);
		skipLayout = new LinearLayout(mContext);

		ll.addView(downLayout);
		buttonLayout.addView(ll);
		w_main.addView(buttonLayout);
		w_main.addView(skipLayout);
	
	}
	
	/**
	 * Fits the preview to the screen keeping the video's aspect. In portrait, a 1080 px wide
	 * screen and a 1280x720 video give 720*1080/1280 = 607 px of height; in landscape the width is
	 * scaled from the screen height instead. A zero video size keeps the full screen size.
	 */
	public void reArrangVideo() 
	{
		if( mContext != null)
		{
			ViewGroup.LayoutParams lp = iPreview.getLayoutParams();
			int screenW = getContext().getResources().getDisplayMetrics().widthPixels;
			int screenH = getContext().getResources().getDisplayMetrics().heightPixels;
	
			if( mPlayer != null )
			{
				videoWidth = mPlayer.getVideoWidth();
				videoHeight = mPlayer.getVideoHeight();
			}
			
			if( mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				lp.width = screenW;
				if( videoWidth > 0 )
				{
					screenH = (videoHeight * screenW / videoWidth);
				}
				lp.height = screenH;
			}
			else
			{
				if( videoHeight > 0 )
				{
					screenW = (videoWidth * screenH / videoHeight);
				}
				lp.width = screenW;
				lp.height = screenH;
			}
		}
	}

	// CallBack Method by MediaPlayer
	public void onCompletion(MediaPlayer mp) {
		if(endcard_imp_flag == 0){
			checkLogMeta(endcard_imp);
		}
		payCheck();

		iPreview.setVisibility(View.GONE);
		if(web != null){
			web.setVisibility(View.VISIBLE);
		}
		
		removeView(w_lineback);
		
		wpreroll_stop();
	}
	/**
	 * Restarts playback one second later on a background thread and cancels pauseTimer so that the
	 * 10 s auto-remove from pauseAds does not fire.
	 */
	public void restartAds(){
		Thread startThread = new Thread(new Runnable(){

			@Override
			public void run() {
			try{	
				Thread.sleep(1000);
				if(mPlayer != null){
					mPlayer.start();
					if(pauseTimer != null){
						pauseTimer.cancel();
					}
				}
			}catch(Exception e){
				
			}
			}
			
		});
		// startThread was just created and has not started, so this test is never true.
		if(startThread != null && startThread.isAlive() == true){
			startThread.interrupt();
		}
		startThread.start();
		
	}
	/**
	 * Pauses and starts a 10 s timer; if restartAds does not cancel it in time, onAdsRemove
	 * reports the ad as removed.
	 */
	public void pauseAds(){
		Log.i("#DEBUG#","vap pauseAds");
		if(mPlayer!=null && mPlayer.isPlaying()){
			pauseTimer = new CountDownTimer(10*1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
				@Override
				public void onFinish() {
					if(mPlayer!=null){
						onAdsRemove();						
					}
				}
			};
			pauseTimer.start();
			mPlayer.pause();
			Log.i("#DEBUG#","mplayer pause");
		}
	}


	public void callJavascript() {
	}

	/**
	 * Called on each impTimer tick while playing. The first call builds the hidden end card: the
	 * WebView gets JavaScript, the "Android" bridge and an EndCardPopup, and DownloadHtml starts
	 * scraping the store page. Later calls fire tracking by whole playback second; at 900 ms ticks
	 * every second is seen. For 15 s: start at 0, first quartile at 3, midpoint at 7, third
	 * quartile at 11 (45/4), end at 14. The else-if chain fires at most one ping per tick.
	 */
	private void sendImpressionCheck () {
			try{
					int currentDuration = 0;
					if(mPlayer.isPlaying()){
					if(mPlayer != null){
		
						currentDuration = getTime(mPlayer.getCurrentPosition());
					} // End of IF
						if((endcard_flag == 0)){
							endcard_flag = 1;
							if(extArray.length > 1){
								strPackageName = extArray[1];
							}else{
								strPackageName = "";
							}
							
							web = new FrameLayout(mContext);
							
			    			webView.getSettings().setJavaScriptEnabled(true);
			    			webView.addJavascriptInterface(new AndroidBridge(mContext), "Android");
			    			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			    			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			    			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			    			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			    			// Remote WebView debugging is turned on only for debuggable apps on
			    			// API 19 and above.
			    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			    				WebView.setWebContentsDebuggingEnabled(true);
			    				}
			    			webView.clearCache(true);
			    			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			    			webView.setWebViewClient(new EndCardPopup(strPackageName,endcard_type));
			    			webView.setWebChromeClient(new WebChromeClient());
			    			DH = new DownloadHtml(marketURL+strPackageName);
			    			// DH was just created and not yet executed, so it is never RUNNING
			    			// here.
			    			if (DH != null && DH.getStatus() == AsyncTask.Status.RUNNING) {
			    				DH.cancel(true);
			    				}
			    			DH.execute();
			    			
			    			FrameLayout.LayoutParams  webviewparams  = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			        		webviewparams.gravity = Gravity.CENTER;
			        		web.setLayoutParams(webviewparams);

							w_main.addView(web);
			    			web.addView(webView);							
			    			// Stays invisible until onCompletion makes the frame visible.
			    			web.setVisibility(View.INVISIBLE);
							
						}
						if(currentDuration==0&&start_flag == 0){
							start_flag = 1;
							checkLogMeta(media_imp_url);
							checkLogMeta(media_start_url);
						}else if(currentDuration==Math.floor((duration/1000)/4)&&first_flag == 0){
							first_flag = 1;
							checkLogMeta(media_first_url);
						}else if(currentDuration == Math.floor((duration/1000)/2)&&mid_flag == 0){
							mid_flag = 1;
							checkLogMeta(media_mid_url);
						}else if(currentDuration ==  Math.floor((duration/1000)*3/4)&&third_flag == 0){
							third_flag = 1;
							checkLogMeta(media_third_url);
						}else if(currentDuration == duration/1000 - 1 &&end_flag == 0){
							end_flag = 1;
							checkLogMeta(media_end_url);
						}
		
					}
		}catch (Exception e) {
			}
	}
	
	/**
	 * True only when the local file exists and its length equals the server Content-Length. The
	 * length is fetched on a thread that is joined at once, which keeps the network call off the
	 * calling thread but still blocks it. A name without a dot, such as "clip", throws on the [1]
	 * index and gives false.
	 */
	public boolean creativeFind(final String fileURL,String creName){
		try{
			String FileName;
			if(creName.split("\\.")[1].equals("mp4")){
				FileName = _MEDIA_PATH_+"/"+creName;
			}else{
				FileName = _MEDIA_PATH_+"/"+creName;
			}
			File file = new File(FileName);
			

			fileCheckThread = new Thread(new Runnable() {
		        public void run() {
		        	int webSize = 0;
		        	fileSize = 0;
		    		try { 
						URL url = new URL(fileURL);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						if(conn != null){
							conn.setConnectTimeout(2000);
							conn.setReadTimeout(2000);
							webSize = conn.getContentLength();
						}
						fileSize = webSize;
						
		    		}catch (Exception e) 
		    		{ 
		    				e.printStackTrace();
		    		} 
		        }
		    });
		    if(fileCheckThread != null && fileCheckThread.isAlive() == false){
		    	fileCheckThread.start(); 
				fileCheckThread.join();
			}


			// An unknown length (-1) never matches a file length, so the creative counts as
			// missing.
			if ( !file.exists() || file.length() != fileSize) {
				return false;
		      } else {
		    	  return true;
		      }
		}catch (InterruptedException e) { 
			return false;
		}catch(Exception e){
			return false;
		}
		
	}
	/**
	 * Sends each ping on its own impCheck thread, but only after media_imp_url has been parsed;
	 * track keeps only the latest thread for teardown to interrupt.
	 */
	private void checkLogMeta(final String tracking) {
		if(media_imp_url!=null){
		track = new impCheck(tracking);
		track.start();
		}
	}

	/**
	 * False only when neither the mobile nor the Wi-Fi network is connected; any exception, such
	 * as a null NetworkInfo, returns true.
	 */
	public boolean getCheckNetwordState() {
		 try {
		     ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		     NetworkInfo state_3g = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		     NetworkInfo state_wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		            
		                 if (! state_3g.isConnected() && ! state_wifi.isConnected()) { 
		        	 return false;
		         }else{
		        	 return true;
		         }
		 }catch(Exception e){
			 return true;
		 }
}
	
	/**
	 * Full teardown: stops the impression timer, clears w_main, interrupts the latest tracking
	 * thread, releases the player and reports ADS_COMPLETE.
	 */
	public void prerollEnding () {
		if(impTimer != null){ 
			impTimer.cancel();
		}
		if(w_main != null){
			w_main.removeAllViews();
		}
		if (track != null && track.isAlive()) {
			track.interrupt();
		}
		wpreroll_stop();
		dbluListener.onFinished("ADS_COMPLETE");
	}
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	// CallBack Method by MediaPlayer
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i("#DEBUG#", "onerror!");
		onAdsRemove();
		return false;
	}

	// CallBack Method by MediaPlayer
	public void onSeekComplete(MediaPlayer mp) {
	}

	// CallBack Method by MediaPlayer
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}

	public void wpreroll_pause(){
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}
	
	/**
	 * Does nothing, not even clear ads_no, when the player is already null; otherwise it stops the
	 * countdown poller and releases the shared player.
	 */
	public void wpreroll_stop() {
		try {
			if (mPlayer != null) {
				if(currentTimeThread != null && currentTimeThread.isAlive() == true){
					currentTimeThread.interrupt();
				}
				ads_no = "";
				mPlayer.reset();
				mPlayer.release();
				mPlayer = null;
			} // End of IF
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Like prerollEnding, but it clears this layout's own children and reports nothing to the
	 * listener.
	 */
	public void removeAllview() {
		if (impTimer != null) {
			impTimer.cancel();
		}
		if (w_main != null) {
			removeAllViews();
		}
		if (track != null && track.isAlive()) {
			track.interrupt();
		}
		wpreroll_stop();
	}
	/**
	 * Must be set before setPlay; checkAbuse, setPlay and the end paths call it without a null
	 * check.
	 */
	public void setDoubleuListener(zenlero_listener lisn) {
		dbluListener = lisn;
	}

	public void onEnd(String msg) {
		wpreroll_stop();
		dbluListener.onFinished(msg);
	}

	@Override
	public void onFinished(String msg) {
		dbluListener.onFinished(msg);
	}

	@Override
	public void onAdsStart() {
	}

	/**
	 * Tears everything down and zeroes every one-shot flag so the next setPlay starts with a fresh
	 * request, then forwards the click.
	 */
	@Override
	public void onBannerclick(String msg) {
		removeAllview();
		start_flag = 0;
		first_flag = 0;
		mid_flag = 0;
		third_flag = 0;
		end_flag = 0;
		endcard_flag = 0;
		webview_flag = 0;
		download_flag = 0;
		request_flag = 0;
		endcard_imp_flag = 0;
		cardTrack_flag = 0;
		dbluListener.onBannerclick(msg);
	}

	// Escapes a value for use inside a double-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// String.valueOf turns null into the text "null"; input a"b becomes a\"b.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Once the end-card page has loaded, calls that page's setter functions with the scraped store
	 * data: type1 sends five screenshots, type2 sends extArray[0] as an image, and type3 only sets
	 * the background to extArray[0].
	 */
	class EndCardPopup extends WebViewClient {		
		String strPackageName ="";
		String strEndCardType ="";
		EndCardPopup(String packageName, String endCardType) {
			this.strPackageName = packageName;
			this.strEndCardType = endCardType;
		}


		@Override
		public void onPageFinished(WebView webview, String paramUrl){	
			super.onPageFinished(webview, paramUrl);
			
				if(strEndCardType.equals("type1-1")){
					webView.loadUrl("javascript:"
						+"{setAppTitle(\""+escapeJs(appTitle)
						+ "\");"
						+"setAppIcon(\""+escapeJs(appIcon)
						+ "\");"
						+"setAppDescription(1,\""+escapeJs(appDescription1)
						+ "\");"
						+"setAppDescription(2,\""+escapeJs(appDescription2)
						+ "\");"
						+"setAppDescription(3,\""+escapeJs(appDescription3)
						+ "\");"
						+"setAppDescription(4,\""+escapeJs(appDescription4)
						+ "\");"
						+"setAppDescription(5,\""+escapeJs(appDescription5)
						+ "\");"
						+"setAppRate(\""+escapeJs(appRating)
						+ "\");"
						+"setAppPub(\""+escapeJs(appDeveloper)
						+ "\")};" 
						+"setAppInfoWriter(\""
						+ escapeJs(reviewsNum) +"\");"
					);
				}else if(strEndCardType.equals("type1-2")){
					webView.loadUrl("javascript:"
							+"{setAppTitle(\""+escapeJs(appTitle)
							+ "\");"
							+"setAppIcon(\""+escapeJs(appIcon)
							+ "\");"
							+"setAppDescription(1,\""+escapeJs(appDescription1)
							+ "\");"
							+"setAppDescription(2,\""+escapeJs(appDescription2)
							+ "\");"
							+"setAppDescription(3,\""+escapeJs(appDescription3)
							+ "\");"
							+"setAppDescription(4,\""+escapeJs(appDescription4)
							+ "\");"
							+"setAppDescription(5,\""+escapeJs(appDescription5)
							+ "\");"
							+"setAppRate(\""+escapeJs(appRating)
							+ "\");"
							+"setAppPub(\""+escapeJs(appDeveloper)
							+ "\")};" 
							+"setAppInfoWriter(\""
							+ escapeJs(reviewsNum) +"\");"
							);
				}else if(strEndCardType.equals("type2-1")){
					webView.loadUrl("javascript:"
						+"{setAppTitle(\""+escapeJs(appTitle)
						+ "\");"
						+"setAppIcon(\""+escapeJs(appIcon)
						+ "\");"
						+"setAppImage(\""+escapeJs(extArray[0])
						+ "\");"
						+"setAppRate(\""+escapeJs(appRating)
						+ "\");"
						+"setAppPub(\""+escapeJs(appDeveloper)
						+ "\")};" 
						+"setAppInfoWriter(\""
						+ escapeJs(reviewsNum) +"\");"
						);
				}else if(strEndCardType.equals("type2-2")){
					webView.loadUrl("javascript:"
						+"{setAppTitle(\""+escapeJs(appTitle)
						+ "\");"
						+"setAppIcon(\""+escapeJs(appIcon)
						+ "\");"
						+"setAppImage(\""+escapeJs(extArray[0])
						+ "\");"
						+"setAppRate(\""+escapeJs(appRating)
						+ "\");"
						+"setAppPub(\""+escapeJs(appDeveloper)
						+ "\")};" 
						+"setAppInfoWriter(\""
						+ escapeJs(reviewsNum) +"\");"
					);
				}else if(strEndCardType.equals("type3-1")){
					webView.loadUrl("javascript:setAppBackground(\""+escapeJs(extArray[0])
							+ "\")");
				}else if(strEndCardType.equals("type3-2")){
					webView.loadUrl("javascript:setAppBackground(\""+escapeJs(extArray[0])
							+ "\")");
				}
				}
		
		@Override
		public void onPageStarted(WebView webview, String paramUrl, Bitmap favicon) {
			super.onPageStarted(webview, paramUrl, favicon);
		}
		
		/**
		 * Always returns true, so the WebView never navigates on its own.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String paramUrl) {
			// Android 브릿지는 엔드카드 페이지에만 두고, 그 밖의 링크는 바깥 앱에서 연다.
			if(paramUrl.startsWith(endcardURL)){
				webview.loadUrl(paramUrl);
			}else{
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(paramUrl)));
			}
			return true;
		}
	}
	
	
	public void setWebviewEnable(boolean f){	
		_ISWEBVIEWOPEN = f;
	}
	
	/**
	 * Returns true for any package name.
	 */
	public boolean checkPackage(String packageName){
		return true;
		
	}


	
	/**
	 * Runs on the thread that called setPlay. Message 1 shows the remaining whole seconds followed
	 * by a fixed suffix character, message 0 does nothing, and nothing is updated once the player
	 * is released.
	 */
	class getMessageHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg == null){
				return;
			}
			if(mPlayer != null && TV.getVisibility() == View.VISIBLE){
				switch(msg.what){	
				case 0:
					
					break;
				case 1:
						TV.setText(((duration - mPlayer.getCurrentPosition())/1000)+"\ucd08");
					break;
				}
			}
		}
		
		
		
	}
	/**
	 * Resets flags and ads_no and forwards the event; the player and the views are left as they
	 * are.
	 */
	@Override
	public void onAdsRemove() {
			start_flag = 0;
			first_flag = 0;
			mid_flag = 0;
			third_flag = 0;
			end_flag = 0;
			endcard_flag = 0;
			webview_flag = 0;
			download_flag = 0;
			request_flag = 0;
			endcard_imp_flag = 0;
			cardTrack_flag = 0;
			ads_no = "";
			dbluListener.onAdsRemove();			

	}
	/**
	 * Fires one tracking GET; reading the response code makes the request go out, and the body is
	 * never read.
	 */
	class impCheck extends Thread {
		String tracking;
		
		impCheck(String param){
			tracking = param;
		}
		@Override
		public void run() {
			try { 
				URL url = new URL(tracking);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if(conn != null){
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(3000);
				//SET Cache
					conn.setUseCaches(false);
				//Set Request Type
					conn.setRequestMethod("GET");
					conn.getResponseCode();
					conn.disconnect();
				}
			}catch (Exception e) 
				{ 
						e.printStackTrace();
						Log.e("#DEBUG#", "Network_error");
				}
		}
	}
	 /**
	  * Exposed to the end-card page as "Android". JavaScript calls arrive on a WebView thread, so
	  * each method posts its work to the handler created with this view.
	  */
	 private class AndroidBridge {
		        Context thisContext;
		        
		        AndroidBridge(Context c){
		        	thisContext =c;
		        }
		        
		        @JavascriptInterface
				public void clickEvent() {
		            handler.post(new Runnable() {
						@Override
		                public void run() {
							// Always uses the "c" counter file, whatever type the rule has.
							if ((freq != null) && (freq != "")) {
										try {
											
											ads_no = vasttype.getAdsNo()
													.get(adCount);

											String result = vf.readFreqFile(freqType,vasttype
													.getAdsNo().get(adCount), "c");
											if (result != null && !result.equals("") && result != "") {
												current_count = Integer.parseInt(result);
												Log.i("#DEBUG#",
														"1 : current_count" + current_count);
											} else {
												current_count = 1;
											}
										} catch (IOException e1) {
											vf.writeFreqFile(freqType, vasttype
													.getAdsNo().get(adCount), "c",
													"1");
											try {
												current_count = Integer
														.parseInt(vf.readFreqFile(
																freqType,
																vasttype.getAdsNo().get(
																		adCount), "c"));
												Log.i("#DEBUG#",
														"2 : current_count"
																+ current_count);
											} catch (NumberFormatException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}

										}

										if (current_count == 0
												|| current_count <= count) {
											current_count++;
											vf.writeFreqFile(freqType, vasttype
													.getAdsNo().get(adCount), "c",
													Integer.toString(current_count));
											Log.i("#DEBUG#",
													"====================");
											Log.i("#DEBUG#",
													"count : "+count+",  current : "
													+ current_count);
											Log.i("#DEBUG#",
													"====================");

										}
									}
								
									PackageManager pm = thisContext
											.getPackageManager();

									try {
										// A scheme that java.net.URL does not know throws here, so
										// the target is treated as a deeplink.
										clickURL = new URL(clickThrough);
										protocolType = clickURL.getProtocol();
										Log.i("#DEBUG#", "protocol : http");
									} catch (Exception e) {
										protocolType = "deeplink";
										Log.i("#DEBUG#", "protocol : deeplink");
									}
									// http or https goes to ACTION_VIEW aimed at a fixed browser
									// package. Otherwise, when package extArray[1] is installed
									// the deeplink is opened; when it is not, the store listing
									// for that package is opened with clickThrough as its url
									// parameter and the preroll ends.
									if(endcard_type.equals("type1-1")||endcard_type.equals("type1-2")){										
											if (protocolType.equals("http")|| protocolType.equals("https")){
												if(cardTrack_flag == 0){
												checkLogMeta(endcard_click);
												cardTrack_flag = 1;
												}
												Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(clickThrough));
												i.setPackage("com.android.chrome");
												Bundle b = new Bundle();
												b.putBoolean("new_window", true);
												i.putExtras(b);
												mContext.startActivity(i);
												Log.i("#DEBUG#", "type1 :");
											} else {
												try {
													// getPackageInfo throws NameNotFoundException when
													// the package is not installed, which selects the
													// store fallback.
													pm.getPackageInfo(extArray[1],PackageManager.GET_ACTIVITIES);
													if(cardTrack_flag == 0){
													checkLogMeta(endcard_click);
													cardTrack_flag = 1;
													}
													Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(clickThrough));
													mContext.startActivity(i);

												} catch (PackageManager.NameNotFoundException e) {
													e.printStackTrace();
													Log.i("#DEBUG#",
															"type2\uc774\uba74\uc11c \uc571\uc124\uce58 \uc548\ub41c \uacbd\uc6b0\uc784!");
													if(cardTrack_flag == 0){
													checkLogMeta(endcard_click);
													cardTrack_flag = 1;
													}
											
													Log.i("#DEBUG#",
															"market://details?id="
																	+ extArray[1]);
													Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="
																+ extArray[1]+"&url="+clickThrough));
													mContext.startActivity(i);
													prerollEnding();
												}
											}
											
										
									}else if(endcard_type.equals("type2-1")||endcard_type.equals("type2-2")){
											if (protocolType.equals("http")|| protocolType.equals("https")){
												if(cardTrack_flag == 0){
												checkLogMeta(endcard_click);
												cardTrack_flag = 1;
												}
												Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(clickThrough));
												i.setPackage("com.android.chrome");
												Bundle b = new Bundle();
												b.putBoolean("new_window", true);
												i.putExtras(b);
												mContext.startActivity(i);
											
												Log.i("#DEBUG#", "type2 :");
											} else {
												try {
													pm.getPackageInfo(extArray[1],PackageManager.GET_ACTIVITIES);
													if(cardTrack_flag == 0){
														checkLogMeta(endcard_click);
														cardTrack_flag = 1;
														}
														Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(clickThrough));
														mContext.startActivity(i);

												} catch (PackageManager.NameNotFoundException e) {
													e.printStackTrace();
													Log.i("#DEBUG#",
															"type2\uc774\uba74\uc11c \uc571\uc124\uce58 \uc548\ub41c \uacbd\uc6b0\uc784!");
													if(cardTrack_flag == 0){
													checkLogMeta(endcard_click);
													cardTrack_flag = 1;
													}
											
													Log.i("#DEBUG#",
															"market://details?id="
																	+ extArray[1]);
													Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="
																+ extArray[1]+"&url="+clickThrough));
													mContext.startActivity(i);
													prerollEnding();
												}
											}
									}else if(endcard_type.equals("type3-1")||endcard_type.equals("type3-2")){
											if (protocolType.equals("http")|| protocolType.equals("https")){
												if(cardTrack_flag == 0){
												checkLogMeta(endcard_click);
												cardTrack_flag = 1;
												}
												Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(clickThrough));
												i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												i.setPackage("com.android.chrome");
												mContext.startActivity(i);
												Log.i("#DEBUG#", "type3 :");
											} else {
												try {
													pm.getPackageInfo(extArray[1],PackageManager.GET_ACTIVITIES);
													Log.i("#DEBUG#",
															"type3-2\uc774\uba74\uc11c \uc571\uc124\uce58\ub41c \uacbd\uc6b0\uc784!");
													if(cardTrack_flag == 0){
														checkLogMeta(endcard_click);
														cardTrack_flag = 1;
													}
													Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(clickThrough));
													mContext.startActivity(i);

												} catch (PackageManager.NameNotFoundException e) {
													e.printStackTrace();
													Log.i("#DEBUG#",
															"type3-2\uc774\uba74\uc11c \uc571\uc124\uce58 \uc548\ub41c \uacbd\uc6b0\uc784!");
													if(cardTrack_flag == 0){
													checkLogMeta(endcard_click);
													cardTrack_flag = 1;
													}
		
													Log.i("#DEBUG#",
															"market://details?id="
																	+ extArray[1]+ "&url="+clickThrough);
													Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="
																	+ extArray[1]+ "&url="+clickThrough));
													mContext.startActivity(i);
													prerollEnding();
												}
											}
							
									}else{
										// An unknown end-card type only ends the preroll.
										prerollEnding();
									}
									onBannerclick("endcard");
		                }
		            });
		        }
				@JavascriptInterface
				public void rePlay(){
					handler.post(new Runnable(){
						@Override
						public void run(){
							ads_no = "&ads_no="+vasttype.getAdsNo().get(adCount);
							webView.setVisibility(View.INVISIBLE);
							w_main.removeAllViews();
							removeView(w_main);
							
							request_flag = 1;
							endcard_imp_flag = 1;
							endcard_flag = 0;
							webview_flag = 0;
							download_flag = 0;
							setPlay ();
						}
					});

				}
				
		        @JavascriptInterface
				public void closeEndcard() {
		            handler.post(new Runnable() {
						@Override
		                public void run() {
		                	removeView(webView);
		                	removeView(web);
		                	start_flag = 0;
		                	first_flag = 0;
		                	mid_flag = 0;
		                	third_flag = 0;
		                	end_flag = 0;
		        			endcard_flag = 0;
		        			webview_flag = 0;
		        			download_flag = 0;
		        			request_flag = 0;
		        			endcard_imp_flag = 0;
		        			cardTrack_flag = 0;
		        			ads_no = "";
		        			
		        			prerollEnding();
		                }
		            });
		        }
		  }

	
	/**
	 * Scrapes the store page for the package. The connection is built on the UI thread, the fetch
	 * and CSS selection run in the background into the shared app fields, and onPostExecute loads
	 * the end-card page. That order lets onPageFinished inject data that is already filled in.
	 * Type3 reads nothing, and a parse failure is logged while the page is still loaded.
	 */
	class DownloadHtml extends AsyncTask<Integer, Integer, Integer> {
		 String html_url;
		 Connection con =null;
		 StringBuilder htmltxt = new StringBuilder();
			
		 DownloadHtml(String url){
			 this.html_url = url;
		 }
		
		@Override
		protected void onPreExecute() {
			con = Jsoup.connect(html_url);
			
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				webViewString = htmltxt.toString();
				
				doc = con.get();

				if(endcard_type.equals("type1-1")){
					appTitle = doc.select(".document-title div").text().trim();
					appIcon = doc.select(".details-info img.cover-image").attr("src");
					appDescription1 = doc.select(".full-screenshot").eq(0).attr("src");
					appDescription2 = doc.select(".full-screenshot").eq(1).attr("src");
					appDescription3 = doc.select(".full-screenshot").eq(2).attr("src");
					appDescription4 = doc.select(".full-screenshot").eq(3).attr("src");
					appDescription5 = doc.select(".full-screenshot").eq(4).attr("src");
					appDeveloper = doc.select(".document-subtitle").eq(0).select("span").text().trim();
					appRating = doc.select(".header-star-badge .stars-container .current-rating").attr("style");
					// A style such as "width: 84.5%;" splits on ':' into " 84.5%;", and removing
					// ';' leaves " 84.5%".
					appRating = appRating.split("\\:")[1];
					appRating = appRating.replaceAll("[;]", "");
					reviewsNum = doc.select(".reviews-num").text().trim();

					}else if(endcard_type.equals("type1-2")){
					appTitle = doc.select(".document-title div").text().trim();
					appIcon = doc.select(".details-info img.cover-image").attr("src");
					appDescription1 = doc.select(".full-screenshot").eq(0).attr("src");
					appDescription2 = doc.select(".full-screenshot").eq(1).attr("src");
					appDescription3 = doc.select(".full-screenshot").eq(2).attr("src");
					appDescription4 = doc.select(".full-screenshot").eq(3).attr("src");
					appDescription5 = doc.select(".full-screenshot").eq(4).attr("src");
					appDeveloper = doc.select(".document-subtitle").eq(0).select("span").text().trim();
					appRating = doc.select(".header-star-badge .stars-container .current-rating").attr("style");
					appRating = appRating.split("\\:")[1];
					appRating = appRating.replaceAll("[;]", "");
					reviewsNum = doc.select(".reviews-num").text().trim();
					
					}else if(endcard_type.equals("type2-1")){
					appTitle = doc.select(".document-title div").text().trim();
					appIcon = doc.select(".details-info img.cover-image").attr("src");
					appDeveloper = doc.select(".document-subtitle").eq(0).select("span").text().trim();
					appRating = doc.select(".header-star-badge .stars-container .current-rating").attr("style");
					appRating = appRating.split("\\:")[1];
					appRating = appRating.replaceAll("[;]", "");
					reviewsNum = doc.select(".reviews-num").text().trim();
					}else if(endcard_type.equals("type2-2")){
					appTitle = doc.select(".document-title div").text().trim();
					appIcon = doc.select(".details-info img.cover-image").attr("src");
					appDeveloper = doc.select(".document-subtitle").eq(0).select("span").text().trim();
					appRating = doc.select(".header-star-badge .stars-container .current-rating").attr("style");
					appRating = appRating.split("\\:")[1];
					appRating = appRating.replaceAll("[;]", "");
					reviewsNum = doc.select(".reviews-num").text().trim();

					}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("#DEBUG#","parse Error!!!!");
			}
			
				return null;
			
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			// The page path is the end-card type followed by index.html, with the package name as
			// a query parameter.
			webView.loadUrl(endcardURL+endcard_type+"/index.html"+"?package="+strPackageName);
		}
		
}

}
