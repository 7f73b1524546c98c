/*
 * Lets the user pick a place on a map and hands it back to the calling activity as an Intent
 * result. In move mode, a one-second poll reverse-geocodes the map center whenever it has moved
 * and shows the address beside a fixed center marker. In search mode, a forward-geocoding query
 * drops tappable markers, and tapping one opens a confirm dialog. Both paths fill shareLocation
 * and shareAddress, which returnLocationToShare packs into a SharableLocation. Geocoder calls run
 * on AsyncTasks; starting a new one cancels an unfinished one of the same kind, and onDestroy
 * cancels both.
 */
package com.obtazo.nemo.map;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LocationPickerActivity extends BaseMapActivity implements SearchView.OnQueryTextListener
{
  static Logger                     debugLogger               = Logger.getInstance(LocationPickerActivity.class);

  /**
   * MOVE means the map center is the pick; SEARCH means a tapped result marker is the pick.
   */
  enum Mode
  {
    MOVE, SEARCH
  }

  private static final int          DEFAULT_ZOOM_LEVEL        = 16;
  private static final int          MAX_SEARCH_LOCATION_RESULTS = 10;
  private static final int          MAX_SEARCH_ADDRESS_RESULTS = 1;

  private MyLocationOverlay         myLoc;
  private LocationManager           locationManager;
  private View                      myLocMarker;
  private Geocoder                  geoCoder;
  private TextView                  myLocAddress;
  private View                      shareMapButtons;

  /**
   * Replaced by a fresh instance on every clearSearch, so adding results never mixes with earlier
   * markers.
   */
  private ItemizedOverlayWithListener           overlays;
  private AsyncTask<Void, Void, Address>        getAddressFromLocationTask;
  private AsyncTask<Void, Void, List<Address>>  getFromLocationNameTask;

  private SearchView                searchView;

  private Mode mode;
  private boolean                   isRunning;
  private final Handler             pollHandler               = new Handler();
  /**
   * Kept as a single field so that removeCallbacks in onPause matches the exact instance that
   * showMyLocation posts.
   */
  private final Runnable            pollRunnable              = this::showMyLocation;

  /**
   * In move mode shareLocation also records the last center sent for reverse geocoding, which is
   * how the poll skips an unchanged center; null means nothing is picked yet.
   */
  private String                    shareAddress;
  private GeoPoint                  shareLocation;

  @Override
  protected void onMapActivityCreate(Bundle savedInstanceState)
  {
    setContentView(R.layout.activity_location_picker);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.inflateMenu(R.menu.activity_location_picker);
    toolbar.setNavigationOnClickListener(view -> {
      LocationPickerActivity.this.finish();
    });

    MenuItem mainSearchItem = toolbar.getMenu().findItem(R.id.mainSearchItem);
    MenuItemCompat.setOnActionExpandListener(mainSearchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search field clears the query and returns to move mode, which also
        // discards the search markers.
        searchView.setQuery("", false);
        if (mode != Mode.MOVE) {
          switchToMoveMode();
        }
        return true;
      }
    });
    searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
    NemoUIs.formatSearchView(searchView, R.string.location_search_placeholder);
    searchView.setOnQueryTextListener(this);

    mapView = new MapView(this, LocationHelper.getGoogleMapsV1ApiKey());
    mapView.setBuiltInZoomControls(true);
    mapView.setClickable(true);
    mapView.setEnabled(true);

    RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
    // Index 0 puts the map first in mapLayout, so the marker, address label and buttons from the
    // layout draw over it.
    mapLayout.addView(mapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    mapController = mapView.getController();

    myLoc = new MyLocationOverlay(LocationPickerActivity.this, mapView);
    mapView.getOverlays().add(myLoc);
    myLocMarker = findViewById(R.id.myLocMarker);
    myLocAddress = (TextView) findViewById(R.id.myLocAddress);
    shareMapButtons = findViewById(R.id.shareMapButtons);

    findViewById(R.id.myLocButton).setOnClickListener(v -> {
      GeoPoint point = myLoc.getMyLocation();
      if (point != null) {
        mapController.animateTo(point);
      }
    });

    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
    // Centers on the newest last-known fix when one exists; with none, the map keeps its own
    // initial view.
    Optional<Location> lastLocation = getLastLocation();
    if (lastLocation.isPresent()) {
      mapController.setZoom(DEFAULT_ZOOM_LEVEL);
      mapController.setCenter(LocationHelper.locationToGeoPoint(lastLocation.get()));
    }

    Button shareLocationBtn = (Button) findViewById(R.id.shareLocationBtn);
    shareLocationBtn.setOnClickListener(v -> returnLocationToShare());
    // Move mode is set last because it also creates the empty marker overlay that search results
    // are later added to.
    this.switchToMoveMode();
  }

  @Override
  protected void onMapActivityResume()
  {
    // isRunning gates the one-second poll in showMyLocation. onPause clears it and removes the
    // pending poll, which ends the reposting chain.
    isRunning = true;
    myLoc.enableMyLocation();
    showMyLocation();
  }

  @Override
  protected void onPause()
  {
    isRunning = false;
    pollHandler.removeCallbacks(pollRunnable);
    myLoc.disableMyLocation();
    super.onPause();
  }

  @Override
  public boolean onQueryTextChange(String text) {
    // Returning false leaves typing to the SearchView's default handling; searches run only on
    // submit.
    return false;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    searchLocation(query);
    NemoUIs.hideKeyboard(this, searchView.getWindowToken());
    return false;
  }

  @Override
  protected void onDestroy()
  {
    if (getAddressFromLocationTask != null) {
      getAddressFromLocationTask.cancel(true);
    }
    if (getFromLocationNameTask != null) {
      getFromLocationNameTask.cancel(true);
    }
    super.onDestroy();
  }

  @Override
  public void finish()
  {
    ViewGroup view = (ViewGroup) getWindow().getDecorView();
    view.removeAllViews();
    super.finish();
  }

  private void switchToMoveMode()
  {
    debugLogger.debug("switchToMoveMode");
    mode = Mode.MOVE;
    clearSearch();

    shareMapButtons.setVisibility(View.VISIBLE);
    myLocMarker.setVisibility(View.VISIBLE);
  }

  private void switchToSearchMode()
  {
    debugLogger.debug("switchToSearchMode");
    mode = Mode.SEARCH;
    shareMapButtons.setVisibility(View.GONE);
    myLocMarker.setVisibility(View.INVISIBLE);
    // Nulling shareLocation makes the share button show a toast until a marker is tapped, and
    // makes the next move-mode poll geocode again.
    myLocAddress.setVisibility(View.INVISIBLE);
    shareAddress = null;
    shareLocation = null;
  }

  private void returnLocationToShare()
  {
    if (shareLocation == null) {
      NemoUIs.showToast(LocationPickerActivity.this, R.string.please_pick_location);
    } else {
      // A null or empty address is sent as "", so the result never carries a null address.
      if (StringUtils.isEmpty(shareAddress)) {
        shareAddress = "";
      }

      // The current map zoom travels with the pick so the receiver can show the same view.
      Intent intent = new SharableLocation(shareAddress,
          LocationHelper.geoPointToLocation(shareLocation), mapView.getZoomLevel()).createIntent();
      debugLogger.debug("share:" + shareAddress + " " + shareLocation + " " + mapView.getZoomLevel());
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  private void clearSearch()
  {
    debugLogger.debug("clearSearch");
    // clear markers
    if (overlays != null) {
      mapView.getOverlays().remove(overlays);
    }

    overlays = new ItemizedOverlayWithListener(getResources().getDrawable(R.drawable.marker),
        openOverlayItem -> {
          if (mode == Mode.SEARCH) {
            onMarkerClick(openOverlayItem);
          }
        });
    mapView.getOverlays().add(overlays);
    mapView.invalidate();
  }

  private void onMarkerClick(OverlayItem overlayItem)
  {
    debugLogger.debug("click marker: title:" + overlayItem.getTitle());
    // The pick is set before the dialog opens, so pressing Cancel does not undo it.
    shareAddress = overlayItem.getSnippet();
    shareLocation = overlayItem.getPoint();
    CustomAlertDialogBuilder.create(this)
        .setTitle(
            StringUtils.isBlank(overlayItem.getTitle()) ? this.getString(R.string.location) : overlayItem.getTitle())
        .setMessage(overlayItem.getSnippet())
        .setPositiveButton(R.string.send, (dialog, which) -> returnLocationToShare())
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  private void searchLocation(final String input)
  {
    // Only one search runs at a time; an unfinished earlier one is cancelled.
    if (getFromLocationNameTask != null && getFromLocationNameTask.getStatus() != AsyncTask.Status.FINISHED) {
      getFromLocationNameTask.cancel(true);
    }
    getFromLocationNameTask = new AsyncTask<Void, Void, List<Address>>() {

      @Override
      protected List<Address> doInBackground(Void... params)
      {
        // Null (geocoder IOException) and an empty list (no match) stay distinct so onPostExecute
        // can show different toasts.
        List<Address> foundResults = null;
        try {
          foundResults = geoCoder.getFromLocationName(input, MAX_SEARCH_LOCATION_RESULTS);
        }
        catch (IOException e) {
          debugLogger.error("geoCoder.getFromLocationName", e);
        }
        return foundResults;
      }

      @Override
      protected void onPreExecute()
      {
        // Runs on the UI thread before the background lookup, so old markers vanish as soon as a
        // new search starts.
        clearSearch();
        // progress dialog while searching
        showDialog(6);
      }

      @Override
      protected void onPostExecute(List<Address> foundResults)
      {
        // Closes the progress dialog opened in onPreExecute, whatever the outcome.
        removeDialog(6);
        if (foundResults == null) {
          NemoUIs.showToast(LocationPickerActivity.this, R.string.geocoder_error);
        } else if (foundResults.isEmpty()) {
          NemoUIs.showToast(LocationPickerActivity.this, R.string.location_not_found);
        } else {
          showSeachResults(foundResults);
        }
      }

    };
    getFromLocationNameTask.execute();
  }

  private void showSeachResults(List<Address> foundResults)
  {
    // Hides the center marker, address and share buttons and clears any move-mode pick, so only
    // markers can be chosen.
    switchToSearchMode();

    for (Address address : foundResults) {
      debugLogger.debug("search address result: feature:" + address.getFeatureName() + " address:" + getAddressString(address) + " " + address);
      OverlayItem overlayItem = new OverlayItem(LocationHelper.addressToGeoPoint(address), address.getFeatureName(), getAddressString(address));
      overlays.addOverlay(overlayItem);
    }

    // The caller passes only a non-empty list, so the overlay has a center; the map centers on the
    // results and zooms to fit their latitude and longitude span.
    mapController.animateTo(overlays.getCenter());
    mapController.zoomToSpan(overlays.getLatSpanE6(), overlays.getLonSpanE6());
  }

  final void showMyLocation()
  {
    if (isRunning) {
      // Geocodes only when the center differs from the last one handled, e.g. after a drag; if the
      // map sits still, each tick just reschedules itself.
      if (mode == Mode.MOVE && (shareLocation == null || !shareLocation.equals(mapView.getMapCenter()))) {
        if (getAddressFromLocationTask != null && getAddressFromLocationTask.getStatus() != AsyncTask.Status.FINISHED) {
          getAddressFromLocationTask.cancel(true);
        }
        getAddressFromLocationTask = new AsyncTask<Void, Void, Address>() {

          @Override
          protected Address doInBackground(Void... params)
          {
            // Reads the map center when the background step runs, not when the task was created.
            return getAddressFromLocation(LocationHelper.geoPointToLocation(mapView.getMapCenter()));
          }

          @Override
          protected void onPreExecute()
          {
            shareAddress = null;
            // Recording the center here, before the lookup finishes, is what lets the next tick
            // see an unchanged map and skip.
            shareLocation = mapView.getMapCenter();
            myLocAddress.setVisibility(View.INVISIBLE);
          }

          @Override
          protected void onPostExecute(Address address)
          {
            // rechecking if it is still in move mode
            if (mode == Mode.MOVE) {
              myLocAddress.setVisibility(View.VISIBLE);
              if (address == null) {
                myLocAddress.setText(getString(R.string.location_unknown));
              }
              else {
                myLocAddress.setText(getAddressString(address));
                shareAddress = getAddressString(address);
              }
            }
          }

        };
        getAddressFromLocationTask.execute();
      }
      // Each call posts at most one follow-up, keeping a single one-second chain alive until
      // onPause clears isRunning and removes the pending post.
      pollHandler.postDelayed(pollRunnable, 1*1000);
    }
  }

  /**
   * Chooses the fix with the latest timestamp among enabled providers, e.g. a GPS fix from time
   * 100 loses to a network fix from time 200.
   */
  private Optional<Location> getLastLocation()
  {
    Location mostAccurateLoc = null;
    for (String provider : locationManager.getProviders(true)) {
      Location loc = locationManager.getLastKnownLocation(provider);
      if (loc != null && (mostAccurateLoc == null || loc.getTime() > mostAccurateLoc.getTime())) {
        mostAccurateLoc = loc;
      }
    }
    return mostAccurateLoc == null ? Optional.<Location>absent() : Optional.of(mostAccurateLoc);
  }

  /**
   * Returns the geocoder's first match, or null when there is no match or the lookup throws
   * IOException.
   */
  private Address getAddressFromLocation(Location location)
  {
    List<Address> addresses;
    try {
      addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), MAX_SEARCH_ADDRESS_RESULTS);
      for (Address address : addresses) {
        debugLogger.debug("getFromLocation:" + address);
      }
      if(!addresses.isEmpty()) {
        return addresses.get(0);
      }
    }
    catch (IOException e) {
      debugLogger.error("geoCoder.getFromLocation", e);
    }
    return null;
  }

  /**
   * Joins the address lines with newlines and no trailing one, e.g. "1 Main St" and "Springfield"
   * become "1 Main St\nSpringfield"; with no lines the loop never runs and the result is "".
   */
  private String getAddressString(Address address)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
      sb.append(address.getAddressLine(i));
      if (i != address.getMaxAddressLineIndex()) {
        sb.append("\n");
      }
    }
    return sb.toString();
  }

}
