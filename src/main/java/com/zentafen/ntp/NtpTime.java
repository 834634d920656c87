package com.zentafen.ntp;

/**
 * 一次 SNTP 交换的四个时间（ms）：t0 请求发出，t1 服务器收到，t2 服务器发出，t3 应答收到。
 */
public class NtpTime {
	private long t0, t1, t2, t3;

	NtpTime(long t0, long t1, long t2, long t3) {
		this.t0 = t0;
		this.t1 = t1;
		this.t2 = t2;
		this.t3 = t3;
	}

	/** 本机时钟偏移（ms）：服务器时间 = 本机时间 + 偏移 */
	public double getLocalClockOffset() {
		return ((t1 - t0) + (t2 - t3)) / 2.0;
	}
}
