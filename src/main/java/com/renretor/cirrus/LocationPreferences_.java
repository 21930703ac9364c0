/*
 * Gives typed access to five keys in the app's default SharedPreferences: a monitoring flag, a
 * last update time, a last reported accuracy and two id strings. Reader methods return field
 * objects bound to a key and its default; edit() returns an editor whose field setters chain, and
 * the values reach storage only when that editor is applied.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class LocationPreferences_ extends SharedPreferencesHelper {
  public LocationPreferences_(Context context_) {
    // APPLICATION_DEFAULT scope: the app's default SharedPreferences file.
    super(PreferenceManager.getDefaultSharedPreferences(context_));
  }

  public LocationPreferencesEditor_ edit() {
    return new LocationPreferencesEditor_(getSharedPreferences());
  }

  public BooleanPrefField isMonitoring() {
    // Reads as false when the key was never written.
    return booleanField("isMonitoring", false);
  }

  public LongPrefField lastUpdateMs() {
    // Reads as 0 when the key was never written.
    return longField("lastUpdateMs", 0L);
  }

  public IntPrefField lastReportedAccuracy() {
    return intField("lastReportedAccuracy", 0);
  }

  public StringPrefField monitoringGeoFenceIds() {
    // Empty string when unset; LocationPreferencesChangeReceiver compares this value as text, so
    // any change in the order or format of the ids counts as a change and sends its broadcast.
    return stringField("monitoringGeoFenceIds", "");
  }

  public StringPrefField insideGeoFenceIds() {
    return stringField("insideGeoFenceIds", "");
  }

  /**
   * The editor's key strings must stay identical to the reader's above, or writes land under a key
   * that the readers never look at.
   */
  public static final class LocationPreferencesEditor_ extends EditorHelper<LocationPreferencesEditor_> {
    /**
     * Package-private, so outside this package an editor comes only from edit().
     */
    LocationPreferencesEditor_(SharedPreferences sharedPreferences_) {
      super(sharedPreferences_);
    }

    public BooleanPrefEditorField<LocationPreferencesEditor_> isMonitoring() {
      return booleanField("isMonitoring");
    }

    public LongPrefEditorField<LocationPreferencesEditor_> lastUpdateMs() {
      return longField("lastUpdateMs");
    }

    public IntPrefEditorField<LocationPreferencesEditor_> lastReportedAccuracy() {
      return intField("lastReportedAccuracy");
    }

    public StringPrefEditorField<LocationPreferencesEditor_> monitoringGeoFenceIds() {
      return stringField("monitoringGeoFenceIds");
    }

    public StringPrefEditorField<LocationPreferencesEditor_> insideGeoFenceIds() {
      return stringField("insideGeoFenceIds");
    }
  }
}
