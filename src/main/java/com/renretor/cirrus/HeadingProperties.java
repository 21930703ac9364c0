/*
 * Serializable holder for a heading's accuracy in meters, bearing and speed in meters per second,
 * filled either by the three-argument constructor or by the no-argument constructor and setters.
 */
package com.renretor.cirrus;

import java.io.Serializable;

public class HeadingProperties implements Serializable {
    private int accuracyInM;
    private double bearing;
    private double speedInMetersPerSec;

    /**
     * Leaves every field at zero until the setters fill them.
     */
    public HeadingProperties(){}

    public HeadingProperties(int accuracyInM, double bearing, double speedInMetersPerSec) {
        this.accuracyInM = accuracyInM;
        this.bearing = bearing;
        this.speedInMetersPerSec = speedInMetersPerSec;
    }

    public int getAccuracyInM() {
        return accuracyInM;
    }

    public void setAccuracyInM(int accuracyInM) {
        this.accuracyInM = accuracyInM;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public double getSpeedInMetersPerSec() {
        return speedInMetersPerSec;
    }

    public void setSpeedInMetersPerSec(double speedInMetersPerSec) {
        this.speedInMetersPerSec = speedInMetersPerSec;
    }
 }
