/*
 * REST client contract. refreshToken posts a form map and returns an OAuth2AccessToken, with a
 * settable root URL.
 */
package com.renretor.cirrus;

import org.androidannotations.rest.spring.api.RestClientRootUrl;
import org.androidannotations.rest.spring.api.RestClientSupport;
import org.springframework.util.LinkedMultiValueMap;

public interface OAuth2TokenRESTService extends RestClientSupport, RestClientRootUrl {
    OAuth2AccessToken refreshToken(LinkedMultiValueMap<String, String> form);
}
