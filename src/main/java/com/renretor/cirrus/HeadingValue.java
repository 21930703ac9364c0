/*
 * Serializable feature-shaped record that pairs a Geometry point with HeadingProperties under a
 * type string; the five-argument constructor fixes the type as "feature". equals and hashCode
 * compare by value, reading only the first two geometry coordinates and the three property fields,
 * so two instances with the same point and heading are equal even when their Geometry and
 * HeadingProperties objects are different instances.
 */
package com.renretor.cirrus;

import java.io.Serializable;
import java.util.List;

public class HeadingValue implements Serializable {
    private String type;
    private Geometry geometry;
    private HeadingProperties properties;

    public HeadingValue(){}

    /**
     * The two floats are handed to a new Geometry and the other three values go to a new
     * HeadingProperties.
     */
    public HeadingValue(Float coordinatesX, Float coordinatesY, int accuracyInM, double bearing, double speedInMetersPerSec) {
        this.type = "feature";
        this.geometry = new Geometry(coordinatesX, coordinatesY);
        this.properties = new HeadingProperties(accuracyInM, bearing, speedInMetersPerSec);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public HeadingProperties getProperties() {
        return properties;
    }

    public void setProperties(HeadingProperties properties) {
        this.properties = properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HeadingValue that = (HeadingValue) o;

        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (geometry != null) {
            if (that.geometry == null) return false;
            // Only indexes 0 and 1 are compared, so further coordinates never affect equality.
            List<Float> thisGeoCoordinates = geometry.getCoordinates();
            List<Float> thatGeoCoordinates = that.getGeometry().getCoordinates();
            // Float.equals compares bit patterns, matching the Float.hashCode terms used in
            // hashCode.
            if (!thisGeoCoordinates.get(0).equals(thatGeoCoordinates.get(0))) return false;
            if (!thisGeoCoordinates.get(1).equals(thatGeoCoordinates.get(1))) return false;
        } else if (that.geometry != null) return false;
        if (properties != null) {
            if (that.properties == null) return false;
            if (properties.getAccuracyInM() != that.properties.getAccuracyInM()) return false;
            // Double.compare matches Double.hashCode: NaN equals NaN while 0.0 and -0.0 differ.
            if (Double.compare(properties.getBearing(), that.properties.getBearing()) != 0) return false;
            if (Double.compare(properties.getSpeedInMetersPerSec(), that.properties.getSpeedInMetersPerSec()) != 0) return false;
        } else if (that.properties != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals reads, in the same order, with the multiply-by-31 step;
        // a null geometry or properties skips its terms. Example: a null type with no geometry and
        // no properties gives 0.
        int result = type != null ? type.hashCode() : 0;
        if (geometry != null) {
            List<Float> thisGeoCoordinates = geometry.getCoordinates();
            result = 31 * result + thisGeoCoordinates.get(0).hashCode();
            result = 31 * result + thisGeoCoordinates.get(1).hashCode();
        }
        if (properties != null) {
            // Accuracy is already an int, so it is added without conversion.
            result = 31 * result + properties.getAccuracyInM();
            result = 31 * result + Double.valueOf(properties.getBearing()).hashCode();
            result = 31 * result + Double.valueOf(properties.getSpeedInMetersPerSec()).hashCode();
        }
        return result;
    }
}
