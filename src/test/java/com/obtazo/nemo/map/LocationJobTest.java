/*
 * Robolectric tests of location sharing in chat and of showing a shared place. The first test
 * fakes a GPS fix through the LocationManager shadow and opens a chat with Bob. It runs the
 * location action through LocationPickerActivity and hands the picker's result back to
 * ChattingActivity itself. It then checks that Bob receives the latitude, and opens the sent
 * message in ShowLocationActivity. The second test builds a SharableLocation intent directly and
 * checks the geo URI that the map menu item puts inside its chooser.
 */
package com.obtazo.nemo.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.widget.MediaWidget;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.message.view.LocationMessageBigView;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationJobTest {

  // Pick where I am, send it, and open the sent place on a map
  @Test
  public void shareLocation() throws Exception {
    // The shadow package manager reports the location feature, so the app sees location hardware
    // on the device.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(25.0339);
    here.setLongitude(121.5645);
    here.setTime(1);
    LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // With GPS enabled and a last known fix set, the location can be read as 25.0339, 121.5645
    // with no real hardware.
    shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    ChattingActivity chat = FriendChat.open(topic);
    // The location action is found anywhere in the window by its view tag,
    // MediaWidget.Action.LOCATION.
    chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.LOCATION).performClick();
    Intent pick = shadowOf(chat).getNextStartedActivity();
    assertEquals(LocationPickerActivity.class.getName(), pick.getComponent().getClassName());
    LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick).setup().get();
    picker.findViewById(R.id.shareLocationBtn).performClick();
    Intent result = shadowOf(picker).getResultIntent();
    // Robolectric does not deliver activity results by itself, so receiveResult feeds the picker's
    // result to the chat as a RESULT_OK answer to the pick intent.
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, result);
    LocationMessage got = bob.receive(topic, LocationMessage.class);
    // The tolerance is 1e-5 degrees, so 25.0339 must come back within 0.00001.
    assertEquals(25.0339, got.getLatitude(), 1e-5);
    // FriendChat.find locates the sent message's big view in the chat, and clicking it queues the
    // map screen.
    FriendChat.find(chat, LocationMessageBigView.class).performClick();
    Intent show = shadowOf(chat).getNextStartedActivity();
    ShowLocationActivity shown = Robolectric.buildActivity(ShowLocationActivity.class, show).setup().get();
    // The longitude survives the round trip through the intent extras that
    // SharableLocation.fromIntent reads.
    assertEquals(121.5645, SharableLocation.fromIntent(shown.getIntent()).getLongitude(), 1e-5);
    bob.close();
  }

  // A place whose address holds a "#" opens in the map app with its whole label and zoom
  @Test
  public void openAPlaceWithAHashInItsAddressInTheMapApp() throws Exception {
    TestAccounts.signUp("Alice");
    // The label holds a "#" and the zoom is 15; setClass points the intent at
    // ShowLocationActivity.
    Intent place = new SharableLocation("12 Main St #3", 25.0339, 121.5645, 15).createIntent()
        .setClass(RuntimeEnvironment.getApplication(), ShowLocationActivity.class);
    ShowLocationActivity shown = Robolectric.buildActivity(ShowLocationActivity.class, place).setup().get();
    ((Toolbar) shown.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mapItem, 0);
    Intent chooser = shadowOf(shown).getNextStartedActivity();
    // The chooser wraps the map intent in EXTRA_INTENT, and that intent's data is the geo URI.
    Uri geo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
    // getSchemeSpecificPart is decoded and stops before any fragment. Getting the whole "(12 Main
    // St #3)&z=15" back shows that the "#" stayed inside the query and did not start a fragment
    // that cuts off the label and the zoom.
    assertEquals("0,0?q=25.0339,121.5645(12 Main St #3)&z=15", geo.getSchemeSpecificPart());
  }
}
