package com.zentafen.ntp;

/* skeleton, to be completed */
public class NtpTime {
	public double getLocalClockOffset() {
		return 0;
	}
}
