package com.renretor.cirrus;

import java.util.List;

/**
 * Keeps the device's geofences in step with the areas of interest the backend assigns to it.
 */
public interface AreaOfInterestManagementService {

    /**
     * Returns null when the backend could not be reached.
     */
    AreaOfInterestRefreshStatus refreshRemoteAreasOfInterest(boolean useCachedIfFresh, boolean allowResetWithoutPermission, boolean suppressPrompt);

    void processPushNotificationString(String pushString);

    String getCurrentCachedChecksum();

    UserDevicePresence getCurrentUserDevicePresence();

    void stopMonitoringLocations();

    AreaOfInterestPage getPage(int page, String publicId, String organizationId);

    /**
     * The areas a refresh ended with, and whether they came from the cache.
     */
    class AreaOfInterestRefreshStatus {
        private final List<AreaOfInterest> areaOfInterests;
        private final boolean cacheHit;

        public AreaOfInterestRefreshStatus(List<AreaOfInterest> areaOfInterests, boolean cacheHit) {
            this.areaOfInterests = areaOfInterests;
            this.cacheHit = cacheHit;
        }

        public List<AreaOfInterest> getAreaOfInterests() {
            return areaOfInterests;
        }

        public boolean isCacheHit() {
            return cacheHit;
        }

        @Override
        public String toString() {
            return "AreaOfInterestRefreshStatus{areaOfInterests=" + areaOfInterests + ", cacheHit=" + cacheHit + '}';
        }
    }
}
