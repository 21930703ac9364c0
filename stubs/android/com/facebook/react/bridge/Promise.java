package com.facebook.react.bridge;

/** Stand-in for React Native's Promise: how a module method settles its JavaScript promise. */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, Throwable throwable);
}
