/*
 * Tests the dealer search tab of the main screen. A shadow reports an active VPN, which
 * openDealerTab relies on to find four tabs with the dealer tab at index 3. The search is started
 * either by typed text with the search editor action or by a located position after the locate
 * button. Results appear both as PlaceInfo list rows and as map markers. The main field is set by
 * openDealerTab and read by click(), so click() only works after the tab has been opened.
 */
package de.garvatia.gtk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.model.PlaceInfo;
import de.garvatia.gtk.util.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Applies the ShadowVpnUp shadow to every test in this class, in place of HttpUtils.isVpnActive.
 */
@Config(shadows = DealerSearchTest.ShadowVpnUp.class)
public class DealerSearchTest extends AppTestCase {

    /**
     * Set by openDealerTab; click() reads the activities started from it.
     */
    private MCPActivity main;

    @Test
    public void placeSearchShowsDealersOnMapAndListAndTheDetailsStartCallMailWebAndRoute() throws Exception {
        MapDealerFragment dealers = openDealerTab();
        EditText search = dealers.getView().findViewById(R.id.searchText);
        search.setText("Shanghai");
        // The search is started by the editor action that follows setText.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = dealers.getView().findViewById(R.id.dealersList);
        settleUntil(() -> list.getAdapter().getCount() > 0, 15000);

        // the dealers of the China market, nearest first, each with its marker
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Centre Shanghai Pudong", ((PlaceInfo) list.getAdapter().getItem(0)).name);
        assertEquals(6, dealers.map.markers.size());
        // The list button opens the sliding pane that holds the list.
        dealers.getView().findViewById(R.id.listBtn).performClick();
        assertTrue(dealers.views.slidingPane.opened);

        // Tapping the first marker shows a popup with the dealer's name, street and postal town on
        // three lines.
        dealers.map.onMarkerClickListener.onMarkerClick(dealers.map.markers.get(0));
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertEquals("Centre Shanghai Pudong\n99 Century Avenue\nShanghai 200120", text(popup.getContentView(), R.id.textLocation));

        // A row click shows the dealer's details in mainLayoutDealerSearch. Each detail view then
        // starts its own intent: a map place URL, a tel URI, a mail with an EXTRA_EMAIL array, and
        // the website.
        shadowOf(list).performItemClick(0);
        advance(100);
        View details = main.getSupportFragmentManager().findFragmentById(R.id.mainLayoutDealerSearch).getView();
        assertEquals("Centre Shanghai Pudong", text(details, R.id.name));
        assertEquals("https://www.google.com/maps/place/99 Century Avenue, Shanghai, 200120", click(details, R.id.street).getData().toString());
        assertEquals("tel:+86 21 5555 0301", click(details, R.id.phone).getData().toString());
        assertArrayEquals(new String[] {"pudong@dealer-sh.example"}, click(details, R.id.email).getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("http://www.dealer-sh.example", click(details, R.id.website).getData().toString());

        // Back closes the details first
        assertTrue(dealers.closeSubScreen());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void nearMeOnTabletFindsTheTownAndTheNearestDealersAroundTheUser() throws Exception {
        MapDealerFragment dealers = openDealerTab();
        // The permission is granted and GPS enabled before the tap, so no permission request gets
        // in the way.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        dealers.getView().findViewById(R.id.locateButton).performClick();
        advance(100);

        // A fix near Beijing sets the search field to that town and fills the list, nearest dealer
        // first.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.95);
        here.setLongitude(116.40);
        shadowOf(locationManager).simulateLocation(here);
        ListView list = dealers.getView().findViewById(R.id.dealersList);
        settleUntil(() -> list.getAdapter().getCount() > 0, 15000);

        assertEquals("Beijing", ((TextView) dealers.getView().findViewById(R.id.searchText)).getText().toString());
        assertEquals("Centre Beijing East", ((PlaceInfo) list.getAdapter().getItem(0)).name);
        // a marker per dealer and the user's blue one
        assertEquals(7, dealers.map.markers.size());
        // Marker 6 comes after the six dealer markers; it belongs to the user and has the blue
        // hue.
        assertEquals(BitmapDescriptorFactory.HUE_BLUE, dealers.map.markers.get(6).icon.hue, 0f);

        // one tap, one search: a later fix elsewhere changes nothing
        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLatitude(31.23);
        later.setLongitude(121.47);
        // A second fix, near Shanghai, follows the same tap.
        shadowOf(locationManager).simulateLocation(later);
        settle(1000);
        assertEquals("Beijing", ((TextView) dealers.getView().findViewById(R.id.searchText)).getText().toString());
        assertEquals("Centre Beijing East", ((PlaceInfo) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void locateAsksForTheLocationAgainAfterTheUserDeclinedOnce() throws Exception {
        MapDealerFragment dealers = openDealerTab();
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the rationale flag set, as after one decline, the tap must request
        // ACCESS_FINE_LOCATION again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        dealers.getView().findViewById(R.id.locateButton).performClick();
        advance(100);

        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    /** The VPN check of this China variant's main screen answers that a VPN is up. */
    @Implements(HttpUtils.class)
    public static class ShadowVpnUp {
        @Implementation
        public static boolean isVpnActive() {
            return true;
        }
    }

    /** The main screen from the launcher with a VPN up: the map service answers, the Dealer tab comes. */
    private MapDealerFragment openDealerTab() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        main = startNext(MCPActivity.class);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // The fourth tab is waited for, and it must have an icon.
        settleUntil(() -> tabs.getTabCount() == 4, 5000);
        assertEquals(4, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(3).getIcon());
        tabs.getTabAt(3).select();
        advance(500);
        // The cast goes through Object because a direct cast from pagerAdapter's declared type
        // would not compile.
        MapDealerFragment dealers = (MapDealerFragment) ((FragmentStatePagerAdapter) (Object) main.pagerAdapter).getItem(3);
        // the map is added half a second after the view is shown
        for (int i = 0; i < 20 && dealers.map == null; i++)
            advance(100);
        return dealers;
    }

    /**
     * Clicks the view and returns the next activity the main screen started, or null if none was
     * started.
     */
    private Intent click(View parent, int id) {
        parent.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
