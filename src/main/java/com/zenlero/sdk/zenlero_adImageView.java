/*
 * Requests an ad description from the server, parses it with zenlero_vastParser and shows the ad
 * as a full-size image with a close button in one corner. setImagePopup builds the request URL
 * from media, slot, cate2 and ads_no and takes the impression, click and creative URLs from the
 * parsed result. imageViewEgg then builds the views, fires the impression tracker on its own
 * thread and downloads the image with an AsyncTask. A tap on the image reports onBannerclick and
 * opens the click URL, while the close button only removes the views. Start, finish and click
 * events are relayed to dbluListener, the host listener.
 */
package com.zenlero.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class zenlero_adImageView extends LinearLayout implements zenlero_listener {
	
	SurfaceHolder mHolder;
	SurfaceView iPreview;
	zenlero_listener dbluListener;
	ProgressBar progress;
	String progressTime;
	String duration;
	int cnt=0;
	public FrameLayout w_main;
	public FrameLayout web;
	/**
	 * Static, so the flag is shared by every instance of this view; setImagePopup clears it and
	 * payCheck sets it.
	 */
	private static Boolean isPayed =false;
	ArrayList<String[]> prerollList;
	int mVideoWidth;
	int mVideoHeight;
	int mWidth;
	int mHeight;
	zenlero_vastParser vasttype;
	ImageView popup;
	Display thisDisplay;
	private int response_code;
	int videoWidth;
	int videoHeight;
	String[] extArray = {};
	boolean useDownBtn = false;
	boolean useDebugMode = false;
	int skipBtnPosition = 0;
	TextView skipMessage;
	int start_flag=0;
	int first_flag=0;
	int skip_flag=0;
	int mid_flag=0;
	int third_flag=0;
	int end_flag=0;
	int endcard_flag=0;//endcard reload
	int progress_flag=0;
	
	int replay_flag=0;
	int icon_cnt = 0; //icon event
	
	boolean isfirst = false; //onfinish call
	
	String conurl;
	
	public String _CALLTYPE_="vast";//<<action.srv?xml=vast,mp4
	//다음광고 처리를 위한 목적
    public String ads_no = ""; //광고 번호 초기화.
    /**
     * Used as pixel margins on all four sides of the close-button frame built in imageViewEgg.
     */
    int marginScale = 25;
	    
	public zenlero_adImageView(Context context) {
		super(context);
		mContext=context;
		// Read once here; imageViewEgg doubles the close-button size when this is above 320.
		dpi = mContext.getResources().getDisplayMetrics().densityDpi;
	}
	
	public zenlero_adImageView(Context context,AttributeSet attr) {
		super(context,attr);
		mAttr = attr;
		mContext = context;
		dpi = mContext.getResources().getDisplayMetrics().densityDpi;
	}
	
	public void setMargin(int margin){
		marginScale = margin;
	}
	
	private AttributeSet mAttr;

	
	String media= "";//<< raw데이터 추출
	String slot = "";//<< raw데이터 추출
	String cate1="";//<<사용자 설정 정보 필요
	String cate2="";//<<사용자 설정 정보 필요
	String bjid = "";//<<광고비정산을 위한 상품고유번호.
		
	public void setMedia(String media_data){
		this.media = media_data;
	}
	
	public void setSlot(String slot_data){
		this.slot = slot_data;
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
	
	public void setBJid(String bjdata){
		this.bjid = bjdata;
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
	
	int skipScale = 5;
	/**
	 * Writes skipButtonScale, the value that sizes the close button in imageViewEgg.
	 */
	public void setSkipScale(int sc){
		this.skipButtonScale = sc;
	}
	int downScale = 5;
	public void setDownScale(int dc){
		this.downButtonScale = dc;
	}
	/**
	 * The close button is drawn at the bitmap's size times this value divided by 5, so the default
	 * 5 keeps the asset's own size and 10 doubles it.
	 */
	double skipButtonScale = 5;
	double getSkipScale(){
		return this.skipButtonScale;
	}
	double downButtonScale = 5;
	double getDownScale(){
		return this.downButtonScale;
	}
	
	boolean hasDown = false;
	boolean hasFacebook = false;
	boolean hasTwitter = false;
	boolean hasMap = false;
	boolean hasCall = false;
	boolean hasSkip = false;
	boolean hasEvent = false;
	
	int dpi;

	public void setImagePopup() {
		isPayed = false;
		// Example: media "m1", slot "s1", cate2 "c" and an empty ads_no give server_url +
		// "m1/s1?xml=vast&cat2=c". ads_no is appended verbatim with no separator, so any parameter
		// it adds must start with its own '&'.
		String ad_url=server_url+media+"/"+slot+"?xml="+_CALLTYPE_+"&cat2="+cate2+ads_no;
		
		vasttype=new zenlero_vastParser(null,ad_url,3000);
        // Only the first entry of each parsed list is used. A first ad number other than "-1"
        // shows the ad; with "-1", HAS_NO_ADS is reported only when getNoAds() is false, and
        // nothing is reported otherwise.
        if(!vasttype.getAdsNo().get(0).equals("-1")){
        	//일반시청 url 분기.
			media_imp_url=vasttype.getImpressionTrackerUrl().get(0);
			media_click_url = vasttype.getExtensionsClick().get(0);
			media_cre_url = vasttype.getMediaFileUrl().get(0);
			
           	imageViewEgg();
           	
        }else if(!vasttype.getNoAds()){
        	onFinished("HAS_NO_ADS");
        	
        }
        
	}
	
	Context _this;
	String UUID;
	public void imageViewEgg() {
		
			// w_main fills this view and stacks the image and the close-button frame; web wraps
			// its content, is inset by marginScale and is pinned to the right edge.
			w_main =new FrameLayout(mContext);
			w_main.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			web =new FrameLayout(mContext);
			FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.setMargins(marginScale, marginScale, marginScale, marginScale);
			buttonLayoutParams.gravity = Gravity.FILL_VERTICAL | Gravity.RIGHT;
			web.setLayoutParams(buttonLayoutParams);
			try {
			InputStream closeStream = mContext.getAssets().open("closebtn.png");
			Bitmap closeBitmap = BitmapFactory.decodeStream(closeStream);
			closeStream.close();
		    ImageView closeButton=new ImageView(mContext); 
		    closeButton.setImageBitmap(closeBitmap);
		    closeButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	// Closing removes every child of this view but sends no listener callback.
		    	zenlero_adImageView.this.removeAllViews();
		    	
		    }
		  });
		    LinearLayout.LayoutParams  lmParm2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    // Example: a 40-pixel-wide asset with skipButtonScale 5 stays 40 at 320 dpi or below
		    // and becomes 80 above it. The cast truncates before doubling, so 45 pixels at scale 3
		    // gives 27, then 54.
		    if(dpi<=240){
		    	lmParm2.width = (int) (closeBitmap.getWidth()*(skipButtonScale/5));
				lmParm2.height = (int) (closeBitmap.getHeight()*(skipButtonScale/5));
		    }else if(dpi<=320){
		    	lmParm2.width = (int) (closeBitmap.getWidth()*(skipButtonScale/5));
		    	lmParm2.height = (int) (closeBitmap.getHeight()*(skipButtonScale/5));
		    }else{
		    	lmParm2.width = (int) (closeBitmap.getWidth()*(skipButtonScale/5))*2;
		    	lmParm2.height = (int) (closeBitmap.getHeight()*(skipButtonScale/5))*2;
		    }
		    closeButton.setLayoutParams(lmParm2);
		    web.addView(closeButton);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			LinearLayout.LayoutParams lmParms =new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popup = new ImageView(mContext);
			popup.setLayoutParams(lmParms);
			popup.setScaleType(ImageView.ScaleType.FIT_XY);
			// popup is added before web so that the close button draws above the image in the
			// FrameLayout.
			this.addView(w_main);
			w_main.addView(popup);
			w_main.addView(web);
			DownloadImage DI = new DownloadImage();
			// The impression tracker fires as soon as the views are built, before the image has
			// loaded.
			checkLogMeta(media_imp_url);
			DI.execute(media_cre_url);
			// execute returns at once, so onAdsStart runs while the download is still in progress;
			// dbluListener must already be set through setDoubleuListener.
			dbluListener.onAdsStart();
	}
	
	
	/**
	 * Fetches the creative off the main thread and installs it on the main thread in
	 * onPostExecute.
	 */
	class DownloadImage extends AsyncTask<String, Integer, Bitmap> {
		
		@Override
	    protected Bitmap doInBackground(String... urls) {
	    	Bitmap bm = null;
	        
	        // Each URL overwrites bm, so only the last bitmap is returned; imageViewEgg passes
	        // exactly one URL.
	        for (String url : urls) {
	        	Log.i("#DEBUG#", "image url : " + url);
	        	bm = downloadImage(url);
	        }
	        return bm;
	    } 

	    protected void onPostExecute(Bitmap result) {    	  
	    	Log.i("#DEBUG#", "imageDownlaod complete");
	    	// result is null when the download failed, which leaves the image blank but still
	    	// gives it a click handler.
	    	popup.setImageBitmap(result);
	    	// The click handler is attached only after the download finishes, so taps before then
	    	// do nothing.
	    	popup.setOnClickListener(new OnClickListener() {
	    		@Override
		    	public void onClick(View v) {
	    			// onBannerclick removes the views and stops the tracker before the click URL
	    			// is opened.
	    			onBannerclick("banner");
	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(media_click_url));
	    			mContext.startActivity(intent);
		    	}
		    });
	    }

	    private Bitmap downloadImage(String URL_str) {
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        // Asks the decoder for a subsampled bitmap to use less memory; the decoder may round
	        // the factor down to a power of two.
	        options.inSampleSize = 3;
	        Bitmap bitmap = null;
	        
	        try {
	        	InputStream imageStream = getHttpConnection(URL_str); 
	        	bitmap = BitmapFactory.decodeStream(imageStream, null, options);
	        	// no stream when the server did not answer 200
	        	if (imageStream != null) {
	        		imageStream.close();
	        	}
	            
	        } catch (IOException e) {
	            e.printStackTrace();
	         }
	        return bitmap;
	    }
	    private InputStream getHttpConnection(String urlString) 
			    throws IOException {
			   InputStream stream = null;
			   // A malformed URL throws here, outside the try, and reaches downloadImage's catch,
			   // which returns a null bitmap.
			   URL url = new URL(urlString);
			   URLConnection connection = url.openConnection();
			  
			   try {
			    HttpURLConnection httpConnection = (HttpURLConnection) connection;
			    httpConnection.setRequestMethod("GET");
			    httpConnection.connect();
			  
			    // Any status other than 200, and any exception while connecting, leaves stream
			    // null.
			    if (httpConnection.getResponseCode() ==HttpURLConnection.HTTP_OK) {
			    	Log.i("#DEBUG#", "Start STREAM");
			    	stream = httpConnection.getInputStream();
			    	Log.i("#DEBUG#", "End STREAM");
			    }
			    Log.i("#DEBUG#", "End if");
			   } catch (Exception ex) {
			    ex.printStackTrace();
			   }
			   return stream;
			  }
	  }
	
	/**
	 * Always returns true; its only effect is setting the shared isPayed flag.
	 */
	private boolean  payCheck(){
		if(!isPayed){
			isPayed = true;
		}
		return true;
	}
	
	
	public void onCompletion(MediaPlayer mp) {
		payCheck();//정산체크
		// Shows the close-button frame once playback completes.
		if(web!=null)web.setVisibility(View.VISIBLE);
	}
	
	
	String tURL = "";
	
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
	/**
	 * Guards on media_imp_url rather than on the tracking argument, though imageViewEgg passes
	 * that same value. Only one tracker thread is held in track, and a previous one still running
	 * is interrupted before a new one starts.
	 */
	private void checkLogMeta(String tracking) {	
		if(media_imp_url!=null){
			if(track!=null&&track.isAlive()) track.interrupt();
			track = new impCheck(tracking);
			track.start();
		}
	}
	
	/**
	 * Sends one GET to a tracking URL on its own thread; getResponseCode forces the request and
	 * the body is ignored. 3-second connect and read timeouts bound the wait, and failures are
	 * only logged.
	 */
	class impCheck extends Thread{
		String tracking;
		impCheck(String param){
			tracking=param;
		}
		public void run(){
			try{
				URL url = new URL(tracking);
				Log.e("#DEBUG#","trackingURL = "+url);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if(conn != null){
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(3000);
					conn.setUseCaches(false);
					conn.setRequestMethod("GET");
					conn.getResponseCode();
					conn.disconnect();
				}
			}catch(Exception e){
				e.printStackTrace();
				Log.e("#DEBUG#","Network_error");
			}
		}
	}
	impCheck track;
	/**
	 * Clears the ad views, interrupts any running tracker and reports ADS_COMPLETE to the host
	 * listener.
	 */
	public void prerollEnding(){
		
		if(w_main!=null){
			w_main.removeAllViews();
		}
		if(track!=null&&track.isAlive()) track.interrupt();
		dbluListener.onFinished("ADS_COMPLETE");
	}
	
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	public void onSeekComplete(MediaPlayer mp) {
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}
	
	/**
	 * Does the same clean-up as prerollEnding but does not notify the listener.
	 */
	public void removeAllview(){
		if(w_main!=null){
			w_main.removeAllViews();
		}
		if(track!=null&&track.isAlive()) track.interrupt();
	}
	
	/**
	 * Must be called before setImagePopup: imageViewEgg, onFinished, onEnd and onBannerclick all
	 * call dbluListener without a null check.
	 */
	public void setDoubleuListener(zenlero_listener lisn){
		dbluListener = lisn;
	}
	
	public void onEnd(String msg) {
		Log.e("#DEBUG#","onEnd()");
		dbluListener.onFinished(msg);
	}
	
	String server_url = "https://203.0.113.10/cgi-bin/conad_vw.fcgi/";
	String marketURL = "https://play.google.com/store/apps/details?id=";
	String appIcon;
	String appTitle;
	String appDeveloper;
	String appRating;
	String appDescription1 , appDescription2, appDescription3, appDescription4, appDescription5, appDescription6;
	String reviewsNum;
	String media_custom_tag;
	String media_imp_url;
	String media_start_url;
	String media_first_url;
	String media_mid_url;
	String media_third_url;
	String media_end_url;
	
	String media_click_url;
	String media_ext_url;
	String endcard_type;
	String endcard_imp;
	String endcard_click;
	String media_cre_url;

	Context mContext;

	@Override
	public void onBannerclick(String msg) {
		removeAllview();
		dbluListener.onBannerclick(msg);
	}

	@Override
	public void onAdsStart() {
		
	}

	@Override
	public void onFinished(String msg) {
		dbluListener.onFinished(msg);
		Log.e("#DEBUG#","onFinished()");
	}
	
	@Override
	public void onAdsRemove() {

	}
}
