/*
 * A platform Location extended with a corrected flag, a type code and cell ids, all of which
 * appear in toString.
 */
package com.zentafen.location;

import android.location.Location;

/**
 * 带纠偏标记、定位类型和基站信息的定位结果。
 */
public class ZentafenLocation extends Location {

	private boolean corrected;
	private int type;
	private int lacId;
	private int cellId;

	public ZentafenLocation(String provider) {
		super(provider);
	}

	/**
	 * Copies the platform fix. The extra fields start at false and 0 until their setters are
	 * called.
	 */
	public ZentafenLocation(Location l) {
		super(l);
	}

	public boolean isCorrected() {
		return corrected;
	}

	public void setCorrected(boolean corrected) {
		this.corrected = corrected;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLacId(int lacId) {
		this.lacId = lacId;
	}

	public void setCellId(int cellId) {
		this.cellId = cellId;
	}

	@Override
	public String toString() {
		// Appends the extra fields after the platform's own text, so logs show whether a fix was
		// already corrected.
		return super.toString() + " corrected=" + corrected + " type=" + type
				+ " lac=" + lacId + " cell=" + cellId;
	}
}
