package com.renretor.cirrus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidKeyStoreStandIn;
import standin.BackendServer;

/**
 * Starts the backend stand-in and the app as the system does (MainApplication from the manifest,
 * then MainActivity, whose React host creates ICMModule), and plays the JavaScript side.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer backend;
    protected Application app;
    protected ActivityController<MainActivity> activity;
    protected ReactApplicationContext reactContext;
    protected ICMModule icm;

    @Before
    public void startApp() throws Exception {
        // Robolectric keeps one class loader for all tests: drop the per-process singletons of the
        // previous test's application.
        for (Class<?> type : new Class<?>[] { ActiveTrackingHelper_.class, AreaOfInterestRefreshManager_.class }) {
            setStatic(type, "instance_", null);
        }
        setStatic(MainApplication.class, "debugPreferences", null);
        AndroidKeyStoreStandIn.install();
        backend = BackendServer.start(0, Paths.get("stubs/backend-seed.json"));
        app = RuntimeEnvironment.getApplication();
        AuthStore_.getInstance_(app).clearAuthorizationContext();
        setLocationAccess(true);
        // Android creates the manifest's providers at start; Robolectric only on first use.
        app.getContentResolver().acquireContentProviderClient("com.renretor.cirrus.lifecycle-process").close();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = ((ReactApplication) app).getReactNativeHost().getReactApplicationContext();
        icm = (ICMModule) ((ReactApplication) app).getReactNativeHost().getModule("ICM");
    }

    /**
     * Waits until no background work or main-looper task is left, so none reaches the next test
     * (the device registration flags are static).
     */
    protected static void settle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    @After
    public void stopApp() {
        settle();
        backend.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Location on and every location permission granted, or location off and all denied. */
    protected void setLocationAccess(boolean on) {
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION };
        if (on) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Reports a GPS fix to the LocationManager, as the device would. */
    protected void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A JavaScript promise: the first outcome wins. */
    protected static class Result implements Promise {
        public volatile boolean settled;
        public volatile Object value;
        public volatile String code;
        public volatile Throwable error;

        @Override
        public synchronized void resolve(Object value) {
            if (!settled) {
                this.value = value;
                settled = true;
            }
        }

        @Override
        public void reject(Throwable throwable) {
            reject(null, throwable);
        }

        @Override
        public synchronized void reject(String code, Throwable throwable) {
            if (!settled) {
                this.code = code;
                this.error = throwable;
                settled = true;
            }
        }
    }

    /** Calls a module method as JavaScript does and waits for its promise. */
    protected static Result call(Consumer<Promise> method) {
        Result result = new Result();
        method.accept(result);
        waitFor(() -> result.settled);
        return result;
    }

    protected static WritableNativeMap map(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return Arguments.makeNativeMap(values);
    }

    /** Signs in as the seeded user u1 with its seeded tokens, as the JavaScript app does. */
    protected void signIn() {
        Map<String, Object> session = Map.of("userId", "u1", "name", "User One", "email", "u1@example.com");
        call(p -> icm.contextUpdated(map("debugMode", false, "apiUrl", backend.baseUrl(), "session", session), p));
        call(p -> icm.updateAuthorizationContext(map("accessToken", "seed-access-1", "refreshToken", "seed-refresh-1",
                "expiresAt", (double) (System.currentTimeMillis() + 3600_000L)), p));
    }
}
