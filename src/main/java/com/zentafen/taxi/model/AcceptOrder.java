/*
 * Immutable Serializable record of an accepted order and its driver, filled in one go by the
 * constructor and read through getters. MainMapActivity receives it as an Intent extra. It uses
 * the name, plate, head, rating and coordinates to show the driver, and the session id to open the
 * chat.
 */
package com.zentafen.taxi.model;

import java.io.Serializable;

/**
 * 司机接单后的订单与司机信息，由 WaitingProgressActivity 交给主界面。
 */
public class AcceptOrder implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable while the field list stays compatible.
	 */
	private static final long serialVersionUID = -2203532279458722110L;

	private String orderId;
	private String createTime;
	private String currentTime;
	private String sessionId;
	private int serviceTimes;
	private String driverId;
	private String cellphone;
	private String company;
	private String name;
	private String plate;
	private String head;
	private int assessGoods;
	private int perAssess;
	private int carCount;
	/**
	 * Decimal degrees. MainMapActivity multiplies them by 1E6 to build the driver's map point.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Arguments are positional and several share a type (many Strings, several ints, two doubles),
	 * so swapping two of them still compiles but stores the wrong values.
	 */
	public AcceptOrder(String orderId, String createTime, String currentTime,
			String sessionId, int serviceTimes, String driverId, String cellphone,
			String company, String name, String plate, String head,
			int assessGoods, int perAssess, int carCount, double latitude,
			double longitude) {
		this.orderId = orderId;
		this.createTime = createTime;
		this.currentTime = currentTime;
		this.sessionId = sessionId;
		this.serviceTimes = serviceTimes;
		this.driverId = driverId;
		this.cellphone = cellphone;
		this.company = company;
		this.name = name;
		this.plate = plate;
		this.head = head;
		this.assessGoods = assessGoods;
		this.perAssess = perAssess;
		this.carCount = carCount;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getCellphone() {
		return cellphone;
	}

	public String getCompany() {
		return company;
	}

	public String getName() {
		return name;
	}

	public String getPlate() {
		return plate;
	}

	public String getHead() {
		return head;
	}

	public int getPerAssess() {
		return perAssess;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
