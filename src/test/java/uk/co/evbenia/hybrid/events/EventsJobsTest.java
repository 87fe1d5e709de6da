/*
 * Exercises each job of the events finder through its user interface. The parameterized runner
 * runs every test twice, once against the classic activity and once against the tabbed shop's
 * search fragment. The base class opens the chosen version into host and supplies view lookups,
 * clicks, typing, waits and the listed count. The helpers here pick the right singleton for map
 * and connection calls, find dialogs by tag, and drive the place popup, date pickers and radius
 * bar. Results are read from views, the EventFilter, EventStore, AppSession and AppUser
 * singletons, and the intents the host started.
 */
package uk.co.evbenia.hybrid.events;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.datamodel.store.EventStore;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentPlacesManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.extensions.RangeSeekBar;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.events.map.EventFilter;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.WebShopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of the events finder, each run in both versions: EventsActivity (classic) and
 * EventsSearchFragment (tabbed shop). The stub server has five upcoming events (two Run, two Road,
 * one MTB) and two past ones; the device is in central London.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EventsJobsTest extends EventsTestBase {
    /**
     * True for the classic run; tests branch on it wherever the two versions open pages or leave
     * differently.
     */
    private final boolean classic;

    /**
     * Any name other than classic counts as the tabbed run.
     */
    public EventsJobsTest(String version) {
        classic = "classic".equals(version);
    }

    /**
     * Each one-element array becomes one constructor call, and the name pattern labels the runs
     * classic and tabbed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> versions() {
        return Arrays.asList(new Object[]{"classic"}, new Object[]{"tabbed"});
    }

    private void openAndSearch() throws Exception {
        if (classic) openClassic();
        else openTabbed();
        searchEvents();
    }

    /**
     * Both versions keep a singleton instance, so the map comes from whichever one this run
     * opened.
     */
    private GoogleMap map() {
        return classic ? EventsActivity.getInstance().getMap() : EventsSearchFragment.getInstance().getMap();
    }

    /**
     * Returns null when no dialog with that tag is attached, which is how tests check that a
     * dialog did not appear.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) ((FragmentActivity) host).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The 300 ms idle lets the button's handler and the dialog's dismissal finish before the next
     * step.
     */
    private void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle(300);
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the row with the given place name (or the first row for null) of a list in the place popup. */
    private void tapPopupRow(int listId, String name) {
        // Rows are built fresh from the adapter, so a click reaches the same item listener a shown
        // row would.
        ListView list = popup().getContentView().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // contentEquals compares the name with the view's CharSequence text; a null name
            // matches the first row.
            if (name == null || name.contentEquals(((android.widget.TextView) row.findViewById(R.id.eventPlaceSearch_tvPlaceName)).getText())) {
                row.findViewById(R.id.eventPlaceSearchItem).performClick();
                idle(300);
                return;
            }
        }
        // Reaching here means no row matched, so the test fails naming the place it looked for.
        throw new AssertionError("no row " + name);
    }

    private void searchPlace(String typed) throws Exception {
        // Typing starts a place lookup. The wait lasts until the results list has at least one
        // entry, and then the first result is tapped.
        type(R.id.eventsSearch_etQueryString, typed);
        waitFor(() -> ((ListView) popup().getContentView().findViewById(R.id.eventsSearch_lvPlacesResult)).getAdapter().getCount() > 0);
        tapPopupRow(R.id.eventsSearch_lvPlacesResult, null);
    }

    /**
     * Throws if the filter has no location, so tests that expect none read getLocation directly.
     */
    private double filterLat() {
        return EventFilter.getInstance().getLocation().getLatitude();
    }

    @Test
    public void introSearchLoadsTheUpcomingEventsOnMapAndList() throws Exception {
        // The events home overlay must be visible before the first search and is expected to be
        // hidden once results arrive.
        if (classic) openClassic();
        else openTabbed();
        assertEquals(View.VISIBLE, view(R.id.eventsHome).getVisibility());
        searchEvents();
        // Only the upcoming events reach the store, and the stored intro flag keeps the intro from
        // showing again.
        assertEquals(5, EventStore.getInstance().size());
        assertEquals("5 events found", text(R.id.eventsSearch_tvEventsFound));
        assertTrue(AppUser.getInstance().getBoolean("events_intro_seen"));
        assertEquals(View.INVISIBLE, view(R.id.eventsHome).getVisibility());
        assertFalse(map().getMarkers().isEmpty());
        // The screenshot name includes the version, so the two runs write separate images.
        screenshot("events-" + (classic ? "classic" : "tabbed") + "-map");
    }

    @Test
    public void mapListToggleShowsTheSwipeHintOnce() throws Exception {
        // The swipe hint appears on the first switch to the list only. Once confirmed, its stored
        // flag keeps it away on the next switch.
        openAndSearch();
        click(R.id.eventsSearch_tvSearchList);
        assertEquals(View.VISIBLE, view(R.id.eventsSearch_lytEventList).getVisibility());
        assertTrue(view(R.id.eventsSearch_tvSearchList).isSelected());
        press(dialog("DIALOG_EVENT_LIST_SWIPE_TO_REVEAL_HINT"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppUser.getInstance().getBoolean("events_swipe_hint_seen"));
        click(R.id.eventsSearch_tvSearchMap);
        assertEquals(View.VISIBLE, view(R.id.eventsSearch_lytMap).getVisibility());
        click(R.id.eventsSearch_tvSearchList);
        assertNull(dialog("DIALOG_EVENT_LIST_SWIPE_TO_REVEAL_HINT"));
        screenshot("events-" + (classic ? "classic" : "tabbed") + "-list");
    }

    @Test
    public void disciplineIconsDropAndRestoreTheirEvents() throws Exception {
        openAndSearch();
        // Tapping the Run icon drops the two Run events, 5 - 2 = 3, and also ticks the Run row of
        // the filter screen, so icons and rows share one state. A second tap restores all five.
        click(R.id.eventsSearch_ivSearchRun);
        assertEquals(3, listed());
        assertTrue(view(R.id.eventsFilterScreen_tvRunTick).isSelected());
        click(R.id.eventsSearch_ivSearchRun);
        assertEquals(5, listed());
    }

    @Test
    public void filterScreenRowsAndReset() throws Exception {
        openAndSearch();
        click(R.id.eventsSearch_tvSearchFilter);
        assertEquals(View.VISIBLE, view(R.id.eventsSearch_lytFilterScreen).getVisibility());
        // Each filter row drops its discipline as the icons do: MTB removes one event and Road
        // two, leaving 5 - 1 - 2 = 2 Run events.
        click(R.id.eventsFilterScreen_lytMTB);
        click(R.id.eventsFilterScreen_lytRoad);
        assertEquals(2, listed());
        // Reset restores all five events and clears the icon selection as well.
        click(R.id.eventsFilterScreen_tvReset);
        assertEquals(5, listed());
        assertFalse(view(R.id.eventsSearch_ivSearchMTB).isSelected());
        click(R.id.eventsFilterScreen_tvResults);
        assertEquals(View.INVISIBLE, view(R.id.eventsSearch_lytFilterScreen).getVisibility());
    }

    /**
     * Opens the date picker from the row, sets a day counted from today and confirms it. Calendar
     * months start at zero, as DatePickerDialog.updateDate expects, so the month passes through
     * unchanged.
     */
    private void pickDate(int rowId, int daysFromToday) {
        click(rowId);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    @Test
    public void startAndEndDatesNarrowTheList() throws Exception {
        openAndSearch();
        click(R.id.eventsSearch_tvSearchFilter);
        // A start date 40 days out keeps 3 events, and an end date 50 days out then keeps 1 of
        // those.
        pickDate(R.id.eventsFilterScreen_lytStartDate, 40);
        assertEquals(3, listed());
        pickDate(R.id.eventsFilterScreen_lytEndDate, 50);
        assertEquals(1, listed());
        // The end-date row must show the same text the filter reports for its end date.
        assertEquals(EventFilter.getInstance().getEndDateText(), text(R.id.eventsFilterScreen_tvEndDateValue));
    }

    /** Drags the upper thumb of the radius bar to the given share of its width. */
    private void dragRadius(float share) {
        // The bar sits as the first child of the placeholder view, so it is fetched from there.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) ((android.view.ViewGroup) view(R.id.eventsFilterScreen_tvRangeSeekbarPlaceholder)).getChildAt(0);
        // The thumb is taken to sit one third of the bar's height in from each end, so its centre
        // runs from r to w - r. With a bar 300 px wide and 60 px high, r is 20, and a share of 0.1
        // moves the thumb to 20 + 0.1 * 260 = 46.
        float r = bar.getHeight() / 3f, w = bar.getWidth();
        long t = SystemClock.uptimeMillis();
        // The press lands at w - r, on the upper thumb at the right end, so that thumb is the one
        // dragged.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - r, r, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, r + share * (w - 2 * r), r, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r + share * (w - 2 * r), r, 0));
        idle(100);
    }

    @Test
    public void radiusBarAppliesAndResets() throws Exception {
        openAndSearch();
        click(R.id.eventsSearch_tvSearchFilter);
        // The radius row opens the additional-filters panel, which Apply then closes.
        click(R.id.eventsFilterScreen_lytRadius);
        assertEquals(View.VISIBLE, view(R.id.eventsFilterScreen_lytAdditionalFilters).getVisibility());
        dragRadius(0.1f);
        // A tenth of the bar reads 50 miles, against the 500 that Reset restores further down.
        assertEquals("From 0 miles to 50 miles", text(R.id.eventsFilterScreen_tvRangeSeekbarValue));
        click(R.id.eventsFilterScreen_tvApplyRange);
        assertEquals(View.INVISIBLE, view(R.id.eventsFilterScreen_lytAdditionalFilters).getVisibility());
        assertEquals(1, listed());
        click(R.id.eventsFilterScreen_lytRadius);
        click(R.id.eventsFilterScreen_tvResetRange);
        // Reset shows National and puts the radius back to 500, so all five events list again.
        assertEquals("National", text(R.id.eventsFilterScreen_tvRadiusValue));
        assertEquals(500, EventFilter.getInstance().getRadius());
        assertEquals(5, listed());
    }

    @Test
    public void placeSearchMovesTheSearchAndSavesARecentPlace() throws Exception {
        openAndSearch();
        // A 50 mile radius is set first, so moving to Manchester leaves only the event near it.
        EventFilter.getInstance().setRadius(50);
        searchPlace("Manc");
        assertEquals("Manchester, UK", text(R.id.eventsSearch_etQueryString));
        assertEquals(53.4808, filterLat(), 1e-4);
        // The map camera follows the new centre, checked to within 0.01 degrees.
        assertEquals(53.48, map().getCameraPosition().target.latitude, 0.01);
        assertEquals(1, listed());
        assertEquals("Peak Enduro", ((Event) ((ListView) view(R.id.eventsSearch_lvListView)).getAdapter().getItem(0)).getString("name"));
        // The picked place becomes the first entry in the recent places.
        assertEquals("Manchester, UK", RecentPlacesManager.getInstance().getPlaces().get(0).getString("label"));
        idle(500);
        assertFalse(popup().isShowing()); // the picked place is not looked up again
        type(R.id.eventsSearch_etQueryString, "Paris");
        // A lookup for Paris returns no results, so the wait is for an empty list.
        waitFor(() -> ((ListView) popup().getContentView().findViewById(R.id.eventsSearch_lvPlacesResult)).getAdapter().getCount() == 0);
    }

    @Test
    public void recentPlacesAreChosenAgainAndCleared() throws Exception {
        // Two searches leave two recent places, and focusing the field again shows them in the
        // popup.
        openAndSearch();
        searchPlace("Manc");
        searchPlace("Bristol");
        view(R.id.eventsSearch_etQueryString).requestFocus();
        idle(100);
        tapPopupRow(R.id.eventsSearch_lvRecentLocations, "Manchester, UK");
        assertEquals(53.4808, filterLat(), 1e-4);
        assertEquals("Manchester, UK", text(R.id.eventsSearch_etQueryString));
        // Clearing empties the recent-places store and hides the recent-locations heading.
        popup().getContentView().findViewById(R.id.eventsSearch_tvRecentLocationsClear).performClick();
        idle(100);
        assertTrue(RecentPlacesManager.getInstance().getPlaces().isEmpty());
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.eventsSearch_tvRecentLocations).getVisibility());
    }

    /**
     * Focusing the query field first brings up the popup that holds the current-location entry.
     */
    private void tapCurrentLocation() {
        view(R.id.eventsSearch_etQueryString).requestFocus();
        popup().getContentView().findViewById(R.id.eventsSearch_tvPlaceCurrent).performClick();
        idle(300);
    }

    @Test
    public void currentLocationReturnsTheSearchToTheDeviceAfterItsChecks() throws Exception {
        openAndSearch();
        // The first search is centred on the device at LAT. Moving to Manchester and back shows
        // that the current-location entry restores it.
        assertEquals(LAT, filterLat(), 1e-4);
        searchPlace("Manc");
        tapCurrentLocation();
        assertEquals(LAT, filterLat(), 1e-4);
        // without permission it is asked for
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapCurrentLocation();
        assertEquals(10002, shadowOf(host).getLastRequestedPermission().requestCode);
        // with permission but no known location and location switched off: the "location required" dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppSession.getInstance().setLocation((Location) null);
        LocationManager lm = (LocationManager) host.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapCurrentLocation();
        assertNotNull(dialog("DIALOG_EVENT_SCREEN_LOCATION_REQUIRED"));
    }

    @Test
    public void grantingLocationCentresTheSearchOnTheDevice() throws Exception {
        // Both location permissions are denied before the screen opens, so the first search asks
        // for them and has no location to centre on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        openAndSearch();
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertNull(EventFilter.getInstance().getLocation());
        // the user allows it: Android answers the activity that asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric does not answer permission requests itself, so the result is handed to the
        // host directly. The grant array has two entries, matching the two permissions denied
        // above.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(300);
        assertEquals(LAT, filterLat(), 1e-4);
    }

    /** The location-settings screens the app asked for since the last call. */
    private int settingsAsked() {
        int asked = 0;
        // Each call drains the host's queue of activities started for a result, so a count covers
        // only requests made since the previous call. Only location-settings intents with request
        // code 10000 are counted.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(host).getNextStartedActivityForResult()) != null; ) {
            if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.intent.getAction()) && i.requestCode == 10000) asked++;
        }
        return asked;
    }

    @Test
    public void locationOffAsksForTheSettingsUntilRefused() throws Exception {
        // With both the GPS and network providers off, the first search sends the user to the
        // location settings once.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openAndSearch();
        assertEquals(1, settingsAsked());
        click(R.id.eventsSearch_ivSearchRun); // a refresh asks again
        assertEquals(1, settingsAsked());
        // Returning from the settings with a cancel counts as a refusal, after which a refresh
        // asks no more.
        shadowOf(host).receiveResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), android.app.Activity.RESULT_CANCELED, null);
        click(R.id.eventsSearch_ivSearchRun);
        assertEquals(0, settingsAsked());
    }

    @Test
    public void deviceLocationUpdatesMoveTheSearch() throws Exception {
        openAndSearch();
        // A fresh GPS fix stamped with the current time is simulated. Both the filter centre and
        // the session location should move to it.
        Location bristol = new Location(LocationManager.GPS_PROVIDER);
        bristol.setLatitude(51.4545);
        bristol.setLongitude(-2.5879);
        bristol.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(bristol);
        idle(300);
        assertEquals(51.4545, filterLat(), 1e-4);
        assertEquals(51.4545, AppSession.getInstance().getLocation().getLatitude(), 1e-4);
    }

    /** The event or cluster marker nearest to a point (the search centre has a title and is skipped). */
    private Marker markerNear(double lat, double lon) {
        Marker best = null;
        for (Marker m : map().getMarkers()) {
            // Distance is taken directly on latitude and longitude degrees, which is enough to
            // rank markers around one point.
            double d = Math.hypot(m.getPosition().latitude - lat, m.getPosition().longitude - lon);
            // Markers with a title are skipped, so the titled search-centre marker is never
            // chosen; null comes back if no untitled marker exists.
            if (m.getTitle() == null && (best == null || d < Math.hypot(best.getPosition().latitude - lat, best.getPosition().longitude - lon))) best = m;
        }
        return best;
    }

    @Test
    public void tappingAClusterThenAMarkerShowsTheEventPager() throws Exception {
        openAndSearch();
        // The first tap on the marker nearest that point hits a cluster, which splits into more
        // markers. The second tap at the same point then hits a single event and opens its pager.
        int before = map().getMarkers().size();
        map().performMarkerClick(markerNear(51.4613, -0.3037));
        idle(500);
        assertTrue(map().getMarkers().size() > before);
        map().performMarkerClick(markerNear(51.4613, -0.3037));
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.eventMap_lytEventInfo).getVisibility());
        View page = ((android.view.ViewGroup) view(R.id.map_view_event_view_pager)).getChildAt(0);
        // The pager's first page counts one event and names it.
        assertEquals("1 of 1", ((android.widget.TextView) page.findViewById(R.id.eventsInfoPage_tvXofZ)).getText().toString());
        assertEquals("Riverside 10K", ((android.widget.TextView) page.findViewById(R.id.eventsInfoPage_tvName)).getText().toString());
    }

    /**
     * Builds the list's first row through its adapter, so clicks reach the row's own listeners.
     */
    private View firstRow() {
        ListView list = (ListView) view(R.id.eventsSearch_lvListView);
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void anEventOpensItsPage() throws Exception {
        openAndSearch();
        firstRow().findViewById(R.id.eventsListRow_vOnClickDummy).performClick();
        idle(500);
        // In the classic run the page opens in a new shop activity, with the URL as an extra. In
        // the tabbed run the shop fragment's web view loads it, and startsWith allows anything
        // appended to the URL.
        String url = "http://tickets.shop.example/riverside-10k/";
        if (classic) {
            Intent shop = shadowOf(host).getNextStartedActivity();
            assertEquals(HybridActivity.class.getName(), shop.getComponent().getClassName());
            assertEquals(url, shop.getStringExtra(HybridActivity.nativeUrlKey));
        } else {
            android.webkit.WebView web = WebShopFragment.getInstance().getView().findViewById(R.id.main_webView);
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(url));
        }
    }

    @Test
    public void addToCalendarFillsACalendarEntry() throws Exception {
        openAndSearch();
        while (shadowOf(host).getNextStartedActivity() != null) ;
        // With every earlier start drained just before, the activity awaited next can only be the
        // one this tap starts.
        firstRow().findViewById(R.id.eventsListRow_ivAddToCalendar).performClick();
        // peek waits without consuming, so the entry is still queued when the next line takes it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent entry = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, entry.getAction());
        assertEquals("vnd.android.cursor.item/event", entry.getType());
        assertEquals("Riverside 10K", entry.getStringExtra("title"));
        assertTrue(entry.getBooleanExtra("allDay", false));
        // The begin time must equal the first nearby event's date in milliseconds.
        Event first = EventStore.getInstance().getNearbyEvents().get(0);
        assertEquals(first.getDate().getTime(), entry.getLongExtra("beginTime", 0));
    }

    @Test
    public void backClosesTheInnerLayersFirst() throws Exception {
        // Back is expected to close the filter screen first, then return from the list to the map,
        // and only then leave the finder, clearing the session location.
        openAndSearch();
        click(R.id.eventsSearch_tvSearchList);
        press(dialog("DIALOG_EVENT_LIST_SWIPE_TO_REVEAL_HINT"), DialogInterface.BUTTON_POSITIVE);
        click(R.id.eventsSearch_tvSearchFilter);
        host.onBackPressed();
        idle(300);
        assertEquals(View.INVISIBLE, view(R.id.eventsSearch_lytFilterScreen).getVisibility());
        host.onBackPressed();
        idle(300);
        assertEquals(View.VISIBLE, view(R.id.eventsSearch_lytMap).getVisibility());
        host.onBackPressed();
        idle(500);
        assertNull(AppSession.getInstance().getLocation());
        // Leaving finishes the classic activity, while the tabbed version removes its fragment
        // instead.
        if (classic) assertTrue(host.isFinishing());
        else assertFalse(EventsSearchFragment.getInstance().isAdded());
    }

    @Test
    public void playServicesFailureOffersAnUpdateThenFallsBackToTheWebPage() throws Exception {
        openAndSearch();
        // An outdated Play services result is fed straight into the failure callback of this run's
        // screen, which offers an update. Declining with the negative button sends the user to the
        // web events page.
        ConnectionResult outdated = new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        if (classic) EventsActivity.getInstance().onConnectionFailed(outdated);
        else EventsSearchFragment.getInstance().onConnectionFailed(outdated);
        idle(300);
        press(dialog("DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES"), DialogInterface.BUTTON_NEGATIVE);
        String page;
        if (classic) {
            assertTrue(host.isFinishing());
            // The classic version hands over to the startup activity from the base class, which
            // starts the shop with the events page URL.
            page = shadowOf(startup).getNextStartedActivity().getStringExtra(HybridActivity.startupUrlKey);
        } else {
            assertFalse(EventsSearchFragment.getInstance().isAdded());
            android.webkit.WebView web = WebShopFragment.getInstance().getView().findViewById(R.id.main_webView);
            page = shadowOf(web).getLastLoadedUrl();
        }
        // The page itself is the failure message, so a wrong URL shows in the report.
        assertTrue(page, page.startsWith("http://www.evbenia.co.uk/events"));
    }
}
