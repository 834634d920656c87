package com.zentafen.taxi.ui;

import android.os.Environment;

import com.mapabc.mapapi.map.MapActivity;

import java.io.File;

/* skeleton, to be completed */
public class MainMapActivity extends MapActivity {

	/** 录音文件（AMR）路径 */
	public static String getRecordAmrFilePath() {
		return new File(Environment.getExternalStorageDirectory(), "calltaxi/voice/order.amr").getAbsolutePath();
	}
}
