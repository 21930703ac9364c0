package com.renretor.cirrus;

/**
 * The domain the signed-in user works in.
 */
public class Domain {

    private String id;

    public String getId() {
        return id;
    }
}
