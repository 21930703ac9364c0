/*
 * Hooks into RestTemplate's error handling so that an unauthorized answer tears down the signed-in
 * state before the usual exception is thrown. The constructor keeps the three collaborators the
 * teardown acts on, and handleError checks the status. The teardown itself is a public static
 * method, so it can also be run with any such three objects and no response at all.
 */
package com.renretor.cirrus;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * A 401 signs the device out of the backend's view: the authorization context is cleared and
 * geofencing and tracking reports stop. Every error, 401 included, then throws as RestTemplate's
 * default handler does, so callers still see the status.
 */
public class RestTemplateResponseErrorHandler extends DefaultResponseErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(RestTemplateResponseErrorHandler.class);

    private final AuthStore authStore;
    private final AreaOfInterestManagementService areaOfInterestManagementService;
    private final ActiveTrackingHelper activeTrackingHelper;

    public RestTemplateResponseErrorHandler(AuthStore authStore, AreaOfInterestManagementService areaOfInterestManagementService, ActiveTrackingHelper activeTrackingHelper) {
        this.authStore = authStore;
        this.areaOfInterestManagementService = areaOfInterestManagementService;
        this.activeTrackingHelper = activeTrackingHelper;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // Only a 401 starts the teardown; other statuses, such as 400 or 500, go straight to the
        // default handling.
        if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            handleUnauthorizedError(authStore, areaOfInterestManagementService, activeTrackingHelper);
        }
        // Runs after the teardown on a 401 too, so the caller's request still fails with the
        // default handler's exception instead of returning normally.
        super.handleError(response);
    }

    public static void handleUnauthorizedError(AuthStore authStore, AreaOfInterestManagementService areaOfInterestManagementService, ActiveTrackingHelper activeTrackingHelper) {
        // The steps run in this order with nothing catching in between, so if one throws, the
        // later ones are skipped.
        logger.warn("[Authorization] Request was unauthorized, clearing the authorization context.");
        authStore.clearAuthorizationContext();
        areaOfInterestManagementService.stopMonitoringLocations();
        activeTrackingHelper.stopReporting();
    }
}
