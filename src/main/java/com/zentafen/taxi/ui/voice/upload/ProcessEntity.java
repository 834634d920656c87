/*
 * A MultipartEntity that reports write progress: every constructor keeps a ProgressListner, and
 * writeTo routes the body through a CountingOutputStream that is given that listener. The upload
 * tasks compare the reported num with getContentLength to get a percentage.
 */
package com.zentafen.taxi.ui.voice.upload;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProcessEntity extends MultipartEntity {

	private ProgressListner listener;

	public ProcessEntity(final ProgressListner listener) {
		super();
		this.listener = listener;
	}

	public ProcessEntity(final HttpMultipartMode mode,
			final ProgressListner listener) {
		super(mode);
		this.listener = listener;
	}

	public ProcessEntity(HttpMultipartMode mode, final String boundary,
			final Charset charset, final ProgressListner listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	/**
	 * 重写writeTo方法,添加ProgressListner
	 */
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// The parent writes the same multipart bytes, but into the wrapper rather than the raw
		// stream, so the listener is passed along during the write.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}
}
