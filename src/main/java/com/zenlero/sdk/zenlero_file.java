package com.zenlero.sdk;

import android.content.Context;
import android.os.Build;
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
	
	public void setCreFile(String media,String slot,String cate2){
		final String m = media;
		final String s = slot;
		final String c = cate2;
		Thread tr=new Thread(new Runnable() {
			public void run(){
				try {
					try {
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
					URL url = new URL(server_url+m+"/"+s+"?xml=json&ac=10"+"&cat2="+c);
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
						String s = "";
						while((s=br.readLine())!=null){
							sb.append(s);
						}
						br.close();
						conn.disconnect();
						JSONObject jo = new JSONObject(sb.toString());
						JSONArray jo2 = new JSONArray(jo.getJSONArray("adverts").toString());
						for(int i=0;i<jo2.length();i++){
							JSONArray jo3 = new JSONArray(jo2.getJSONObject(i).getString("sources"));
							int countNum = jo3.getJSONObject(0).getString("value").toString().split("\\/").length;
							FileName = jo3.getJSONObject(0).getString("value").toString().split("\\/")[countNum-1];
							creativeDownload(jo3.getJSONObject(0).getString("value"),FileName);
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});tr.start();
	}
	
	public void creativeDownload(String creURL, String creName){
		final String creativeURL = creURL;
		final String creativeName = creName;
		deleteFile(_MEDIA_PATH_,15,"mp4");
		createNoMediaFile(_MEDIA_PATH_);
		Thread tr=new Thread(new Runnable() {
			public void run(){
				try {
					long webDate = 0;
					int webSize = 0;
					File folder1 = new File(_MEDIA_PATH_);
					String FileNameOUT;
					URL url = new URL (creativeURL);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					if(conn!=null){
						conn.setConnectTimeout(2000);
						conn.setReadTimeout(2000);
						webDate=conn.getHeaderFieldDate("Last-Modified", 0);
						webSize=conn.getContentLength();
					}
					if(folder1.isDirectory()!=true){
						folder1.mkdirs();
						folder1.createNewFile();
					}
					if(creativeName.split("\\.")[1].equals("mp4")){
						FileNameOUT=_MEDIA_PATH_+"/"+creativeName;
					}else {
						FileNameOUT = _MEDIA_PATH_+"/"+creativeName;
					}
					File file = new File(FileNameOUT);
					if(!isInside(folder1, file)){
						throw new IOException("invalid creative name : "+creativeName);
					}
					long localDate = file.lastModified();
					long localSize = file.length();
					// download only when the local copy is missing, older or of a different size
					if(file.exists()==false||localDate<webDate||localSize!=webSize){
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
	
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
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
	
	public void deleteFile(String _MEDIA_PATH_, int period, String mimeType)
	{
		final int thisPeriod = period;
		final String mediaPath = _MEDIA_PATH_;
		Calendar cal = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal.add(Calendar.DATE, -thisPeriod);
		cal2.add(Calendar.DATE, 0);
		long calDate = cal.getTimeInMillis();
		String FileaA = mediaPath;
		File fA = new File(FileaA);
		File[] filesA = fA.listFiles();
		try{
			for(int i=0; i<filesA.length; i++)
			{
				File file = filesA[i];
				long localDate = file.lastModified();
				if(localDate<calDate){
					if(file.getName().indexOf(mimeType)!=-1){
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
		File noMediaFile ;
		if (Build.VERSION.SDK_INT < 9) {
			noMediaFile = new File(myPath,".nomedia");
			}else{
			noMediaFile = new File(myPath,".nomedia");		
			}
		
		if(!noMediaFile.exists()){
		try {
		noMediaFile.createNewFile();
		} catch (IOException e) {
		noMediaFile.mkdirs();
		}
		}
	}
	
	public void writeFreqFile(String freqType,String adsNo,String controlType,String count){
		final String freq = freqType;
		final String ans = adsNo;
		final String con = controlType;
		final String coun = count;
		try{
			String FileNameOUT;
			FileNameOUT = _FREQ_PATH_;
			File folder1 = new File(FileNameOUT);
			if(!folder1.isDirectory()){
				folder1.mkdirs();
				folder1.createNewFile();
			}
			FileNameOUT = _FREQ_PATH_+"/"+freq+"_"+ans+"_"+con+".txt";
			File file = new File(FileNameOUT);
			if(!isInside(folder1, file)){
				throw new IOException("invalid freq file name");
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(coun.getBytes());
			fos.close();
		} catch(Exception e) {
			Log.i("#DEBUG#","Write 실패");
		}
	}
	
	public String readFreqFile(String freqType,String adsNo,String controlType) throws IOException{ 
		final String freq = freqType;
		final String ans = adsNo;
		final String con = controlType;
		String getData = null;
		try {
			String FileNameIN;
			FileNameIN = _FREQ_PATH_+"/"+freq+"_"+ans+"_"+con+".txt";
			File folder1 = new File(FileNameIN);
			if(!isInside(new File(_FREQ_PATH_), folder1)){
				throw new IOException("invalid freq file name");
			}
			FileInputStream fis = new FileInputStream(folder1);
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
