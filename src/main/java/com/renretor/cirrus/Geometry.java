/*
 * Holds a point as a type string and a two-element coordinate list, filled x first then y by the
 * constructor; the empty constructor leaves both fields null.
 */
package com.renretor.cirrus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON point. Coordinates are in longitude, latitude order.
 */
public class Geometry implements Serializable {

    private String type;
    private List<Float> coordinates;

    public Geometry() {}

    public Geometry(Float x, Float y) {
        this.type = "point";
        this.coordinates = new ArrayList<>(2);
        this.coordinates.add(x);
        this.coordinates.add(y);
    }

    public String getType() {
        return type;
    }

    public List<Float> getCoordinates() {
        return coordinates;
    }
}
