/*
 * A Serializable nearby-taxi record with a plate, driver name, company and a nested position whose
 * coordinates are stored as strings. parseJSON builds one from a server JSON object, and
 * MainMapActivity collects these into the list it passes to the car overlay.
 */
package com.zentafen.taxi.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的出租车。
 */
public class CarModel implements Serializable {

	private static final long serialVersionUID = 7740950853530446342L;

	private String plate;
	private String name;
	private String company;
	private Position position;

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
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

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	/**
	 * Returns null only when obj is null. Missing or JSON-null fields become empty strings.
	 */
	public static CarModel parseJSON(JSONObject obj) {
		if (obj == null)
			return null;
		CarModel car = new CarModel();
		Position pos = new Position();
		try {
			// isNull is true for a missing key as well as an explicit null, so absent fields also
			// become "".
			car.setPlate(obj.isNull("plate") ? "" : obj.getString("plate"));
			car.setName(obj.isNull("name") ? "" : obj.getString("name"));
			car.setCompany(obj.isNull("company") ? "" : obj.getString("company"));
			// A missing position is replaced by an empty object, so both coordinates fall back to
			// "" instead of throwing.
			JSONObject p = obj.isNull("position") ? new JSONObject() : obj.getJSONObject("position");
			// getString turns a numeric JSON value into its text form, so 39.9 is stored as
			// "39.9".
			pos.setmLat(p.isNull("latitude") ? "" : p.getString("latitude"));
			pos.setmLon(p.isNull("longitude") ? "" : p.getString("longitude"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		car.setPosition(pos);
		return car;
	}

	/**
	 * Latitude and longitude are stored as strings exactly as received, without parsing or range
	 * checks.
	 */
	public static class Position implements Serializable {
		private static final long serialVersionUID = -5083338120935318564L;
		private String mLat;
		private String mLon;

		public String getmLat() {
			return mLat;
		}

		public void setmLat(String mLat) {
			this.mLat = mLat;
		}

		public String getmLon() {
			return mLon;
		}

		public void setmLon(String mLon) {
			this.mLon = mLon;
		}
	}
}
