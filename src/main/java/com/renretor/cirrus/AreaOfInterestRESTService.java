/*
 * Declares the REST client for areas of interest: one call returns the whole response for a
 * checksum, the other returns only a page body.
 */
package com.renretor.cirrus;

import org.androidannotations.rest.spring.api.RestClientRootUrl;
import org.androidannotations.rest.spring.api.RestClientSupport;
import org.springframework.http.ResponseEntity;

public interface AreaOfInterestRESTService extends RestClientSupport, RestClientRootUrl {

    ResponseEntity<AreaOfInterestPage> getAreasOfInterest(String checksum);

    AreaOfInterestPage getPage(int limit, String next, String query);

}
