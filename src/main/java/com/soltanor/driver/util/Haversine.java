/*
 * Returns the great-circle distance in metres between two latitude/longitude pairs given in
 * degrees, using the haversine formula with the radius R in kilometres.
 */
package com.soltanor.driver.util;

public class Haversine {
	public static final double R = 6372.8;

	public static float calc(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);

		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.pow(Math.sin(dLon / 2), 2) * Math.cos(lat1) * Math.cos(lat2);
		double c = 2 * Math.asin(Math.sqrt(a));

		// R * c is kilometres, scaled to metres; one degree of longitude on the equator gives
		// about 111.226 km, returned as about 111226.
		return (float) (R * c) * 1000;
	}
}
