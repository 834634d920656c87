/*
 * Wraps an output stream and reports the running total of bytes written to a ProgressListner after
 * every write.
 */
package com.zentafen.taxi.ui.voice.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 统计已写出的字节数，每次写出后把累计值报告给 ProgressListner。
 */
public class CountingOutputStream extends FilterOutputStream {

	private final ProgressListner listener;
	private long transferred;

	public CountingOutputStream(OutputStream out, ProgressListner listener) {
		super(out);
		this.listener = listener;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// The total grows only after the wrapped write returns, so a write that throws is not
		// counted. The listener receives the cumulative count, not len.
		transferred += len;
		listener.transferred(transferred);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		transferred++;
		listener.transferred(transferred);
	}
}
