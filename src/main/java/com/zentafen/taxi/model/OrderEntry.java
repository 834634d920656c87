/*
 * Serializable order record built from a server JSON object by parseJSON, with a nested driver
 * summary type of its own. parseJSON reads text fields with empty-string defaults and numeric
 * fields as int or long with a default of 0. A non-null "driver" object is handed to the nested
 * DriverEntry.parseJSON. toString prints the order with an inline driver summary.
 */
package com.zentafen.taxi.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderEntry implements Serializable {
	
	private static final long serialVersionUID = -593403600867125134L;
	private String id;
	/**
	 * Refers to the nested OrderEntry.DriverEntry, which inside this class shadows the
	 * same-package model DriverEntry.
	 */
	private DriverEntry driver;
	private int assess;
	private String start;
	private String dest;
	/**
	 * The three time fields keep the raw number from the JSON; no unit is applied here.
	 */
	private long createTime;
	private long startTime;
	private long endTime;
	private int type;
	private int status;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DriverEntry getDriver() {
		return driver;
	}

	public void setDriver(DriverEntry driver) {
		this.driver = driver;
	}

	public int getAssess() {
		return assess;
	}

	public void setAssess(int assess) {
		this.assess = assess;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	/**
	 * Returns null only for a null argument. All fields are read in order inside one try block, so
	 * a JSONException ends the parse early; for example, an "assess" of "good" leaves start and
	 * dest null and every later number 0.
	 */
	public static OrderEntry parseJSON(JSONObject obj) {
		OrderEntry entry = null;
		if (obj == null)
			return entry;
		entry = new OrderEntry();
		DriverEntry driver;
		try {
			entry.setId(obj.isNull("_id") ? "" : obj.getString("_id"));
			// driver stays null when the key is missing or JSON null.
			if (!obj.isNull("driver")){
				driver = DriverEntry.parseJSON(obj.getJSONObject("driver"));
				entry.setDriver(driver);
			}
			// getString runs first so an empty string gives 0 without calling getInt:
			// {"assess":"4"} gives 4 and {"assess":""} gives 0.
			if (!obj.isNull("assess")&&!TextUtils.isEmpty(obj.getString("assess"))){
				entry.setAssess(obj.getInt("assess"));
			}
			else
				entry.setAssess(0);
			entry.setStart(obj.isNull("start_description") ? "" : obj.getString("start_description"));
			entry.setDest(obj.isNull("dest_description") ? "" : obj.getString("dest_description"));
			if (!obj.isNull("create_time")&&!TextUtils.isEmpty(obj.getString("create_time"))){
				// getLong also accepts a numeric string, so "1500" and 1500 both give 1500.
				entry.setCreateTime(obj.getLong("create_time"));
			}
			else
				entry.setCreateTime(0);
			if (!obj.isNull("start_time")&&!TextUtils.isEmpty(obj.getString("start_time"))){
				entry.setStartTime(obj.getLong("start_time"));
			}
			else
				entry.setStartTime(0);
			if (!obj.isNull("end_time")&&!TextUtils.isEmpty(obj.getString("end_time"))){
				entry.setEndTime(obj.getLong("end_time"));
			}
			else
				entry.setEndTime(0);
			if (!obj.isNull("type")&&!TextUtils.isEmpty(obj.getString("type"))){
				entry.setType(obj.getInt("type"));
			}
			else
				entry.setType(0);
			if (!obj.isNull("status")&&!TextUtils.isEmpty(obj.getString("status"))){
				entry.setStatus(obj.getInt("status"));
			}
			else
				entry.setStatus(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entry;
	}

	@Override
	public String toString() {
		// Only the nested driver's id, name, cellphone, plate and company are printed.
		return "OrderEntry [id=" + id + ", driver=" + (driver == null ? "null" : "[id=" + driver.getId() + ", name=" + driver.getName() + ", cellphone=" 
				+ driver.getCellphone() + ", plate=" + driver.getPlate() + ", company" + driver.getCompany() + "]") 
				+ ", asses=" + assess + ", start=" + start + ", dest=" + dest + ", createTime=" + createTime
				+ ", startTime=" + startTime + ", endTime=" + endTime + ", type=" + type + ", status="
				+ status + "]";
	}

	/**
	 * 司机信息
	 */
	public static class DriverEntry implements Serializable {
		private static final long serialVersionUID = -1838583283383393545L;
		private String id;
		private String name;
		private String cellphone;
		private String plate;
		private String company;
		
		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getCellphone() {
			return cellphone;
		}
		
		public void setCellphone(String cellphone) {
			this.cellphone = cellphone;
		}
		
		public String getPlate() {
			return plate;
		}
		
		public void setPlate(String plate) {
			this.plate = plate;
		}
		
		public String getCompany() {
			return company;
		}
		
		public void setCompany(String company) {
			this.company = company;
		}

		/**
		 * Same contract as the outer parser: a null argument returns null, and missing or
		 * JSON-null keys become empty strings.
		 */
		public static DriverEntry parseJSON(JSONObject obj){
			DriverEntry entry = null;
			if (obj == null)
				return entry;
			entry = new DriverEntry();
			try {
				entry.setId(obj.isNull("_id") ? "" : obj.getString("_id"));
				entry.setName(obj.isNull("name") ? "" : obj.getString("name"));
				entry.setCellphone(obj.isNull("cellphone") ? "" : obj.getString("cellphone"));
				entry.setPlate(obj.isNull("plate") ? "" : obj.getString("plate"));
				entry.setCompany(obj.isNull("company") ? "" : obj.getString("company"));	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return entry;
		}
	}
}
