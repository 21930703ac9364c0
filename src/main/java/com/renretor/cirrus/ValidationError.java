package com.renretor.cirrus;

import java.util.List;

/**
 * The body of a 400 answer: a message and the reasons for it.
 */
public class ValidationError {

    private String message;
    private List<Reason> reason;

    public String getMessage() {
        return message;
    }

    public List<Reason> getReason() {
        return reason;
    }
}
