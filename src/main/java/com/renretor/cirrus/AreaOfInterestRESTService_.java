/*
 * Implements that client on a Spring RestTemplate that reads JSON with Gson. Each method fills a
 * map of URL template variables and sends a GET to the root URL plus a fixed path.
 */
package com.renretor.cirrus;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * The methods of this class throw RestClientException and all its subclasses. 
 * These exceptions are thrown in case of errors. 
 */
public final class AreaOfInterestRESTService_
    implements AreaOfInterestRESTService {

    private RestTemplate restTemplate;
    private String rootUrl;

    public AreaOfInterestRESTService_(Context context) {
        restTemplate = new RestTemplate();
        // Until setRootUrl is called, the root is empty, so request URLs begin with the bare path.
        rootUrl = "";
        // Clearing the list first leaves Gson as the only converter, so every response body is
        // read as JSON into AreaOfInterestPage.
        restTemplate .getMessageConverters().clear();
        restTemplate .getMessageConverters().add(new GsonHttpMessageConverter());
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
        return (this.rootUrl);
    }

    @Override
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    @Override
    public ResponseEntity<AreaOfInterestPage> getAreasOfInterest(String checksum) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("checksum", checksum);
        // RestTemplate fills {checksum} from the map, so checksum "abc" gives ...&checksum=abc.
        // Here the limit is fixed at 20, and the caller gets the whole ResponseEntity, status and
        // headers included.
        return restTemplate.exchange((rootUrl+"/areas-of-interest?limit=20&syncedDeviceTypes=mobile&checksum={checksum}"), HttpMethod.GET, null, AreaOfInterestPage.class, urlVariables);
    }

    @Override
    public AreaOfInterestPage getPage(int limit, String next, String query) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("next", next);
        urlVariables.put("query", query);
        urlVariables.put("limit", limit);
        // next fills the start parameter and query fills q.
        ResponseEntity<AreaOfInterestPage> _responseEntity = restTemplate.exchange((rootUrl+"/areas-of-interest?syncedDeviceTypes=mobile&limit={limit}&start={next}&q={query}"), HttpMethod.GET, null, AreaOfInterestPage.class, urlVariables);
        // Only the body is returned; the status and headers are dropped.
        return _responseEntity.getBody();
    }

}
