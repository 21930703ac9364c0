/*
 * Posts tracking activities through a REST client configured in init, which sets the HTTP
 * components request factory, the auth interceptor, a RemovalErrorHandler and root-URL tracking
 * from authStore. The converters are not touched here, so the client keeps the Gson converter from
 * its own constructor. saveUserTrackingEventActivity returns the server's reply, or null on any
 * exception. RemovalErrorHandler reads failed responses. On 400 it marks each tracking event named
 * in the body's reason array as completed in authStore. On 401 it hands off to the shared
 * unauthorized handling; for other statuses it logs the status and body.
 */
package com.renretor.cirrus;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public class UserTrackingEventActivityServiceImpl implements UserTrackingEventActivityService {
    private static final Logger logger = LoggerFactory.getLogger(UserTrackingEventActivityServiceImpl.class);

    protected UserTrackingEventActivityRESTService userTrackingEventActivityRESTService;
    protected AuthInterceptor authInterceptor;
    protected AuthStore authStore;
    protected AreaOfInterestManagementService areaOfInterestManagementService;
    protected ActiveTrackingHelper activeTrackingHelper;
    private SharedPreferences.OnSharedPreferenceChangeListener apiPrefChangeListener;

    /**
     * Must run after the REST client, interceptor and authStore are set, because it reads all
     * three.
     */
    protected void init() {
        RestTemplate restTemplate = userTrackingEventActivityRESTService.getRestTemplate();
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        restTemplate.setInterceptors(Collections.<ClientHttpRequestInterceptor>singletonList(authInterceptor));

        // Being an inner class, the handler can reach authStore and the other collaborators of
        // this instance.
        restTemplate.setErrorHandler(new RemovalErrorHandler());

        // The lambda ignores its argument and rereads authStore.getApiUrl().
        apiPrefChangeListener = authStore.subscribeToApiUrlChanges(url -> userTrackingEventActivityRESTService.setRootUrl(authStore.getApiUrl()));
    }

    @Override
    public UserTrackingEventActivity saveUserTrackingEventActivity(String trackingEventId, UserTrackingEventActivity activity) {
        // Callers get null on every failure, including the exception raised once the error handler
        // throws; nothing is rethrown.
        try {
            return userTrackingEventActivityRESTService.createActivity(trackingEventId, activity);
        } catch (IllegalStateException ise) {
            logger.info("Update not posted because tracking event is completed. " + trackingEventId);
        } catch (Exception e) {
            logger.debug("Unknown error posting tracking activity for " + trackingEventId, e);
        }

        return null;
    }

    /**
     * Every path ends in an exception, so a failed response never yields a body to createActivity.
     */
    private class RemovalErrorHandler extends DefaultResponseErrorHandler {

        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
            // For example, the body {"reason":[{"tracking-event-id":"e1"},{}]} completes e1, skips
            // the entry with no id, and sets found, so no error is logged.
            if (response.getStatusCode() == HttpStatus.BAD_REQUEST) {
                try {
                    String responseString = StringUtils.getStreamAsString(response.getBody());
                    JSONObject jsonBody = new JSONObject(responseString);
                    logger.debug("Picked up tracking validation error: " + jsonBody);
                    JSONArray reason = jsonBody.optJSONArray("reason");
                    // Only decides whether the generic failure message is logged.
                    boolean found = false;
                    if (reason != null) {
                        for (int i = 0; i < reason.length(); i++) {
                            JSONObject inner = reason.getJSONObject(i);
                            String eventId = inner.optString("tracking-event-id");
                            if (StringUtils.isNotBlank(eventId)) {
                                found = true;
                                authStore.completeTrackingEvent(eventId);
                                logger.info("Tracking event " + eventId + " completed.");
                            }
                        }
                    }
                    if (!found) {
                        logger.error("Failed to update tracking activity: " + jsonBody.optString("message", "(no message available)"));
                    }
                } catch (IOException ioe) {
                    logger.warn("Failed to parse validation error. " + response);
                    throw ioe;
                } catch (Exception e) {
                    logger.error("Failed to handle reporting error for " + response + ".", e);
                }
            } else if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                RestTemplateResponseErrorHandler.handleUnauthorizedError(authStore, areaOfInterestManagementService, activeTrackingHelper);
            } else {
                logger.error("Failed to update tracking activity (HTTP " + response.getStatusCode() + ").");
                try {
                    String responseString = StringUtils.getStreamAsString(response.getBody());
                    logger.error("Response body: " + responseString);
                } catch (IOException ioe) {
                    logger.error("Response: " + response.getStatusText());
                }
            }

            // The message carries the raw numeric status code.
            throw new IOException("Validation Error " + response.getRawStatusCode());
        }
    }

}
