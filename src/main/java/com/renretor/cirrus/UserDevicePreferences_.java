/*
 * Backs a device-update flag with a private SharedPreferences file named "UserDevicePreferences".
 * Reads go through lastDeviceUpdateWasAFailure(), which yields false when nothing was stored.
 * Writes go through that field's put or through edit(), whose editor chains fields before a single
 * apply.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class UserDevicePreferences_ extends SharedPreferencesHelper {
  public UserDevicePreferences_(Context context_) {
    super(context_.getSharedPreferences("UserDevicePreferences", Context.MODE_PRIVATE));
  }

  public UserDevicePreferencesEditor_ edit() {
    return new UserDevicePreferencesEditor_(getSharedPreferences());
  }

  public BooleanPrefField lastDeviceUpdateWasAFailure() {
    return booleanField("lastDeviceUpdateWasAFailure", false);
  }

  public static final class UserDevicePreferencesEditor_ extends EditorHelper<UserDevicePreferencesEditor_> {
    UserDevicePreferencesEditor_(SharedPreferences sharedPreferences_) {
      super(sharedPreferences_);
    }

    public BooleanPrefEditorField<UserDevicePreferencesEditor_> lastDeviceUpdateWasAFailure() {
      // This key must match the reader's key above, or edits land under a different entry than the
      // one read.
      return booleanField("lastDeviceUpdateWasAFailure");
    }
  }
}
