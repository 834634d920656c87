/*
 * Appends text as UTF-8 to a named file in the calltaxi folder at the root of external storage,
 * and creates the folder the first time.
 */
package com.zentafen.location;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 把日志追加写入外部存储 calltaxi 目录下的文件。
 */
public class FileService {
	private static final String DIR = "calltaxi";

	public FileService(Context context) {
	}

	/** 追加内容到文件末尾，目录和文件不存在时创建 */
	public void saveAppend2(String fileName, String content) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The true flag opens the file in append mode, so each call adds to the end of what
		// earlier calls wrote instead of replacing it.
		FileOutputStream out = new FileOutputStream(new File(dir, fileName), true);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			// This runs even when write throws, so the stream is closed and the exception still
			// reaches the caller.
			out.close();
		}
	}
}
