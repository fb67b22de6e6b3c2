/*
 * Caches ad creatives and frequency counters on external storage. setCreFile works on a background
 * thread: it gets a device UUID through zenlero_uuid, fetches a JSON advert list and passes each
 * advert's first source URL and its file name to creativeDownload. creativeDownload first prunes
 * mp4 files older than 15 days and makes sure a .nomedia file exists, then downloads on its own
 * thread only when the local copy is stale. writeFreqFile and readFreqFile keep one small text
 * value per type, ad number and control type. isInside keeps every file path these methods build
 * inside its own folder.
 */
package com.zenlero.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class zenlero_file {
	Context mContext;
	private String _FREQ_PATH_ = Environment.getExternalStorageDirectory()+"/zenlero/freq";
	String _MEDIA_PATH_=Environment.getExternalStorageDirectory().getAbsolutePath()+"/zenlero";
	String UUID ="";
	String server_url = "https://ads.example/cgi-bin/conad_sdk.fcgi/";
	String FileName ="";
	zenlero_uuid vu = new zenlero_uuid();
	
	/**
	 * Does all its work on a new thread and returns at once; any failure aborts the remaining
	 * adverts and is only printed.
	 */
	public void setCreFile(final String media,final String slot,final String cate2){
		Thread tr=new Thread(new Runnable() {
			public void run(){
				try {
					try {
					// A UUID is written when none can be read, then read again with a "$" prefix;
					// an IOException in either step falls back to a fixed value.
					UUID = vu.readUUID();
					if(UUID==null){
					vu.writeUUID();
					UUID=vu.readUUID();
					}
					}catch (IOException e){
						UUID = "$e96ed6d4-a6af-11e0-be42-00188b8f4058";	
					}
					try {
						UUID = "$"+vu.readUUID();
					} catch (IOException e){
						UUID = "$e96ed6d4-a6af-11e0-be42-00188b8f4058";
					}
					// Example: media "m1", slot "s1", cate2 "c" request server_url +
					// "m1/s1?xml=json&ac=10&cat2=c".
					URL url = new URL(server_url+media+"/"+slot+"?xml=json&ac=10"+"&cat2="+cate2);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					if(conn != null){
						conn.setConnectTimeout(3000);
						conn.setReadTimeout(3000);
						conn.setUseCaches(false);
						conn.setRequestMethod("GET");
						InputStream stream = conn.getInputStream();
						InputStreamReader isReader = new InputStreamReader(stream);
						BufferedReader br = new BufferedReader(isReader);
						StringBuilder sb = new StringBuilder();
						String sLine = "";
						while((sLine=br.readLine())!=null){
							sb.append(sLine);
						}
						br.close();
						conn.disconnect();
						JSONObject adsJson = new JSONObject(sb.toString());
						JSONArray adverts = adsJson.getJSONArray("adverts");
						for(int i=0;i<adverts.length();i++){
							// Each advert's "sources" is itself a JSON array stored as a string;
							// only its first entry's "value" URL is used.
							JSONArray sources = new JSONArray(adverts.getJSONObject(i).getString("sources"));
							int countNum = sources.getJSONObject(0).getString("value").split("\\/").length;
							FileName = sources.getJSONObject(0).getString("value").split("\\/")[countNum-1];
							creativeDownload(sources.getJSONObject(0).getString("value"),FileName);
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});tr.start();
	}
	
	public void creativeDownload(final String creativeURL, final String creativeName){
		// Pruning and the .nomedia check run on the calling thread; only the download itself moves
		// to the new thread.
		deleteFile(_MEDIA_PATH_,15,"mp4");
		createNoMediaFile(_MEDIA_PATH_);
		Thread tr=new Thread(new Runnable() {
			public void run(){
				try {
					long webDate = 0;
					int webSize = 0;
					File folder = new File(_MEDIA_PATH_);
					String FileNameOUT;
					URL url = new URL (creativeURL);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					if(conn!=null){
						conn.setConnectTimeout(2000);
						conn.setReadTimeout(2000);
						// A missing Last-Modified header gives 0 and an unknown length gives -1;
						// both feed the freshness check below.
						webDate=conn.getHeaderFieldDate("Last-Modified", 0);
						webSize=conn.getContentLength();
					}
					if(folder.isDirectory()!=true){
						folder.mkdirs();
						folder.createNewFile();
					}
					// A name with no '.' throws here, and the catch below abandons the download.
					if(creativeName.split("\\.")[1].equals("mp4")){
						FileNameOUT=_MEDIA_PATH_+"/"+creativeName;
					}else {
						FileNameOUT = _MEDIA_PATH_+"/"+creativeName;
					}
					File file = new File(FileNameOUT);
					// Rejects names that would resolve outside the media folder, such as
					// "../x.mp4".
					if(!isInside(folder, file)){
						throw new IOException("invalid creative name : "+creativeName);
					}
					long localDate = file.lastModified();
					long localSize = file.length();
					// download only when the local copy is missing, older or of a different size
					if(file.exists()==false||localDate<webDate||localSize!=webSize){
						// With an unknown length (-1) nothing is downloaded. Example: a 1000-byte
						// local copy against a 1200-byte server file triggers a new copy, fetched
						// through a second request made by url.openStream().
						if(webSize!=-1){
							OutputStream out = new FileOutputStream(file);
							InputStream inputStream = url.openStream();
							writeFile(inputStream, out);
							inputStream.close();
							out.close();
						}
					}
					if(conn != null){
						conn.disconnect();
					}
				} catch (Exception e) {
					Log.i("#DEBUG#", "ERROR ( creativeDownload ) : "+e.getMessage());
				}
			}
		});tr.start();
	}
	
	/**
	 * Compares canonical paths, so ".." is resolved first. The trailing separator stops a sibling
	 * folder such as "zenlero2" from matching "zenlero".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	/**
	 * Copies in 8 KB chunks and flushes but closes neither stream. Errors are logged and not
	 * rethrown, so the caller carries on as if the copy had finished.
	 */
	public void writeFile(InputStream is, OutputStream out) throws IOException {
		       byte[] buffer = new byte[8192];
		       int c;
		       try {
		        while ((c = is.read(buffer)) != -1) {
		            out.write(buffer, 0, c);
		        }
		        out.flush();
		      } catch(Exception e) {
		    	  Log.i("#DEBUG#", "파일을 쓸수가 없습니다. : "+e.getMessage());
		      }
	}
	
	public void deleteFile(String folderPath, int period, String extension)
	{
		// Removes files last modified before now minus period days whose name contains extension
		// anywhere. With period 15, a 16-day-old clip.mp4 is deleted and a 14-day-old one stays.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -period);
		long calDate = cal.getTimeInMillis();
		// listFiles returns null when the folder does not exist; the exception that follows in the
		// loop is caught and logged.
		File[] files = new File(folderPath).listFiles();
		try{
			for(int i=0; i<files.length; i++)
			{
				File file = files[i];
				long localDate = file.lastModified();
				if(localDate<calDate){
					if(file.getName().indexOf(extension)!=-1){
						Log.i("#DEBUG#", file.getName()+"file delete!!");
						file.delete();
					}
				}
			}
		}catch(Exception e){
			Log.i("#DEBUG#", "삭제 파일이 존재 하지 않습니다. : "+e.getMessage()); 
		}
	}
	
	public void createNoMediaFile(String myPath){
		File noMediaFile = new File(myPath,".nomedia");
		
		if(!noMediaFile.exists()){
		try {
		// If createNewFile fails, for example because the folder is missing, mkdirs makes .nomedia
		// as a directory, which also creates the missing parent folders.
		noMediaFile.createNewFile();
		} catch (IOException e) {
		noMediaFile.mkdirs();
		}
		}
	}
	
	public void writeFreqFile(String freqType,String adsNo,String controlType,String count){
		try{
			File folder = new File(_FREQ_PATH_);
			if(!folder.isDirectory()){
				folder.mkdirs();
				folder.createNewFile();
			}
			// One file per freqType, adsNo and controlType, e.g. "day_12_view.txt"; each write
			// replaces the stored count.
			File file = new File(_FREQ_PATH_+"/"+freqType+"_"+adsNo+"_"+controlType+".txt");
			if(!isInside(folder, file)){
				throw new IOException("invalid freq file name");
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(count.getBytes());
			fos.close();
		} catch(Exception e) {
			Log.i("#DEBUG#","Write 실패");
		}
	}
	
	public String readFreqFile(String freqType,String adsNo,String controlType) throws IOException{ 
		// Returns the file's first line, null if the file is empty, and "" on any failure such as
		// a missing file, so callers must treat both null and "" as no value.
		String getData = null;
		try {
			File file = new File(_FREQ_PATH_+"/"+freqType+"_"+adsNo+"_"+controlType+".txt");
			if(!isInside(new File(_FREQ_PATH_), file)){
				throw new IOException("invalid freq file name");
			}
			FileInputStream fis = new FileInputStream(file);
			if(fis != null){
				InputStreamReader tmp = new InputStreamReader(fis);
				BufferedReader reader = new BufferedReader(tmp);
				getData = reader.readLine();
				fis.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Log.i("#DEBUG#","Read 실패");
			getData="";
		}
		return getData;
	}
}
