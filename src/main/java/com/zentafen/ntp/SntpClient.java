package com.zentafen.ntp;

/* skeleton, to be completed */
public class SntpClient {
	public SntpClient(String host) {
	}

	public NtpTime sync() throws Exception {
		return new NtpTime();
	}
}
