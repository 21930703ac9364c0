package com.renretor.cirrus;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's session as the JavaScript app hands it over.
 */
public class Session {

    private String userId;
    private String name;
    private String email;
    private List<String> features;
    private Boolean isFusion;
    private Boolean isDomainsEnabled;
    private Domain domain;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Never null: a session without a feature list has an empty one.
     */
    public List<String> getFeatures() {
        return features != null ? features : new ArrayList<>(0);
    }

    public Boolean getIsFusion() {
        return isFusion;
    }

    public Boolean getIsDomainsEnabled() {
        return isDomainsEnabled;
    }

    public Domain getDomain() {
        return domain;
    }
}
