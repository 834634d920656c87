/*
 * Serializable holder for a driver's profile, filled from a JSON object by parseJSON and printed
 * by toString. All seven fields are Strings, and parseJSON maps one JSON key to each field,
 * turning a missing or JSON-null key into an empty string.
 */
package com.zentafen.taxi.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverEntry implements Serializable {

	private static final long serialVersionUID = 1598550748528388701L;

	private String head;

	private String name;

	private String company;

	private String serviceTimes;

	/**
	 * Filled from the JSON key per_assess, not from a key named assess.
	 */
	private String assess;

	private String sign;

	private String cellphone;

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getServiceTimes() {
		return serviceTimes;
	}

	public void setServiceTimes(String serviceTimes) {
		this.serviceTimes = serviceTimes;
	}

	public String getAssess() {
		return assess;
	}

	public void setAssess(String assess) {
		this.assess = assess;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	/**
	 * Returns null only for a null argument; otherwise it always returns an entry. For example
	 * {"name":"x","service_times":12} gives name "x", serviceTimes "12" and the other five fields
	 * "". If getString throws, the trace is printed and the entry is returned with the fields set
	 * so far, later ones left null.
	 */
	public static DriverEntry parseJSON(JSONObject obj) {
		DriverEntry entry = null;
		if (obj == null)
			return entry;
		entry = new DriverEntry();
		try {
			entry.setAssess(obj.isNull("per_assess") ? "" : obj
					.getString("per_assess"));
			entry.setCellphone(obj.isNull("cellphone") ? "" : obj
					.getString("cellphone"));
			entry.setCompany(obj.isNull("company") ? "" : obj.getString("company"));
			entry.setHead(obj.isNull("head") ? "" : obj.getString("head"));
			entry.setName(obj.isNull("name") ? "" : obj.getString("name"));
			entry.setServiceTimes(obj.isNull("service_times") ? "" : obj.getString("service_times"));
			entry.setSign(obj.isNull("sign") ? "" : obj.getString("sign"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entry;
	}

	@Override
	public String toString() {
		return "DriverEntry[head=" + head + ", name=" + name + ", company="
				+ company + ", serviceTimes=" + serviceTimes + ", assess="
				+ assess + ", sign=" + sign + ", cellphone=" + cellphone + "]";
	}
}
