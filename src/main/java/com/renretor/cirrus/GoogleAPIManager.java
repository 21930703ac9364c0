package com.renretor.cirrus;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GoogleAPIManager gives other parts of the app easy access to a Google API Client
 * It also exposes a single method to retrieve access to the location API.
 */
public class GoogleAPIManager {
    /**
     * Shared for the whole process and built only once, from whichever context reaches
     * getGoogleApiClient first.
     */
    private static GoogleApiClient googleApiClient;
    private static final Logger logger = LoggerFactory.getLogger(GoogleAPIManager.class);

    /**
     * Returns the google api client, creating it from the given context on first use.
     * The client is cached, so later calls reuse it regardless of the context passed in.
     *
     * @param context Context used to build the Google API Client
     * @return An instantiated GoogleApiClient
     */
    private static synchronized GoogleApiClient getGoogleApiClient(Context context) {
        // Later calls return the cached client and ignore their context argument.
        if (googleApiClient == null) {
            // attempt to get the google api client using the location api
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            logger.info("Connected to api client");
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            logger.info("Connection suspended to api client: " + i);
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            // Only logs; callers of connectToGoogleApiWithCallback learn of
                            // failure from the result of blockingConnect, not from this listener.
                            logger.error("Failed to connect to api client: " + connectionResult.getErrorMessage() + " " + connectionResult.getErrorCode());
                        }
                    })
                    .build();
        }

        return googleApiClient;
    }

    /**
     * Attempts to connect to the Google API Client.
     * If the connection succeeds, a callback will be made indicating
     * a successful connection and the instance of the client.
     * If the connection fails, a callback indicating failure wil be made to the argument.
     *
     * @param context  Context from which we can retrieve our Google API Client
     * @param callback Callback for successful and failed attempts to connect to the GoogleApiClient
     */
    public static void connectToGoogleApiWithCallback(Context context,
                                                      GoogleApiConnectCallback callback) {
        GoogleApiClient googleApiClient = getGoogleApiClient(context);
        // An already-connected client skips the blocking connect and goes straight to didConnect.
        if (!googleApiClient.isConnected()) {
            logger.info("Not currently connected to Google API Client, connecting...");
            // Blocks the calling thread until the attempt succeeds or fails, so this method must
            // be called off the main thread.
            ConnectionResult connectionResult = googleApiClient.blockingConnect();
            if (connectionResult.isSuccess()) {
                logger.info("Successfully connected to the Google API Client. Invoking callback...");
                // The callback runs synchronously on the caller's thread, before this method
                // returns.
                callback.didConnect(googleApiClient);
            } else {
                logger.info("We failed to connect to Google API client " + connectionResult.getErrorMessage() + " " + connectionResult.getErrorCode());
                callback.connectFailed();
            }
        } else {
            logger.info("We are already connected to the Google API Client. Invoking callback...");
            callback.didConnect(googleApiClient);
        }
    }

    /**
     * GoogleApiConnectCallback enables callbacks when a connection attempt has either succeeded or failed
     * For successful connection, will provide the instance of the GoogleApiClient
     */
    public interface GoogleApiConnectCallback {
        void didConnect(GoogleApiClient googleApiClient);

        void connectFailed();
    }
}
