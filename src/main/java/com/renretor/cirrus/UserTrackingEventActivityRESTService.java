/*
 * A REST client contract that posts one activity to a tracking event and returns the server's
 * reply, plus template and root-URL accessors from its base interfaces.
 */
package com.renretor.cirrus;

import org.androidannotations.rest.spring.api.RestClientRootUrl;
import org.androidannotations.rest.spring.api.RestClientSupport;

public interface UserTrackingEventActivityRESTService extends RestClientSupport, RestClientRootUrl {

    UserTrackingEventActivity createActivity(String eventId, UserTrackingEventActivity userTrackingEventActivity);
}
