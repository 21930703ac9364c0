/*
 * Captures a device presence snapshot: a list of area-of-interest ids, an accuracy in metres and a
 * checksum string. It behaves as a value object: equals and hashCode compare all three fields
 * null-safely, so snapshots with the same contents are interchangeable.
 */
package com.renretor.cirrus;

import java.io.Serializable;
import java.util.List;

public class UserDevicePresence implements Serializable {

    private List<String> areaOfInterestIds;
    private Integer accuracyInM;
    private String areasOfInterestChecksum;

    public UserDevicePresence() {}

    /**
     * Stores the caller's list reference as given, so later changes the caller makes to that list
     * show through here.
     */
    public UserDevicePresence(List<String> areaOfInterestIds, Integer accuracyInM, String areasOfInterestChecksum) {
        this.areaOfInterestIds = areaOfInterestIds;
        this.accuracyInM = accuracyInM;
        this.areasOfInterestChecksum = areasOfInterestChecksum;
    }

    public List<String> getAreaOfInterestIds() {
        return areaOfInterestIds;
    }

    public void setAreaOfInterestIds(List<String> areaOfInterestIds) {
        this.areaOfInterestIds = areaOfInterestIds;
    }

    public Integer getAccuracyInM() {
        return accuracyInM;
    }

    public void setAccuracyInM(Integer accuracyInM) {
        this.accuracyInM = accuracyInM;
    }

    public String getAreasOfInterestChecksum() {
        return areasOfInterestChecksum;
    }

    public void setAreasOfInterestChecksum(String areasOfInterestChecksum) {
        this.areasOfInterestChecksum = areasOfInterestChecksum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rejects subclasses, unlike an instanceof check.
        if (o == null || getClass() != o.getClass()) return false;

        UserDevicePresence that = (UserDevicePresence) o;

        // Each field pair matches when both are null or both are equal. List equality compares the
        // ids element by element, in order.
        if (areaOfInterestIds != null ? !areaOfInterestIds.equals(that.areaOfInterestIds) : that.areaOfInterestIds != null)
            return false;
        if (accuracyInM != null ? !accuracyInM.equals(that.accuracyInM) : that.accuracyInM != null)
            return false;
        return areasOfInterestChecksum != null ? areasOfInterestChecksum.equals(that.areasOfInterestChecksum) : that.areasOfInterestChecksum == null;
    }

    @Override
    public int hashCode() {
        // Combines the field hashes with multiplier 31, a null field adding 0. With ids null,
        // accuracy 5 and checksum null: 31*(31*0+5)+0 = 155.
        int result = areaOfInterestIds != null ? areaOfInterestIds.hashCode() : 0;
        result = 31 * result + (accuracyInM != null ? accuracyInM.hashCode() : 0);
        result = 31 * result + (areasOfInterestChecksum != null ? areasOfInterestChecksum.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UserDevicePresence{" +
                "areaOfInterestIds=" + areaOfInterestIds +
                ", accuracyInM=" + accuracyInM +
                ", areasOfInterestChecksum='" + areasOfInterestChecksum + '\'' +
                '}';
    }
}
