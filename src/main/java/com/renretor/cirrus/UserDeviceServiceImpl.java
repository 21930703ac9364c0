/*
 * Wraps the REST client for a user's devices. init sets the client's RestTemplate to use the HTTP
 * components request factory, the auth interceptor, a RestTemplateResponseErrorHandler and a Gson
 * converter as the only message converter. It also keeps the client's root URL in step with the
 * API URL held by authStore. The device methods each delegate to that client; getUserDevices first
 * follows every page link and merges the results into the first page. All protected fields must be
 * assigned before init runs, as UserDeviceServiceImpl_.init_ does.
 */
package com.renretor.cirrus;

import android.content.SharedPreferences;

import java.util.Collections;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class UserDeviceServiceImpl implements UserDeviceService {
    protected UserDeviceRESTService userDeviceRESTService;
    protected AuthInterceptor authInterceptor;
    protected AreaOfInterestManagementService areaOfInterestManagementService;
    protected ActiveTrackingHelper activeTrackingHelper;
    protected AuthStore authStore;
    private SharedPreferences.OnSharedPreferenceChangeListener apiPrefChangeListener;

    /**
     * Reads userDeviceRESTService, authInterceptor, authStore, areaOfInterestManagementService and
     * activeTrackingHelper, so calling it before they are set throws NullPointerException.
     */
    protected void init() {
        RestTemplate restTemplate = userDeviceRESTService.getRestTemplate();
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        restTemplate.setInterceptors(Collections.<ClientHttpRequestInterceptor>singletonList(authInterceptor));

        restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler(authStore, areaOfInterestManagementService, activeTrackingHelper));
        // Clearing first leaves Gson as the only converter, so every request and response body
        // goes through it.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter(true));

        // The lambda ignores the url it receives and rereads authStore.getApiUrl(). The returned
        // listener is kept in a field for the life of this service.
        apiPrefChangeListener = authStore.subscribeToApiUrlChanges(url -> userDeviceRESTService.setRootUrl(authStore.getApiUrl()));
    }

    @Override
    public UserDevicePage getUserDevices(String userId) {
        // The first request has no page token; each later request passes the previous page's next
        // value. For example, if next is "a", then "b", then blank, three requests are made and
        // the data lists are appended in that order.
        UserDevicePage response = userDeviceRESTService.getUserDevices(userId);
        String next = response.getNext();
        while (StringUtils.isNotBlank(next)) {
            UserDevicePage nextPage = userDeviceRESTService.getUserDevices(userId, next);
            // Appends into the first page's list, and the returned page's own next field still
            // holds the first token.
            response.getData().addAll(nextPage.getData());
            next = nextPage.getNext();
        }
        return response;
    }

    @Override
    public UserDevice saveUserDevice(String userId, UserDevice userDevice) {
        return userDeviceRESTService.createUserDevice(userId, userDevice);
    }

    @Override
    public UserDevice updateUserDevice(String userId, UserDevice userDevice) {
        // The path id comes from the device itself, so the device must already carry the id it was
        // saved under.
        return userDeviceRESTService.updateUserDevice(userId, userDevice.getId(), userDevice);
    }

    @Override
    public void deleteUserDevice(String userId, UserDevice userDevice) {
        // Only the device's id is sent; its other fields are not used.
        userDeviceRESTService.deleteUserDevice(userId, userDevice.getId());
    }

}
