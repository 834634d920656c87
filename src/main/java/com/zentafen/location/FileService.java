package com.zentafen.location;

import android.content.Context;

/* skeleton, to be completed */
public class FileService {
	public FileService(Context context) {
	}

	public void saveAppend2(String fileName, String content) throws Exception {
	}
}
