/*
 * Implements the device REST calls on a Spring RestTemplate. Each method builds a URL template
 * from rootUrl plus a path, fills its {placeholders} from a map and returns the decoded body.
 * Because rootUrl starts empty, setRootUrl must supply the host before any request. Non-2xx
 * responses surface as Spring exceptions, such as HttpClientErrorException for 4xx, which the
 * registration helper sorts by status.
 */
package com.renretor.cirrus;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class UserDeviceRESTService_ implements UserDeviceRESTService {
  private RestTemplate restTemplate;

  private String rootUrl = "";

  public UserDeviceRESTService_(Context context) {
    restTemplate = new RestTemplate();
    // Dropping the default converters leaves Gson as the only one, so bodies are written and read
    // only as JSON using Gson's field mapping.
    restTemplate.getMessageConverters().clear();
    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
  }

  @Override
  public RestTemplate getRestTemplate() {
    return restTemplate;
  }

  @Override
  public void setRestTemplate(RestTemplate restTemplate) {
    this.restTemplate = restTemplate;
  }

  @Override
  public String getRootUrl() {
    return rootUrl;
  }

  @Override
  public void setRootUrl(String rootUrl) {
    this.rootUrl = rootUrl;
  }

  @Override
  public UserDevicePage getUserDevices(String userId) {
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("userId", userId);
    HttpEntity<Object> httpEntity = null;
    // Fetches at most 100 devices. With userId u1 the template expands to rootUrl +
    // /users/u1/devices?limit=100, and RestTemplate encodes the value.
    ResponseEntity<UserDevicePage> responseEntity_ = restTemplate.exchange(rootUrl.concat("/users/{userId}/devices?limit=100"), HttpMethod.GET, httpEntity, UserDevicePage.class, urlVariables);
    return responseEntity_.getBody();
  }

  @Override
  public UserDevicePage getUserDevices(String userId, String next) {
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("next", next);
    urlVariables.put("userId", userId);
    HttpEntity<Object> httpEntity = null;
    // The next token from a previous page is sent as start, so later pages are fetched by passing
    // that token back here.
    ResponseEntity<UserDevicePage> responseEntity_ = restTemplate.exchange(rootUrl.concat("/users/{userId}/devices?limit=100&start={next}"), HttpMethod.GET, httpEntity, UserDevicePage.class, urlVariables);
    return responseEntity_.getBody();
  }

  @Override
  public UserDevice createUserDevice(String userId, UserDevice userDevice) {
    Object object = userDevice;
    // The device becomes the JSON request body; no extra headers are set.
    HttpEntity<Object> httpEntity_ = new HttpEntity<Object>(object);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("userId", userId);
    ResponseEntity<UserDevice> responseEntity_ = restTemplate.exchange(rootUrl.concat("/users/{userId}/devices"), HttpMethod.POST, httpEntity_, UserDevice.class, urlVariables);
    return responseEntity_.getBody();
  }

  @Override
  public UserDevice updateUserDevice(String userId, String deviceId, UserDevice userDevice) {
    Object object = userDevice;
    HttpEntity<Object> httpEntity_ = new HttpEntity<Object>(object);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("userId", userId);
    urlVariables.put("deviceId", deviceId);
    ResponseEntity<UserDevice> responseEntity_ = restTemplate.exchange(rootUrl.concat("/users/{userId}/devices/{deviceId}"), HttpMethod.PUT, httpEntity_, UserDevice.class, urlVariables);
    return responseEntity_.getBody();
  }

  @Override
  public void deleteUserDevice(String userId, String deviceId) {
    // A null response type makes RestTemplate discard any body, so deletion reports problems only
    // through exceptions.
    Class<Object> responseType = null;
    HttpEntity<Object> httpEntity_ = null;
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("userId", userId);
    urlVariables.put("deviceId", deviceId);
    restTemplate.exchange(rootUrl.concat("/users/{userId}/devices/{deviceId}"), HttpMethod.DELETE, httpEntity_, responseType, urlVariables);
  }
}
