/*
 * Reports whether external storage is currently in the mounted state.
 */
package com.zentafen.taxi.util;

import android.os.Environment;

public class FileUtil {
	//判断SDCard是否存在
	public static boolean sdCardIsAvailable(){
	  return Environment.getExternalStorageState().equals(
	    Environment.MEDIA_MOUNTED);  
	 }
}
