/*
 * Backs the PermissionsPreferences flags with the private SharedPreferences file
 * "PermissionsPreferences", using the AndroidAnnotations helpers. Reads go through the outer
 * class, whose accessors return BooleanPrefField handles that default to false when a key was
 * never written. Writes go through edit(), whose editor exposes the same three keys and returns
 * itself so calls can chain. The key strings in both halves must match exactly, or reads and
 * writes would land on different entries.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class PermissionsPreferences_ extends SharedPreferencesHelper {
  public PermissionsPreferences_(Context context_) {
    super(context_.getSharedPreferences("PermissionsPreferences", Context.MODE_PRIVATE));
  }

  /**
   * Each call builds a new editor over the same preferences file, and nothing is stored until that
   * editor's changes are applied.
   */
  public PermissionsPreferencesEditor_ edit() {
    return new PermissionsPreferencesEditor_(getSharedPreferences());
  }

  public BooleanPrefField firstEnableHighAccuracyAttempt() {
    return booleanField("firstEnableHighAccuracyAttempt", false);
  }

  public BooleanPrefField firstLocationAccessAttempt() {
    return booleanField("firstLocationAccessAttempt", false);
  }

  public BooleanPrefField isLocationAccessAllowed() {
    return booleanField("isLocationAccessAllowed", false);
  }

  public static final class PermissionsPreferencesEditor_ extends EditorHelper<PermissionsPreferencesEditor_> {
    /**
     * Package-private, so code outside this package gets an editor only through edit().
     */
    PermissionsPreferencesEditor_(SharedPreferences sharedPreferences_) {
      super(sharedPreferences_);
    }

    public BooleanPrefEditorField<PermissionsPreferencesEditor_> firstEnableHighAccuracyAttempt() {
      return booleanField("firstEnableHighAccuracyAttempt");
    }

    public BooleanPrefEditorField<PermissionsPreferencesEditor_> firstLocationAccessAttempt() {
      return booleanField("firstLocationAccessAttempt");
    }

    public BooleanPrefEditorField<PermissionsPreferencesEditor_> isLocationAccessAllowed() {
      return booleanField("isLocationAccessAllowed");
    }
  }
}
