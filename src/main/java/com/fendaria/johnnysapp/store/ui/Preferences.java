/*
 * Settings screen built from the preferences XML. onCreate loads the screen and a Pref handle, and
 * refreshSummary runs on each resume and after each returning activity result. onPreferenceChange
 * returns true, so every edited value is accepted.
 */
package com.fendaria.johnnysapp.store.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.utils.Pref;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private Pref prefs;
    private static final String TAG = Preferences.class.getSimpleName();
    private ListPreference pVIEW_TYPE;
    private ListPreference pAPP_SORT;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        prefs = Pref.init(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSummary();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshSummary();
    }

    private void refreshSummary() {
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        return true;
    }
}
