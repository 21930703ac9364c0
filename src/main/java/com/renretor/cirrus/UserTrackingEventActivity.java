/*
 * A serializable value object for one location report within a tracking event. It holds the event,
 * user and device ids, a state, a point geometry as a HeadingValue (longitude, latitude, accuracy,
 * bearing, speed) and a polling interval. The geometry type is always stored as "point". clone
 * rebuilds the HeadingValue so the copy does not share it. equals and hashCode use only the three
 * ids, the state and the geometry value.
 */
package com.renretor.cirrus;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTrackingEventActivity extends BaseResource implements Serializable, Cloneable, Comparable<UserTrackingEventActivity> {

    private static final Logger logger = LoggerFactory.getLogger(UserTrackingEventActivity.class);

    private String trackingEventId;
    private String userId;
    private String deviceId;
    private String state;
    private String geometryType;
    private HeadingValue geometryValue;
    private UserDevice device;
    private int pollingIntervalSecs;

    public UserTrackingEventActivity() {
    }

    /**
     * Defaults to a zero location with zero accuracy, bearing and speed, and a one-second polling
     * interval.
     */
    public UserTrackingEventActivity(String trackingEventId, String userId, String deviceId, String state) {
        this.trackingEventId = trackingEventId;
        this.userId = userId;
        this.deviceId = deviceId;
        this.state = state;
        this.geometryType = "point";
        this.geometryValue = new HeadingValue(0f, 0f, 0, 0.0, 0.0);
        this.pollingIntervalSecs = 1;
    }

    /**
     * Longitude and latitude are boxed Floats passed straight to HeadingValue; the argument order
     * there is longitude first.
     */
    public UserTrackingEventActivity(String trackingEventId, String userId, String deviceId, String state, Float longitude, Float latitude,
        int accuracyInM, double bearing, double speedInMetersPerSec, int pollingIntervalSecs) {
        this.trackingEventId = trackingEventId;
        this.userId = userId;
        this.deviceId = deviceId;
        this.state = state;
        this.geometryType = "point";
        this.geometryValue = new HeadingValue(longitude, latitude, accuracyInM, bearing, speedInMetersPerSec);
        this.pollingIntervalSecs = pollingIntervalSecs;
    }

    public String getTrackingEventId() {
        return trackingEventId;
    }

    public void setTrackingEventId(String trackingEventId) {
        this.trackingEventId = trackingEventId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getPollingIntervalSecs() {
        return pollingIntervalSecs;
    }

    public void setPollingIntervalSecs(int pollingIntervalSecs) {
        this.pollingIntervalSecs = pollingIntervalSecs;
    }

    public String getGeometryType() {
        return geometryType;
    }

    /**
     * Whatever is passed in, "point" is stored; other values are only logged at debug level. A
     * null argument throws NullPointerException at equalsIgnoreCase.
     */
    public void setGeometryType(String type) {
        if (!type.equalsIgnoreCase("point")) {
            logger.debug("Invalid geometry type: " + type + ". Using point instead.");
        }

        this.geometryType = "point";
    }

    public HeadingValue getGeometryValue() {
        return geometryValue;
    }

    public void setGeometryValue(HeadingValue geometryValue) {
        this.geometryValue = geometryValue;
    }

    /**
     * Throws NullPointerException when geometryValue is null, as it is after the no-argument
     * constructor.
     */
    public HeadingProperties getHeadingProperties() {
        return geometryValue.getProperties();
    }

    public UserDevice getDevice() {
        return device;
    }

    /**
     * Also copies the device's id into deviceId so the two stay in step; a null device leaves
     * deviceId unchanged.
     */
    public void setDevice(UserDevice device) {
        this.device = device;

        if (device != null) {
            this.deviceId = device.getId();
        }
    }

    @Override
    public String toString() {
        // Prints the device's name, or "na" when no device is set; geometryType and
        // pollingIntervalSecs are left out.
        return "UserTrackingEventActivity{" + "trackingEventId='" + trackingEventId + '\'' + ", userId='" + userId + '\'' + ", deviceId='" + deviceId
            + "' (" + (device == null ? "na" : device.getName()) + ")" + ", state='" + state + '\'' + ", geometryValue=" + geometryValue + '}';
    }

    @Override
    public UserTrackingEventActivity clone() throws CloneNotSupportedException {
        // Starts from super.clone and then reassigns the fields; device and pollingIntervalSecs
        // are not reassigned and keep whatever super.clone produced.
        UserTrackingEventActivity clone = (UserTrackingEventActivity) super.clone();
        clone.setTrackingEventId(this.trackingEventId);
        clone.setUserId(this.userId);
        clone.setDeviceId(this.deviceId);
        clone.setState(this.state);
        if (this.geometryType != null) {
            clone.setGeometryType(this.geometryType);
        }
        if (this.geometryValue != null) {
            // Rebuilds the geometry from coordinates index 0 and 1 plus the properties, so it
            // needs at least two coordinates and non-null properties.
            List<Float> coord = this.geometryValue.getGeometry().getCoordinates();
            HeadingProperties props = this.geometryValue.getProperties();
            clone.setGeometryValue(
                new HeadingValue(coord.get(0), coord.get(1), props.getAccuracyInM(), props.getBearing(), props.getSpeedInMetersPerSec()));
        }
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        UserTrackingEventActivity that = (UserTrackingEventActivity) o;

        // pollingIntervalSecs, device and geometryType take no part in equality, so two reports
        // that differ only in those are equal.
        if (trackingEventId != null ? !trackingEventId.equals(that.trackingEventId) : that.trackingEventId != null)
            return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null)
            return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
            return false;
        if (state != null ? !state.equals(that.state) : that.state != null)
            return false;
        return geometryValue != null ? geometryValue.equals(that.geometryValue) : that.geometryValue == null;

    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals with the usual 31-multiplier chain, so equal objects
        // hash alike.
        int result = trackingEventId != null ? trackingEventId.hashCode() : 0;
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (geometryValue != null ? geometryValue.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(UserTrackingEventActivity another) {
        // Every pair compares as equal. A stable sort such as Collections.sort keeps input order,
        // and a TreeSet would hold only one element.
        return 0;
    }

}
