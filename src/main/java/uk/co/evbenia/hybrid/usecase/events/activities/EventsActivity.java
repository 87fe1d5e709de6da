/*
 * Drives an events search screen. A one-time intro section leads to a search section, which shows
 * upcoming events as a clustered Google map or as a swipeable list. The events are fetched from
 * Contentful into EventStore and narrowed through the shared EventFilter singleton. A
 * GoogleApiClient connected in onStart supplies fused location fixes and Places lookups, and both
 * set the filter's centre. Filter changes are applied by calling refreshEvents, which runs
 * EventListRefresher on the UI thread to refill the list adapter and redraw the map. The map
 * arrives asynchronously, so the map-drawing methods return early until onMapReady stores it.
 * Confirm dialogs are told apart by fragment tag, and permission and settings prompts by fixed
 * request codes.
 */
package uk.co.evbenia.hybrid.usecase.events.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.contentful.java.cda.CDAArray;
import com.contentful.java.cda.CDACallback;
import com.contentful.java.cda.CDAClient;
import com.contentful.java.cda.CDAEntry;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.relex.circleindicator.CircleIndicator;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.datamodel.content.EventLocation;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.store.EventStore;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentPlacesManager;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.extensions.CustomViewPager;
import uk.co.evbenia.hybrid.extensions.RangeSeekBar;
import uk.co.evbenia.hybrid.extensions.swipetoreveal.SwipeListView;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.events.adapters.EventListAdapter;
import uk.co.evbenia.hybrid.usecase.events.adapters.EventViewPagerAdapter;
import uk.co.evbenia.hybrid.usecase.events.adapters.FeaturedEventsViewPagerAdapter;
import uk.co.evbenia.hybrid.usecase.events.adapters.PlaceSearchListAdapter;
import uk.co.evbenia.hybrid.usecase.events.adapters.RecentPlacesAdapter;
import uk.co.evbenia.hybrid.usecase.events.map.EventClusterRenderer;
import uk.co.evbenia.hybrid.usecase.events.map.EventFilter;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

/**
 * The activity implements every map, cluster, location, API-client and dialog callback itself, so
 * nearly all registrations pass this. Callbacks from the map, cluster manager and dialogs call
 * back into the same shared fields.
 */
