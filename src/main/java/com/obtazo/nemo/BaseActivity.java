/*
 * Base for action bar activities that hands each lifecycle callback to a BaseActivityHelper, which
 * owns analytics, the passcode lock, the account check, error dialogs and the cleanup of futures
 * and throttled tasks. onCreate, onStart, onResume, onActivityResult and onCreateOptionsMenu are
 * final, so subclasses do their own work in the matching onLoggedIn* hooks, which run after the
 * helper's step. The helper is built first in onCreate because every later callback uses it. The
 * menu key is kept from its default handling and opens the overflow item instead.
 */
package com.obtazo.nemo;

import com.obtazo.nemo.theme.NemoResources;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.util.MoreFutures;

public abstract class BaseActivity extends ActionBarActivity {

  public enum ActionBarStyle {
    DEFAULT, NO
  }
  
  private BaseActivityHelper helper;
  
  private Menu actionBarMenu;
  
  protected void beforeOnCreate() {
    // override to do work before the onCreate callback.
  }
  
  /**
   * override to set styles of action bar.
   * @return default is ActionBarStyle.DEFAULT, icon only with back button.
   */
  protected ActionBarStyle getActionBarStyle() {
    return ActionBarStyle.DEFAULT;
  }

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    helper.onActivityResult(requestCode, resultCode, data);
    onLoggedInActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    // Made before anything else because every other callback, including onActivityResult and
    // onDestroy, goes through helper.
    helper = new BaseActivityHelper(this);
    
    beforeOnCreate();
    
    // The theme chosen in the engineer menu; set before the window is made.
    NemoResources.setBaseActivityTheme(this);
    super.onCreate(savedInstanceState);
    
    // The subclass hook runs before helper.onCreate here, so it still runs when the helper then
    // finds no account and finishes the activity.
    onLoggedInCreate(savedInstanceState);
    helper.onCreate();
    
    // Only DEFAULT changes the bar; NO leaves it as the theme set it up.
    switch (getActionBarStyle()) {
    case DEFAULT:
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setLogo(R.drawable.actionbar_logo_home);
      break;
    }
    
    // Must come last: it builds the passcode manager that the helper's onStart, onResume, onPause,
    // onStop and onActivityResult call into.
    helper.onCreateFinished();
  }
  
  protected abstract void onLoggedInCreate(Bundle savedInstanceState);

  @Override
  protected Dialog onCreateDialog(int id) {
    return helper.onCreateDialog(id);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    boolean showMenu = onLoggedInCreateOptionsMenu(menu);

    //save menu instance to handle menu key
    if (showMenu) {
      // The menu is kept only when the subclass shows one, so with no menu the menu key falls back
      // to default handling in onKeyUp.
      actionBarMenu = menu;
    }
    return showMenu;
  }

  @Override
  protected void onDestroy() {
    helper.onDestroy();
    super.onDestroy();
  }

  public final <T> IFuture<T> addToSession(IFuture<T> future) {
    return helper.addToSession(future);
  }
  
  protected final IFuture<Void> throttleOnce(String taskName, MoreFutures.Supplier<IFuture<?>> task) {
    return helper.throttleOnce(taskName, task);
  }
  
  protected final void throttleReset(String taskName) {
    helper.throttleReset(taskName);
  }

  @SuppressWarnings(value={ "fallthrough" })
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean value;
    switch (keyCode) {
    case KeyEvent.KEYCODE_MENU:
      // The menu key opens the overflow item only when a menu was kept and that item exists and is
      // visible; otherwise control falls through to the default case.
      if (actionBarMenu != null && actionBarMenu.findItem(R.id.overflowMenuItem) != null && actionBarMenu.findItem(R.id.overflowMenuItem).isVisible()) {
        actionBarMenu.performIdentifierAction(R.id.overflowMenuItem, 0);
        value = true;
        break;
      } // else{} normal handle.
    default:
      value = super.onKeyUp(keyCode, event);
    }
    return value;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean value;
    switch (keyCode) {
    case KeyEvent.KEYCODE_MENU:
      // The menu key-down is always consumed, so only onKeyUp acts on that key.
      value = true;
      break;
    default:
      value = super.onKeyDown(keyCode, event);
    }
    return value;
  }
  
  /**
   * Default of false shows no menu and leaves the menu key with its normal handling.
   */
  public boolean onLoggedInCreateOptionsMenu(Menu menu) {
    return false;
  }

  protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the home button is handled (it finishes the activity); all other items return false.
    return helper.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    helper.onPause();
    super.onPause();
  }

  @Override
  protected final void onResume() {
    // Order is platform first, then the helper (which may show the reinstall dialog or a passcode
    // check), then the subclass hook.
    super.onResume();
    helper.onResume();
    onLoggedInResume();
  };

  protected void onLoggedInResume() {
  }

  @Override
  protected final void onStart() {
    super.onStart();
    helper.onStart();
    onLoggedInStart();
  }

  protected void onLoggedInStart() {
  }

  @Override
  protected void onStop() {
    helper.onStop();
    super.onStop();
  }

  public void registerManagedLifecycleListener(ILifecycleListener lifecycleListener) {
    // The helper calls each registered listener on pause, resume and destroy for this activity's
    // lifetime.
    helper.registerManagedLifecycleListener(lifecycleListener);
  }

}
