/*
 * Saves one activity under a tracking event and returns the stored result.
 */
package com.renretor.cirrus;

public interface UserTrackingEventActivityService {

    UserTrackingEventActivity saveUserTrackingEventActivity(String eventId, UserTrackingEventActivity userTrackingEventActivity);
}
