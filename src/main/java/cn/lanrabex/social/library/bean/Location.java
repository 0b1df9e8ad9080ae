/*
 * Longitude, latitude and an area name, saved by ORMLite and also parsed as the result of both
 * location requests.
 */
package cn.lanrabex.social.library.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 经纬度，存于 face.db
 */
@DatabaseTable
public class Location {

	/**
	 * Assigned by the database on insert and has no getter; rows are not unique by coordinates.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField
	private double latitude;
	@DatabaseField
	private double longitude;
	/** 所在城市 */
	@DatabaseField
	private String areaName;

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

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
