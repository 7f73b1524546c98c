package android.support.v4.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that shows a PreferenceScreen (android.preference) in a ListView,
 * like the framework's PreferenceFragment. Preferences are stored in the default
 * SharedPreferences.
 */
public abstract class PreferenceFragment extends Fragment {
  private static final int FIRST_REQUEST_CODE = 100;

  private PreferenceManager preferenceManager;
  private PreferenceScreen preferenceScreen;
  private ListView list;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      Constructor<PreferenceManager> constructor =
          PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
      constructor.setAccessible(true);
      preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    list = new ListView(inflater.getContext());
    list.setId(android.R.id.list);
    return list;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    bindPreferences();
  }

  @Override
  public void onDestroyView() {
    list = null;
    super.onDestroyView();
  }

  /**
   * Inflates the XML resource and adds its preferences to the screen.
   */
  public void addPreferencesFromResource(int preferencesResId) {
    preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
    // The manager finds a preference's dependency (android:dependency) in this screen; its
    // setter is not public, so it is called as the support library does, by reflection.
    try {
      Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
      setPreferences.setAccessible(true);
      setPreferences.invoke(preferenceManager, preferenceScreen);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    bindPreferences();
  }

  public PreferenceScreen getPreferenceScreen() {
    return preferenceScreen;
  }

  private void bindPreferences() {
    if (preferenceScreen != null && list != null) {
      preferenceScreen.bind(list);
    }
  }
}