public class EventsActivity extends FragmentActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMyLocationButtonClickListener,
        LocationSource,
        OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<Event>,
        ClusterManager.OnClusterInfoWindowClickListener<Event>,
        ClusterManager.OnClusterItemClickListener,
        ClusterManager.OnClusterItemInfoWindowClickListener,
        ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Static handle set in onCreate and returned by getInstance, so adapters and other screens can
     * reach the most recently created activity. Nothing in this class clears it.
     */
    private static EventsActivity instance;

    /**
     * Rectangle with its south-west corner at 49N 8W and its north-east corner at 59N 2E.
     * createPlacePopup passes it to PlaceSearchListAdapter as the bounds for place predictions.
     */
    private static final LatLngBounds UK_BOUNDS = new LatLngBounds(
            new LatLng(49, -8), new LatLng(59, 2));

    /**
     * Used for the continuous fused updates started in startLocationUpdates and also in the
     * settings check. Updates are requested every 60 s, and the fastest interval lets them arrive
     * no more often than every 5 s.
     */
    static final LocationRequest highAccuracyRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(60 * 1000)        // 60 seconds, in milliseconds
            .setFastestInterval(5000);       // 5 seconds interval

    /**
     * Only added to the LocationSettingsRequest in checkLocationSettings, so the settings check
     * also covers balanced-power accuracy. It is never used to request updates.
     */
    static final LocationRequest balancedRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    // Child views
    TextView mapNoDataSubtitle;
    CustomViewPager mapEventViewPager;
    CircleIndicator mapPageIndicator;
    RelativeLayout mapPageIndicatorLayout;
    LinearLayout mapEventInfoLayout;
    /**
     * Marker at the filter's centre. drawSearchArea removes it and adds it again on each redraw,
     * so at most one exists at a time.
     */
    Marker searchCentreMarker;
    /**
     * Marker the renderer currently shows as highlighted. Together with selectedEvent or
     * selectedCluster it tells selectEvent and onClusterClick which deselect call to make before
     * highlighting a new marker.
     */
    Marker selectedMarker;
    CustomViewPager featuredEventsPager;
    RelativeLayout featuredPageIndicatorLayout;
    CircleIndicator featuredPageIndicator;
    RelativeLayout featuredContainer;
    LinearLayout mapNoDataLayout;

    // Filters
    RelativeLayout filterScreen;
    TextView radiusLabel;
    TextView radiusValue;
    TextView startDateLabel;
    TextView startDateValue;
    TextView endDateLabel;
    TextView endDateValue;
    TextView disciplinesLabel;
    TextView runLabel;
    TextView runTick;
    TextView roadLabel;
    TextView roadTick;
    TextView mtbLabel;
    TextView mtbTick;
    RelativeLayout activityLayout;

    /**
     * Created in setupMap, so it stays null until onMapReady has run. The marker lookups and
     * showEvents depend on it.
     */
    private ClusterManager<Event> clusterManager;
    private EventClusterRenderer clusterRenderer;
    TextView resetButton;
    TextView resultsButton;

    DatePickerDialog startDatePicker;
    DatePickerDialog endDatePicker;
    RelativeLayout filterSearchBox;
    EditText filterQuery;
    TextView filterCancel;
    RelativeLayout additionalFilters;
    LinearLayout rangeSeekBarLayout;
    LinearLayout rangeSeekBarPlaceholder;
    /**
     * Built in code by createRangeSeekBar rather than inflated from the layout, then added to
     * rangeSeekBarPlaceholder. syncFilterControls and resetRadiusRange reset its thumbs.
     */
    RangeSeekBar<Integer> radiusSeekBar;
    TextView rangeValue;
    TextView resetRangeButton;
    TextView applyRangeButton;

    /**
     * Built once in onCreate before bindViews, because createPlacePopup hands it to
     * PlaceSearchListAdapter. It is connected in onStart and disconnected in onStop, and every
     * fused-location, settings and Places call here goes through it.
     */
    GoogleApiClient apiClient;
    PlaceSearchListAdapter placesAdapter;
    PopupWindow placePopup;
    TextView placesResultsLabel;
    RecentPlacesAdapter recentLocationsAdapter;
    TextView recentLocationsLabel;
    TextView recentLocationsClear;

    // Layouts
    RelativeLayout homeLayout;
    RelativeLayout searchLayout;
    RelativeLayout listLayout;
    RelativeLayout mapLayout;

    // Home
    TextView homeSearchButton;
    TextView homeIntro;

    // Search
    TextView searchTitle;
    TextView mapTab;
    TextView listTab;
    RelativeLayout searchTextbox;
    EditText queryEdit;
    TextView filterLabel;
    TextView searchCancel;
    LinearLayout dummyFocus;
    ImageView runIcon;
    ImageView roadIcon;
    ImageView mtbIcon;

    // List
    SwipeListView eventList;
    EventListAdapter eventListAdapter;
    TextView noDataText;
    TextView eventsFoundText;
    TextView notFoundHint;

    // Map
    GoogleMap map;
    TextView mapNoDataTitle;

    // Other
    private EventListRefresher refreshListRunnable = new EventListRefresher();
    /**
     * Listener the map hands over through activate and withdraws through deactivate.
     * onLocationChanged forwards each fused fix to it, so the map's my-location dot follows the
     * same fixes the search uses.
     */
    private LocationSource.OnLocationChangedListener locationListener = null;
    /**
     * Guard that lets requestLocationPermission ask only once. requestLocation clears it before
     * asking, so an explicit user action can prompt again.
     */
    boolean permissionRequested = false;
    /**
     * Set when the user refuses the system location-settings dialog or the location-required
     * dialog. While it is true, checkLocationSettings no longer offers the resolution dialog,
     * which stops the repeated prompts showEvents would otherwise trigger on every refresh.
     */
    boolean gpsDeclined = false;
    private RecentLocationsRefresher refreshRecentRunnable = new RecentLocationsRefresher();
    /**
     * Compared against the new text in QueryTextWatcher so that text equal to it does not start
     * another places query.
     */
    String lastQuery = "";
    /**
     * Becomes true once the Contentful fetch ends, on success or failure, or when onMapReady finds
     * events already in the store. The no-data views and the permission prompt in showEvents wait
     * for it, so empty states do not show before the first load finishes.
     */
    boolean eventsLoaded = false;
    /**
     * Set by selectEvent because returning false from a marker tap lets the map animate to the
     * marker. onCameraMoveStarted consumes the flag so that this one animation does not hide the
     * info panel that was just shown.
     */
    boolean skipNextCameraMove = false;
    /**
     * List reused by showClusterItems for each selection. It is cleared and refilled, and a new
     * pager adapter is built around it every time.
     */
    ArrayList<Event> clusterItems;
    boolean started = false;
    /**
     * True only while syncFilterControls restores the discipline icons, so updateFilterSelection
     * does not push analytics events for changes the user did not make.
     */
    private boolean syncingFilterControls = false;
    /**
     * selectEvent and onClusterClick set at most one of selectedEvent and selectedCluster and null
     * the other. The next selection uses this to choose between setItemDeselected and
     * setClusterDeselected.
     */
    private Event selectedEvent;
    private Cluster<Event> selectedCluster;

    private final TextWatcher searchTextWatcher = new TextWatcher(){
        public void beforeTextChanged(CharSequence s, int start, int count,int after){
        }

        public void onTextChanged(CharSequence s, int start, int before, int count){
            // After chars changed -> display the cancel icon
            showSearchCancel();

            // Filter list
            String str = s.toString().toUpperCase();
            eventListAdapter.getFilter().filter(str);

            if(s.length() == 0){
                clearSearch();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    // Sets the filter controls to the current filter values
    private void syncFilterControls() {
        // Each icon's selected state is the inverse of whether its discipline is in the filter's
        // activity types, matching setFilterSelected, which writes !isSelected back to
        // setActivityType. immediate is false, so no filter write or refresh happens per icon, and
        // the flag keeps these changes out of analytics.
        syncingFilterControls = true;
        setFilterSelected(R.id.eventsSearch_ivSearchRun, !EventFilter.getInstance().getActivityTypes().contains("Run"), false);
        setFilterSelected(R.id.eventsSearch_ivSearchRoad, !EventFilter.getInstance().getActivityTypes().contains("Road"), false);
        setFilterSelected(R.id.eventsSearch_ivSearchMTB, !EventFilter.getInstance().getActivityTypes().contains("MTB"), false);
        syncingFilterControls = false;

        startDateValue.setText(EventFilter.getInstance().getStartDateText());
        endDateValue.setText(EventFilter.getInstance().getEndDateText());
        // The seek bar is created in bindViews, which runs before onMapReady, the usual caller.
        // The null check covers any call made earlier.
        if( radiusSeekBar != null ){ // Reset radius seekbar
            radiusSeekBar.setNormalizedMinValue(0);
            radiusSeekBar.setNormalizedMaxValue(500);
        }
        updateRadiusLabels();

        // useCurrentLocation also empties both search boxes and calls refreshEvents. Syncing the
        // controls therefore ends with a refresh, centred on the device location when one is
        // known.
        useCurrentLocation();
    }

    private void zoomToRadius(){
        if( map == null ){
            return;
        }

        LatLng latLng = EventFilter.getInstance().getLatLng();
        // The bounds are fitted only when a centre exists and the radius is below 500. Otherwise
        // the camera just recentres at the fixed zoom in moveCameraToCentre, or does nothing when
        // there is no centre.
        if( EventFilter.getInstance().getRadius() < 500 && latLng != null ){
            double distance = EventFilter.getInstance().getRadius() * 1000; // radius is set in km
            // Example: a radius of 25 gives 25000 m offsets due north, east, south and west of the
            // centre. The bounds span roughly 50 km each way and are then fitted with a 30 dp
            // margin.
            LatLngBounds bounds = new LatLngBounds.Builder()
                    // The bounds contain the points at the radius in the four compass directions
                    .include(SphericalUtil.computeOffset(latLng, distance, 0))
                    .include(SphericalUtil.computeOffset(latLng, distance, 90))
                    .include(SphericalUtil.computeOffset(latLng, distance, 180))
                    .include(SphericalUtil.computeOffset(latLng, distance, 270))
                    .build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, AppUtils.dpToPixels(30)));
        } else {
            moveCameraToCentre();
        }
    }

    private void updateNoDataView() {
        final int count = eventListAdapter.getCount();
        // The overlay shows only when the map is on screen, the adapter holds no events and
        // loading has finished, so it does not appear while the first fetch is still in flight.
        if (mapLayout.getVisibility() == View.VISIBLE && count == 0 && eventsLoaded) {
            mapNoDataLayout.setVisibility(View.VISIBLE);
        } else {
            mapNoDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A new dialog is built on every open, so it always starts on the filter's current start date.
     * Choosing a date pushes an analytics event, writes the label, stores the day-truncated date
     * in the filter and refreshes the events.
     */
    private void createStartDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(EventFilter.getInstance().getStartDate());
        startDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter3");
                Calendar newDate = Calendar.getInstance();
                // Calendar months are zero-based, as is the month the picker reports, so it passes
                // straight through. The time of day comes from getInstance, which is why the
                // filter stores a truncated copy.
                newDate.set(year, month, day);
                startDateValue.setText(DateUtils.formatGuiDate(newDate.getTime()));
                EventFilter.getInstance().setStartDate(DateUtils.truncateToDay(newDate.getTime()));
                refreshEvents();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Set to not select past dates
        Calendar minimumDate = Calendar.getInstance();
        // Midnight today is the earliest selectable start, so the picker cannot offer past days.
        minimumDate.setTime(DateUtils.truncateToDay(new Date())); // Today
        startDatePicker.getDatePicker().setMinDate(minimumDate.getTimeInMillis());
    }

    /**
     * Built on every open like the start picker, so its minimum always reflects the start date
     * chosen most recently.
     */
    private void createEndDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(EventFilter.getInstance().getEndDate());
        endDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter4");
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, day);
                endDateValue.setText(DateUtils.formatGuiDate(newDate.getTime()));
                EventFilter.getInstance().setEndDate(DateUtils.truncateToDay(newDate.getTime()));
                refreshEvents();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // End date must be after the start date
        updateEndDatePickerMin();
    }

    /**
     * The minimum end date is the filter's start date plus one calendar day, so a start on day D
     * allows day D+1 at the earliest. Calendar.add rolls over month and year ends.
     */
    private void updateEndDatePickerMin(){
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(EventFilter.getInstance().getStartDate()); // Start date
        tomorrow.add(Calendar.DATE, 1);
        endDatePicker.getDatePicker().setMinDate(tomorrow.getTimeInMillis());
    }

    private void resetFilters() {
        // The singleton is reset first so that syncFilterControls copies the default values into
        // the views. Only then does refreshEvents rebuild the results.
        EventFilter.getInstance().reset();
        syncFilterControls();
        refreshEvents();
    }

    private void showRadiusFilter() {
        // Opens the panel holding the radius seek bar. onBackPressed closes it before the filter
        // screen itself.
        additionalFilters.setVisibility(View.VISIBLE);
        rangeSeekBarLayout.setVisibility(View.VISIBLE);
    }

    private void addRangeSeekBar() {
        createRangeSeekBar();
        // The seek bar must exist before syncFilterControls or resetRadiusRange touch it, which is
        // why bindViews calls this during setup.
        rangeSeekBarPlaceholder.addView(radiusSeekBar);
    }

    private void createRangeSeekBar(){
        // Range 0 to 500 in km. With notify-while-dragging on, the filter and the labels follow
        // the thumbs live, but events refresh only when the user applies or resets the range.
        radiusSeekBar = new RangeSeekBar<Integer>(0, 500, this);
        radiusSeekBar.setNotifyWhileDragging(true);
        radiusSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Integer minValue, Integer maxValue) {
                onRadiusRangeChanged(minValue, maxValue);
            }
        });
    }

    private void resetRadiusRange(){
        // Resets the filter's distance values first, then puts the thumbs back to 0 and 500 and
        // relabels, so the controls match the filter before the refresh.
        EventFilter.getInstance().resetDistance();
        radiusSeekBar.setNormalizedMinValue(0);
        radiusSeekBar.setNormalizedMaxValue(500);
        updateRadiusLabels();

        // Relies on onBackPressed closing only the top open layer: the place popup if it is
        // showing, otherwise the additional-filters panel.
        onBackPressed(); // close popup
        refreshEvents();
    }

    private void applyRadiusRange(){
        // The filter already holds the values written while dragging, so applying only closes the
        // panel and rebuilds the results.
        onBackPressed(); // close popup
        refreshEvents();
    }

    private void buildApiClient() {
        // Built only once. Both connection callbacks come back to this activity, and the client
        // carries the fused location API and the Places geo-data API used by selectPlace and
        // PlaceSearchListAdapter.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .build();
        }
    }

    private void updateRadiusLabels(){
        // The same description appears in the range panel and on the main filter screen, so both
        // must be updated together.
        rangeValue.setText(EventFilter.getInstance().getRadiusDescription());
        radiusValue.setText(EventFilter.getInstance().getRadiusDescription());
    }

    private void showSearchCancel() {
        filterCancel.setVisibility(View.VISIBLE);
        searchCancel.setVisibility(View.VISIBLE);
    }

    private void clearSearch() {
        // The popup is dismissed and the predictions are dropped. setSearchText then moves focus
        // to the dummy view, and showSearchKeyboard puts focus back on whichever box is on screen
        // so the user can type a new query straight away.
        dismissPlacePopup();
        filterCancel.setVisibility(View.INVISIBLE);
        searchCancel.setVisibility(View.INVISIBLE);
        setSearchText("");
        showSearchKeyboard();
    }

    private void clearRecentLocations() {
        RecentPlacesManager.getInstance().clear();
        refreshRecentLocations();
    }

    private void dismissPlacePopup() {
        placePopup.dismiss();
        // placesAdapter is created inside createPlacePopup, so it can still be null here if that
        // has not run.
        if (placesAdapter != null) { // initialise hasn't been called yet
            placesAdapter.clear();
        }
    }

    private void showPlacePopup() {
        if (placePopup == null) {
            return;
        }
        if (placePopup.isShowing()) { // already
            return;
        }
        // The popup drops down under the filter screen's search box when that screen is visible,
        // otherwise under the main search box.
        RelativeLayout layout = (filterScreen.getVisibility() == View.VISIBLE) ? filterSearchBox : searchTextbox;
        placePopup.showAsDropDown(layout);
    }

    /** Used by:
     *   - onMapReady
     *   - onMyLocationButtonClick
     *   - onLocationChanged
     *   - filter 'use current location' label
     * Centres the search on the current location.
     */
    private void useCurrentLocation() {
        // The boxes are emptied before EventFilter re-reads the device position, so they stay
        // blank until the reverse geocode writes the address back through GeocodeHandler. When no
        // location is known yet, only the refresh runs.
        hideKeyboard();
        dismissPlacePopup();
        setSearchText("");
        EventFilter.getInstance().updateLocation();
        Location location = EventFilter.getInstance().getLocation();
        if( location != null ){
            // Runs on a worker thread. The handler is built here on the UI thread, so the address
            // is written into both search boxes on the main thread.
            EventsActivity.reverseGeocode(location, EventsActivity.this, new GeocodeHandler(null, "UPDATE_PLACE_SEARCH_EDIT_TEXT"));
            moveCameraToCentre();
        }
        refreshEvents();
    }

    private void drawSearchArea() {
        // showEvents calls map.clear() just before this, which already removes earlier circles.
        // The marker reference is removed explicitly so it does not keep pointing at a stale
        // marker.
        if (searchCentreMarker != null) {
            searchCentreMarker.remove();
        }
        if (EventFilter.getInstance().getLatLng() != null) {
            searchCentreMarker = map.addMarker(
                    new MarkerOptions().position(EventFilter.getInstance().getLatLng())
                            .title(getString(R.string.eventsSearch_str_search_centre)));

            // Circles are drawn only when AppUtils.isReady() returns false. The grey circle uses
            // the filter's distance, the orange one its radius, both converted from km to metres,
            // so the band between them is the searched ring.
            if (!AppUtils.isReady()) {
                map.addCircle(new CircleOptions().center(EventFilter.getInstance().getLatLng())
                        .radius(EventFilter.getInstance().getDistance() * 1000) // set radius in km
                        .strokeColor(getResources().getColor(R.color.backgroundGreyDark))
                        .strokeWidth(0.5f)
                        .fillColor(getResources().getColor(R.color.opaqueBlack20Percent)));
                map.addCircle(new CircleOptions().center(EventFilter.getInstance().getLatLng())
                        .radius(EventFilter.getInstance().getRadius() * 1000) // set radius in km
                        .strokeColor(getResources().getColor(R.color.orangeButton))
                        .strokeWidth(0.5f)
                        .fillColor(getResources().getColor(R.color.opaqueOrange30Percent)));
            }
        }
    }

    /**
     * Moves camera to the centre of a search -> Search location.
     */
    private void moveCameraToCentre() {
        // Zoom level 6 is fixed whatever the radius. zoomToRadius is the path that fits the camera
        // to the radius instead.
        if (map != null && EventFilter.getInstance().getLatLng() != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(EventFilter.getInstance().getLatLng(), 6));
        }
    }

    /**
     * Registers for Locations updates.
     * Called after fetching the last location and on resume.
     */
    private void startLocationUpdates() {
        // Fused updates need both location permissions. Without them this quietly does nothing,
        // and the permission-result handlers call fetchLastLocation later, which starts the
        // updates.
        if( !hasLocationPermission() ) {
            return;
        }

        // The activity itself is the LocationListener, so every fix lands in onLocationChanged.
        // stopLocationUpdates removes the same listener in onPause.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, highAccuracyRequest, this);
    }

    private void stopLocationUpdates() {
        // Removal is attempted only on a connected client. The updates are registered again in
        // onResume once the client reports connected.
        if( apiClient.isConnected() ) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    private void loadMapFragment(){
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.eventsSearch_map);
        // The map fragment is declared in the layout. The map arrives later through onMapReady,
        // and until then map stays null.
        mapFragment.getMapAsync((OnMapReadyCallback) this);
    }

    // Places layout over bottom of filters
    private void updateMapPadding() {
        // The top padding equals the bottom edge of the filter bar, so the map's own controls and
        // logo sit below it. Before the first layout pass getBottom is 0, so 200 dp is used
        // instead.
        int bottomPadding = findViewById(R.id.eventsSearch_lytSearchFilters).getBottom();
        if( bottomPadding == 0 ){
            bottomPadding = AppUtils.dpToPixels(200);
        }
        map.setPadding(0, bottomPadding, 0, 0);
    }

    private Marker findClusterMarker(Cluster<Event> _cluster) {
        // Scans the rendered cluster markers for one at exactly the cluster's position, a distance
        // of 0 m. It returns null when the renderer has not drawn that cluster yet, and callers
        // then skip highlighting.
        Collection<Marker> lstMarkers = clusterManager.getClusterMarkerCollection().getMarkers();
        List<Marker> markers = new ArrayList<Marker>();
        markers.addAll(lstMarkers);
        for (int index = 0; index < markers.size(); ++index) {
            Location _position = AppUtils.toLocation(_cluster.getPosition());
            Marker marker = markers.get(index);
            if (AppUtils.toLocation(marker.getPosition()).distanceTo(_position) == 0) {
                return marker;
            }
        }
        return null;
    }

    public static String getLogTag() {
        // Also used as the target key when onNegativeClick looks up this screen's menu item.
        return EventsActivity.class.getSimpleName();
    }

    private void showSection(int id) {
        // Both sections are hidden first so that only the one given by id is visible afterwards.
        // onMapReady later reads homeLayout's visibility to tell whether the search section is
        // showing.
        homeLayout.setVisibility(View.INVISIBLE);
        searchLayout.setVisibility(View.INVISIBLE);
        updateTabs();
        findViewById(id).setVisibility(View.VISIBLE);
    }

    private void updateFilterSelection(int id, View v) {
        // Copies the icon's selection to the matching tick on the filter screen. Analytics fire
        // only for changes made from the main search bar, that is, with the filter screen hidden
        // and outside syncFilterControls.
        boolean selectedState = v.isSelected();
        switch (id) {
            case R.id.eventsSearch_ivSearchRun:
                runTick.setSelected(selectedState);
                if( !syncingFilterControls && filterScreen.getVisibility() != View.VISIBLE ) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain4");
                }
                break;
            case R.id.eventsSearch_ivSearchRoad:
                roadTick.setSelected(selectedState);
                if( !syncingFilterControls && filterScreen.getVisibility() != View.VISIBLE ) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain6");
                }
                break;
            case R.id.eventsSearch_ivSearchMTB:
                mtbTick.setSelected(selectedState);
                if( !syncingFilterControls && filterScreen.getVisibility() != View.VISIBLE ) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain5");
                }
                break;
            default:
        }
    }

    private void setFilterSelected(int id, boolean selectedState, boolean immediate) {
        ImageView imageView = (ImageView) findViewById(id);
        // Each discipline icon's view tag holds the discipline name written to the filter.
        final String discipline = imageView.getTag().toString();

        int white = getResources().getColor(R.color.white);
        // Selected icons are tinted orange and unselected ones white. attachTouchColor uses the
        // same colours while a finger is down.
        imageView.setSelected(selectedState);
        if (selectedState) {
            int orange = getResources().getColor(R.color.orangeButton);
            imageView.setColorFilter(orange);
        } else {
            imageView.setColorFilter(white);
        }
        updateFilterSelection(id, imageView);

        // Example: tapping an unselected Run icon selects it, turns it orange, ticks runTick,
        // calls setActivityType with false for its tag and refreshes. With immediate false, only
        // the visuals change.
        if (immediate) {
            EventFilter.getInstance().setActivityType(discipline, !imageView.isSelected());
            refreshEvents();
        }
    }

    /**
     * Given a Location object returns the address fetched using a Geocoder object.
     * The address is returned asynchronously by calling back the handler.
     */
    public static void reverseGeocode(final Location location, final Context context, final Handler handler) {
        final Location _location = location;
        new Thread() {
            @Override
            public void run() {
                String address = null;
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = null;

                try {
                    addresses = geocoder.getFromLocation(
                            _location.getLatitude(),
                            _location.getLongitude(),
                            // get just a single address
                            1);
                } catch (IOException ioException ) {
                    // Catch network or other I/O problems
                    Log.e(getLogTag(), "Impossible to connect to Geocoder", ioException);
                } finally {

                    // Handle case where no address was found
                    if (addresses != null && addresses.size() > 0) {
                        // Only the first match is requested and used, formatted by AppUtils.
                        address = AppUtils.formatAddress(addresses.get(0));
                    }

                    // A message targeted at the handler is delivered on the handler's own looper
                    // thread, which gets the result off the worker thread.
                    Message msg = Message.obtain();
                    msg.setTarget(handler);
                    if (address != null) {
                        msg.what = 1;  // Success code
                        Bundle bundle = new Bundle();
                        bundle.putString("address", address);
                        msg.setData(bundle);
                    } else {
                        msg.what = 0; // Error code
                    }

                    msg.sendToTarget();
                }
            }
        }.start();
    }

    // Listen for search focus (show recent locations)
    private void attachSearchListeners(final EditText editText) {
        // When either box gains focus, the recent-places popup opens, and the no-data overlay and
        // featured carousel are hidden so they do not sit under it.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showPlacePopup();
                    mapNoDataLayout.setVisibility(View.GONE);
                    featuredContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if( !"".equals(editText.getText().toString()) ) {
                        String query = editText.getText().toString().toUpperCase();
                        placesAdapter.getFilter().filter(query);
                    }

                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void attachTouchColor(final ImageView icon, final int defaultColor, final int newColor ) {
        // Returning false leaves the view's normal click handling in place. On release the tint
        // drops back to the default, and the click that follows is then handled by
        // setFilterSelected, which applies the selected colour.
        icon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        icon.setColorFilter(newColor);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        icon.setColorFilter(defaultColor);
                        break;
                }
                return false;
            }
        });
    }

    private void saveRecentLocation(Place place, String googlePlaceId, String label) {
        // Each saved place stores its label, the time it was picked, the Places id and its
        // coordinates. RecentPlacesManager writes them to storage in onPause.
        EventLocation location = new EventLocation();
        location.setString("label", label);
        String selectedDate = DateUtils.formatServerDate(new Date()); // now
        location.setString("selected_date", selectedDate);
        location.setString("google_place_id", googlePlaceId);
        location.setDouble("lat", place.getLatLng().latitude);
        location.setDouble("lon", place.getLatLng().longitude);
        RecentPlacesManager.getInstance().addPlace(location);
        refreshRecentLocations();
    }

    private void setupMap(GoogleMap map) {
        // The map starts at zoom 6 over the UK until the first refresh moves it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.825564, -2.421976), 6)); // Centre over the UK

        // The cluster manager is given the camera-idle, marker-click and info-window-click events,
        // so it re-clusters after each camera stop and passes taps on to the four cluster
        // callbacks this activity implements.
        clusterManager = new ClusterManager<>(this, map);
        clusterRenderer = new EventClusterRenderer();
        clusterManager.setRenderer(clusterRenderer);
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Detect when moving camera away from selected marker
        map.setOnCameraMoveStartedListener(this);
    }

    private void showClusterItems(Cluster<Event> _cluster, Event _item) {
        if (clusterItems == null) {
            clusterItems = new ArrayList<Event>();
        } else {
            clusterItems.clear();
        }

        // A null item means a cluster tap: every event in the cluster is paged. Otherwise only the
        // tapped event is shown.
        if (_item == null) { // Cluster
            for( Event cluster_item : _cluster.getItems()){
                clusterItems.add(cluster_item);
            }
        } else {
            clusterItems.add(_item);
        }

        // Show the items in the view pager
        EventViewPagerAdapter adapter = new EventViewPagerAdapter(this, clusterItems);
        mapEventViewPager.setAdapter(adapter);
        mapPageIndicator.setViewPager(mapEventViewPager);
        adapter.registerDataSetObserver(mapPageIndicator.getDataSetObserver());

        // Show page indicator only for cluster
        int count = clusterItems.size();
        // Example: a cluster of 3 events shows the indicator dots, while a single event hides
        // them.
        mapPageIndicatorLayout.setVisibility(count <= 1 ? View.INVISIBLE : View.VISIBLE);

        if (count > 0) {
            showMapEventInfo();
        }
    }

    private void onRadiusRangeChanged(Integer min, Integer max){
        // The lower thumb sets the filter's distance and the upper thumb its radius, both in km.
        // Nothing refreshes here, because applyRadiusRange and resetRadiusRange do that.
        EventFilter.getInstance().setDistance(min);
        EventFilter.getInstance().setRadius(max);
        updateRadiusLabels();
    }

    private void setSearchText(String value){
        // Focus moves to the dummy view before the text changes, so QueryTextWatcher sees the
        // dummy view focused and ignores these programmatic edits instead of starting a places
        // query.
        dummyFocus.requestFocus(); // clears focus from Search box
        filterQuery.setText(value);
        queryEdit.setText(value);

        int visibility = View.VISIBLE;
        // An empty value also closes the popup and hides both cancel icons. Any other value shows
        // them, keeping both boxes and their icons in step.
        if ("".equals(value)) {
            dismissPlacePopup();
            visibility = View.INVISIBLE;
        }
        filterCancel.setVisibility(visibility);
        searchCancel.setVisibility(visibility); // set cancel icon visibility
    }

    /**
     * Add events to clusterManager
     */
    private void showEvents(List<Event> events) {
        // Refreshes can come before the map exists, for example right after the Contentful fetch.
        // In that case only the list updates, and onMapReady refreshes again later.
        if( map == null ) { // The map is loaded asynchronously and may not be ready yet.
            return;
        }

        // map.clear() also wipes the cluster manager's markers, so its items are cleared, added
        // again and re-clustered below. The padding and the search area are redrawn on the emptied
        // map before that.
        map.clear(); // Resets markers, circles, polygons etc.
        hideEventInfo();

        // Set google logo position
        updateMapPadding();

        drawSearchArea();

        clusterManager.clearItems();
        for (int i = 0; i < events.size(); i++) {
            final Event event = events.get(i);
            clusterManager.addItem(event);
        }
        clusterManager.cluster();

        // zoomToRadius runs after the markers are rebuilt, so the camera settles on the new result
        // area.
        zoomToRadius();

        // Each refresh after loading may prompt: for permission with code 10001 when it is
        // missing, otherwise for location settings. The permissionRequested and gpsDeclined flags
        // keep these prompts from repeating.
        if( eventsLoaded ) {
            if( !hasLocationPermission() ) {
                requestLocationPermission(10001);
            } else {
                checkLocationSettings(); // prompts to enable (while showing map)
            }
        }
    }

    private void launchCalendarIntent(Event event, String address){
        // Event Title
        String theTitle = event.getString("name");
        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // Opens the platform calendar editor with the event prefilled. Start and end are the same
        // instant and allDay is true, so the entry covers the event's single day. The address may
        // be empty when geocoding failed.
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", theTitle);
        intent.putExtra("description", event.getString("shortDescription"));
        intent.putExtra("eventLocation", address); // eventLocation
        intent.putExtra("beginTime", event.getDate().getTime());//treat event as single day event
        intent.putExtra("endTime", event.getDate().getTime());
        intent.putExtra("allDay", true); // Full day
        startActivity(intent);
    }

    private void toggleMapList(boolean tm) {
        // Focus moves away from the search boxes first. The view then flips to whichever of map
        // and list is hidden. tm is false when called from onBackPressed, so that path pushes no
        // analytics.
        dummyFocus.requestFocus();

        if (listLayout.getVisibility() == View.VISIBLE) {
            showMap();
            if(tm) {
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain1");
            }
        } else {
            showList();
            if(tm) {
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain2");
            }
        }
        updateTabs();
        updateNoDataView();
    }

    private void checkLocationSettings() {
        // The request holds both the high-accuracy and the balanced requests, and setAlwaysShow
        // asks for the resolution dialog to be shown. The pending result reports back
        // asynchronously through the callback below.
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(highAccuracyRequest)
                        .addLocationRequest(balancedRequest)
                        .setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        result.setResultCallback(new ResultCallback() { // After a user has responded to the offer (refusing or allowing), this callback will be fired.
            public void handleSettingsResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    // User's location settings are satisfied
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    // User's location settings are not satisfied. Show a dialog asking them to change the Location Settings.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Once the user has declined, the system dialog is not offered again.
                        // Otherwise startResolutionForResult shows it, and the outcome comes back
                        // to onActivityResult with code 10000.
                        if (gpsDeclined) {
                            break;
                        }
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result, in onActivityResult().
                            status.startResolutionForResult(EventsActivity.this, 10000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // User's location settings are not satisfied and cannot be fixed here.
                        break;
                }
            }

            @Override
            public void onResult(@NonNull Result result) {
                // The callback is registered as a raw ResultCallback, so the result is cast here
                // to LocationSettingsResult.
                handleSettingsResult((LocationSettingsResult) result);
            }
        });
    }

    private void requestLocation() {
        // Without permission, the once-only flag is cleared so this explicit request goes through,
        // with code 10002. onRequestPermissionsResult calls this method again once it is granted.
        if( !hasLocationPermission() ){
            permissionRequested = false; // reset for this refresh
            requestLocationPermission(10002);
            return;
        }
        // A location already held in AppSession means location works, so no settings prompt is
        // needed.
        if( AppSession.getInstance().getLocation() != null ){
            return;
        }
        // Check location is enabled
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Dialog confirmation, which will open settings
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Show alert - when user clicks 'settings' they are directed to the location settings.
            ConfirmDialogFragment yesNoDialog = new ConfirmDialogFragment(EventsActivity.this,
                    getString(R.string.eventsSearch_str_location_required_title),
                    getString(R.string.eventsSearch_str_location_required_message),
                    getString(R.string.eventsSearch_str_location_required_ok_buttom),
                    getString(R.string.eventsSearch_str_location_required_cancel_button)
            );
            yesNoDialog.show(getSupportFragmentManager(), "DIALOG_EVENT_SCREEN_LOCATION_REQUIRED");
        }
    }

    private boolean hasLocationPermission() {
        // Both coarse and fine permissions must be granted. Every location feature in this class
        // checks this method first.
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void fetchLastLocation() {
        // The last known location can be null, for example just after location is turned on. In
        // that case only the update stream starts.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null) {
            // The fix is stored in AppSession before onLocationChanged runs, so the distance there
            // comes out as 0 m. The search recentres only if the filter has no location yet.
            AppSession.getInstance().setLocation(lastLocation);
            onLocationChanged(lastLocation);
        }
        startLocationUpdates();
    }

    private void showPlayServicesDialog() {
        // Ask the user to update Google Play Services
        ConfirmDialogFragment yesNoDialog = new ConfirmDialogFragment(EventsActivity.this,
                getString(R.string.eventsSearch_str_play_services_update_title),
                getString(R.string.eventsSearch_str_play_services_update_message),
                getString(R.string.eventsSearch_str_play_services_update_ok_buttom),
                getString(R.string.eventsSearch_str_play_services_update_cancel_button)
        );
        yesNoDialog.show(getSupportFragmentManager(), "DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES");
    }

    private void showGoogleApiErrorDialog() {
        // Both buttons end this screen. The negative button also opens the hybrid events page
        // through StartupActivity.
        ConfirmDialogFragment yesNoDialog = new ConfirmDialogFragment(EventsActivity.this,
                getString(R.string.eventsSearch_str_google_api_error_title),
                getString(R.string.eventsSearch_str_google_api_error_message),
                getString(R.string.eventsSearch_str_google_api_error_ok_buttom),
                getString(R.string.eventsSearch_str_google_api_error_cancel_button)
        );
        yesNoDialog.show(getSupportFragmentManager(), "DIALOG_EVENT_SCREEN_GOOGLE_API_ERROR");
    }

    public void onEventInfoClick(Event event) {
    }

    public static EventsActivity getInstance(){ return instance; }

    private void updateFeaturedEvents(int count) {
        // While there are results the carousel stays hidden. It appears only when the search
        // returned nothing and the store has featured events to offer.
        if (count > 0) {
            featuredContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // The event info panel is hidden so the carousel does not overlap it.
        hideEventInfo();

        // Get featured events
        ArrayList<Event> fEvents = EventStore.getInstance().getFeaturedEvents();
        FeaturedEventsViewPagerAdapter adapter = new FeaturedEventsViewPagerAdapter(this, fEvents);
        featuredEventsPager.setAdapter(adapter);
        featuredPageIndicator.setViewPager(featuredEventsPager);
        adapter.registerDataSetObserver(featuredPageIndicator.getDataSetObserver());

        // Visibility
        count = fEvents.size();
        // Example: two featured events show the pager with dots, one shows it without dots, and
        // none hides the whole container.
        featuredPageIndicatorLayout.setVisibility(count <= 1 ? View.INVISIBLE : View.VISIBLE);
        if (count > 0) {
            featuredContainer.setVisibility(View.VISIBLE);
        } else {
            featuredContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void setMapControls(boolean b) {
        // Turned off while the event info panel slides in and back on when it slides out, so the
        // zoom buttons and toolbar do not sit over the panel.
        map.getUiSettings().setMapToolbarEnabled(b);
        map.getUiSettings().setZoomControlsEnabled(b);
    }

    /**
     * Request location permissions.
     * Permissions are requested only once until the flag is reset.
     */
    private void requestLocationPermission(int code) {
        // The flag is set before the system dialog appears, so a refresh that runs while the
        // dialog is open does not ask a second time.
        if( permissionRequested ) {
            return;
        }
        permissionRequested = true;
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                code);
    }

    private Marker findEventMarker(Event _event) {
        // Only unclustered markers are searched, matched at exactly 0 m from the event. An event
        // that sits inside a cluster yields null, and selectEvent then shows the pager without a
        // highlight.
        Collection<Marker> lstMarkers = clusterManager.getMarkerCollection().getMarkers();
        List<Marker> markers = new ArrayList<Marker>();
        markers.addAll(lstMarkers);
        for (int index = 0; index < markers.size(); ++index) {
            Location _position = _event.toAndroidLocation();
            Marker marker= markers.get(index);
            if (AppUtils.toLocation(marker.getPosition()).distanceTo(_position) == 0) {
                return marker;
            }
        }
        return null;
    }

    private void setupEventList() {
        // The adapter must exist before refreshEvents is used, because refreshEvents returns early
        // while it is null.
        eventListAdapter = new EventListAdapter(this);
        eventList.setAdapter(eventListAdapter);
    }

    private void fetchEvents(){
        // The fetch is started from a new thread. handleEvents goes through refreshEvents, which
        // moves the list and map work onto the UI thread.
        Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadEventsFromContentful();
            }
        });
        fetchThread.start();
    }

    private void loadEventsFromContentful(){
        CDAClient client = ContentfulClient.getClient();
        // The query asks for up to 1000 entries of type event, newest created first, dated today
        // or later.
        client.fetch(CDAEntry.class)
                .where("content_type", "event")
                .where("limit", "1000")
                .where("order", "-sys.createdAt")
                .where("fields.date[gte]", DateUtils.formatIsoDate(new Date())) // only upcoming events
                .all(new CDACallback<CDAArray>() {
                         protected void handleEvents(CDAArray q) {
                             // Success and failure both mark loading as finished and restore the
                             // button label, so empty-result views can appear even when the fetch
                             // failed.
                             eventsLoaded = true;
                             homeSearchButton.setText(getString(R.string.eventsHome_tvSearch));

                             List<Event> list = new ArrayList<Event>();
                             // Entries come back as a map keyed by entry id. Each one is wrapped
                             // in an Event and the store's list is replaced as a whole.
                             Map<String, CDAEntry> eventsMap = q.entries();
                             Set<String> keys = eventsMap.keySet();
                             for (String key : keys){
                                 CDAEntry entry = eventsMap.get(key);
                                 list.add(new Event(entry));
                             }
                             EventStore.getInstance().setEvents(list);
                             AppUtils.showMessage("Parsed " + EventStore.getInstance().size() + " events", true);
                             // After the first fetch, triggered from the intro, this switches
                             // straight to the search section.
                             showSection(R.id.eventsSearch);
                             refreshEvents();
                         }

                         @Override protected void onSuccess(CDAArray resource) {
                             handleEvents(resource);
                         }

                         @Override protected void onFailure(Throwable error) {
                             eventsLoaded = true;
                             homeSearchButton.setText(getString(R.string.eventsHome_tvSearch));
                             AppUtils.showMessage("Contentful error: " + error.getMessage(), true);
                             AppUtils.showMessage(getString(R.string.eventsSearch_str_error_cant_connect_to_contentful), false);
                         }
                     }
                );
    }

    // Closes keyboard whenever screen changes or whenever search is cancelled.
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token hides the keyboard whichever box owns it.
        inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void updateTabs() {
        // The list tab is highlighted when the list is visible. In every other case the map tab
        // is.
        if( listLayout.getVisibility() == View.VISIBLE ){
            listTab.setSelected(true);
            mapTab.setSelected(false);
        } else {
            listTab.setSelected(false);
            mapTab.setSelected(true);
        }
    }

    private void showSwipeHintDialog() {
        // Has a single confirm button. onPositiveClick records the seen flag so showList does not
        // show it again.
        ConfirmDialogFragment yesNoDialog = new ConfirmDialogFragment(EventsActivity.this,
                getString(R.string.eventsSearch_str_swipe_to_reveal_hint_title),
                getString(R.string.eventsSearch_str_swipe_to_reveal_hint_message),
                getString(R.string.eventsSearch_str_swipe_to_reveal_hint_ok_button),
                ""
        );
        yesNoDialog.show(getSupportFragmentManager(), "DIALOG_EVENT_LIST_SWIPE_TO_REVEAL_HINT");
    }

    private void setupSearchFields(){
        // Search
        queryEdit.addTextChangedListener(new QueryTextWatcher(queryEdit));
        attachSearchListeners(queryEdit);

        queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    selectFirstPlace();
                }
                return handled;
            }
        });

        // Filters
        filterQuery.addTextChangedListener(new QueryTextWatcher(filterQuery));
        attachSearchListeners(filterQuery);

        filterQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    selectFirstPlace();
                }
                return handled;
            }
        });
    }

    private void selectFirstPlace() {
        // Nothing happens until the places adapter holds predictions. A prediction without a place
        // id is skipped.
        if( placesAdapter.getCount() > 0 ) {
            AutocompletePrediction firstPlace = (AutocompletePrediction) placesAdapter.getItem(0);
            String placeId = firstPlace.getPlaceId();

            String label = firstPlace.getFullText(null).toString();
            if (placeId != null && !"".equals(placeId)) {
                selectPlace(placeId, label);
            }
        }
    }

    private void showSearchKeyboard(){
        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain10");

        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editText = queryEdit;
        // The keyboard goes to the filter screen's box when that screen is open, otherwise to the
        // main search box. Focus is requested before showSoftInput so the keyboard attaches to
        // that box.
        if( filterScreen.getVisibility() == View.VISIBLE ){
            editText = filterQuery;
            editText.requestFocus();
        } else {
            editText.requestFocus();
        }
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPositiveClick(final DialogFragment fragment) {
        String tag = fragment.getTag();
        // Positive actions are chosen by the tag the dialog was shown with: record the hint as
        // seen, open location settings, open the store page, or close the screen.
        if ("DIALOG_EVENT_LIST_SWIPE_TO_REVEAL_HINT".equals(tag)) {
            // Record seen flag so that never asks again
            AppUser.getInstance().putField("events_swipe_hint_seen", "1");
            return;
        }
        if ("DIALOG_EVENT_SCREEN_LOCATION_REQUIRED".equals(tag)) {
            // Open the location settings screen
            Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
            return;
        }
        if ("DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES".equals(tag)) {
            final String appPackageName = "com.google.android.gms";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            return;
        }
        if( "DIALOG_EVENT_SCREEN_GOOGLE_API_ERROR".equals(tag) ) {
            finish();
        }
    }

    public void selectPlace(String placeId, final String label) {
        if( filterScreen.getVisibility() == View.VISIBLE ) {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter1");
        } else {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain11");
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain13");
        }

        // Focus is cleared and the keyboard and popup are closed before the asynchronous lookup,
        // so the result does not arrive under an open dropdown.
        dummyFocus.requestFocus();
        hideKeyboard();
        dismissPlacePopup();
        // Look up the coordinates of the selected place
        final String resolvedId = placeId;
        Places.GeoDataApi.getPlaceById(apiClient, placeId)
        .setResultCallback(new ResultCallback<PlaceBuffer>() {
            public void handlePlaceBuffer(PlaceBuffer buffer) {
                // On success the label goes into both boxes, the first place's coordinates become
                // the filter centre, and the camera, results and recent list all update. The
                // buffer is released afterwards in both cases.
                if (buffer.getStatus().isSuccess()) {
                    // Update the Places GUI
                    setSearchText(label);

                    Place place = buffer.get(0);
                    Location location = AppUtils.toLocation(place.getLatLng());
                    EventFilter.getInstance().setLocation(location);
                    moveCameraToCentre();
                    refreshEvents();
                    saveRecentLocation(place, resolvedId, label);
                } else {
                    AppUtils.showMessage("Could not find this place's coordinates. Please try again or choose another.", true);
                }
                buffer.release();
            }

            @Override
            public void onResult(@NonNull PlaceBuffer buffer) {
                handlePlaceBuffer(buffer);
            }
        });
    }

    public void selectRecentLocation(EventLocation place) {
        // Same flow as selectPlace, but the coordinates are already stored, so no Places lookup is
        // needed.
        dummyFocus.requestFocus();
        hideKeyboard();
        dismissPlacePopup();

        String label = place.getString("label");
        // Update the Places GUI
        setSearchText(label);
        EventFilter.getInstance().setLocation(AppUtils.toLocation(place.toLatLng()));
        moveCameraToCentre();
        refreshEvents();
        // Update location
        String selectedDate = DateUtils.formatServerDate(new Date());
        // The saved place's selected time is updated to now before the recent list is rebuilt from
        // getSortedPlaces.
        place.setString("selected_date", selectedDate);
        // Update listview
        refreshRecentLocations();
    }

    public boolean selectEvent(Event event) {
        // Returning false lets the default marker behaviour move the camera, so the flag tells
        // onCameraMoveStarted to ignore that one animation.
        skipNextCameraMove = true;
        if( selectedMarker != null ) {
            // The previous highlight is undone with the call that matches how it was made. If
            // neither a cluster nor an event was stored, the new event is passed as the item.
            if (selectedCluster != null) clusterRenderer.setClusterDeselected(selectedCluster, selectedMarker, false);
            else clusterRenderer.setItemDeselected(selectedEvent != null ? selectedEvent : event, selectedMarker);
            selectedMarker = null;
        }
        selectedMarker = findEventMarker(event);
        selectedEvent = event;
        selectedCluster = null;
        if( selectedMarker != null ) {
            clusterRenderer.setItemSelected(event, selectedMarker);
        }
        // The pager is shown even when no marker was found, for example for an event hidden inside
        // a cluster.
        showClusterItems(null, event);
        return false;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map calls this after setLocationSource in onMapReady, and onLocationChanged then
        // forwards fixes to this listener.
        locationListener = onLocationChangedListener;
    }

    @Override
    public void onNegativeClick(final DialogFragment fragment) {
        String tag = fragment.getTag();
        // Declining the location-required dialog only records the refusal. The screen stays open
        // without location.
        if( "DIALOG_EVENT_SCREEN_LOCATION_REQUIRED".equals(tag) ) {
            gpsDeclined = true;
            return;
        }
        if( "DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES".equals(tag)
                || "DIALOG_EVENT_SCREEN_GOOGLE_API_ERROR".equals(tag) ) {
            // When Google APIs cannot be used, refresh is turned off and the screen closes. If
            // StartupActivity is still alive, it opens the events page whose menu item targets
            // this class's simple name.
            AppUtils.setRefreshEnabled(false);
            finish();
            // Open the events menu link in the startup activity instead
            if( StartupActivity.getInstance() != null ) {
                MenuItem menuItem = MenuStore.getInstance().findByTarget(EventsActivity.getLogTag());
                String link = menuItem.getString("link");
                String gtmId = menuItem.getString("startupGTMID");
                String url = AppUtils.buildUrl(link, gtmId);
                StartupActivity.getInstance().openHybridPage(url, false);
            }
        }
    }

    public void applyTypefaces() {
        // Typefaces come from the shared FontManager: bold for titles, regular for text and the
        // icon font for tick and cancel glyphs.
        homeSearchButton.setTypeface(FontManager.getInstance().bold);
        homeIntro.setTypeface(FontManager.getInstance().regular);
        searchTitle.setTypeface(FontManager.getInstance().bold);
        eventsFoundText.setTypeface(FontManager.getInstance().bold);
        notFoundHint.setTypeface(FontManager.getInstance().regular);
        mapTab.setTypeface(FontManager.getInstance().regular);
        listTab.setTypeface(FontManager.getInstance().regular);
        queryEdit.setTypeface(FontManager.getInstance().regular);
        filterLabel.setTypeface(FontManager.getInstance().regular);
        searchCancel.setTypeface(FontManager.getInstance().icons);
        mapNoDataTitle.setTypeface(FontManager.getInstance().bold);
        mapNoDataSubtitle.setTypeface(FontManager.getInstance().regular);
        radiusLabel.setTypeface(FontManager.getInstance().regular);
        radiusValue.setTypeface(FontManager.getInstance().regular);
        startDateLabel.setTypeface(FontManager.getInstance().regular);
        startDateValue.setTypeface(FontManager.getInstance().regular);
        endDateLabel.setTypeface(FontManager.getInstance().regular);
        endDateValue.setTypeface(FontManager.getInstance().regular);
        disciplinesLabel.setTypeface(FontManager.getInstance().regular);
        runLabel.setTypeface(FontManager.getInstance().regular);
        runTick.setTypeface(FontManager.getInstance().icons);
        roadLabel.setTypeface(FontManager.getInstance().regular);
        roadTick.setTypeface(FontManager.getInstance().icons);
        mtbLabel.setTypeface(FontManager.getInstance().regular);
        mtbTick.setTypeface(FontManager.getInstance().icons);
        resetButton.setTypeface(FontManager.getInstance().regular);
        resultsButton.setTypeface(FontManager.getInstance().regular);
        filterQuery.setTypeface(FontManager.getInstance().regular);
        filterCancel.setTypeface(FontManager.getInstance().icons);
        rangeValue.setTypeface(FontManager.getInstance().regular);
        resetRangeButton.setTypeface(FontManager.getInstance().regular);
        applyRangeButton.setTypeface(FontManager.getInstance().regular);
    }

    public void openEventUrl(Event event){
        // Featured and ordinary events push different analytics events before the same opening
        // path.
        if( event.isFeatured() ) {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain15");
        } else {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain14");
        }

        String url = event.getString("url");
        Intent intent = null;
        String urlKey = null;
        // The event's url goes to the tabbed hybrid activity when navigation is allowed and to the
        // classic one otherwise. Each activity reads it under its own extra key.
        if( AppUtils.isNavigationAllowed() ) {
            intent = new Intent(this, TabbedHybridActivity.class);
            urlKey = TabbedHybridActivity.loadTargetUrlKey;
        } else {
            intent = new Intent(this, HybridActivity.class);
            urlKey = HybridActivity.nativeUrlKey;
        }
        intent.putExtra(urlKey, url);
        startActivityForResult(intent, 0);
    }

    public void bindViews() {
        // Sections
        // Home
        homeLayout = (RelativeLayout) findViewById(R.id.eventsHome);
        activityLayout = (RelativeLayout) findViewById(R.id.eventsActivity);
        // Without navigation the root layout's padding is removed.
        if( !AppUtils.isNavigationAllowed() ) {
            activityLayout.setPadding(0,0,0,0);
        }
        homeSearchButton = (TextView) findViewById(R.id.eventsHome_tvSearch);
        homeIntro = (TextView) findViewById(R.id.eventsHome_tvIntro);

        // Main Search
        searchLayout = (RelativeLayout) findViewById(R.id.eventsSearch);
        searchTitle = (TextView) findViewById(R.id.eventsSearch_tvEventsSearch);
        mapTab = (TextView) findViewById(R.id.eventsSearch_tvSearchMap);
        listTab = (TextView) findViewById(R.id.eventsSearch_tvSearchList);
        searchTextbox = (RelativeLayout) findViewById(R.id.eventsSearch_lytSearchTextbox);
        queryEdit = (EditText) findViewById(R.id.eventsSearch_etQueryString);
        filterLabel = (TextView) findViewById(R.id.eventsSearch_tvSearchFilter);
        searchCancel = (TextView) findViewById(R.id.eventsSearch_tvSearchCancel);
        dummyFocus = (LinearLayout) findViewById(R.id.eventsSearch_lytDummyFocus);

        runIcon = (ImageView) findViewById(R.id.eventsSearch_ivSearchRun);
        roadIcon = (ImageView) findViewById(R.id.eventsSearch_ivSearchRoad);
        mtbIcon = (ImageView) findViewById(R.id.eventsSearch_ivSearchMTB);

        // The discipline icons start white, matching their unselected tint, before
        // syncFilterControls sets their real state.
        int defaultColor = getResources().getColor(R.color.white);
        int newColor = getResources().getColor(R.color.orangeButton);
        runIcon.setColorFilter(defaultColor);
        roadIcon.setColorFilter(defaultColor);
        mtbIcon.setColorFilter(defaultColor);

        // Highlight the icons while they are touched
        attachTouchColor(runIcon, defaultColor, newColor);
        attachTouchColor(roadIcon, defaultColor, newColor);
        attachTouchColor(mtbIcon, defaultColor, newColor);

        // List
        listLayout = (RelativeLayout) findViewById(R.id.eventsSearch_lytEventList);
        eventList = (SwipeListView) findViewById(R.id.eventsSearch_lvListView);
        noDataText = (TextView) findViewById(R.id.eventsSearch_tvNoData); // hidden
        eventsFoundText = (TextView) findViewById(R.id.eventsSearch_tvEventsFound);
        notFoundHint = (TextView) findViewById(R.id.eventsSearch_tvEventsNotFoundHint);

        // List
        setupEventList();

        // Map
        mapLayout = (RelativeLayout) findViewById(R.id.eventsSearch_lytMap);
        mapNoDataTitle = (TextView) findViewById(R.id.eventsMap_tvNoDataTitle);
        mapNoDataSubtitle = (TextView) findViewById(R.id.eventsMap_tvNoDataSubtitle);
        mapEventViewPager = (CustomViewPager) findViewById(R.id.map_view_event_view_pager);
        mapPageIndicator = (CircleIndicator) findViewById(R.id.eventMap_pageIndicator);
        mapPageIndicatorLayout = (RelativeLayout) findViewById(R.id.eventMap_lytPageIndicator);
        mapEventInfoLayout = (LinearLayout) findViewById(R.id.eventMap_lytEventInfo);

        featuredEventsPager = (CustomViewPager) findViewById(R.id.featuredEvents_viewPager);
        featuredPageIndicatorLayout = (RelativeLayout) findViewById(R.id.featuredEvents_lytPageIndicator);
        featuredPageIndicator = (CircleIndicator) findViewById(R.id.featuredEvents_pageIndicator);
        featuredContainer = (RelativeLayout) findViewById(R.id.featuredEvents_lytContainer);

        mapNoDataLayout = (LinearLayout) findViewById(R.id.eventsMap_lytNoData); // includes events icon, title and sub title.

        // Filters
        filterScreen = (RelativeLayout) findViewById(R.id.eventsSearch_lytFilterScreen);
        // Main
        radiusLabel = (TextView) findViewById(R.id.eventsFilterScreen_tvRadiusLabel);
        radiusValue = (TextView) findViewById(R.id.eventsFilterScreen_tvRadiusValue);
        startDateLabel = (TextView) findViewById(R.id.eventsFilterScreen_tvStartDate);
        startDateValue = (TextView) findViewById(R.id.eventsFilterScreen_tvStartDateValue);
        endDateLabel = (TextView) findViewById(R.id.eventsFilterScreen_tvEndDate);
        endDateValue = (TextView) findViewById(R.id.eventsFilterScreen_tvEndDateValue);
        disciplinesLabel = (TextView) findViewById(R.id.eventsFilterScreen_tvDisciplines);
        runLabel = (TextView) findViewById(R.id.eventsFilterScreen_tvRun);
        runTick = (TextView) findViewById(R.id.eventsFilterScreen_tvRunTick);
        roadLabel = (TextView) findViewById(R.id.eventsFilterScreen_tvRoad);
        roadTick = (TextView) findViewById(R.id.eventsFilterScreen_tvRoadTick);
        mtbLabel = (TextView) findViewById(R.id.eventsFilterScreen_tvMTB);
        mtbTick = (TextView) findViewById(R.id.eventsFilterScreen_tvMTBTick);
        resetButton = (TextView) findViewById(R.id.eventsFilterScreen_tvReset);
        resultsButton = (TextView) findViewById(R.id.eventsFilterScreen_tvResults);
        filterSearchBox = (RelativeLayout) findViewById(R.id.eventsFilterScreen_lytSearchTextbox);
        filterQuery = (EditText) findViewById(R.id.eventsFilterScreen_etQueryString);
        filterCancel = (TextView) findViewById(R.id.eventsFilterScreen_tvSearchCancel);
        // Range
        resetRangeButton = (TextView) findViewById(R.id.eventsFilterScreen_tvResetRange);
        applyRangeButton = (TextView) findViewById(R.id.eventsFilterScreen_tvApplyRange);
        additionalFilters = (RelativeLayout) findViewById(R.id.eventsFilterScreen_lytAdditionalFilters);
        rangeSeekBarLayout = (LinearLayout) findViewById(R.id.eventsFilterScreen_lytRangeSeekbar);
        rangeValue = (TextView) findViewById(R.id.eventsFilterScreen_tvRangeSeekbarValue);
        rangeSeekBarPlaceholder = (LinearLayout) findViewById(R.id.eventsFilterScreen_tvRangeSeekbarPlaceholder);
        // The range seek bar and the place popup are built here, after their views are bound.
        // setupSearchFields comes last because its watchers use the places adapter made in
        // createPlacePopup.
        addRangeSeekBar();

        createPlacePopup();

        applyTypefaces();

        setupSearchFields();
    }

    public void addEventToCalendar(Event event) {
        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain16");
        // The address is looked up first. GeocodeHandler then opens the calendar editor on the UI
        // thread, with an empty address if the lookup failed.
        reverseGeocode(event.toAndroidLocation(), EventsActivity.this, new GeocodeHandler(event, "ADD_EVENT_TO_CALENDAR"));
    }

    @Override
    public void deactivate() {
        locationListener = null;
    }

    // Map is updated in showEvents
    public void refreshEvents() {
        // Calls made before bindViews has created the adapter are ignored. runOnUiThread runs the
        // refresher at once on the main thread or posts it from any other thread.
        if( eventListAdapter == null ){
            return;
        }
        runOnUiThread(refreshListRunnable);
    }

    public void updateListVisibility() {
        // noDataText stays hidden in both branches. The list itself is hidden only once loading
        // has finished with no results.
        if (eventsLoaded && eventListAdapter.getCount() == 0) {
            noDataText.setVisibility(View.GONE);
            eventList.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.GONE);
            eventList.setVisibility(View.VISIBLE);
        }
        updateResultsText();
        scrollListToTop(); // scroll list to top after search
    }

    public void scrollListToTop() {
        if( eventList == null ){
            return;
        }
        // The list is scrolled inside a post so it happens after the adapter change has been laid
        // out.
        eventList.post(new Runnable() {
            @Override
            public void run() {
                eventList.setSelection(0);
            }
        });
    }

    public void showMap() {
        mapLayout.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.INVISIBLE);
    }

    public void showList() {
        listLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.INVISIBLE);
        // The swipe hint appears each time the list opens, until its OK button stores the seen
        // flag.
        if( !AppUser.getInstance().getFlag("events_swipe_hint_seen") ) {
            showSwipeHintDialog();
        }
    }

    public void updateResultsText(){
        final int count = eventListAdapter.getCount();
        // With results, the plural string gets the count twice, to choose the wording and to fill
        // it in. With none, the not-found text and hint show. Either way the featured carousel and
        // the map's no-data view follow.
        if( count > 0 ) {
            String p = getResources().getQuantityString(R.plurals.events_found, eventListAdapter.getCount(), eventListAdapter.getCount());
            eventsFoundText.setText(p);
            notFoundHint.setVisibility(View.GONE);
        } else {
            eventsFoundText.setText(getString(R.string.eventsSearch_tvEventsNotFound));
            notFoundHint.setVisibility(View.VISIBLE); // When 0
        }
        updateFeaturedEvents(count);
        updateNoDataView();
    }

    public GoogleMap getMap() {
        return map;
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void showMapEventInfo() {
        // An already visible panel is left alone so the slide-in animation does not restart.
        if( mapEventInfoLayout.getVisibility() == View.VISIBLE ) { // Already visible
            return;
        }

        mapEventInfoLayout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.bottom_view_slide_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The map controls are turned off as the slide-in starts. hideEventInfo turns them
                // back on when its slide-out ends.
                setMapControls(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        mapEventInfoLayout.startAnimation(anim);
    }

    public void hideEventInfo() {
        // The null check covers calls made before the views are bound. A panel already GONE needs
        // no animation.
        if( mapEventInfoLayout == null || mapEventInfoLayout.getVisibility() == View.GONE ) { // hidden already
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.bottom_view_slide_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel stays visible during the slide-out and becomes GONE only when the
                // animation ends, at which point the map controls return.
                mapEventInfoLayout.setVisibility(View.GONE);
                setMapControls(true);
            }
        });
        mapEventInfoLayout.startAnimation(anim);
    }

    public void createPlacePopup() {
        // initialize a pop up window type
        placePopup = new PopupWindow(this);

        LayoutInflater layoutInflater
                =(LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View placePopupView = layoutInflater.inflate(R.layout.events_place_list_popup, null);
        placePopup.setContentView(placePopupView);

        placePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        placePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Allow outside touch
        placePopup.setOutsideTouchable(true);
        // The popup does not take focus, so typing continues in the search box underneath, and it
        // touches the input method only when needed.
        placePopup.setFocusable(false);
        placePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        /* set a background drawable, needed for
         * the popup to dismiss when touched outside */
        placePopup.setBackgroundDrawable(new BitmapDrawable());

        // Animation style
        placePopup.setAnimationStyle(R.anim.fade_in);

        // Initialise popup views
        TextView currentLocation = (TextView) placePopupView.findViewById(R.id.eventsSearch_tvPlaceCurrent);
        currentLocation.setTypeface(FontManager.getInstance().regular);
        currentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain12");
                // Asks for permission or location settings first, then recentres on the current
                // location when one is known.
                requestLocation();
                useCurrentLocation();
            }
        });
        placesResultsLabel = (TextView) placePopupView.findViewById(R.id.eventsSearch_tvPlacesResults);
        placesResultsLabel.setTypeface(FontManager.getInstance().bold);
        AbsListView placesResult = (AbsListView) placePopupView.findViewById(R.id.eventsSearch_lvPlacesResult);
        // The places adapter is tied to the API client and limited to UK_BOUNDS.
        placesAdapter = new PlaceSearchListAdapter(this, apiClient, UK_BOUNDS, null);
        placesResult.setAdapter(placesAdapter);

        recentLocationsLabel = (TextView) placePopupView.findViewById(R.id.eventsSearch_tvRecentLocations);
        recentLocationsLabel.setTypeface(FontManager.getInstance().bold);
        AbsListView recentLocations = (AbsListView) placePopupView.findViewById(R.id.eventsSearch_lvRecentLocations);
        recentLocationsAdapter = new RecentPlacesAdapter(EventsActivity.this);
        recentLocations.setAdapter(recentLocationsAdapter);
        recentLocationsClear = (TextView) placePopupView.findViewById(R.id.eventsSearch_tvRecentLocationsClear);
        recentLocationsClear.setTypeface(FontManager.getInstance().regular);
        // Clearing removes every stored recent place and rebuilds the list, which also hides its
        // label and clear button.
        recentLocationsClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRecentLocations();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Outcome of the location-settings dialog opened in checkLocationSettings. Acceptance
            // pulls the last known location straight away, and refusal sets gpsDeclined so the
            // prompt does not reappear on every refresh.
            case 10000: // location settings resolution
                if (resultCode == RESULT_OK) {
                    AppUtils.showMessage("GPS enabled", true);

                    fetchLastLocation();
                } else {
                    gpsDeclined = true; // prevent continuous prompts to turn on gps
                    AppUtils.showMessage("GPS not enabled", true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Each back press closes only the top open layer, in this order: place popup, range panel,
        // filter screen, list (back to the map), event info panel.
        hideKeyboard();

        if( placePopup.isShowing() ) {
            dismissPlacePopup();
            return;
        }
        if( additionalFilters.getVisibility() == View.VISIBLE ){
            additionalFilters.setVisibility(View.INVISIBLE);
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter7");
            return;
        }
        if( filterScreen.getVisibility() == View.VISIBLE ) {
            filterScreen.setVisibility(View.INVISIBLE);
            return;
        }
        if( listLayout.getVisibility() == View.VISIBLE ) {
            toggleMapList(false);
            return;
        }
        if( mapEventInfoLayout.getVisibility() == View.VISIBLE ) {
            hideEventInfo();
            return;
        }

        // Leaving the screen also forgets the session location, so the next visit starts from a
        // new fix.
        AppSession.getInstance().setLocation(null);

        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_general), "generalBack");
        super.onBackPressed();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        switch (reason) {
            case GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION: // 2 -
                // An API animation hides the panel like a gesture, by falling through to the next
                // case, unless it is the one animation that follows a marker tap.
                if( skipNextCameraMove ) { // Called on marker click
                    skipNextCameraMove = false;
                    return;
                }
            case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE: // 1
                hideEventInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ){
            case R.id.eventsHome_lytSearch:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_welcome), "eventswelcome1");

                // The search tap stores the intro-seen flag, so onCreate opens straight on the
                // search section next time. The button shows a waiting label until the fetch ends.
                AppUser.getInstance().putField("events_intro_seen", "1");
                // Replace with 'Please wait'
                homeSearchButton.setText(getString(R.string.eventsSearch_tvNoData_pleaseWait));
                fetchEvents();
                break;
            case R.id.eventsActivity_lytBack:
                onBackPressed();
                break;
            case R.id.eventsSearch_tvSearchList:
            case R.id.eventsSearch_tvSearchMap:
                toggleMapList(true);
                break;
            case R.id.eventsSearch_tvSearchFilter:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain3");
                filterScreen.setVisibility(View.VISIBLE);
                break;
            case R.id.eventsSearch_tvSearchCancel:
            case R.id.eventsFilterScreen_tvSearchCancel:
                // Clear query
                clearSearch();
                break;
            case R.id.eventsSearch_ivSearchRun:
            case R.id.eventsSearch_ivSearchRoad:
            case R.id.eventsSearch_ivSearchMTB:
                ImageView imageView = (ImageView) findViewById(v.getId());
                // The icon toggles: the new state is the reverse of its current selection, and it
                // is applied at once.
                boolean newState = !imageView.isSelected();
                setFilterSelected(v.getId(), newState, true);
                break;
            case R.id.eventsFilterScreen_lytRadius:
                hideKeyboard();
                showRadiusFilter();
                break;
            case R.id.eventsFilterScreen_lytStartDate:
                hideKeyboard();
                createStartDatePicker();
                startDatePicker.show();
                break;
            case R.id.eventsFilterScreen_lytEndDate:
                hideKeyboard();
                createEndDatePicker();
                endDatePicker.show();
                break;
            case R.id.eventsFilterScreen_lytMTB:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter5");
                // The filter screen's discipline rows toggle the main search icons, so both
                // screens share one selection state.
                setFilterSelected(R.id.eventsSearch_ivSearchMTB, !mtbIcon.isSelected(), true);
                break;
            case R.id.eventsFilterScreen_lytRoad:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter5");
                setFilterSelected(R.id.eventsSearch_ivSearchRoad, !roadIcon.isSelected(), true);
                break;
            case R.id.eventsFilterScreen_lytRun:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter5");
                setFilterSelected(R.id.eventsSearch_ivSearchRun, !runIcon.isSelected(), true);
                break;
            case R.id.eventsFilterScreen_tvReset:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter6");
                resetFilters();
                break;
            case R.id.eventsFilterScreen_tvResults:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter7");
                onBackPressed();
                break;
            case R.id.eventsFilterScreen_tvResetRange:
                resetRadiusRange();
                break;
            case R.id.eventsFilterScreen_tvApplyRange:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter2");
                applyRadiusRange(); // then search
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onClusterClick(Cluster<Event> cluster) {
        LatLng clusterPosition = cluster.getPosition();
        // Unselect whatever was selected before
        final boolean isSingleLocation = clusterRenderer.allItemsAtPosition(cluster);
        if( selectedMarker != null ) {
            // The previous highlight is undone according to what was selected before. The cluster
            // being tapped stands in when no earlier cluster was stored.
            if (selectedEvent != null) clusterRenderer.setItemDeselected(selectedEvent, selectedMarker);
            else clusterRenderer.setClusterDeselected(selectedCluster != null ? selectedCluster : cluster, selectedMarker, isSingleLocation);
            selectedMarker = null;
        }
        // Find out the marker selected from the cluster
        selectedMarker = findClusterMarker(cluster);
        selectedEvent = null;
        selectedCluster = cluster;
        if( selectedMarker != null ) {
            clusterRenderer.setClusterSelected(cluster, selectedMarker, isSingleLocation);
        }
        // Animate camera
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        // The bounds take in every event in the cluster. For a spread-out cluster, the camera fits
        // them with a 30 dp margin so that they separate when re-clustered.
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        // Get the LatLngBounds
        final LatLngBounds bounds = builder.build();
        // Animate camera to the bounds
        try {
            if (isSingleLocation) {
                getMap().animateCamera(CameraUpdateFactory.newLatLng(clusterPosition));
            } else {
                getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, AppUtils.dpToPixels(30)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Show the cluster's events
        if(isSingleLocation){
            showClusterItems(cluster, null);
        }
        // Returning true consumes the tap, so the map's default marker handling does not run on
        // top of this.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Event> cluster) {
    }

    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        // Returns selectEvent's false, which lets the default marker behaviour move the camera.
        return selectEvent((Event) item);
    }

    @Override
    public void onClusterItemInfoWindowClick(ClusterItem item) {
        Event event = (Event) item;
        onEventInfoClick(event);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without permission nothing starts. The permission-result handlers call fetchLastLocation
        // once it is granted.
        if( !hasLocationPermission() ) {
            return;
        }
        fetchLastLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(getLogTag(), "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        AppUtils.showMessage("Could not connect to Google APIs: Error " + connectionResult.getErrorCode(), true);
        // An outdated Play Services install gets the update dialog. Every other error code gets
        // the generic error dialog, and both dialogs can end this screen.
        if(connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ){
            showPlayServicesDialog();
        } else {
            showGoogleApiErrorDialog();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(getLogTag(), "Connection suspended");
        // A suspended client is told to connect again straight away, and onConnected restarts the
        // location flow.
        apiClient.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.events_activity);

        instance = this;
        // The API client must exist before bindViews, because createPlacePopup passes it to the
        // places adapter.
        buildApiClient();

        bindViews();

        loadMapFragment();

        // Users who have already pressed search on the intro go straight to the search section.
        // Everyone else sees the intro first.
        if( AppUser.getInstance().getFlag("events_intro_seen") ) {
            showSection(R.id.eventsSearch);
        } else {
            showSection(R.id.eventsHome);
        }
    }

    /**
     * The Locations API notifies your app if the device's location has changed.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Distance in metres from the previous fix. The search recentres when the filter has no
        // centre yet or the device has moved more than 100 m: a 150 m move recentres, an 80 m move
        // only updates the session.
        double distance = 0;
        if( AppSession.getInstance().getLocation() != null ) {
            distance = location.distanceTo(AppSession.getInstance().getLocation()); // distance from previous location
        }
        // update stored location
        AppSession.getInstance().setLocation(location);
        // Update search position
        if( EventFilter.getInstance().getLocation() == null || distance > 100) { // moved 100m
            useCurrentLocation();
        }
        if( locationListener != null ) {
            locationListener.onLocationChanged(location);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        // The activity acts as the map's location source, so the my-location layer is fed by
        // onLocationChanged instead of its own provider.
        map.setLocationSource(EventsActivity.this); // EventsActivity is LocationSource
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setTrafficEnabled(false);
        map.setIndoorEnabled(true);
        map.setBuildingsEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setOnMyLocationButtonClickListener(this);

        // The my-location layer is turned on only when permission is already granted. Otherwise
        // the permission-result handlers turn it on later.
        if( hasLocationPermission() ) {
            map.setMyLocationEnabled(true);
        }
        updateMapPadding();

        // Set up map
        setupMap(map);

        // Set controls to current values
        syncFilterControls();

        // A hidden intro means the search section is showing. Events are fetched when the store is
        // empty, otherwise the store's earlier events are marked loaded and redrawn.
        if( homeLayout.getVisibility() == View.INVISIBLE ) {
            if( EventStore.getInstance().getEvents().size() == 0 ) {
                fetchEvents();
            } else {
                eventsLoaded = true; // had been loaded earlier..
                refreshEvents();
            }
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain12");
        requestLocation();
        useCurrentLocation();
        // Returning true stops the map's own move to the dot. useCurrentLocation moves the camera
        // to the filter centre instead.
        return true;
    }

    @Override
    protected void onPause() {
        // Location updates stop while the screen is paused, and recent places are written out so
        // onResume can load them again.
        super.onPause();
        // Disable location updates
        stopLocationUpdates();

        // Persist recent place data for next time we need it.
        RecentPlacesManager.getInstance().persist();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Grant for the request made from showEvents. It turns on the my-location layer,
            // checks location settings and pulls the last known location, which also starts
            // updates. A refusal or an empty result does nothing.
            case 10001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) { // can be null at activity load, then if 'allow' is pressed before loads.
                        map.setMyLocationEnabled(true);
                    }
                    checkLocationSettings(); // but only prompts if gps turned off.
                    fetchLastLocation();
                }
                break;
            }
            // Grant for the request made from requestLocation. It turns on the layer and calls
            // requestLocation again, which now passes the permission check and may show the
            // location-required dialog.
            case 10002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) { // can be null at activity load, then if 'allow' is pressed before loads.
                        map.setMyLocationEnabled(true);
                    }
                    requestLocation(); // but only prompts if gps turned off.
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates restart only on a connected client. On a cold start onConnected starts them
        // instead.
        if( apiClient.isConnected() ) {
            startLocationUpdates();
        }
        // An open place popup is closed and focus parked on the dummy view, so the screen resumes
        // without a dropdown or keyboard.
        if( placePopup != null ){
            placePopup.dismiss();
            dummyFocus.requestFocus();
        }

        // Open recent places manager
        RecentPlacesManager.getInstance().loadPersisted();
    }

    @Override
    protected void onStart() {
        // The client connects before the rest of start-up, and onStop disconnects it, so
        // connection callbacks arrive only while the screen is started.
        apiClient.connect(); // must be connected asap

        super.onStart();

        started = true;
    }

    @Override
    protected void onStop() {
        apiClient.disconnect();

        super.onStop();

        started = false;
    }

    public void updatePlaceResults(){
        // With predictions, the popup opens and their label shows. Without them the label hides
        // but the popup stays as it is, still showing recent places.
        if( placesAdapter.getCount() > 0 ) {
            showPlacePopup();
            placesResultsLabel.setVisibility(View.VISIBLE);
        } else {
            placesResultsLabel.setVisibility(View.GONE);
        }
    }

    public void refreshRecentLocations(){
        // Calls made before createPlacePopup has built the adapter are ignored.
        if( recentLocationsAdapter == null ){
            return;
        }
        runOnUiThread(refreshRecentRunnable);
    }

    // EditText listener that shows / hides the clear button on the search box and queries places
    private class QueryTextWatcher implements TextWatcher {
        private EditText editText;

        public QueryTextWatcher(EditText editText){
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // return on 'clear'
            if (getCurrentFocus() == dummyFocus) {
                return;
            }

            // When as many or fewer characters were inserted than removed, as with a backspace, no
            // new query is started.
            if (count <= before) {
                return; // return if deleting chars
            }

            // Unless query has changed
            if (s.toString().equals(lastQuery)) {
                return;
            }

            if (s.length() > 0) {
                showSearchCancel();

                // Queries start from the fourth character: typing abc does nothing, and typing
                // abcd filters the places adapter with that text.
                if( s.length() > 3 ) {
                    // query the places api
                    String query = s.toString();
                    placesAdapter.getFilter().filter(query);
                }
            } else {
                clearSearch();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Receives the reverse-geocode result. It is built on the UI thread, so handleMessage runs
     * there.
     */
    private class GeocodeHandler extends Handler {
        private Event event;
        private String action;

        public GeocodeHandler(Event event, String action){
            this.event = event;
            this.action = action;
        }

        /*
         * handleMessage() defines the operations to perform when the
         * Handler receives a new Message to process.
         */
        @Override
        public void handleMessage(Message message) {
            // A failed lookup (what 0) leaves the address empty. The chosen action still runs, so
            // the calendar opens without an address, or the search boxes are emptied.
            String address = "";
            switch (message.what) {
                case 0:
                    // Ignore.
                    break;
                case 1:
                    Bundle data = message.getData();
                    address = data.getString("address");
                    break;
            }

            if( "ADD_EVENT_TO_CALENDAR".equals(action) ){
                launchCalendarIntent(event, address);
            } else if( "UPDATE_PLACE_SEARCH_EDIT_TEXT".equals(action) ){
                setSearchText(address);
            }
        }
    }

    private class EventListRefresher implements Runnable {
        @Override
        public void run() {
            // The same event list feeds the list adapter and the map, so both views always show
            // one result set.
            List<Event> events = EventStore.getInstance().getNearbyEvents();
            eventListAdapter.setEvents(events);
            eventListAdapter.notifyDataSetChanged();
            updateListVisibility();
            showEvents(events);
        }
    }

    private class RecentLocationsRefresher implements Runnable {
        @Override
        public void run() {
            // The label and the clear button are hidden when there are no recent places and shown
            // otherwise.
            List<EventLocation> places = RecentPlacesManager.getInstance().getSortedPlaces();
            recentLocationsAdapter.setPlaces(places);
            recentLocationsAdapter.notifyDataSetChanged();
            int visibility = places.size() > 0 ? View.VISIBLE : View.GONE;
            recentLocationsLabel.setVisibility(visibility);
            recentLocationsClear.setVisibility(visibility);
        }
    }
}
