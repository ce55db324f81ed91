/*
 * Reads polygons written as JSON arrays of [latitude, longitude] number pairs and answers location
 * tests against them. parsePoints turns the text into a point list, parseBounds reduces it to a
 * lower and upper corner for isInBounds, and isPointInPolygon runs an even-odd crossing test over
 * the parsed vertices. A parse or cast failure makes the parsers return null, which
 * isPointInPolygon treats as outside.
 */
package com.talrovel.accuroam.core.support;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.talrovel.accuroam.core.protocol.LatLng2;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class PolygonParser {
    public static List<LatLng2> parsePoints(String polygon) {
        List<LatLng2> latLonList = new ArrayList<LatLng2>();
        JSONParser jsonParser = new JSONParser();
        try {
            JSONArray LatLngArray = (JSONArray) jsonParser.parse(polygon);
            for (Object o : LatLngArray) {
                JSONArray latlonArray = (JSONArray) o;
                Iterator latLonObject = latlonArray.iterator();
                Object lat = latLonObject.next();
                Object lon = latLonObject.next();
                // json-simple parses decimals as Double but whole numbers as Long, so a pair such
                // as [1, 2] fails this cast and the method returns null; a pair with fewer than
                // two entries fails at next() the same way, and entries past the second are
                // ignored.
                LatLng2 latLonObj = new LatLng2((Double) lat, (Double) lon);
                latLonList.add(latLonObj);
            }
            return latLonList;
        } catch (Exception e) {
        }
        return null;
    }

    public static List<LatLng2> parseBounds(String polygon) {
        List<LatLng2> latLonList = new ArrayList<LatLng2>();
        JSONParser jsonParser = new JSONParser();
        // Bounds start inverted so the first point sets all four; with an empty array they stay
        // inverted and isInBounds then rejects every point. Example: [[1.0,2.0],[3.0,-1.0]] gives
        // corners (1.0,-1.0) and (3.0,2.0).
        double minLat = 90.0;
        double maxLat = -90.0;
        double minLon = 180.0;
        double maxLon = -180.0;
        try {
            JSONArray LatLngArray = (JSONArray) jsonParser.parse(polygon);
            for (Object o : LatLngArray) {
                JSONArray latlonArray = (JSONArray) o;
                Iterator latLonObject = latlonArray.iterator();
                Object lat = latLonObject.next();
                Object lon = latLonObject.next();
                if ((Double) lat > maxLat)
                    maxLat = (Double) lat;
                if ((Double) lat < minLat)
                    minLat = (Double) lat;
                if ((Double) lon > maxLon)
                    maxLon = (Double) lon;
                if ((Double) lon < minLon)
                    minLon = (Double) lon;
            }
        } catch (Exception e) {
            return null;
        }
        latLonList.add(new LatLng2(minLat, minLon));//minlat,minlon
        latLonList.add(new LatLng2(maxLat, maxLon));//maxlat,maxlon
        return latLonList;
    }

    /**
     * Inclusive on all four edges; point1 must be the lower corner and point2 the upper, the order
     * parseBounds returns.
     */
    public static boolean isInBounds(LatLng2 currentLatLng, LatLng2 point1, LatLng2 point2) {
        if (currentLatLng.latitude >= point1.latitude && currentLatLng.latitude <= point2.latitude && currentLatLng.longitude >= point1.longitude && currentLatLng.longitude <= point2.longitude)
            return true;
        else
            return false;
    }
    public static boolean isPointInPolygon(LatLng2 currentLatLng,String polygon) {
        List<LatLng2> latLonPoly = parsePoints(polygon);
        if (latLonPoly == null)
            return false;
        int countVertex = latLonPoly.size();
        int j = countVertex - 1;
        boolean oddNodes = false;
        for (int i = 0; i < countVertex; i++) {
            // The edge from vertex j to vertex i counts when it straddles the point's latitude and
            // crosses that latitude at a longitude greater than the point's; the straddle test
            // keeps the divisor nonzero. Example: square (0,0),(0,1),(1,1),(1,0) with point
            // (0.5,0.5) has only the edge from (0,1) to (1,1) counting, so the point is inside.
            if (latLonPoly.get(i).latitude > currentLatLng.latitude != latLonPoly.get(j).latitude > currentLatLng.latitude && currentLatLng.longitude < (latLonPoly.get(j).longitude - latLonPoly.get(i).longitude) * (currentLatLng.latitude - latLonPoly.get(i).latitude) / (latLonPoly.get(j).latitude - latLonPoly.get(i).latitude) + latLonPoly.get(i).longitude) {
                oddNodes = !oddNodes;
            }
            j = i;
        }
        return oddNodes;
    }
}
