/*
 * Engineer item contract: executes its action and binds to a Preference.
 */
package com.obtazo.nemo.setting.engineer;

import android.preference.Preference;

public interface IEngineerFunction {

    void executeFunction();

    void showInPreference(Preference preference);
}
