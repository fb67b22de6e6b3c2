package com.zenlero.sdk;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

public class zenlero_uuid extends Activity {
	    /**
	     * The folder sits at the root of external storage, so both methods need storage access.
	     */
	    private String _MEDIA_PATH_ = Environment.getExternalStorageDirectory()+
	    								"/zenlero";
	    

	    
	    /** uuid 파일 생성 요청 메소드 */
	    public void writeUUID() throws IOException 
	    {	    	
	    	

	    	try{

				Log.i("#DEBUG#", "_MEDIA_PATH_ : " + _MEDIA_PATH_);
	    		/* File 을 생성할 경로를 만든다. */
	    		String FileName = _MEDIA_PATH_;
	    		
	    		/* 디렉토리가 없을경우 만들어준다. */
	    		File Folder = new File(FileName);
	    		if(!Folder.isDirectory()){
	    			Folder.mkdirs();
	    			Folder.createNewFile();
	    		}

	    		/* 파일명을 만든다. */
	    		FileName = _MEDIA_PATH_+"/wcorp.info";
	    		
	    		/* 파일을 객체화 한다. */
	    		File SaveFile = new File(FileName);
	    		
	    		/* 이미 파일이 있을경우 만들지 않는다. */
    			if(!SaveFile.exists()) {
    			
    				/* 파일 객체를 생성한다. */
    				FileOutputStream WriteFStream = new FileOutputStream(SaveFile);
    				
    				/*UUID 생성 후 문자열로 변환 */
    				String strUUID = UUID.randomUUID().toString();
    				// The UUID string is plain ASCII with no line break, so readUUID's single
    				// readLine returns all of it. The file is written only if it does not exist,
    				// so the ID stays the same across runs.
    				WriteFStream.write(strUUID.getBytes());
    				
    				/*파일 닫기 */
    				WriteFStream.close();
    				
    				Log.i("#DEBUG#","Write UUID");
    			}
	    		
	            
	    	}catch(Exception e){
	    		// Every failure is only logged, so a missing folder or file is not reported to the
	    		// caller.
	    		Log.i("#DEBUG#","Write 실패");
	    	}

	    }
	    
	    /** uuid 로드 메소드 */
	    public String readUUID() throws IOException 
	    {	    	
	    	// This stays null if the file is missing or cannot be read.
	    	String strUUID = null;
	    	
	    	try{
	    		
	    		/* 파일명과 경로를 만든다. */
	    		String FileName = _MEDIA_PATH_+"/wcorp.info";
	    		
	    		/* 파일을 객체화 한다. */
	    		File SaveFile = new File(FileName);
    			
		    		/* 파일 객체를 생성한다. */
		    		FileInputStream ReadFStream = new FileInputStream(SaveFile);

		            /* buffered reader 설정 */
		            if (ReadFStream != null) {
		            	
		            	/* 파일을 읽는다. */
		            	InputStreamReader isr = new InputStreamReader ( ReadFStream );
		            	BufferedReader buffreader = new BufferedReader ( isr );

		            	/* UUID 읽는다  */
		            	strUUID = buffreader.readLine ();
		            	ReadFStream.close();
		            }

	    	}catch(Exception e){
	    		Log.i("#DEBUG#","Read 실패");
	    	}
	    	return strUUID;
	    }
	    
	    @Override
	    protected void onResume() {
	        super.onResume();
	        // Cookie syncing runs only while the activity is in the foreground and is stopped
	        // again in onPause.
	        CookieSyncManager.getInstance().startSync();
	    }
	    
	    @Override
	    protected void onPause() {
	        super.onPause();
	        CookieSyncManager.getInstance().stopSync();
	    }
}
