/*
 * Posts a URL-encoded form to the token path under a settable root URL with a Spring RestTemplate
 * and turns the JSON reply into an OAuth2AccessToken. The template is exposed so its request
 * factory can be set, as OAuth2TokenServiceImpl does.
 */
package com.renretor.cirrus;

import android.content.Context;

import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class OAuth2TokenRESTService_
    implements OAuth2TokenRESTService
{

    private RestTemplate restTemplate;
    private String rootUrl;

    /**
     * The form goes out through the form converter; the token comes back through Gson.
     */
    public OAuth2TokenRESTService_(Context context) {
        restTemplate = new RestTemplate();
        // Starts empty; OAuth2TokenServiceImpl sets it from the AuthStore through an API URL
        // change listener.
        rootUrl = "";

        // The default converters are removed, so only these two handle bodies: the form writer on
        // the way out and Gson on the way back.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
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

    public OAuth2AccessToken refreshToken(LinkedMultiValueMap<String, String> form) {
        HttpHeaders httpHeaders_ = new HttpHeaders();
        httpHeaders_.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<LinkedMultiValueMap<String, String>> httpEntity_ = new HttpEntity<>(form, httpHeaders_);
        // The empty map supplies no URI variables; with the template's default error handler, a
        // 4xx or 5xx reply makes exchange throw instead of returning a body.
        return restTemplate
            .exchange(rootUrl.concat("/oauth/token"), HttpMethod.POST, httpEntity_, OAuth2AccessToken.class, new HashMap<String, Object>())
            .getBody();
    }
}
