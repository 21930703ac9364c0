/*
 * Implements the activity REST client over a RestTemplate and a root URL. The constructor starts
 * with an empty root URL and a Gson converter as the only message converter; callers replace the
 * root URL through setRootUrl. createActivity sends the activity as a POST body to the event's
 * activities path and returns the decoded reply.
 */
package com.renretor.cirrus;

import android.content.Context;

import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class UserTrackingEventActivityRESTService_
    implements UserTrackingEventActivityRESTService
{

    private RestTemplate restTemplate;
    private String rootUrl;

    public UserTrackingEventActivityRESTService_(Context context) {
        restTemplate = new RestTemplate();
        rootUrl = "";

        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    /**
     * For eventId "abc" and root R, this posts to R + "/tracking-events/abc/activities";
     * RestTemplate fills the {eventId} placeholder from the map. A failed status goes through the
     * template's error handler before getBody is reached.
     */
    public UserTrackingEventActivity createActivity(String eventId, UserTrackingEventActivity userTrackingEventActivity) {
        HttpEntity<UserTrackingEventActivity> httpEntity_ = new HttpEntity<>(userTrackingEventActivity);
        HashMap<String, Object> urlVariables_ = new HashMap<>();
        urlVariables_.put("eventId", eventId);
        return restTemplate
            .exchange(rootUrl.concat("/tracking-events/{eventId}/activities"), HttpMethod.POST, httpEntity_, UserTrackingEventActivity.class,
                urlVariables_).getBody();
    }
}
