/*
 * Holds a latitude range and a longitude range and narrows them one bit at a time. applyBit halves
 * the chosen axis, keeping the upper half when the masked bit is set and the lower half otherwise.
 * The no-argument constructor starts from the whole globe, -90 to 90 by -180 to 180. Callers must
 * alternate the axes themselves, because the box keeps no bit count or axis state.
 */
package com.talrovel.accuroam.core.b.reports;

/** A GPS bounding-box. */
public class BoundingBox2 {

    /**
     * No check is made that min is at most max.
     */
    public BoundingBox2(double latMin, double latMax, double lonMin, double lonMax) {
        this.latitudeRange = new Range(latMin, latMax);
        this.longitudeRange = new Range(lonMin, lonMax);
    }

    public BoundingBox2() {
        this.latitudeRange = new Range(-90.0d, 90.0d);
        this.longitudeRange = new Range(-180.0d, +180.0d);
    }

    public Range latitudeRange;
    public Range longitudeRange;

    /**
     * Range is a non-static inner class, so each instance needs an enclosing BoundingBox2.
     */
    public class Range {
        public Range(double min, double max) {
            this.min = min;
            this.max = max;
        }
        public double min = 0d;
        public double max = 0d;

        @Override
        public String toString()
        {
            return "min=" + min + ", max=" + max;
        }
    }

    public void setLatitudeMin(double min) {
        this.latitudeRange.min = min;
    }

    public void setLatitudeMax(double max) {
        this.latitudeRange.max = max;
    }

    public void setLongitudeMin(double min) {
        this.longitudeRange.min = min;
    }

    public void setLongitudeMax(double max) {
        this.longitudeRange.max = max;
    }

    public enum Axis {
        GeohashLatitude,
        GeohashLongitude,
    }

    public void applyBit(Axis axis, char hashKeys, char bitMask) {
        // For example, hashKeys 22 (binary 10110) with mask 4 gives 4, so the upper half is kept.
        // With mask 1 it gives 0, so the lower half is kept.
        int b = hashKeys & bitMask;
        if (axis == Axis.GeohashLatitude) {
            // Average min and max ranges.
            double latMid = 0.5 * (latitudeRange.min + latitudeRange.max);
            if (b > 0) {
                setLatitudeMin(latMid);
            } else {
                setLatitudeMax(latMid);
            }
        } else {
            // Average min and max ranges.
            double lonMid = 0.5 * (longitudeRange.min + longitudeRange.max);
            if (b > 0) {
                setLongitudeMin(lonMid);
            } else {
                setLongitudeMax(lonMid);
            }
        }
    }
    
    @Override
    public String toString() {
        return ( "latitude min,max=" + latitudeRange + ", " +
            "longitude min,max=" + longitudeRange );
    }
}
