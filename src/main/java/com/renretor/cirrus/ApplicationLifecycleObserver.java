/*
 * Observes lifecycle events of an owner it is registered with and writes one info line when the
 * app starts or stops being visible.
 */
package com.renretor.cirrus;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the app moving between the foreground and the background.
 */
public class ApplicationLifecycleObserver implements LifecycleEventObserver {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationLifecycleObserver.class);

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Only start and stop are matched, so create, resume, pause, destroy and any other event
        // pass through with nothing logged.
        if (event == Lifecycle.Event.ON_START) {
            logger.info("App moved to the foreground");
        } else if (event == Lifecycle.Event.ON_STOP) {
            logger.info("App moved to the background");
        }
    }
}
