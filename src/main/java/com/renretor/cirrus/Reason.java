package com.renretor.cirrus;

/**
 * One reason of a validation error, such as "device-limit-exceeded".
 */
public class Reason {

    private String type;

    public String getType() {
        return type;
    }
}
