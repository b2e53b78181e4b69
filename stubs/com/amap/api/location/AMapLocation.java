package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the map service's fix: a platform location with the place names the geocoder gave
 * and an error code.
 */
public class AMapLocation extends Location {
	private String province;
	private String city;
	private String district;
	private AMapException exception;

	AMapLocation(Location location, String province, String city, String district) {
		super(location);
		this.province = province;
		this.city = city;
		this.district = district;
		exception = new AMapException(AMapException.NO_ERROR);
	}

	AMapLocation(String provider, int errorCode) {
		super(provider);
		exception = new AMapException(errorCode);
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public AMapException getAMapException() {
		return exception;
	}
}
