/*
 * Models one area of interest as an ORMLite row whose geometry column goes through a custom
 * persister, and builds a checksum string from its identifying fields. Equality, hashing and
 * toString all go through that string, so two separate objects with the same id, name, type,
 * coordinates and radius count as the same area.
 */
package com.renretor.cirrus;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Objects;

/**
 * An area the device reports its presence in. Cached in the areas_of_interest table; equality is by
 * field values.
 */
@DatabaseTable(tableName = "areas_of_interest")
public class AreaOfInterest implements Serializable {

    @DatabaseField(id = true, columnName = "id")
    private String id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "geometry_type")
    private String geometryType;

    /**
     * Stored through a custom persister class rather than a built-in column type, so the nested
     * value fits in one column.
     */
    @DatabaseField(columnName = "geometry_value", persisterClass = GeometryValueJSONPersistType.class)
    private GeometryValue geometryValue;

    /**
     * No-argument constructor that ORMLite needs to build rows when it reads them.
     */
    public AreaOfInterest() {}

    /**
     * A nameless circle, as the silent AoI push describes it.
     */
    public AreaOfInterest(String id, Float latitude, Float longitude, Integer radius) {
        this.id = id;
        this.geometryType = "circle";
        // Longitude goes first here because GeometryValue, and the point under it, store longitude
        // before latitude; the name is left null.
        this.geometryValue = new GeometryValue(longitude, latitude, radius);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public GeometryValue getGeometryValue() {
        return geometryValue;
    }

    /**
     * Every field that makes the area, so any change to it changes the checksum.
     */
    public String checksumString() {
        // Null parts append as the text null, so the string is still stable; for example id a1, no
        // name, type circle, coordinates [5.0, 52.0] and radius 100 give a1nullcircle[5.0,
        // 52.0]100.
        StringBuilder builder = new StringBuilder().append(id).append(name).append(geometryType);
        if (geometryValue != null && geometryValue.getGeometry() != null) {
            builder.append(geometryValue.getGeometry().getCoordinates());
        }
        if (geometryValue != null && geometryValue.getProperties() != null) {
            builder.append(geometryValue.getProperties().getRadiusInM());
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compared by checksum string, so hashCode must stay on that same string to keep the
        // equals and hash contract.
        return checksumString().equals(((AreaOfInterest) o).checksumString());
    }

    @Override
    public int hashCode() {
        return checksumString().hashCode();
    }

    @Override
    public String toString() {
        return "AreaOfInterest{id='" + id + "', name='" + name + "', geometry=" + checksumString() + "}";
    }
}
