/*
 * Holds one registered device of a user: its owner, its push identifier, platform, OS and build
 * strings, a disabled flag and an optional presence snapshot. Instances are sent as request bodies
 * and read back from JSON responses. A device read back this way can carry id and createdAt, which
 * no constructor sets. Only setters or deserialization fill those two fields. Identity for equals
 * and hashCode rests on id alone, while sorting rests on the name.
 */
package com.renretor.cirrus;

import java.io.Serializable;
import java.util.Date;

public class UserDevice extends BaseResource implements Serializable, Comparable<UserDevice> {

    private String id;

    private String userId;

    private String name;

    private String deviceIdentifier;

    private String type;

    private Date createdAt;

    private Boolean disabled;

    private UserDevicePresence presence;

    private String os;

    private String build;

    public UserDevice() {

    }

    /**
     * Shorthand constructors without a type argument fix type to "Android", and those without a
     * disabled argument store false, so getDisabled reports false either way.
     */
    public UserDevice(String userId, String name, String deviceIdentifier) {
        this.userId = userId;
        this.name = name;
        this.deviceIdentifier = deviceIdentifier;
        this.type = "Android";
        this.disabled = false;
    }

    public UserDevice(String userId, String name, String deviceIdentifier, Boolean disabled) {
        this.userId = userId;
        this.name = name;
        this.deviceIdentifier = deviceIdentifier;
        this.type = "Android";
        this.disabled = disabled;
    }

    /**
     * Here type comes before deviceIdentifier. Swapping the two strings still compiles but stores
     * the push identifier as the type.
     */
    public UserDevice(String userId, String name, String type, String deviceIdentifier) {
        this.userId = userId;
        this.name = name;
        this.deviceIdentifier = deviceIdentifier;
        this.type = type;
        this.disabled = false;
    }

    public UserDevice(String userId, String name, String type, String deviceIdentifier, Boolean disabled) {
        this.userId = userId;
        this.name = name;
        this.deviceIdentifier = deviceIdentifier;
        this.type = type;
        this.disabled = disabled;
    }

    /**
     * The full form used by the registration helper; every shorter constructor leaves presence, os
     * and build null.
     */
    public UserDevice(String userId, String name, String type, String deviceIdentifier, Boolean disabled, UserDevicePresence presence, String os, String build) {
        this.userId = userId;
        this.name = name;
        this.deviceIdentifier = deviceIdentifier;
        this.type = type;
        this.disabled = disabled;
        this.presence = presence;
        this.os = os;
        this.build = build;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Collapses the nullable field: null and FALSE both read as false, so a device deserialized
     * without the flag counts as not disabled.
     */
    public boolean getDisabled() {
        return Boolean.TRUE.equals(disabled);
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public UserDevicePresence getPresence() {
        return presence;
    }

    public void setPresence(UserDevicePresence presence) {
        this.presence = presence;
    }

    @Override
    public int compareTo(UserDevice userDevice) {
        // Orders by name ignoring case, so "alpha" sorts before "Beta". A null name on either side
        // throws NullPointerException.
        return this.getName().compareToIgnoreCase(userDevice.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof UserDevice)) return false;

        UserDevice other = (UserDevice) o;

        if (this == other) {
            return true;
        }

        // Two devices that both lack an id count as equal, and with hashCode 0 for both, unsaved
        // devices collapse into one entry of a HashSet.
        if (other.id == null && this.id == null) {
            return true;
        }

        // Exactly one null id means one side has an id and the other does not, which is never
        // equal.
        if ((other.id == null && this.id != null) ||
                (other.id != null && this.id == null)) {
            return false;
        }

        return other.id.equals(this.id);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: hashing only the id, with 0 for a null id, keeps equal devices in the
        // same bucket.
        return this.id != null ? this.id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "UserDevice{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", deviceIdentifier='" + deviceIdentifier + '\'' +
                ", type='" + type + '\'' +
                ", createdAt=" + createdAt +
                ", disabled=" + disabled +
                ", build='" + build + '\'' +
                ", os='" + os + '\'' +
                ", presence=" + presence +
                '}';
    }
}
