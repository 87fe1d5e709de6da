/*
 * Drives an events search screen: it loads upcoming events from Contentful into EventStore and
 * shows the nearby ones as clustered markers on a Google map and as a swipeable list. The user can
 * move the search centre through place autocomplete, recent places or the device location. The
 * search criteria live in the EventFilter singleton. Filter widgets, place selection and location
 * fixes write to it and then call refreshUi, which posts EventsRefresher to redraw list and map
 * from EventStore.getNearbyEvents. A GoogleApiClient built in onViewReady, connected in onStart
 * and disconnected in onStop backs place lookups, location updates and settings checks. Map work
 * starts from onMapReady, and showEvents, zoomToSearchCentre and fitSearchRadius return early
 * while map is null.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.events;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.contentful.java.cda.CDAArray;
import com.contentful.java.cda.CDACallback;
import com.contentful.java.cda.CDAEntry;
import com.contentful.java.cda.FetchQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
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
import com.google.android.gms.maps.CameraUpdate;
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

import me.relex.circleindicator.CircleIndicator;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.datamodel.content.EventLocation;
import uk.co.evbenia.hybrid.application.datamodel.store.EventStore;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentPlacesManager;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.extensions.CustomViewPager;
import uk.co.evbenia.hybrid.extensions.RangeSeekBar;
import uk.co.evbenia.hybrid.extensions.swipetoreveal.SwipeListView;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.events.adapters.EventListAdapter;
import uk.co.evbenia.hybrid.usecase.events.adapters.EventViewPagerAdapter;
import uk.co.evbenia.hybrid.usecase.events.adapters.FeaturedEventsViewPagerAdapter;
import uk.co.evbenia.hybrid.usecase.events.adapters.PlaceSearchListAdapter;
import uk.co.evbenia.hybrid.usecase.events.adapters.RecentPlacesAdapter;
import uk.co.evbenia.hybrid.usecase.events.map.EventFilter;
import uk.co.evbenia.hybrid.usecase.events.map.ShopClusterRenderer;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

/**
 * One fragment that is its own listener for the API client connection, fused location fixes, map
 * readiness, camera moves, the my-location button and the map's location source. It also takes
 * cluster and marker clicks forwarded by the ClusterManager. The host activity must implement
 * MessageListener, which onAttach checks.
 */
