package com.talrovel.accuroam.core.dao.entity;

import com.talrovel.accuroam.core.protocol.LatLng2;

/**
 * Area bounded by a north-east and a south-west corner, plus a polygon outline kept as JSON text
 * that is empty by default.
 */
public class Region extends BaseRecord {
	/**
	 * Only the polygon column is named here.
	 */
	public static final String[] POLYGON_NAMES = new String[]{"polygon"};

	private int regionId = 0;
	private double neBoundLat = 0;
	private double neBoundLng = 0;
	private double swBoundLat = 0;
	private double swBoundLng = 0;
	private String polygon = "";

	public Region() {
		super();
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

	public int getRegionId() {
		return regionId;
	}

	public void setNeBoundLat(double neBoundLat) {
		this.neBoundLat = neBoundLat;
	}

	public double getNeBoundLat() {
		return neBoundLat;
	}

	public void setNeBoundLng(double neBoundLng) {
		this.neBoundLng = neBoundLng;
	}

	public double getNeBoundLng() {
		return neBoundLng;
	}

	/**
	 * Builds a new LatLng2 from the current bounds on each call, so later setter calls don't
	 * change corners already returned.
	 */
	public LatLng2 getNeCorner() {
		return new LatLng2(neBoundLat, neBoundLng);
	}

	public void setSwBoundLat(double swBoundLat) {
		this.swBoundLat = swBoundLat;
	}

	public double getSwBoundLat() {
		return swBoundLat;
	}

	public void setSwBoundLng(double swBoundLng) {
		this.swBoundLng = swBoundLng;
	}

	public double getSwBoundLng() {
		return swBoundLng;
	}

	public LatLng2 getSwCorner() {
		return new LatLng2(swBoundLat, swBoundLng);
	}

	public void setPolygon(String jsonPolygon) {
		this.polygon = jsonPolygon;
	}

	public String getPolygon() {
		return polygon;
	}

	@Override
	public String toString() {
		return "region_id: " + regionId + "ne_bound_lat: " + neBoundLat + "ne_bound_lng: " + neBoundLng + "sw_bound_lat: " + swBoundLat
				+ "sw_bound_lng: " + swBoundLng;
	}
}
