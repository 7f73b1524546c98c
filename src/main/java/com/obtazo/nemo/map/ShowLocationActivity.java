/*
 * Shows one shared location on a map screen: it reads the location from the launching intent and
 * closes at once if none is given, otherwise it fills the toolbar, the address text and the map.
 * The map is centred and zoomed on the location and marked with a single item. It is also overlaid
 * with the device's own position, whose tracking is switched on when the map activity resumes and
 * off in onPause.
 */
package com.obtazo.nemo.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.obtazo.nemo.R;

public class ShowLocationActivity extends BaseMapActivity {

	private SharableLocation location;
	private MyLocationOverlay myLoc;

	@Override
	protected void onMapActivityCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_show_location);
		location = SharableLocation.fromIntent(getIntent());
		// A null result means fromIntent found no location in the intent; finishing and returning
		// skips all of the view setup below.
		if (location == null) {
			this.finish();
			return;
		}

		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		toolbar.setOnMenuItemClickListener(item -> true);
		toolbar.inflateMenu(R.menu.activity_show_location);
		toolbar.setNavigationOnClickListener(v -> finish());
		toolbar.setTitle(R.string.watch_location_title);
		toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.mapItem:
                    // The map item opens the location's URI with a view intent inside a chooser,
                    // so the user picks which app shows it; any other item returns false as
                    // unhandled.
                    Intent sharingIntent = new Intent(Intent.ACTION_VIEW, location.toUri());
                    startActivity(Intent
                            .createChooser(sharingIntent, getString(R.string.share_app_with_friend_by)));
                    break;
                default:
                    return false;
            }
            return true;
        });

		mapView = new MapView(this, LocationHelper.getGoogleMapsV1ApiKey());
		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
		mapView.setEnabled(true);

		RelativeLayout mapLayout = ((RelativeLayout) this.findViewById(R.id.mapLayout));
		// Index 0 makes the map the first child of the layout, so it is drawn beneath any other
		// children of that layout.
		mapLayout.addView(mapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapController = mapView.getController();
		TextView addressTextView = (TextView) findViewById(R.id.addressTextView);
		addressTextView.setText(location.getAddress());

		mapController.setCenter(location.getCenter());
		mapController.setZoom(location.getZoom());

		ItemizedOverlayWithListener itemizedOverlay = new ItemizedOverlayWithListener(
				getResources().getDrawable(R.drawable.marker));
		itemizedOverlay.addOverlay(new OverlayItem(location.getCenter(), location.getAddress(), ""));
		mapView.getOverlays().add(itemizedOverlay);
		
		myLoc = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLoc);
	}

	@Override
	protected void onMapActivityResume() {
		myLoc.enableMyLocation();
	}

	@Override
	protected void onPause() {
		// Stops location updates before the superclass pause, so the device position is not
		// tracked while the screen is hidden.
		myLoc.disableMyLocation();
		super.onPause();
	}

}