public class EventsSearchFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMyLocationButtonClickListener,
        LocationSource, OnMapReadyCallback, ClusterManager.OnClusterClickListener<Event>,
        ClusterManager.OnClusterInfoWindowClickListener<Event>, ClusterManager.OnClusterItemClickListener,
        ClusterManager.OnClusterItemInfoWindowClickListener {

    /**
     * Log tag, also returned by getFragmentName as this fragment's name.
     */
    private static final String LOG_TAG = "FragmentEvents";

    /**
     * Set in onCreate to the most recently created fragment and handed out by getInstance, so
     * other classes reach whichever instance was created last.
     */
    private static EventsSearchFragment instance;

    /**
     * Latitude/longitude box, south-west corner first and north-east second, handed to
     * PlaceSearchListAdapter when the places popup is built.
     */
    private static final LatLngBounds mapBounds = new LatLngBounds(new LatLng(49.0, -8.0), //SW
            new LatLng(59.0, 2.0)); //NE

    /**
     * Used for continuous tracking in startLocationUpdates and in the settings check. 10 * 6 *
     * 1000 = 60000 ms asks for a fix about every 60 seconds, while fixes arriving as often as
     * every 5000 ms are still accepted.
     */
    static final LocationRequest highAccuracyRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(10 * 6 * 1000)
            .setFastestInterval(5 * 1000);

    /**
     * Only added to the settings check in checkLocationSettings, next to the high accuracy
     * request, so the check covers both priorities.
     */
    static final LocationRequest balancedRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    RelativeLayout mapLayout, queryBox, eventListLayout, eventPageIndicatorLayout, filterScreen,
            filterSearchBox, homeLayout, headerLayout, searchLayout, additionalFiltersLayout,
            featuredIndicatorLayout, featuredContainer, mainLayout;
    GoogleMap map;
    /**
     * Events shown in the bottom pager; updateClusterSelection clears and refills it from either
     * one event or all items of a cluster.
     */
    ArrayList<Event> selectedEvents;
    TextView noDataTitleLabel, noDataSubtitleLabel;
    CustomViewPager eventPager, featuredPager;
    CircleIndicator eventPageIndicator, featuredIndicator;
    LinearLayout eventInfoLayout, noDataLayout;
    /**
     * Marker at the search centre; drawSearchCentre removes the previous one before adding a new
     * marker.
     */
    Marker centreMarker;
    /**
     * Marker currently highlighted by the renderer; selectedEvent or selectedCluster records what
     * it belongs to, which decides which deselect call undoes the highlight.
     */
    Marker selectedMarker;
    /**
     * Host activity cast in onAttach; the cast fails with a RuntimeException if the activity is
     * not a MessageListener.
     */
    MessageListener activityListener;

    //Filter screen stuff
    TextView radiusLabel, radiusValueLabel, startDateLabel, endDateLabel, startDateValueLabel, endDateValueLabel, disciplinesLabel,
            runLabel, runTickLabel, roadLabel, roadTickLabel, mtbLabel, mtbTickLabel, resetLabel, resultsLabel, filterCancelLabel, rangeValueLabel,
            resetRangeLabel, applyRangeLabel;
    DatePickerDialog startDateDialog, endDateDialog;
    EditText filterQueryEdit;
    RangeSeekBar<Integer> rangeSeekBar;
    LinearLayout rangeSeekbarLayout, rangeSeekbarPlaceholder;

    //GoogleApiClient
    GoogleApiClient googleApiClient;
    PlaceSearchListAdapter placesAdapter;
    PopupWindow placesPopup;
    TextView placesResultsLabel;

    //Recent places
    TextView recentLocationsLabel, recentLocationsClear;
    RecentPlacesAdapter recentLocationsAdapter;

    //Home screen stuff
    TextView homeSearchLabel, homeIntroLabel;

    //Header Screen stuff
    View headerDivider;

    //Search screen stuff
    TextView searchTitleLabel, mapToggleLabel, listToggleLabel, filterLabel, cancelLabel;
    ImageView runIcon, roadIcon, mtbIcon;
    TextView noDataLabel, foundLabel, notFoundHintLabel;
    EditText queryEdit;
    /**
     * Focus sink. Moving focus here before changing text in code makes SearchTextWatcher return
     * early, so setText calls do not start place predictions or open the popup.
     */
    LinearLayout dummyFocus;
    SwipeListView eventList;
    EventListAdapter eventListAdapter;

    private ClusterManager<Event> clusterManager;
    private ShopClusterRenderer clusterRenderer;

    /**
     * Read from the CALLING_ACTIVITY argument in onCreate; a missing key throws there, so past
     * onCreate it holds the passed value.
     */
    String callingActivity = "";
    /**
     * One reusable runnable that refreshUi posts to the UI thread to redraw the list and the map.
     */
    private EventsRefresher eventsRefresher = new EventsRefresher();
    /**
     * Listener the map supplies through LocationSource.activate. onLocationChanged forwards each
     * fused fix to it so the my-location layer follows the same fixes, and deactivate clears it.
     */
    private OnLocationChangedListener locationChangedListener = null;
    /**
     * Guards requestLocationPermission so the system dialog is requested once.
     * requestLocationEnabled sets it back to false so a user action can request again.
     */
    boolean permissionRequested = false;
    /**
     * Once true (set by markResolutionStarted), checkLocationSettings no longer launches the
     * settings resolution dialog.
     */
    boolean locationResolving = false;
    /**
     * SearchTextWatcher skips any text equal to this value.
     */
    String lastQuery = "";
    private RecentPlacesRefresher placesRefresher = new RecentPlacesRefresher();
    /**
     * True once a fetch has finished, whether it succeeded or failed, or once stored events were
     * reused. It gates the no-data states and the permission and settings prompt in showEvents.
     */
    boolean searchLoaded = false;
    /**
     * One-shot flag set by onEventSelected. The next API-driven camera move clears it instead of
     * hiding the event info panel.
     */
    boolean ignoreCameraMove = false;
    /**
     * True between onStart and onStop.
     */
    boolean started = false;
    /**
     * True while resetFilters syncs the discipline icons, so updateTypeSelection pushes no tag
     * events for those changes made in code.
     */
    private boolean syncingTypes = false;
    /**
     * After a marker click selectedEvent is set and selectedCluster is null. After a cluster click
     * it is the other way round, so at most one of them is set.
     */
    private Event selectedEvent;
    private Cluster<Event> selectedCluster;

    // Filters the event list by the typed text
    private final TextWatcher eventQueryWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Upper-cases the text and passes it to the event list adapter's filter, showing the
        // cancel icons first. When the text becomes empty it clears the search, which also
        // dismisses the places popup and empties both search fields.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            showSearchCancel();
            String query = s.toString().toUpperCase();
            eventListAdapter.getFilter().filter(query);
            if (s.length() == 0) {
                clearSearch();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public static String getFragmentName() {
        return LOG_TAG;
    }

    /**
     * Copies the renderer's cluster markers and returns the first whose position is exactly the
     * cluster position, at 0 metres distance, or null when none matches.
     */
    private Marker findMarkerForCluster(Cluster cluster) {
        // Get clusterMarkers
        Collection<Marker> clusterMarkers = clusterManager.getClusterMarkerCollection().getMarkers();
        List<Marker> clusterMarkersList = new ArrayList<>();
        clusterMarkersList.addAll(clusterMarkers);

        for (int i = 0; i < clusterMarkersList.size(); i++) {
            Location cl = AppUtils.toLocation(cluster.getPosition());
            Marker clm = clusterMarkersList.get(i);

            // Found
            if (AppUtils.toLocation(clm.getPosition()).distanceTo(cl) == 0) {
                return clm;
            }
        }

        // Not found
        return null;
    }

    /**
     * Same exact-position scan over the single-item markers, matched against the event's own
     * location. When several events share one spot, the first marker found at that spot is
     * returned.
     */
    private Marker findMarkerForEvent(Event event) {
        // Get item markers
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
        List<Marker> markersList = new ArrayList<>();
        markersList.addAll(markers);

        for (int i = 0; i < markersList.size(); i++) {
            Location eventLocation = event.toAndroidLocation();
            Marker marker = markersList.get(i);

            // Found
            if (AppUtils.toLocation(marker.getPosition()).distanceTo(eventLocation) == 0) {
                return marker;
            }
        }

        // Not found
        return null;
    }

    /**
     * Registers this fragment as the static instance and requires the CALLING_ACTIVITY argument.
     * Without it, creation fails with an IllegalArgumentException that lists the arguments
     * received.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        Bundle args = getArguments();
        if (args.containsKey("CALLING_ACTIVITY")) {
            callingActivity = args.getString("CALLING_ACTIVITY");
        } else {
            throw new IllegalArgumentException("The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is " + args);
        }
    }

    /**
     * Only inflates events_activity; binding waits for onViewCreated, when the view hierarchy
     * exists.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.events_activity, container, false);
        return view;
    }

    /**
     * Hands the inflated view to onViewReady, which builds the API client, binds views and
     * requests the map.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewReady(view);
    }

    /**
     * Fails early with a RuntimeException wrapping the ClassCastException when the host does not
     * implement MessageListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activityListener = (MessageListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }
    }

    /**
     * The child map fragment is removed together with the view; see removeMapFragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeMapFragment();
    }

    /**
     * When the fragment is shown again after being hidden, the breadcrumb title from the arguments
     * is applied again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // On Back events, update the bread crumb again
        if (!hidden) {
            updateBreadcrumb();
        }
    }

    /**
     * Each fused fix is stored in AppSession. The search centre moves to it only when the filter
     * has no location yet or the device moved more than 100 metres from the previous stored fix.
     * For example, a 40 m drift keeps the chosen centre, while a 150 m move re-centres. The fix is
     * then passed on to the map's location layer.
     */
    @Override
    public void onLocationChanged(Location location) {
        //Check if location has changed significantly
        double distanceChanged = 0;
        // With no previous fix stored the distance stays 0, so for a first fix only the
        // missing-filter-location test can re-centre.
        if (AppSession.getInstance().getLocation() != null) {
            distanceChanged = location.distanceTo(AppSession.getInstance().getLocation());
        }

        // Update the global location
        AppSession.getInstance().setLocation(location);

        // Set the location as current only when the distance has changed significantly or we are not tracking anything
        if (EventFilter.getInstance().getLocation() == null || distanceChanged > 100) {
            useCurrentLocation();
        }

        // NOTIFY MAP LISTENER
        if (locationChangedListener != null) {
            locationChangedListener.onLocationChanged(location);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Makes this fragment the map's location source and applies display settings. It then sets the
     * padding, clustering and filter widgets before any events are drawn. setupMap must come
     * before showEvents, which relies on clusterManager.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Set listener
        map.setLocationSource(this);

        // Prepare map
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setTrafficEnabled(false);
        map.setIndoorEnabled(true);
        map.setBuildingsEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setOnMyLocationButtonClickListener(this);

        // Check for permission
        if (hasLocationPermission()) {
            // The my-location layer needs the permission; without it the layer is turned on later
            // in onRequestPermissionsResult.
            map.setMyLocationEnabled(true);
        }

        // Adjust map padding according to filters
        updateMapPadding();

        // Setup cluster manager
        setupMap(map);

        // Reset the filter widgets
        resetFilters();

        // Fetch events or show the stored ones
        if (homeLayout.getVisibility() == View.INVISIBLE) {
            // With the search panel up (home hidden), events are fetched only if the store is
            // empty; otherwise the stored ones are reused and the search is marked loaded. With
            // the home panel visible nothing loads here, and the home search action starts the
            // fetch instead.
            if (EventStore.getInstance().getEvents().size() == 0) {
                fetchEvents();
            } else {
                searchLoaded = true;
                refreshUi();
            }
        }
    }

    /**
     * Asks for permission or location services where needed, then re-centres the search on the
     * current location. Returning true consumes the click, so the map does not run its own camera
     * move to the location dot.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        // Tag update
        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain12");

        requestLocationEnabled();
        useCurrentLocation();
        return true;
    }

    /**
     * Stops fused updates and saves recent places; onResume reloads the saved places.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop location updates
        stopLocationUpdates();

        RecentPlacesManager.getInstance().persist();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 10001 comes from showEvents and 10002 from requestLocationEnabled. Only the
        // first result is checked, which belongs to the coarse location permission, the first of
        // the two requested.
        switch (requestCode) {
            case 10001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    if (map != null) {
                        //noinspection MissingPermission
                        map.setMyLocationEnabled(true);
                    }
                    // Permission was granted, proceed with search
                    checkLocationSettings();
                    // After 10001 is granted, the last known location is applied at once and
                    // periodic tracking starts.
                    onLocationFound();
                }
            }
            break;
            case 10002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    if (map != null) {
                        //noinspection MissingPermission
                        map.setMyLocationEnabled(true);
                    }
                    // Permission was granted, proceed with search
                    requestLocationEnabled();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        super.onResume();
        // Updates restart here only when the client is already connected; after a fresh connect,
        // onConnected starts them instead.
        if (googleApiClient.isConnected()) {
            startLocationUpdates();
        }

        // Close the places popup
        if (placesPopup != null) {
            // A popup left open when the fragment paused is closed, and focus is parked on
            // dummyFocus so no search field reopens it.
            placesPopup.dismiss();
            dummyFocus.requestFocus();
        }

        // Load persisted recent places
        RecentPlacesManager.getInstance().loadPersisted();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * No-op until setupPlacesPopup has created the adapter. Otherwise it posts
     * RecentPlacesRefresher to the UI thread, so it can be called from any thread.
     */
    public void refreshRecentPlaces() {
        if (recentLocationsAdapter == null) {
            return;
        }

        // Run on UI thread
        getActivity().runOnUiThread(placesRefresher);
    }

    /**
     * Connects the API client on every start; onConnected then begins location work. The
     * breadcrumb is also applied again.
     */
    @Override
    public void onStart() {
        googleApiClient.connect();
        super.onStart();
        started = true;
        updateBreadcrumb();
    }

    /**
     * Disconnecting ends the client's location updates and place lookups until the next onStart.
     */
    @Override
    public void onStop() {
        googleApiClient.disconnect();

        super.onStop();
        started = false;
    }

    /**
     * Pushes the last known fused location, when there is one, through onLocationChanged so the
     * search centre can move immediately, then starts periodic updates. Both steps need a
     * connected client; startLocationUpdates also returns early without permission.
     */
    public void onLocationFound() {
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            AppSession.getInstance().setLocation(location);
            this.onLocationChanged(location);
        }

        // Activate tracking
        startLocationUpdates();
    }

    /**
     * Closes the topmost open layer in a fixed order: places popup, radius panel, filter screen,
     * list view (back to the map), then event info. Each case returns true to mark back as
     * consumed. With nothing open, it clears the session location, so the next fix counts as a
     * first fix, and returns false so the host handles back.
     */
    public boolean handleBackPress() {
        // Collapse the keyboard
        collapseActivityBar();

        // Handle back on the search panels
        if (placesPopup.isShowing()) {
            dismissPlacesPopup();
            return true;
        }

        if (additionalFiltersLayout.getVisibility() == View.VISIBLE) {
            additionalFiltersLayout.setVisibility(View.INVISIBLE);
            // Tag update
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter7");
            return true;
        }

        if (filterScreen.getVisibility() == View.VISIBLE) {
            filterScreen.setVisibility(View.INVISIBLE);
            return true;
        }

        if (eventListLayout.getVisibility() == View.VISIBLE) {
            toggleListMap(false);
            return true;
        }

        if (eventInfoLayout.getVisibility() == View.VISIBLE) {
            hideEventInfo();
            return true;
        }

        // Reset location tracking
        AppSession.getInstance().setLocation(null);
        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_general), "generalBack");

        return false;
    }

    /**
     * Makes checkLocationSettings skip the resolution dialog from now on.
     */
    public void markResolutionStarted() {
        locationResolving = true;
    }

    /**
     * Removes the child SupportMapFragment if present. commitAllowingStateLoss lets the removal go
     * through even after the fragment state has been saved, where a plain commit throws.
     */
    public void removeMapFragment() {
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.eventsSearch_map);
        if (f != null) {
            getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        }
    }

    /**
     * Takes a place prediction id and its text. It logs a tag event that depends on whether the
     * filter screen is open, parks focus, hides the keyboard and closes the popup before looking
     * up the coordinates.
     */
    public void onPlaceSelected(final String placeId, final String description) {
        // Push page view
        if (filterScreen.getVisibility() == View.VISIBLE) {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter1");
        } else {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain11");
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain13");
        }

        dummyFocus.requestFocus();

        // Collapse the keyboard
        collapseActivityBar();

        // Dismiss the places popup
        dismissPlacesPopup();

        // Resolving the place id to coordinates is asynchronous, so every UI update happens in the
        // callback.
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);

        placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(@NonNull PlaceBuffer places) {
                // On success only the first place in the buffer is used: its text fills both
                // search fields, its coordinates become the filter location, and the map zooms
                // there and redraws. The place is also stored as a recent place. A failed lookup
                // only shows a message, and the buffer is released in both cases.
                if (places.getStatus().isSuccess()) {
                    setPlaceText(description);
                    Place place = places.get(0);

                    // Set the current location
                    Location location = AppUtils.toLocation(place.getLatLng());
                    EventFilter.getInstance().setLocation(location);

                    // Refresh the UI
                    zoomToSearchCentre();
                    refreshUi();

                    // Recent places
                    saveRecentPlace(place, placeId, description);
                } else {
                    AppUtils.showMessage("Could not find this place's coordinates. Please try again or choose another.", true);
                }
                // Make sure we release the Place buffer in any case
                places.release();
            }
        });
    }

    /**
     * Builds an EventLocation with the label, today's date in server format, the place id and
     * coordinates. It adds it through RecentPlacesManager and refreshes the popup list; writing to
     * storage happens later in onPause.
     */
    private void saveRecentPlace(Place place, String placeId, String description) {
        // Recent places
        EventLocation location = new EventLocation();
        location.setString("label", description);
        location.setString("selected_date", DateUtils.formatServerDate(new Date()));
        location.setString("google_place_id", placeId);
        location.setDouble("lat", place.getLatLng().latitude);
        location.setDouble("lon", place.getLatLng().longitude);

        // Add a recent place
        RecentPlacesManager.getInstance().addPlace(location);

        // Refresh recent places
        refreshRecentPlaces();
    }

    /**
     * Centres on a fixed point at zoom 6, then creates a ClusterManager drawn by
     * ShopClusterRenderer. The map's camera idle, marker click and info window click events go to
     * the ClusterManager, so clusters are recomputed when the camera stops and clicks reach the
     * listeners registered here. Each onMapReady creates a new ClusterManager.
     */
    private void setupMap(GoogleMap map) {

        // Center map on the UK
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.825564, -2.421976), 6f));

        // Deploy cluster manager
        clusterManager = new ClusterManager<>(getActivity(), map);
        clusterRenderer = new ShopClusterRenderer();
        clusterManager.setRenderer(clusterRenderer);

        // Point the map's listeners at the listeners implemented by the cluster manager.
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Hide the event info when the camera starts moving
        map.setOnCameraMoveStartedListener(this);
    }

    /**
     * Selection of a single event from its marker or the list.
     */
    public boolean onEventSelected(Event event) {
        // Skip hiding the event info on the next camera animation
        ignoreCameraMove = true;

        // Remove already selected MapMarker
        if (selectedMarker != null) {
            // The previous highlight is undone with the call that matches what was selected. A
            // cluster uses setClusterDeselected; an item uses setItemDeselected with the previous
            // event, or the new event when none is stored.
            if (selectedCluster != null) clusterRenderer.setClusterDeselected(selectedCluster, selectedMarker, false);
            else clusterRenderer.setItemDeselected(selectedEvent != null ? selectedEvent : event, selectedMarker);
            selectedMarker = null;
        }

        // Highlight the marker of the selected event
        selectedMarker = findMarkerForEvent(event);
        selectedEvent = event;
        selectedCluster = null;
        if (selectedMarker != null) {
            clusterRenderer.setItemSelected(event, selectedMarker);
        }

        // Fills the pager with just this event and slides the info panel in.
        updateClusterSelection(null, event);

        // Returning false leaves the marker click unconsumed, so the map's default marker handling
        // still runs.
        return false;
    }

    /**
     * Applies a stored recent place without any network lookup. It sets both search fields, the
     * filter location and the zoom from the saved coordinates, redraws, then stamps the place with
     * today's date before refreshing the recent places list.
     */
    public void onSavedPlaceSelected(EventLocation selectedPlace) {
        dummyFocus.requestFocus();

        // Collapse the keyboard
        collapseActivityBar();

        // Dismiss the places popup
        dismissPlacesPopup();

        // Set label
        setPlaceText(selectedPlace.getString("label"));

        // Set current location
        EventFilter.getInstance().setLocation(AppUtils.toLocation(selectedPlace.toLatLng()));

        // Zoom map
        zoomToSearchCentre();

        // Refresh the UI
        refreshUi();

        // Update date
        selectedPlace.setString("selected_date", DateUtils.formatServerDate(new Date()));

        // Refresh recent places
        refreshRecentPlaces();
    }

    /**
     * Info window clicks on single markers arrive here and do nothing.
     */
    public void onEventInfoClick(Event event) {

    }

    /**
     * Called at the end of bindViews; it has no body.
     */
    public void onBindComplete() {
    }

    /**
     * Logs a different tag event for featured and ordinary events, then opens the event's url
     * field through the host activity.
     */
    public void openEventUrl(Event event) {
        // Update tag manager
        if (event.isFeatured()) {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain15");
        } else {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain14");
        }

        String url = event.getString("url");
        TabbedHybridActivity.getInstance().openUrl(url);
    }

    /**
     * No-op before setupEventList has created the list adapter. Otherwise it posts the shared
     * EventsRefresher to the UI thread, so background callbacks can call it.
     */
    public void refreshUi() {
        if (eventListAdapter == null) {
            return;
        }

        // Run on UI thread
        getActivity().runOnUiThread(eventsRefresher);
    }

    /**
     * Adding to the calendar waits for the event location to be reverse geocoded. AddressHandler
     * then calls addToCalendar with the address, or with an empty string when none was found.
     */
    public void addEventToCalendarTap(Event event) {
        // Update tag manager
        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain16");
        reverseGeocode(event.toAndroidLocation(), getActivity(), new AddressHandler(event, "ADD_EVENT_TO_CALENDAR"));
    }

    /**
     * The map calls activate and deactivate when its my-location layer starts and stops using this
     * source.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        locationChangedListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
    }

    /**
     * The API client must exist before bindViews, because setupPlacesPopup passes it to
     * PlaceSearchListAdapter. The map is requested after binding, since onMapReady reads bound
     * views such as homeLayout.
     */
    public void onViewReady(View view) {

        // Build the Google API client
        buildGoogleApiClient();

        // Bind the views
        bindViews(view);

        // set text fonts in here.
        applyTypefaces();

        // Load the map
        loadMapFragment();

        // Show intro if never visited
        if (AppUser.getInstance().getBoolean("events_intro_seen")) {
            // A stored events_intro_seen flag skips the home/intro panel; it is written when the
            // home search action is tapped.
            showPanel(R.id.eventsSearch);
        } else {
            showPanel(R.id.eventsHome);
        }
    }

    /**
     * Looks up every view by id, then wires the event list, range seek bar, places popup, fonts
     * and search fields. Those calls use the bound fields, so they must stay after the lookups.
     */
    public void bindViews(View view) {
        mainLayout = (RelativeLayout) view.findViewById(R.id.eventsActivity);
        if (!AppUtils.isNavigationAllowed()) {
            mainLayout.setPadding(0, 0, 0, 0);
        }

        homeLayout = (RelativeLayout) view.findViewById(R.id.eventsHome);
        homeSearchLabel = (TextView) view.findViewById(R.id.eventsHome_tvSearch);
        homeIntroLabel = (TextView) view.findViewById(R.id.eventsHome_tvIntro);

        // Header Layout
        headerLayout = (RelativeLayout) view.findViewById(R.id.eventsActivity_Header);
        headerLayout.setVisibility(View.GONE);
        headerDivider = view.findViewById(R.id.headerDivider);

        // Search Layout
        searchLayout = (RelativeLayout) view.findViewById(R.id.eventsSearch);
        searchTitleLabel = (TextView) view.findViewById(R.id.eventsSearch_tvEventsSearch);
        mapToggleLabel = (TextView) view.findViewById(R.id.eventsSearch_tvSearchMap);
        listToggleLabel = (TextView) view.findViewById(R.id.eventsSearch_tvSearchList);
        queryBox = (RelativeLayout) view.findViewById(R.id.eventsSearch_lytSearchTextbox);
        queryEdit = (EditText) view.findViewById(R.id.eventsSearch_etQueryString);
        filterLabel = (TextView) view.findViewById(R.id.eventsSearch_tvSearchFilter);
        cancelLabel = (TextView) view.findViewById(R.id.eventsSearch_tvSearchCancel);
        dummyFocus = (LinearLayout) view.findViewById(R.id.eventsSearch_lytDummyFocus);

        runIcon = (ImageView) view.findViewById(R.id.eventsSearch_ivSearchRun);
        roadIcon = (ImageView) view.findViewById(R.id.eventsSearch_ivSearchRoad);
        mtbIcon = (ImageView) view.findViewById(R.id.eventsSearch_ivSearchMTB);

        // Discipline icons start tinted white and turn orange only while pressed; setTypeSelected
        // later sets the tint that stays.
        int disabledColor = getResources().getColor(R.color.white);
        int pressedColor = getResources().getColor(R.color.orangeButton);

        runIcon.setColorFilter(disabledColor);
        roadIcon.setColorFilter(disabledColor);
        mtbIcon.setColorFilter(disabledColor);

        bindTouchColor(runIcon, disabledColor, pressedColor);
        bindTouchColor(roadIcon, disabledColor, pressedColor);
        bindTouchColor(mtbIcon, disabledColor, pressedColor);

        // Event List Layout
        eventListLayout = (RelativeLayout) view.findViewById(R.id.eventsSearch_lytEventList);
        eventList = (SwipeListView) view.findViewById(R.id.eventsSearch_lvListView);
        noDataLabel = (TextView) view.findViewById(R.id.eventsSearch_tvNoData);
        foundLabel = (TextView) view.findViewById(R.id.eventsSearch_tvEventsFound);
        notFoundHintLabel = (TextView) view.findViewById(R.id.eventsSearch_tvEventsNotFoundHint);

        setupEventList();

        // Map Layout
        mapLayout = (RelativeLayout) view.findViewById(R.id.eventsSearch_lytMap);
        noDataTitleLabel = (TextView) view.findViewById(R.id.eventsMap_tvNoDataTitle);
        noDataSubtitleLabel = (TextView) view.findViewById(R.id.eventsMap_tvNoDataSubtitle);
        eventPager = (CustomViewPager) view.findViewById(R.id.map_view_event_view_pager);
        eventPageIndicator = (CircleIndicator) view.findViewById(R.id.eventMap_pageIndicator);
        eventPageIndicatorLayout = (RelativeLayout) view.findViewById(R.id.eventMap_lytPageIndicator);
        eventInfoLayout = (LinearLayout) view.findViewById(R.id.eventMap_lytEventInfo);

        // Featured events
        featuredPager = (CustomViewPager) view.findViewById(R.id.featuredEvents_viewPager);
        featuredIndicatorLayout = (RelativeLayout) view.findViewById(R.id.featuredEvents_lytPageIndicator);
        featuredIndicator = (CircleIndicator) view.findViewById(R.id.featuredEvents_pageIndicator);
        featuredContainer = (RelativeLayout) view.findViewById(R.id.featuredEvents_lytContainer);

        // No Data
        noDataLayout = (LinearLayout) view.findViewById(R.id.eventsMap_lytNoData);

        // Filter Panel
        filterScreen = (RelativeLayout) view.findViewById(R.id.eventsSearch_lytFilterScreen);
        radiusLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvRadiusLabel);
        radiusValueLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvRadiusValue);
        startDateLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvStartDate);
        startDateValueLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvStartDateValue);
        endDateLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvEndDate);
        endDateValueLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvEndDateValue);
        disciplinesLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvDisciplines);
        runLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvRun);
        runTickLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvRunTick);
        roadLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvRoad);
        roadTickLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvRoadTick);
        mtbLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvMTB);
        mtbTickLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvMTBTick);
        resetLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvReset);
        resultsLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvResults);
        filterSearchBox = (RelativeLayout) view.findViewById(R.id.eventsFilterScreen_lytSearchTextbox);
        filterQueryEdit = (EditText) view.findViewById(R.id.eventsFilterScreen_etQueryString);
        filterCancelLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvSearchCancel);
        resetRangeLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvResetRange);
        applyRangeLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvApplyRange);

        // Additional filters
        additionalFiltersLayout = (RelativeLayout) view.findViewById(R.id.eventsFilterScreen_lytAdditionalFilters);
        rangeSeekbarLayout = (LinearLayout) view.findViewById(R.id.eventsFilterScreen_lytRangeSeekbar);
        rangeValueLabel = (TextView) view.findViewById(R.id.eventsFilterScreen_tvRangeSeekbarValue);
        rangeSeekbarPlaceholder = (LinearLayout) view.findViewById(R.id.eventsFilterScreen_tvRangeSeekbarPlaceholder);

        // Creates the range seek bar in code and places it in its placeholder layout.
        initRangeSeekBar();

        // The popup adapter needs googleApiClient, which onViewReady builds before calling
        // bindViews.
        setupPlacesPopup();

        applyTypefaces();

        setupSearchFields();

        onBindComplete();
    }

    /**
     * Bold face for titles, regular for body text and inputs, and the icons face for the tick and
     * cancel labels.
     */
    private void applyTypefaces() {
        homeSearchLabel.setTypeface(FontManager.getInstance().bold);
        homeIntroLabel.setTypeface(FontManager.getInstance().regular);
        searchTitleLabel.setTypeface(FontManager.getInstance().bold);
        foundLabel.setTypeface(FontManager.getInstance().bold);
        notFoundHintLabel.setTypeface(FontManager.getInstance().regular);
        mapToggleLabel.setTypeface(FontManager.getInstance().regular);
        listToggleLabel.setTypeface(FontManager.getInstance().regular);
        queryEdit.setTypeface(FontManager.getInstance().regular);
        filterLabel.setTypeface(FontManager.getInstance().regular);
        cancelLabel.setTypeface(FontManager.getInstance().icons);
        noDataTitleLabel.setTypeface(FontManager.getInstance().bold);
        noDataSubtitleLabel.setTypeface(FontManager.getInstance().regular);

        radiusLabel.setTypeface(FontManager.getInstance().regular);
        radiusValueLabel.setTypeface(FontManager.getInstance().regular);
        startDateLabel.setTypeface(FontManager.getInstance().regular);
        startDateValueLabel.setTypeface(FontManager.getInstance().regular);
        endDateLabel.setTypeface(FontManager.getInstance().regular);
        endDateValueLabel.setTypeface(FontManager.getInstance().regular);
        disciplinesLabel.setTypeface(FontManager.getInstance().regular);
        runLabel.setTypeface(FontManager.getInstance().regular);
        runTickLabel.setTypeface(FontManager.getInstance().icons);
        roadLabel.setTypeface(FontManager.getInstance().regular);
        roadTickLabel.setTypeface(FontManager.getInstance().icons);
        mtbLabel.setTypeface(FontManager.getInstance().regular);
        mtbTickLabel.setTypeface(FontManager.getInstance().icons);
        resetLabel.setTypeface(FontManager.getInstance().regular);
        resultsLabel.setTypeface(FontManager.getInstance().regular);
        filterQueryEdit.setTypeface(FontManager.getInstance().regular);
        filterCancelLabel.setTypeface(FontManager.getInstance().icons);

        rangeValueLabel.setTypeface(FontManager.getInstance().regular);
        resetRangeLabel.setTypeface(FontManager.getInstance().regular);
        applyRangeLabel.setTypeface(FontManager.getInstance().regular);
    }

    /**
     * Both the main and the filter-screen search fields get a SearchTextWatcher for place
     * predictions and the focus behaviour from bindEditText.
     */
    private void setupSearchFields() {
        // fill in the search field
        queryEdit.addTextChangedListener(new SearchTextWatcher(queryEdit));
        bindEditText(queryEdit);

        // Set after bindEditText, so this is the editor action listener the field keeps. GO
        // submits the first place prediction, and returning false leaves the action unconsumed.
        queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitFirstPrediction();
                }
                return false;
            }
        });

        filterQueryEdit.addTextChangedListener(new SearchTextWatcher(filterQueryEdit));
        bindEditText(filterQueryEdit);

        filterQueryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitFirstPrediction();
                }
                return false;
            }
        });
    }

    /**
     * Focus on the field opens the places popup and hides the no-data panel and the featured
     * events.
     */
    private void bindEditText(final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showPlacesPopup();
                    noDataLayout.setVisibility(View.GONE);
                    featuredContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // On GO with non-empty text, the predictions are filtered again with the
                    // upper-cased text and the keyboard is hidden; returning true consumes the
                    // action.
                    if (!"".equals(editText.getText().toString())) {
                        String query = editText.getText().toString().toUpperCase();
                        placesAdapter.getFilter().filter(query);
                    }
                    collapseActivityBar();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The adapter is built with the host activity instance, and refreshUi depends on it existing.
     */
    private void setupEventList() {
        eventListAdapter = new EventListAdapter(TabbedHybridActivity.getInstance());
        eventList.setAdapter(eventListAdapter);
    }

    /**
     * Runs the Contentful query from a new thread; the results come back in the callbacks set in
     * fetchEventsFromContentful.
     */
    private void fetchEvents() {
        // Run in the background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetch the events from Contentful
                fetchEventsFromContentful();
            }
        }).start();
    }

    /**
     * Asks for up to 1000 entries of content type event, newest created first, whose date field is
     * on or after now as ISO text.
     */
    private void fetchEventsFromContentful() {
        // Create query
        FetchQuery<CDAEntry> query = ContentfulClient.getClient()
                .fetch(CDAEntry.class)
                .where("content_type", "event")
                .where("limit", "1000")
                .where("order", "-sys.createdAt")
                .where("fields.date[gte]", DateUtils.formatIsoDate(new Date()));

        // Fetch events
        query.all(new CDACallback<CDAArray>() {
            @Override
            protected void onSuccess(CDAArray result) {
                // searchLoaded is set before the isAdded check, so a detached fragment still
                // records that loading finished.
                searchLoaded = true;
                if (!isAdded()) {
                    return;
                }

                // Restores the home search label, which showed a please-wait text during the
                // fetch.
                homeSearchLabel.setText(getString(R.string.eventsHome_tvSearch));

                List<Event> events = new ArrayList<>();

                // Loop the list of event items
                Map<String, CDAEntry> entries = result.entries();
                for (String id : entries.keySet()) {
                    CDAEntry event = entries.get(id);
                    events.add(new Event(event));
                }

                // Add events to lists
                EventStore.getInstance().setEvents(events);
                // The store is replaced with the fetched events, and only then is the search panel
                // shown and the UI redrawn from the store.
                AppUtils.showMessage("Parsed " + EventStore.getInstance().size() + " events", true);

                // Show the search panel and refresh
                showPanel(R.id.eventsSearch);
                refreshUi();
            }

            @Override
            protected void onFailure(Throwable e) {
                // Same end state as success for the flag and label, but no events are stored and
                // two messages report the error.
                searchLoaded = true;
                if (!isAdded()) {
                    return;
                }
                homeSearchLabel.setText(getString(R.string.eventsHome_tvSearch));
                AppUtils.showMessage("Contentful error: " + e.getMessage(), true);
                AppUtils.showMessage(getString(R.string.eventsSearch_str_error_cant_connect_to_contentful), false);
            }
        });
    }

    /**
     * Hides the soft keyboard through TabbedHybridActivity.
     */
    private void collapseActivityBar() {
        TabbedHybridActivity.getInstance().hideKeyboard();
    }

    /**
     * The list toggle is marked selected while the list is visible, otherwise the map toggle is.
     */
    private void updateTypeToggle() {
        if (eventListLayout.getVisibility() == View.VISIBLE) {
            listToggleLabel.setSelected(true);
            mapToggleLabel.setSelected(false);
        } else {
            listToggleLabel.setSelected(false);
            mapToggleLabel.setSelected(true);
        }
    }

    public static EventsSearchFragment getInstance() {
        return instance;
    }

    /**
     * Hides both the home and the search panel, then shows the panel with the given id, so only
     * that one stays visible.
     */
    private void showPanel(int panelResId) {
        // Show the correct panel
        homeLayout.setVisibility(View.INVISIBLE);
        searchLayout.setVisibility(View.INVISIBLE);
        updateTypeToggle();
        getView().findViewById(panelResId).setVisibility(View.VISIBLE);
    }

    /**
     * Turns both the map toolbar and the zoom buttons on or off together.
     */
    private void setMapControls(boolean visibility) {
        map.getUiSettings().setMapToolbarEnabled(visibility);
        map.getUiSettings().setZoomControlsEnabled(visibility);
    }

    /**
     * Reloads the sorted recent places into the popup adapter. The section label and the clear
     * link are shown only when at least one place exists.
     */
    private class RecentPlacesRefresher implements Runnable {
        @Override
        public void run() {
            List<EventLocation> places = RecentPlacesManager.getInstance().getSortedPlaces();
            recentLocationsAdapter.setPlaces(places);
            recentLocationsAdapter.notifyDataSetChanged();

            // Label
            int visibility = View.VISIBLE;
            if (places.size() > 0) {
                recentLocationsLabel.setVisibility(View.VISIBLE);
            } else {
                recentLocationsLabel.setVisibility(View.GONE);
                visibility = View.GONE;
            }

            recentLocationsClear.setVisibility(visibility);
        }
    }

    /**
     * Redraws from EventStore.getNearbyEvents: the list adapter first, then list visibility and
     * the results labels, then the map markers. It must run on the UI thread, which refreshUi
     * ensures.
     */
    private class EventsRefresher implements Runnable {
        @Override
        public void run() {
            List<Event> events = EventStore.getInstance().getNearbyEvents();

            // Update UI
            eventListAdapter.setEvents(events);
            eventListAdapter.notifyDataSetChanged();
            updateEventListVisibility();

            // Update MAP
            showEvents(events);
        }
    }

    /**
     * Featured events fill in when nothing nearby matches. With any nearby result the container is
     * hidden. With zero results the event info is hidden and a new pager of all featured events is
     * built.
     */
    private void updateFeaturedEvents(int count) {
        // We don't show the featured events if there are nearby events to show
        if (count > 0) {
            featuredContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // Hide info window
        hideEventInfo();

        // Get all featured events.
        ArrayList<Event> events = EventStore.getInstance().getFeaturedEvents();

        // Fill layout
        FeaturedEventsViewPagerAdapter adapter = new FeaturedEventsViewPagerAdapter(TabbedHybridActivity.getInstance(), events);
        featuredPager.setAdapter(adapter);
        featuredIndicator.setViewPager(featuredPager);
        adapter.registerDataSetObserver(featuredIndicator.getDataSetObserver());

        // Number of pages to swipe through
        int countFeatured = events.size();
        // Dots are shown only for two or more featured events; for example 1 event hides them and
        // 3 shows them.
        if (countFeatured <= 1) {
            featuredIndicatorLayout.setVisibility(View.INVISIBLE);
        } else {
            featuredIndicatorLayout.setVisibility(View.VISIBLE);
        }

        // Show or hide the container
        if (countFeatured > 0) {
            featuredContainer.setVisibility(View.VISIBLE);
        } else {
            featuredContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies an icon's selected state onto the matching tick label in the filter screen. A
     * main-screen tag event is pushed only for changes made outside the filter screen and not
     * during resetFilters; the filter screen pushes its own tag in onFilterClick.
     */
    private void updateTypeSelection(int viewId, View view) {
        boolean selected = view.isSelected();
        switch (viewId) {
            case R.id.eventsSearch_ivSearchRun:
                runTickLabel.setSelected(selected);
                if (!syncingTypes && filterScreen.getVisibility() != View.VISIBLE) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main),
                            "eventsmain4");
                }
                break;
            case R.id.eventsSearch_ivSearchRoad:
                roadTickLabel.setSelected(selected);
                if (!syncingTypes && filterScreen.getVisibility() != View.VISIBLE) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main),
                            "eventsmain6");
                }
                break;
            case R.id.eventsSearch_ivSearchMTB:
                mtbTickLabel.setSelected(selected);
                if (!syncingTypes && filterScreen.getVisibility() != View.VISIBLE) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main),
                            "eventsmain5");
                }
                break;
        }
    }

    /**
     * The list is hidden only when a finished search has no matches; before loading completes it
     * stays visible. The results labels are updated afterwards and the list returns to the top.
     */
    public void updateEventListVisibility() {
        int visibility = View.GONE;
        if (searchLoaded && eventListAdapter.getCount() == 0) {
            noDataLabel.setVisibility(View.GONE);
        } else {
            noDataLabel.setVisibility(View.GONE);
            visibility = View.VISIBLE;
        }
        eventList.setVisibility(visibility);

        // Update results label
        updateResultsLabel();

        scrollListToTop();
    }

    /**
     * Posted to the list so the selection is applied after the adapter change has been laid out.
     */
    public void scrollListToTop() {
        if (eventList == null) {
            return;
        }

        eventList.post(new Runnable() {
            @Override
            public void run() {
                eventList.setSelection(0);
            }
        });
    }

    public void showMapView() {
        mapLayout.setVisibility(View.VISIBLE);
        eventListLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Showing the list hides the map layout; the swipe hint dialog appears each time as long as
     * events_swipe_hint_seen is not set.
     */
    public void showListView() {
        eventListLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.INVISIBLE);

        // Show swipe hint the first time
        if (!AppUser.getInstance().getBoolean("events_swipe_hint_seen")) {
            showSwipeHint();
        }
    }

    /**
     * With results, the events_found plural is filled with the count, so for example counts of 1
     * and 3 can pick different wordings. With none, the not-found text and its hint show. The same
     * count then drives the featured events and the no-data panel.
     */
    public void updateResultsLabel() {
        // Update results label
        int count = eventListAdapter.getCount();
        if (count > 0) {
            String text = getResources().getQuantityString(R.plurals.events_found, eventListAdapter.getCount(), eventListAdapter.getCount());
            foundLabel.setText(text);
            notFoundHintLabel.setVisibility(View.GONE);
        } else {
            foundLabel.setText(getString(R.string.eventsSearch_tvEventsNotFound));
            notFoundHintLabel.setVisibility(View.VISIBLE);
        }

        // Update featured events
        updateFeaturedEvents(count);

        // Update no data visibility
        updateNoDataVisibility();
    }

    public GoogleMap getMap() {
        return map;
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    /**
     * No-op if the panel is already visible. Otherwise it shows the panel and slides it in,
     * turning off the map toolbar and zoom buttons as the animation starts.
     */
    public void showEventInfo() {
        if (eventInfoLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // Layout visible
        eventInfoLayout.setVisibility(View.VISIBLE);

        // Hide Controls
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_view_slide_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setMapControls(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        eventInfoLayout.startAnimation(anim);
    }

    /**
     * No-op before binding or when the panel is already gone. The panel is set GONE and the map
     * controls come back only when the slide-out ends, so a call made during the animation starts
     * it again.
     */
    public void hideEventInfo() {

        if (eventInfoLayout == null || eventInfoLayout.getVisibility() == View.GONE) {
            return;
        }
        //Show Controls
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_view_slide_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                eventInfoLayout.setVisibility(View.GONE);
                setMapControls(true);
            }
        });
        eventInfoLayout.startAnimation(anim);
    }

    /**
     * Builds the popup once: a current-location row, the list of place predictions and the list of
     * recent places with a clear link.
     */
    public void setupPlacesPopup() {
        // Create a popup window to show the search results
        placesPopup = new PopupWindow(getActivity());
        View popupView = getActivity().getLayoutInflater().inflate(R.layout.events_place_list_popup, null);
        placesPopup.setContentView(popupView);
        placesPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        placesPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        placesPopup.setOutsideTouchable(true);
        // Not focusable, so the search field keeps focus and the keyboard while predictions are
        // shown.
        placesPopup.setFocusable(false);
        placesPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // A background drawable is set because PopupWindow on older platform versions only
        // dismisses on outside touch when it has one.
        placesPopup.setBackgroundDrawable(new BitmapDrawable());
        placesPopup.setAnimationStyle(R.anim.fade_in);

        // Set font
        TextView currentLocationLabel = (TextView) popupView.findViewById(R.id.eventsSearch_tvPlaceCurrent);
        currentLocationLabel.setTypeface(FontManager.getInstance().regular);

        // On click current
        currentLocationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main),
                        "eventsmain12");

                // The same steps as the map's my-location button: enable location if needed, then
                // search around the current location.
                requestLocationEnabled();
                useCurrentLocation();
            }
        });

        // Set font to search results label
        placesResultsLabel = (TextView) popupView.findViewById(R.id.eventsSearch_tvPlacesResults);
        placesResultsLabel.setTypeface(FontManager.getInstance().bold);
        AbsListView placesList = (AbsListView) popupView.findViewById(R.id.eventsSearch_lvPlacesResult);
        // The adapter gets the API client and the bounds box; submitFirstPrediction and
        // updatePlacesResultsVisibility read its items.
        placesAdapter = new PlaceSearchListAdapter(TabbedHybridActivity.getInstance(), googleApiClient, mapBounds, null);
        placesList.setAdapter(placesAdapter);

        // Recent locations
        recentLocationsLabel = (TextView) popupView.findViewById(R.id.eventsSearch_tvRecentLocations);
        recentLocationsLabel.setTypeface(FontManager.getInstance().bold);
        AbsListView recentLocationsList = (AbsListView) popupView.findViewById(R.id.eventsSearch_lvRecentLocations);
        recentLocationsAdapter = new RecentPlacesAdapter(TabbedHybridActivity.getInstance());
        recentLocationsList.setAdapter(recentLocationsAdapter);

        // Recent locations clear
        recentLocationsClear = (TextView) popupView.findViewById(R.id.eventsSearch_tvRecentLocationsClear);
        recentLocationsClear.setTypeface(FontManager.getInstance().regular);
        recentLocationsClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRecentLocations();
            }
        });
    }

    /**
     * The results heading is shown and the popup opened when there are predictions; with none,
     * only the heading is hidden and the popup stays as it is.
     */
    public void updatePlacesResultsVisibility() {
        // Label
        if (placesAdapter.getCount() > 0) {
            placesResultsLabel.setVisibility(View.VISIBLE);
            //If the popup is hidden, show it
            showPlacesPopup();
        } else {
            placesResultsLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Gestures always hide the event info. An API animation hides it unless ignoreCameraMove is
     * set, in which case that one move is let through and the flag cleared. Other reasons leave
     * the panel as it is.
     */
    @Override
    public void onCameraMoveStarted(int i) {
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            hideEventInfo();
        } else if (i == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            if (!ignoreCameraMove) {
                hideEventInfo();
            } else {
                ignoreCameraMove = false;
            }
        }
    }

    /**
     * Clears the previous highlight, highlights this cluster's marker, and moves the camera.
     */
    @Override
    public boolean onClusterClick(Cluster<Event> cluster) {

        // allItemsAtPosition, computed by the renderer, decides both the highlight style and
        // whether the click zooms in or opens the pager.
        boolean allItemsAtPosition = clusterRenderer.allItemsAtPosition(cluster);
        if (selectedMarker != null) {
            if (selectedEvent != null) clusterRenderer.setItemDeselected(selectedEvent, selectedMarker);
            else clusterRenderer.setClusterDeselected(selectedCluster != null ? selectedCluster : cluster, selectedMarker, allItemsAtPosition);
            selectedMarker = null;
        }

        // Select the marker of the cluster
        selectedMarker = findMarkerForCluster(cluster);
        selectedEvent = null;
        selectedCluster = cluster;
        if (selectedMarker != null) {
            clusterRenderer.setClusterSelected(cluster, selectedMarker, allItemsAtPosition);
        }


        // Calculate the map bound from the clusters to center the map
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // The bounds span the position of every item in the cluster.
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        // Get the LatLngBounds
        final LatLngBounds bounds = builder.build();

        // Items at one position only re-centre the camera; otherwise the camera fits all items
        // with 30 dp padding. Camera errors are printed and ignored so selection still completes.
        try {
            if (allItemsAtPosition) {
                getMap().animateCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()));
            } else {
                // Animate camera to the bounds
                getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, AppUtils.dpToPixels(30)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a cluster whose items all share one position fills the pager, since zooming in
        // cannot split them; other clusters just zoom in.
        if (allItemsAtPosition) {
            // Show events
            updateClusterSelection(cluster, null);
        }

        // Returning true consumes the click, so the map does no default handling for it.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Event> cluster) {
    }

    /**
     * Items in the ClusterManager are Events, so the cast holds for every marker it manages.
     */
    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        return onEventSelected((Event) clusterItem);
    }

    @Override
    public void onClusterItemInfoWindowClick(ClusterItem clusterItem) {
        onEventInfoClick((Event) clusterItem);
    }

    /**
     * Takes either a cluster with event null, or a single event; cluster must be non-null when
     * event is null. The selectedEvents list is reused and a new pager adapter is built over it
     * each time.
     */
    private void updateClusterSelection(Cluster<Event> cluster, Event event) {
        if (selectedEvents == null) {
            selectedEvents = new ArrayList<>();
        } else {
            selectedEvents.clear();
        }

        if (event == null) {
            for (Event item : cluster.getItems()) {
                selectedEvents.add(item);
            }
        } else {
            selectedEvents.add(event);
        }

        EventViewPagerAdapter eventViewPagerAdapter = new EventViewPagerAdapter(TabbedHybridActivity.getInstance(), selectedEvents);
        eventPager.setAdapter(eventViewPagerAdapter);
        eventPageIndicator.setViewPager(eventPager);
        eventViewPagerAdapter.registerDataSetObserver(eventPageIndicator.getDataSetObserver());
        int numPages = selectedEvents.size();
        // Dots only for two or more pages; the panel slides in when there is at least one event.
        if (numPages <= 1) {
            eventPageIndicatorLayout.setVisibility(View.INVISIBLE);
        } else {
            eventPageIndicatorLayout.setVisibility(View.VISIBLE);
        }

        if (numPages > 0) {
            showEventInfo();
        }
    }

    /**
     * Created on the thread that calls its constructor, whose looper then receives the geocode
     * result. message.what 1 carries the address in the bundle; any other value leaves it empty.
     * The action string picks between adding to the calendar and filling the place fields.
     */
    private class AddressHandler extends Handler {

        private Event event;
        private String action;

        public AddressHandler(Event event, String action) {
            this.event = event;
            this.action = action;
        }

        @Override
        public void handleMessage(Message message) {
            // Stays empty when no address came back, so the calendar entry gets an empty location
            // and the place fields are cleared.
            String address = "";
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    address = bundle.getString("address");
                    break;
            }

            // What to to with the address
            if ("ADD_EVENT_TO_CALENDAR".equals(action)) {
                addToCalendar(event, address);
            } else if ("UPDATE_PLACE_SEARCH_EDIT_TEXT".equals(action)) {
                setPlaceText(address);
            }
        }
    }

    /**
     * Looks up at most one address on a new thread. The finally block always sends exactly one
     * message to the handler, even after an IOException.
     */
    public static void reverseGeocode(final Location location, final Context context, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String address = null;
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        address = AppUtils.formatAddress(addresses.get(0));
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Impossible to connect to Geocoder", e);
                } finally {
                    // Always report back, with the address when one was found
                    Message message = Message.obtain();
                    // what = 1 with the formatted address in the bundle, or what = 0 when the
                    // geocoder returned nothing or failed.
                    message.setTarget(handler);
                    if (address != null) {
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", address);
                        message.setData(bundle);
                    } else {
                        message.what = 0;
                    }
                    message.sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Rebuilds the whole map. map.clear removes every marker and circle, so the search centre and
     * its circles are redrawn before the cluster items are added back, clustered and the camera
     * fitted.
     */
    public void showEvents(List<Event> events) {
        if (map == null) {
            return;
        }

        // Clear the map and stop
        map.clear();
        // Clearing the markers drops any selection, so the info panel is hidden too.
        hideEventInfo();

        // Adjust map padding according to filters
        updateMapPadding();

        // Now draw everything after map has been cleared
        drawSearchCentre();

        // Clear and setup the clusterManager
        clusterManager.clearItems();

        // Every nearby event becomes a cluster item; clustering happens only at the explicit
        // cluster() call that follows.
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            clusterManager.addItem(event);
        }

        // Activate clustering
        clusterManager.cluster();

        // Fit the radius
        fitSearchRadius();

        // Location permission and settings
        if (searchLoaded) {
            // After loading, drawing starts the location permission request with code 10001, or
            // the settings check when permission is already held.
            if (!hasLocationPermission()) {
                requestLocationPermission(10001);
            } else {
                checkLocationSettings();
            }
        }
    }

    /**
     * Opens the calendar editor prefilled as an all-day entry with the event name, short
     * description and the geocoded address, which may be empty.
     */
    private void addToCalendar(Event event, String addressStr) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.Events.TITLE, event.getString("name"));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getString("shortDescription"));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, addressStr);
        // Begin and end are both the event date, which the all-day flag treats as a one-day entry.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getDate().getTime());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getDate().getTime());
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        startActivity(intent);
    }

    /**
     * Switches between the list and the map based on which one is visible now. update controls
     * only the tag push, and handleBackPress passes false. Focus is parked first so neither search
     * field keeps the popup open.
     */
    private void toggleListMap(boolean update) {
        // Focus everything on a dummy edittext
        dummyFocus.requestFocus();

        // Tag update
        if (eventListLayout.getVisibility() == View.VISIBLE) {
            showMapView();
            // Update tag manager
            if (update) {
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main),
                        "eventsmain1");
            }
        } else {
            showListView();
            // Update tag manager
            if (update) {
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main),
                        "eventsmain2");
            }
        }

        // Refresh toggle labels
        updateTypeToggle();

        // Update no data visibility
        updateNoDataVisibility();
    }

    /**
     * Without permission nothing starts; after a later grant, onRequestPermissionsResult or
     * onLocationFound takes over.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Disable location tracking and stop the service if permission to location has been denied
        if (!hasLocationPermission()) {
            return;
        }

        // Permission granted, continue
        onLocationFound();
    }

    /**
     * Logs and shows the error code, then offers a Play Services update dialog for
     * SERVICE_VERSION_UPDATE_REQUIRED or a general error dialog for any other code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(LOG_TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        AppUtils.showMessage("Could not connect to Google APIs: Error " + connectionResult.getErrorCode(), true);

        if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            //Ask the user to update the Google Play Services package.
            showPlayServicesUpdate();
        } else {
            showGoogleApiError();
        }
    }

    /**
     * Reconnects right away; onConnected then restarts location work.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.i(LOG_TAG, "Connection suspended");
        googleApiClient.connect();
    }

    /**
     * Skipped without permission. This fragment is the listener, so fixes arrive in
     * onLocationChanged at the rates set in highAccuracyRequest.
     */
    private void startLocationUpdates() {
        if (!hasLocationPermission()) {
            return;
        }

        //noinspection MissingPermission
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, highAccuracyRequest, this);
    }

    /**
     * Only a connected client can remove updates, so a disconnected one is left alone.
     */
    private void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     * The map fragment comes from the layout under eventsSearch_map; getMapAsync calls onMapReady
     * once the map is available.
     */
    private void loadMapFragment() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.eventsSearch_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * The top padding equals the bottom edge of the search filters bar, so the map's controls and
     * camera centre sit below it.
     */
    private void updateMapPadding() {
        int bottom = getView().findViewById(R.id.eventsSearch_lytSearchFilters).getBottom();
        // Before layout the edge reads 0, so 200 dp is used instead.
        if (bottom == 0) {
            bottom = AppUtils.dpToPixels(200);
        }

        map.setPadding(0, bottom, 0, 0);
    }

    /**
     * Checks that device settings satisfy both location requests; setAlwaysShow asks the system to
     * show its dialog whenever a change is needed.
     */
    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(highAccuracyRequest)
                .addLocationRequest(balancedRequest)
                .setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                LocationSettingsStates settings = locationSettingsResult.getLocationSettingsStates();

                int statusCode = status.getStatusCode();
                // SUCCESS and SETTINGS_CHANGE_UNAVAILABLE do nothing. RESOLUTION_REQUIRED launches
                // the system dialog with request code 10000 unless a resolution was already marked
                // started, and a SendIntentException from the launch is ignored.
                switch (statusCode) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        //All location settings are satisfied. The client can initialize location requests here.
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        //The client can initialize a location request to let the user choose which action is needed to address the locations settings.
                        if (locationResolving) {
                            return;
                        } else {
                            try {
                                status.startResolutionForResult(getActivity(), 10000);
                            } catch (IntentSender.SendIntentException ignored) {

                            }
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        //Location settings are not satisfied. However, we have no way to satisfy the locations settings.
                        break;
                }
            }
        });
    }

    /**
     * Without the runtime permission, it clears the request guard and asks with code 10002, whose
     * grant calls this method again.
     */
    private void requestLocationEnabled() {
        // Device permission
        if (!hasLocationPermission()) {
            permissionRequested = false;
            // Request permissions
            requestLocationPermission(10002);
            return;
        }

        // Application permission (gps enabled)
        if (AppSession.getInstance().getLocation() != null) {
            // A stored location means location already works, so no provider check is needed.
            return;
        }
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and the network provider must be on; if either is off, the
        // location-required dialog is shown.
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Check if enabled and if not send user to the GSP settings
        if (!enabled) {
            new ConfirmDialogFragment(getActivity(), getString(R.string.eventsSearch_str_location_required_title),
                    getString(R.string.eventsSearch_str_location_required_message),
                    getString(R.string.eventsSearch_str_location_required_ok_buttom),
                    getString(R.string.eventsSearch_str_location_required_cancel_button)

            ).show(getActivity().getSupportFragmentManager(), "DIALOG_EVENT_SCREEN_LOCATION_REQUIRED");
        }
    }

    /**
     * Both coarse and fine permission are required.
     */
    private boolean hasLocationPermission() {
        int c = ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        int f = ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
        // granted: 0 + 0 = 0, while one denial gives -1 and two give -2.
        return (c + f == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Requests coarse and fine location together under the given code, at most once until
     * permissionRequested is set back to false.
     */
    private void requestLocationPermission(int code) {
        if (permissionRequested) {
            return;
        }
        permissionRequested = true;
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                },
                code);
    }

    /**
     * Dialog offering to update Google Play Services, shown for SERVICE_VERSION_UPDATE_REQUIRED.
     */
    private void showPlayServicesUpdate() {
        new ConfirmDialogFragment(getActivity(), getString(R.string.eventsSearch_str_play_services_update_title),
                getString(R.string.eventsSearch_str_play_services_update_message),
                getString(R.string.eventsSearch_str_play_services_update_ok_buttom),
                getString(R.string.eventsSearch_str_play_services_update_cancel_button)

        ).show(getActivity().getSupportFragmentManager(), "DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES");
    }

    /**
     * Dialog for every other connection failure code.
     */
    private void showGoogleApiError() {
        new ConfirmDialogFragment(getActivity(), getString(R.string.eventsSearch_str_google_api_error_title),
                getString(R.string.eventsSearch_str_google_api_error_message),
                getString(R.string.eventsSearch_str_google_api_error_ok_buttom),
                getString(R.string.eventsSearch_str_google_api_error_cancel_button)

        ).show(getActivity().getSupportFragmentManager(), "DIALOG_EVENT_SCREEN_GOOGLE_API_ERROR");

    }

    /**
     * Needs the host activity instance; the breadcrumb is set only when the
     * FRAGMENT_BREADCRUMB_TITLE argument exists.
     */
    private void updateBreadcrumb() {
        if (TabbedHybridActivity.getInstance() != null) {
            Bundle bundle = getArguments();
            if (bundle.containsKey("FRAGMENT_BREADCRUMB_TITLE")) {
                String breadcrumbText = bundle.getString("FRAGMENT_BREADCRUMB_TITLE");
                TabbedHybridActivity.getInstance().setBreadcrumb(breadcrumbText);
            }
        }
    }

    /**
     * Single-button dialog: the cancel text is passed empty.
     */
    private void showSwipeHint() {
        // Show the dialog
        new ConfirmDialogFragment(getActivity(), getString(R.string.eventsSearch_str_swipe_to_reveal_hint_title),
                getString(R.string.eventsSearch_str_swipe_to_reveal_hint_message),
                getString(R.string.eventsSearch_str_swipe_to_reveal_hint_ok_button), "")
                .show(getActivity().getSupportFragmentManager(), "DIALOG_EVENT_LIST_SWIPE_TO_REVEAL_HINT");
    }

    /**
     * Central click dispatcher keyed by view id, covering the header, the filter screen, the
     * search bar, the discipline icons and the home panel; ids not listed do nothing.
     */
    public void onFilterClick(int viewId) {
        switch (viewId) {
            // Header
            case R.id.eventsActivity_lytBack:
                TabbedHybridActivity.getInstance().onBackPressed();
                break;

            // Event Start Date
            case R.id.eventsFilterScreen_lytStartDate:
                collapseActivityBar();
                buildStartDatePicker();
                startDateDialog.show();
                break;

            // Event End Date
            case R.id.eventsFilterScreen_lytEndDate:
                collapseActivityBar();
                buildEndDatePicker();
                endDateDialog.show();
                break;

            // Disciplines: Run
            case R.id.eventsFilterScreen_lytRun:
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter5");
                // Toggles the main-screen icon, which holds the discipline's state; the tick label
                // follows through updateTypeSelection.
                setTypeSelected(R.id.eventsSearch_ivSearchRun, !runIcon.isSelected(), true);
                break;
            // Disciplines: Road
            case R.id.eventsFilterScreen_lytRoad:
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter5");
                setTypeSelected(R.id.eventsSearch_ivSearchRoad, !roadIcon.isSelected(), true);
                break;
            // Disciplines: MTB
            case R.id.eventsFilterScreen_lytMTB:
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter5");
                setTypeSelected(R.id.eventsSearch_ivSearchMTB, !mtbIcon.isSelected(), true);
                break;

            // Radius Seekbar Widget
            case R.id.eventsFilterScreen_lytRadius:
                collapseActivityBar();
                showRadiusFilter();
                break;

            // Results
            case R.id.eventsFilterScreen_tvResults:
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter7");
                // Back to Advanced Filter
                TabbedHybridActivity.getInstance().onBackPressed();
                // Shows results by asking the host activity to handle back.
                break;

            case R.id.eventsFilterScreen_tvReset:
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter6");
                resetAllFilters();
                break;

            // Apply radius
            case R.id.eventsFilterScreen_tvApplyRange:
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter2");
                applyRange();
                break;

            // Reset radius
            case R.id.eventsFilterScreen_tvResetRange:
                resetRangeFilter();
                break;

            case R.id.eventsFilterScreen_tvSearchCancel:
            case R.id.eventsSearch_tvSearchCancel:
                clearSearch();
                break;

            // Search List
            case R.id.eventsSearch_tvSearchList:
                // Update main List/map
                toggleListMap(true);
                break;

            // Search Map
            case R.id.eventsSearch_tvSearchMap:
                // Update main List/map
                toggleListMap(true);
                break;

            // Disciplines in Main search
            case R.id.eventsSearch_ivSearchRun:
            case R.id.eventsSearch_ivSearchRoad:
            case R.id.eventsSearch_ivSearchMTB:
                // The tapped icon is looked up by id to read its current state before toggling it.
                setTypeSelected(viewId, !((ImageView) getView().findViewById(viewId)).isSelected(), true);
                break;

            // Search Filters
            case R.id.eventsSearch_tvSearchFilter:
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain3");
                TagManagerHelper.getInstance().pushScreenView("App - Events- Advanced Filter");

                // Show the filters
                filterScreen.setVisibility(View.VISIBLE);
                break;

            // First Launch Action: Search
            case R.id.eventsHome_lytSearch:
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_welcome),
                        "eventswelcome1");

                // Marks the intro as seen, shows a please-wait label and starts the fetch; the
                // success callback then switches to the search panel.
                AppUser.getInstance().putField("events_intro_seen", "1");
                homeSearchLabel.setText(getString(R.string.eventsSearch_tvNoData_pleaseWait));
                fetchEvents();
                break;
        }
    }

    /**
     * A new dialog is built on each tap, opened at the filter's start date and limited to today or
     * later.
     */
    private void buildStartDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(EventFilter.getInstance().getStartDate());

        startDateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter3");

                Calendar newDate = Calendar.getInstance();
                // Calendar.set keeps the current time of day. The label shows the picked day,
                // while the filter stores it truncated to the start of that day.
                newDate.set(year, month, day);
                startDateValueLabel.setText(DateUtils.formatGuiDate(newDate.getTime()));
                EventFilter.getInstance().setStartDate(DateUtils.truncateToDay(newDate.getTime()));
                refreshUi();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Set min Start date
        Calendar minCalendar = Calendar.getInstance();
        minCalendar.setTime(DateUtils.truncateToDay(new Date()));
        // The minimum is today truncated to midnight, so today itself can still be picked.
        startDateDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
    }

    /**
     * Rebuilt on each tap like the start picker, so its minimum follows the start date in force at
     * that moment.
     */
    private void buildEndDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(EventFilter.getInstance().getEndDate());

        endDateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Tag update
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_advanced_filter), "eventsfilter4");

                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, day);
                endDateValueLabel.setText(DateUtils.formatGuiDate(newDate.getTime()));
                EventFilter.getInstance().setEndDate(DateUtils.truncateToDay(newDate.getTime()));
                refreshUi();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Set min End date
        updateEndDatePickerMin();
    }

    /**
     * The earliest end date is the day after the filter start date; for example, a start on the
     * 10th allows end dates from the 11th.
     */
    private void updateEndDatePickerMin() {
        Calendar minCalendar = Calendar.getInstance();
        minCalendar.setTime(EventFilter.getInstance().getStartDate());
        minCalendar.add(Calendar.DATE, 1);
        endDateDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
    }

    /**
     * Clears the filter model first, so resetFilters reads the defaults when it updates the
     * widgets, then redraws.
     */
    private void resetAllFilters() {
        // Update data model
        EventFilter.getInstance().reset();

        // Reset the widgets
        resetFilters();

        // Refresh main list
        refreshUi();
    }

    /**
     * Brings the widgets in line with EventFilter without writing back to it, then re-centres on
     * the current location, which also refreshes the UI.
     */
    private void resetFilters() {
        // Update types
        syncingTypes = true;
        // An icon is selected exactly when its type is missing from the activity types, matching
        // setActivityType(name, !selected) in setTypeSelected; refresh is false so the filter is
        // not touched.
        setTypeSelected(R.id.eventsSearch_ivSearchRun, !EventFilter.getInstance().getActivityTypes().contains("Run"), false);
        setTypeSelected(R.id.eventsSearch_ivSearchRoad, !EventFilter.getInstance().getActivityTypes().contains("Road"), false);
        setTypeSelected(R.id.eventsSearch_ivSearchMTB, !EventFilter.getInstance().getActivityTypes().contains("MTB"), false);
        syncingTypes = false;

        // Dates
        startDateValueLabel.setText(EventFilter.getInstance().getStartDateText());
        endDateValueLabel.setText(EventFilter.getInstance().getEndDateText());

        // Range
        if (rangeSeekBar != null) {
            rangeSeekBar.setNormalizedMinValue(Double.valueOf(0));
            rangeSeekBar.setNormalizedMaxValue(Double.valueOf(500));
        }

        // Update labels
        refreshRangeLabels();

        // Search around the current location
        useCurrentLocation();
    }

    /**
     * Opens the radius panel over the filter screen; handleBackPress closes it first on back.
     */
    private void showRadiusFilter() {
        // Alternative layout (override actual)
        additionalFiltersLayout.setVisibility(View.VISIBLE);
        rangeSeekbarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The bar is created in code and added to the placeholder layout.
     */
    private void initRangeSeekBar() {
        // Range Seek Bar
        createRangeSeekBar();

        // Attach widget
        rangeSeekbarPlaceholder.addView(rangeSeekBar);
    }

    /**
     * The bar spans 0 to 500 and reports while dragging, so the labels update live as the thumbs
     * move.
     */
    private void createRangeSeekBar() {
        rangeSeekBar = new RangeSeekBar<>((Integer) 0, (Integer) 500, getActivity());
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                EventsSearchFragment.this.onRangeChanged(minValue, maxValue);
            }
        });
    }

    /**
     * Resets the distance in the filter and moves both thumbs back before closing the panel and
     * redrawing.
     */
    private void resetRangeFilter() {
        EventFilter.getInstance().resetDistance();
        rangeSeekBar.setNormalizedMinValue(Double.valueOf(0));
        rangeSeekBar.setNormalizedMaxValue(Double.valueOf(500));
        refreshRangeLabels();

        // Back to Advanced Filter
        TabbedHybridActivity.getInstance().onBackPressed();
        refreshUi();
    }

    /**
     * The range values are already written to EventFilter while dragging, so applying only closes
     * the panel and redraws.
     */
    private void applyRange() {
        // Back to Advanced Filter
        TabbedHybridActivity.getInstance().onBackPressed();
        refreshUi();
    }

    /**
     * The min thumb becomes the filter distance and the max thumb the radius, both in kilometres.
     * For example, thumbs at 10 and 50 draw circles of 10000 m and 50000 m in drawSearchCentre.
     * Only the labels change here; events redraw on apply or reset.
     */
    private void onRangeChanged(Integer minValue, Integer maxValue) {
        EventFilter.getInstance().setDistance(minValue);
        EventFilter.getInstance().setRadius(maxValue);
        refreshRangeLabels();
    }

    /**
     * Built once per fragment instance with location services and places geo data; connect happens
     * in onStart.
     */
    private void buildGoogleApiClient() {
        // Build a Google API Client that includes Location Services and Places data.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this) //Implement GoogleApiClient.ConnectionCallbacks
                    .addOnConnectionFailedListener(this) //Implement GoogleApiClient.OnConnectionFailedListener
                    .addApi(LocationServices.API) //Required for location tracking
                    .addApi(Places.GEO_DATA_API) //Required for Location search
                    .build();
        }
    }

    /**
     * Returns false for every action, so the view's normal click handling still runs. The tint is
     * the pressed colour on down and move, and the released colour on up and cancel, whatever the
     * icon's selection state.
     */
    private void bindTouchColor(final ImageView view, final int releasedColor, final int pressedColor) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        view.setColorFilter(pressedColor);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setColorFilter(releasedColor);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * Reads the discipline name from the icon's tag, stores the selected state on the icon and
     * tints it orange when selected, white otherwise.
     */
    private void setTypeSelected(int viewId, boolean selected, boolean refresh) {
        // Get the icon
        ImageView view = (ImageView) getView().findViewById(viewId);
        String typeName = view.getTag().toString();

        // Set the selected state
        view.setSelected(selected);

        // Adjust UI
        int unselectedColor = getResources().getColor(R.color.white);
        view.setColorFilter(view.isSelected() ? getResources().getColor(R.color.orangeButton) : unselectedColor);
        updateTypeSelection(viewId, view);

        // Refresh
        if (refresh) {
            // With refresh, the filter receives the inverse of the icon state for this type, and
            // the UI redraws.
            EventFilter.getInstance().setActivityType(typeName, !view.isSelected());
            refreshUi();
        }
    }

    /**
     * The same radius description is shown in the radius panel and in the filter screen row.
     */
    private void refreshRangeLabels() {
        // Range
        rangeValueLabel.setText(EventFilter.getInstance().getRadiusDescription());
        radiusValueLabel.setText(EventFilter.getInstance().getRadiusDescription());
    }

    public void showSearchCancel() {
        filterCancelLabel.setVisibility(View.VISIBLE);
        cancelLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the popup, hides both cancel icons, empties both fields and then focuses the
     * visible search field with the keyboard open.
     */
    public void clearSearch() {
        dismissPlacesPopup();
        filterCancelLabel.setVisibility(View.INVISIBLE);
        cancelLabel.setVisibility(View.INVISIBLE);
        setPlaceText("");
        focusSearchInput();
    }

    /**
     * Focuses and opens the keyboard on the search field that is on screen: the filter screen's
     * field when that screen is visible, the main field otherwise.
     */
    private void focusSearchInput() {
        // Tag update
        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_events_main), "eventsmain10");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (filterScreen.getVisibility() == View.VISIBLE) {
            filterQueryEdit.requestFocus();
            imm.showSoftInput(filterQueryEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            queryEdit.requestFocus();
            imm.showSoftInput(queryEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Does nothing without predictions or when the first one has no place id. Otherwise it selects
     * the first prediction as if it had been tapped, using its full text as the description.
     */
    public void submitFirstPrediction() {
        if (placesAdapter.getCount() > 0) {
            AutocompletePrediction firstPrediction = (AutocompletePrediction) placesAdapter.getItem(0);
            String placeId = firstPrediction.getPlaceId();
            final CharSequence description = firstPrediction.getFullText(null);
            final String descriptionString = description.toString();
            if (placeId != null && !"".equals(placeId)) {
                onPlaceSelected(placeId, descriptionString);
            }
        }
    }

    /**
     * Also clears the predictions, so reopening the popup shows no old results.
     */
    public void dismissPlacesPopup() {
        placesPopup.dismiss();
        if (placesAdapter != null) {
            placesAdapter.clear();
        }
    }

    public void clearRecentLocations() {
        RecentPlacesManager.getInstance().clear();
        refreshRecentPlaces();
    }

    /**
     * Opens only once the popup exists and while it is not already showing.
     */
    public void showPlacesPopup() {
        // If popup is not initiated, stop
        if (placesPopup == null) return;

        // If popup is already showing, stop
        if (placesPopup.isShowing()) return;

        // Get parent to anchor with
        RelativeLayout queryParent = queryBox;
        // Anchored under the filter screen's search box when that screen is visible, otherwise
        // under the main one.
        if (filterScreen.getVisibility() == View.VISIBLE) {
            queryParent = filterSearchBox;
        }

        placesPopup.showAsDropDown(queryParent);
    }

    /**
     * Resets the place search and lets EventFilter take the current location.
     */
    public void useCurrentLocation() {
        // Collapse the keyboard
        collapseActivityBar();

        // Dismiss the places popup
        dismissPlacesPopup();

        // Clean up the place search
        setPlaceText("");

        // Update the event filter
        EventFilter.getInstance().updateLocation();
        // With a location set, the place fields are filled later with its reverse geocoded address
        // and the map zooms there; without one, only the redraw happens.
        Location currentLocation = EventFilter.getInstance().getLocation();
        if (currentLocation != null) {
            reverseGeocode(currentLocation, getActivity(), new AddressHandler(null, "UPDATE_PLACE_SEARCH_EDIT_TEXT"));
            zoomToSearchCentre();
        }

        // Refresh events
        refreshUi();
    }

    /**
     * Writes the same text to both search fields after parking focus on dummyFocus, which keeps
     * SearchTextWatcher from treating the change as typing.
     */
    public void setPlaceText(String description) {
        // Focus everything on a dummy edittext
        dummyFocus.requestFocus();

        // Set the text
        filterQueryEdit.setText(description);
        queryEdit.setText(description);

        // Cancel
        int filterCancelVisibility = View.VISIBLE;
        // Empty text also closes the popup and hides both cancel icons; any other text shows them.
        if ("".equals(description)) {
            // Dismiss the popup
            dismissPlacesPopup();
            filterCancelVisibility = View.INVISIBLE;
        }

        // Cancel x
        filterCancelLabel.setVisibility(filterCancelVisibility);
        cancelLabel.setVisibility(filterCancelVisibility);
    }

    /**
     * Draws only when the filter has a centre. Distance and radius are in kilometres and are
     * multiplied by 1000 because circle radii are in metres.
     */
    public void drawSearchCentre() {
        if (centreMarker != null) {
            centreMarker.remove();
        }
        if (EventFilter.getInstance().getLatLng() != null) {
            centreMarker = map.addMarker(new MarkerOptions()
                    .position(EventFilter.getInstance().getLatLng())
                    .title(getString(R.string.eventsSearch_str_search_centre)));

            // The grey distance circle and the orange radius circle are drawn only when
            // AppUtils.isReady() returns false.
            if (!AppUtils.isReady()) {
                map.addCircle(new CircleOptions()
                        .center(EventFilter.getInstance().getLatLng())
                        .radius(EventFilter.getInstance().getDistance() * 1000)
                        .strokeColor(getResources().getColor(R.color.backgroundGreyDark))
                        .strokeWidth(0.5f)
                        .fillColor(getResources().getColor(R.color.opaqueBlack20Percent)));

                map.addCircle(new CircleOptions()
                        .center(EventFilter.getInstance().getLatLng())
                        .radius(EventFilter.getInstance().getRadius() * 1000)
                        .strokeColor(getResources().getColor(R.color.orangeButton))
                        .strokeWidth(0.5f)
                        .fillColor(getResources().getColor(R.color.opaqueOrange30Percent)));
            }
        }
    }

    /**
     * Uses zoom 6, the same level as the initial camera, whatever the radius.
     */
    public void zoomToSearchCentre() {
        // Center map at search centre
        if (map != null && EventFilter.getInstance().getLatLng() != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(EventFilter.getInstance().getLatLng(), 6f));
        }
    }

    /**
     * Fits the camera to the search radius around the centre.
     */
    public void fitSearchRadius() {
        // Fit Radius
        if (map != null) {
            LatLng centre = EventFilter.getInstance().getLatLng();
            // Below 500 km the bounds are four points at the radius to the north, east, south and
            // west. For example, 25 km gives offsets of 25000 m and a box about 50 km across,
            // shown with 30 dp padding. At 500, the bar's maximum, or without a centre, it falls
            // back to zoomToSearchCentre.
            if (EventFilter.getInstance().getRadius() < 500 && centre != null) {
                double radiusMeters = EventFilter.getInstance().getRadius() * 1000;
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(SphericalUtil.computeOffset(centre, radiusMeters, 0)) //North
                        .include(SphericalUtil.computeOffset(centre, radiusMeters, 90)) //East
                        .include(SphericalUtil.computeOffset(centre, radiusMeters, 180)) //South
                        .include(SphericalUtil.computeOffset(centre, radiusMeters, 270)) //West
                        .build();

                int padding = AppUtils.dpToPixels(30);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                map.animateCamera(cameraUpdate);
            } else {
                zoomToSearchCentre();
            }
        }
    }

    /**
     * The no-data panel shows only on the map view with zero matches after loading has finished.
     */
    public void updateNoDataVisibility() {
        int count = eventListAdapter.getCount();
        if (mapLayout.getVisibility() == View.VISIBLE && count == 0 && searchLoaded) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Typing in a search field asks the places adapter for predictions; changes made in code,
     * deletions and repeats are filtered out first.
     */
    private class SearchTextWatcher implements TextWatcher {
        private EditText editText;

        public SearchTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text can change after the fragment has detached, when getActivity returns null.
            if (getActivity() == null) {
                return;
            }

            // If the focus is on the dummy focus, stop
            if (getActivity().getCurrentFocus() == dummyFocus) {
                // Focus on dummyFocus means the text was set in code by setPlaceText or similar,
                // not typed.
                return;
            }

            // Show only on characters added, not deleted
            if (count <= before) {
                // Only additions pass: typing one letter gives before 0 and count 1, while
                // deleting one gives before 1 and count 0 and stops here.
                return;
            }

            // If this is the same query, stop
            if (s.toString().equals(lastQuery)) {
                // An empty field clears the whole search; any text shows the cancel icons.
                return;
            }

            // Update search query label
            if (s.length() > 0) {
                showSearchCancel();
            } else {
                clearSearch();
            }

            // If we have a bit of text, show predictions
            if (s.length() > 3) {
                // More than three characters are needed: four letters such as abcd start a
                // prediction query, while three do not.
                String query = s.toString();
                placesAdapter.getFilter().filter(query);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
