/*
 * Serializable place record holding a city, an address text and a latitude/longitude pair in
 * degrees. Instances are mutable: copy overwrites all four fields from another entry and clearData
 * resets them, and both return this so calls can be chained. equals(POIEntry) decides sameness by
 * coordinates or by address, depending on whether a city is set.
 */
package com.zentafen.taxi.model;

import android.text.TextUtils;

import java.io.Serializable;

public class POIEntry implements Serializable {

	private static final long serialVersionUID = 6028600868274900045L;
	
    private String city;
    private String addr;
    private double latitude;
    private double longitude;
    
    public POIEntry() {
	}
    
    public POIEntry(POIEntry entry) {
    	copy(entry);
	}
    
    /**
     * Copies field by field; entry must be non-null.
     */
    public POIEntry copy(POIEntry entry) {
    	this.city = entry.city;
    	this.addr = entry.addr;
    	this.latitude = entry.latitude;
    	this.longitude = entry.longitude;
    	return this;
    }
    
    public POIEntry clearData() {
    	this.city = null;
    	this.addr = null;
    	this.latitude = 0;
    	this.longitude = 0;
    	return this;
    }
    
    
    @Override
	public String toString() {
    	return "POIEntry[city="+city+", addr="+addr+", latitude="+latitude+", longitude="+longitude+"]";
	}
    
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getAddr() {
        return addr;
    }
    public void setAddr(String addr) {
        this.addr = addr;
    }
    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
	
    /**
     * Overloads rather than overrides Object.equals, so collections ignore it. When both entries
     * have a city, coordinates are compared to six decimal places; when neither has one, addresses
     * are compared, and two null addresses are equal.
     */
    public boolean equals(POIEntry entry) {
    	boolean flag = true;
    	// Truncating to whole microdegrees means 31.2304567 and 31.2304569 both give 31230456, so
    	// they count as equal.
    	if(hasCity() && entry.hasCity()){
    		if(((long)(this.latitude * 1e6) != (long)(entry.latitude * 1e6))
        			|| ((long)(this.longitude * 1e6) != (long)(entry.longitude * 1e6))){
    			flag = false;
        	}
    	}else if(hasCity() || entry.hasCity()){
    		flag = false;
    	}else{
    		if(!TextUtils.equals(this.addr, entry.addr)){
    			flag = false;
    		}
    	}
    	return flag;
    }
    
    /**
     * An empty string counts the same as null here.
     */
    private boolean hasCity() {
    	return !TextUtils.isEmpty(this.city);
    }
}
