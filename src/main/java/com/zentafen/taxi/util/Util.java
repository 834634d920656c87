/*
 * Static helpers for storage and network checks, straight-line distance between two points via
 * Location.distanceTo, text formatting of distances, minutes and timestamps, and recursive file
 * removal. getTimeInMinute turns a distance into a minute estimate and formats it with format2Str;
 * the other helpers stand alone.
 */
package com.zentafen.taxi.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	/**
	 * 判断外部SD是否存在
	 * 
	 * @return
	 */
	public static boolean isSDcardAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
	}

	/**
	 * judge if network avaliable
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetAvaliable(Context context) {
		// Returns true only when an active network exists, reports itself connected and is in
		// state CONNECTED; any exception yields false.
		try{
		ConnectivityManager con = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con != null) {
			NetworkInfo infos = con.getActiveNetworkInfo();
			if (infos != null && infos.isConnected()) {
				if (infos.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		}catch(Exception e){
			
		}
		return false;
	}

	/**
	 * 计算距离
	 * 
	 * @param longitude1
	 * @param latitude1
	 * @param longitude2
	 * @param latitude2
	 * @return 单位：千米
	 */
	public static double getDistanceInKiloMeter(double longitude1,
			double latitude1, double longitude2, double latitude2) {
		Location loc1 = new Location("gps");
		loc1.setLatitude(latitude1);
		loc1.setLongitude(longitude1);

		Location loc2 = new Location("gps");
		loc2.setLatitude(latitude2);
		loc2.setLongitude(longitude2);
		double distance = (loc1.distanceTo(loc2) / 1000.0f);
		// A zero result, as for two identical points, is reported as 0.1 km.
		if (distance <= 0) {
			//设置距离为100m
			distance = 0.1d;
		}
		return distance;
	}

	/**
	 * 计算距离
	 * 
	 * @param longitude1
	 * @param latitude1
	 * @param longitude2
	 * @param latitude2
	 * @return 单位：米，四舍五入
	 */
	public static double getDistanceInMeter(double longitude1, double latitude1,
			double longitude2, double latitude2) {
		Location loc1 = new Location("gps");
		loc1.setLatitude(latitude1);
		loc1.setLongitude(longitude1);

		Location loc2 = new Location("gps");
		loc2.setLatitude(latitude2);
		loc2.setLongitude(longitude2);
		double distance = loc1.distanceTo(loc2);
		// Math.rint rounds halves to the even neighbour, so 12.5 m gives 12.0.
		return Math.rint(distance);
	}

	public static String format2Str(double distance) {
		// Gives one decimal place and at least one integer digit, e.g. 14.2857 becomes "14.3"; the
		// separator follows the default locale.
		DecimalFormat df = new DecimalFormat("#0.0");
		return df.format(distance);
	}

	/**
	 * 计算时间
	 * 
	 * @param distance
	 * @return
	 */
	public static String getTimeInMinute(double distance) {
		// Dividing by 0.7 and then 0.3 is dividing by about 0.21, so 3.0 gives about 14.29, shown
		// as "14.3"; results up to 1, e.g. 0.48 from 0.1, become "1.0".
		double time = distance / 0.7f / 0.3f;
		if (time <= 1) {
			time = 1;
		}
		return Util.format2Str(time);
	}
	
	/**
	 * 删除文件
	 * @param file 文件
	 */
	public static void  DeleteFile(File file){
		// Removes regular files at any depth; directories are walked but are not deleted
		// themselves.
		if(file.isFile()){
			file.delete();	
		}else if(file.isDirectory()){
			File[] childFile = file.listFiles();
			for(File f:childFile){
				DeleteFile(f);
			}
		}
	}
	
	public static String formatTime(long timestamp){
		// Uses the default time zone and leaves out the year.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
		return format.format(new Date(timestamp));
	}
}
