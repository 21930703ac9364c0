/*
 * Wraps a point geometry and its radius properties under the feature type; the three-argument
 * constructor builds both parts, while the empty one leaves every field null.
 */
package com.renretor.cirrus;

import java.io.Serializable;

/**
 * The shape of an area of interest: a point and its radius.
 */
public class GeometryValue implements Serializable {

    private String type;
    private Geometry geometry;
    private GeometryProperties properties;

    public GeometryValue() {}

    public GeometryValue(Float longitude, Float latitude, Integer radiusInM) {
        this.type = "feature";
        this.geometry = new Geometry(longitude, latitude);
        this.properties = new GeometryProperties(radiusInM);
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public GeometryProperties getProperties() {
        return properties;
    }
}
