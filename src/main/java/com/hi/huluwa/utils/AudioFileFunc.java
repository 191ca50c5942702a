/*
 * Static helpers for a single AMR recording file, record.amr, kept in a baby folder on external
 * storage. Paths are built only when storage is mounted, and the checks report whether the file
 * exists, how large it is and whether it has content.
 */
package com.hi.huluwa.utils;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioFileFunc {
	public static final String AUDIO_AMR_FILENAME = "record.amr";
	public static final int AUDIO_SAMPLE_RATE = 44100;  //44.1KHz,普遍使用的频率
	public static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC; //录音输入源

	public static boolean isSdcardExist() {		
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns an empty string when storage is not mounted, otherwise the full path of record.amr
	 * inside the baby folder.
	 */
	public static String getUploadAMRFilePath() {
		String mAudioAMRPath = "";
		if(isSdcardExist()) {
			String fileBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();   
			mAudioAMRPath = fileBasePath + "/baby"+ "/" + AUDIO_AMR_FILENAME;
		}
		return mAudioAMRPath;
	}
	
	/**
	 * Ends with a slash so a file name can be appended directly; returns null when storage is not
	 * mounted.
	 */
	public static String getAMRDirectoryPath() {
		String fileBasePath = null;
		if(isSdcardExist()) {
			fileBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baby/";
		}
		return fileBasePath;
	}	
	
	/**
	 * Returns -1 for a missing file so it can be told apart from an existing empty file, which
	 * returns 0.
	 */
	public static long getFileSize(String filePath) {
		File mFile = new File(filePath);
		if (!mFile.exists()) {
			return -1;
		}
		return mFile.length();	
	}
	
	public static void deleteSoundFile() {
		File file = new File(getAMRDirectoryPath() + AUDIO_AMR_FILENAME );
		if (file.exists()) {
			file.delete();
		}
	}
	
    /**
     * The name is relative to the baby folder, and the size comes from available() on a freshly
     * opened stream. An existing file of size 0 is deleted and reported as false, and false is
     * also returned when storage is not mounted or the file is absent.
     */
    public static boolean isFileExistAndNotEmpty(String fileFullname) {
    	boolean bExist = false;
    	String state = android.os.Environment.getExternalStorageState();
    	if(android.os.Environment.MEDIA_MOUNTED.equals(state)){ 
    		File file = new File(getAMRDirectoryPath() + fileFullname);
            FileInputStream fis = null;  
            int size = 0;
            try {  
                fis = new FileInputStream(file);  
                size = fis.available();     
            } catch (FileNotFoundException e) {  
                e.printStackTrace();  
            } catch (IOException e) {  
                e.printStackTrace(); 
            } finally {  
                if(fis!=null){  
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }  
                }  
            }  
	
		    if (file.exists()) {
		    	if (size != 0) {
		    		bExist = true;
		    	} else {
		    		file.delete();
		    		bExist = false;
                }
	
		    } else {
		    	bExist = false;
		    }
    	}
    	return bExist;
    }

}
