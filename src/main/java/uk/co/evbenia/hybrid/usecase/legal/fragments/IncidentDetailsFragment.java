/*
 * Drives the incident-details step of a legal claim: it fills its form from the claim data held by
 * LegalActivity, lets the user pick date, time, location and involved-person details, and writes
 * them back, persists and validates them in saveToModel. Location has two modes chosen from the
 * claim's at_incident_location answer: a live Google map with a draggable marker, or a static
 * layout with a free-text location. Live fixes come from the fused provider through a
 * GoogleApiClient that connects in onStart and disconnects in onStop, are stored in AppSession,
 * and then flow through updateLocationFromModel, which reverse-geocodes on a background thread and
 * sends the address back through LocationTextHandler into the location field. The host activity
 * must implement MessageListener, and requestMapSetup and requestLocationReset only take effect at
 * the next onResume.
 */
package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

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
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimIncident;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomObject;
import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.datamodel.content.EventLocation;
import uk.co.evbenia.hybrid.application.datamodel.content.InvolvedPerson;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.extensions.IncidentDatePickerDialog;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

/**
 * Acts as its own Play Services connection callback, fused location listener, map location source,
 * my-location button listener and map-ready callback, so every location event lands in this one
 * object and works on the shared fields below.
 */
public class IncidentDetailsFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMyLocationButtonClickListener,
		LocationSource, OnMapReadyCallback
{
	// ===========================================================
	// Constants
	// ===========================================================

	static final LocationRequest locationRequest = LocationRequest
			.create()
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			.setInterval(60 * 1000)
			.setFastestInterval(5 * 1000);

	// ===========================================================
	// Fields
	// ===========================================================

	private static IncidentDetailsFragment instance = null;

	/**
	 * Every view field from here down to getMyLocationLabel is assigned in bindViews; they stay
	 * null until onViewCreated has run, so any method that touches them must be called after that.
	 */
	TextView titleLabel;

	TextView incidentTypeLabel;
	EditText incidentTypeInput;

	TextView incidentObjectLabel;
	EditText incidentObjectInput;

	TextView incidentDateLabel;
	TextView incidentDateValue;

	TextView incidentTimeLabel;
	TextView incidentTimeValue;

	TextView incidentLocationLabel;
	EditText incidentLocationInput;

	/**
	 * Its visibility marks the active mode: showLocationMap makes it VISIBLE for the live map,
	 * showStaticMap sets it GONE, and onResume and showLocationMap read it to decide what to do.
	 */
	RelativeLayout locationMapLayout;
	RelativeLayout staticMapLayout;
	ImageView staticMapImage;
	TextView locationQuestionLabel;
	/**
	 * Yes/no/none choice group read through AppUtils.getSelectedChoice and set through
	 * setChoiceSelected; its value is stored as the incident's location_correct.
	 */
	LinearLayout locationQuestionButtons;
	RelativeLayout locationCorrectYesLayout;
	TextView locationCorrectYesLabel;
	RelativeLayout locationCorrectNoLayout;
	TextView locationCorrectNoLabel;

	TextView involvedPersonQuestionLabel;
	/**
	 * Choice group whose value is stored on the claim as involved_person; a positive selection
	 * shows involvedPersonFields and makes name and phone required in validateForm.
	 */
	LinearLayout involvedPersonButtons;
	RelativeLayout involvedPersonYesLayout;
	TextView involvedPersonYesLabel;
	RelativeLayout involvedPersonNoLayout;
	TextView involvedPersonNoLabel;

	TextView involvedPersonTypeLabel;
	EditText involvedPersonTypeInput;

	TextView involvedPersonNameLabel;
	EditText involvedPersonNameInput;

	TextView involvedPersonPhoneLabel;
	EditText involvedPersonPhoneInput;

	TextView involvedPersonRegNbrLabel;
	EditText involvedPersonRegNbrInput;

	TextView involvedPersonInsurerLabel;
	EditText involvedPersonInsurerInput;

	TextView involvedPersonClaimNbrLabel;
	EditText involvedPersonClaimNbrInput;

	TextView saveButton;

	LinearLayout involvedPersonFields;

	LinearLayout incidentTypeLayout;
	LinearLayout incidentObjectLayout;
	LinearLayout incidentReportLayout;

	TextView incidentReportLabel;
	EditText incidentReportInput;

	RelativeLayout getMyLocationLayout;
	TextView getMyLocationLabel;

	/**
	 * Rebuilt on every openDatePicker call, so it always opens on today's date with today as the
	 * latest selectable day.
	 */
	IncidentDatePickerDialog datePickerDialog;
	TimePickerDialog timePickerDialog;

	GoogleMap googleMap;

	GoogleApiClient googleApiClient;

	/**
	 * Marker placed by updateLocationMarker, which removes the old one before adding a new one, so
	 * this code keeps at most one marker on the map.
	 */
	Marker locationMarker;

	/**
	 * Supplied by the map through activate and cleared by deactivate; onLocationChanged forwards
	 * each fix to it so the map's my-location layer follows the fused provider.
	 */
	private LocationSource.OnLocationChangedListener locationChangedListener = null;

	/**
	 * Guard so requestLocationPermission asks only once; ensureLocationAvailable resets it before
	 * calling, so an explicit request from the button or map still goes through.
	 */
	boolean permissionRequested = false;
	/**
	 * When true, handleSettingsResult returns without opening the location-settings resolution
	 * dialog.
	 */
	boolean settingsResolutionShown = false;

	/**
	 * Position picked by dragging the marker or restored from the saved incident location; when
	 * set it takes precedence over the AppSession location in the marker, the geocode lookup and
	 * saveToModel.
	 */
	LatLng currentLatLng = null;

	/**
	 * Both coarse and fine location, passed to AppUtils.hasPermissions and to the runtime
	 * permission request.
	 */
	String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
			.permission.ACCESS_FINE_LOCATION};

	/**
	 * Set by requestMapSetup and consumed once in onResume, which then calls enableMyLocation.
	 */
	boolean mapSetupPending = false;
	/**
	 * Set by requestLocationReset and consumed once in onResume, which then calls
	 * switchToStaticMap.
	 */
	boolean locationResetPending = false;

	/**
	 * Overwritten in onCreate from the claim's at_incident_location; set true again by the
	 * my-location button and false by switchToStaticMap. It gates request and removal of updates,
	 * the resume check and which mode populateFields opens in.
	 */
	private boolean useCurrentLocation = true;
	/**
	 * Becomes true only when the user taps the map's my-location button; until then
	 * requestLocationUpdates and stopLocationUpdates do nothing, so no fused updates are requested
	 * before that tap.
	 */
	private boolean locationButtonClicked = false;

	/**
	 * The host activity, cast in onAttach.
	 */
	MessageListener closeListener;

	String unusedLocationText = "";

	// ===========================================================
	// Static
	// ===========================================================

	public static String getLogTag() {
		return "DataCaptureFragmentIncidentDetails";
	}

	/**
	 * Looks up at most one address for the location on a new thread, because
	 * Geocoder.getFromLocation blocks, and reports through the handler: what=1 with the formatted
	 * address under the key address, or what=0 when nothing was found or the lookup threw
	 * IOException.
	 */
	public static void reverseGeocodeLocation(final android.location.Location location, final Context context,
	                                          final Handler handler) {

		Thread geocodeThread = new Thread() {
			public void run() {

				// Uses the device's default locale, so the address comes back in the user's
				// language.
				final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				String address = null;
				try {
					List<Address> mapAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude
							(), 1);
					// A null or empty list leaves address null, which the finally block turns into
					// a what=0 message.
					if (mapAddresses != null && mapAddresses.size() > 0) {
						address = AppUtils.formatAddress(mapAddresses.get(0));
					}
				}
				catch (IOException ioEx) {
					Log.e(getLogTag(), "Impossible to connect to Geocoder", ioEx);
				}
				finally {
					// Runs in finally so a message is sent even when the lookup fails; the handler
					// is constructed on the caller's thread, the UI thread in the callers here, so
					// its handleMessage can touch views.
					Message msg = Message.obtain();
					msg.setTarget(handler);
					if (address != null) {
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("address", address);
						msg.setData(bundle);
					}
					else
						msg.what = 0;
					msg.sendToTarget();
				}
			}
		};
		geocodeThread.start();
	}

	/**
	 * Returns the fragment most recently created; onCreate overwrites the reference each time.
	 */
	public static IncidentDetailsFragment getInstance() {
		return instance;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	//region "Fragment Lifecycle"

	@Override
	public void onAttach(Context context) {
		// Casting here makes a host that does not implement MessageListener fail at attach time,
		// with the ClassCastException kept as the cause.
		super.onAttach(context);

		// Make sure that container activity implement the callback interface
		try {
			closeListener = (MessageListener) (context);
		}
		catch (ClassCastException castException) {
			// The activity doesn't implement the interface, throw exception
			throw new RuntimeException(getActivity().getClass().getName() + " must implement " +
					"MessageListener to use this fragment", castException);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		if (getArguments() != null) {
		}

		// Needs LegalActivity.getInstance() and its claim data to exist at this point. If the
		// answer equals POSITIVE_OPTION the screen starts in live-location mode; any other value,
		// including null, selects static mode.
		String atIncidentLocationText = LegalActivity.getInstance().getClaimData().getString("at_incident_location");
		useCurrentLocation = ClaimData.POSITIVE_OPTION.equals(atIncidentLocationText);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Takes the child map fragment out when the view goes away; removeMap does nothing if the
		// map never became ready.
		removeMap();
	}

	//endregion

	//region "Google Maps API Callbacks"

	// notifies about a location update, for implementing LocationListener
	@Override
	public void onLocationChanged(android.location.Location location) {
		AppUtils.showMessage("location update received: " + String.valueOf(location.getLatitude()) + "/" +
				String.valueOf(location.getLongitude()), true);

		// Update LocationManager and UI
		AppSession.getInstance().setLocation(location);
		// The fix is stored in AppSession first, because updateLocationFromModel falls back to the
		// session location when no currentLatLng is set; that method also stops updates, so a
		// single fix ends tracking until updates are requested again.
		updateLocationFromModel();

		// Forwards the fix to the map so its my-location dot moves too.
		if (locationChangedListener != null)
			locationChangedListener.onLocationChanged(location);

	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		// Called by the map after onMapReady registers this fragment as its location source.
		locationChangedListener = onLocationChangedListener;
	}

	@Override
	public void deactivate() {
		locationChangedListener = null;
	}

	// called when the location button was clicked, for implementing OnMyLocationButtonClickListener
	@Override
	public boolean onMyLocationButtonClick() {
		// Opens both gates on requestLocationUpdates and records that the location is correct, so
		// onMapReady and saveToModel treat the map position as the answer.
		locationButtonClicked = true;

		useCurrentLocation = true;
		LegalActivity.getInstance().getClaimData().getIncident().setString("location_correct",
				ClaimData.POSITIVE_OPTION);

		LegalActivity.getInstance().hideKeyboard();

		// May ask for permission or show the location-required dialog; requestLocationUpdates then
		// does nothing unless permission is already granted and the client is connected.
		ensureLocationAvailable();
		requestLocationUpdates();

		// Returning true tells the map the click was handled, so it skips its own default camera
		// move.
		return true;
	}

	// GET A MAP READY FOR US!
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Registers this fragment as the map's location source so onLocationChanged feeds the blue
		// dot.
		this.googleMap = googleMap;
		this.googleMap.setLocationSource(this);
		this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		this.googleMap.setTrafficEnabled(false);
		this.googleMap.setIndoorEnabled(true);
		this.googleMap.setBuildingsEnabled(true);

		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
		this.googleMap.getUiSettings().setZoomControlsEnabled(true);
		this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);

		this.googleMap.setOnMyLocationButtonClickListener(this);

		// Panning is turned off; the zoom controls stay on and the marker is moved by dragging.
		this.googleMap.getUiSettings().setScrollGesturesEnabled(false);

		// Only the end of a drag is acted on; the start and move callbacks are empty.
		this.googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {
			}

			@Override
			public void onMarkerDrag(Marker marker) {

			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				// Recenters the camera on the dropped marker, keeps that point as currentLatLng so
				// later refreshes and saves use it, and refreshes the address text from it.
				IncidentDetailsFragment.this.googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

				currentLatLng = marker.getPosition();
				reverseGeocodeLocation(AppUtils.toLocation(currentLatLng), getContext(), new
						LocationTextHandler(null, "UPDATE_LOCATION_TEXT"));
			}
		});

		// Live mode applies when the screen started in it or the incident already says the
		// location is correct. With permission the my-location layer is enabled and the view
		// refreshed; without it a permission request is started instead.
		String locationCorrect = LegalActivity.getInstance().getClaimData().getIncident().getString
				("location_correct");
		if (useCurrentLocation || ClaimData.POSITIVE_OPTION.equals(locationCorrect)) {
			// map is shown and can be used immediately
			if (AppUtils.hasPermissions(getActivity(), locationPermissions)) {
				this.googleMap.setMyLocationEnabled(true);
				updateLocationFromModel();
			}
			else
				ensureLocationAvailable();
		}
		else
			showStaticMap();
	}

	//endregion

	//region "Google Play Services API Callbacks"

	@Override
	public void onConnected(Bundle bundle) {

		// Without permission nothing is requested here; with it, startLocationTracking still
		// requests updates only after the my-location button was tapped.
		if (!AppUtils.hasPermissions(getActivity(), locationPermissions))
			return;

		startLocationTracking();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i(getLogTag(), "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
		AppUtils.showMessage("Could not connect to Google APIs: Error " + connectionResult.getErrorCode(), true);

		// An outdated Play Services install gets the update dialog; every other error code gets
		// the generic Google API error dialog.
		if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
			showPlayServicesUpdateDialog();
		else
			showGoogleApiErrorDialog();
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.i(getLogTag(), "Connection suspended");
		// Reconnects straight away; onConnected then runs again once the connection is back.
		googleApiClient.connect();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Updates are paused but the client stays connected until onStop.
		stopLocationUpdates();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Handled before the reset so that, when both are pending, switchToStaticMap runs last: it
		// clears useCurrentLocation, the resume check below then fails, and the screen ends in
		// static mode.
		if (mapSetupPending) {
			mapSetupPending = false;
			enableMyLocation();
		}

		if (locationResetPending) {
			locationResetPending = false;
			switchToStaticMap();
		}

		// Within {@code onPause()}, we pause location updates, but leave the
		// connection to GoogleApiClient intact.  Here, we resume receiving
		// location updates if the user has requested them.
		if (useCurrentLocation && googleApiClient.isConnected()
				&& locationMapLayout.getVisibility() == View.VISIBLE) {
			// The visibility check means updates resume only while the live map is shown, never in
			// static mode.
			requestLocationUpdates();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The client exists here because setupView builds it from onViewCreated, which runs before
	 * onStart; connecting here and disconnecting in onStop keeps it connected only while the
	 * fragment is started.
	 */
	@Override
	public void onStart() {
		// Connect the client.
		googleApiClient.connect();
		super.onStart();
	}

	@Override
	public void onStop() {
		// Disconnecting also ends any fused updates registered through this client.
		googleApiClient.disconnect();
		super.onStop();
	}

	//endregion

	// ===========================================================
	// Methods
	// ===========================================================

	private void updateLocationMarker() {
		// Does nothing before onMapReady has supplied the map.
		if (googleMap == null)
			return;

		if (locationMarker != null)
			locationMarker.remove();

		// Prefers the user's chosen point and falls back to the last fix in AppSession; with
		// neither, no marker is drawn.
		LatLng markerLatLng = currentLatLng;
		if (markerLatLng == null)
			markerLatLng = AppUtils.toLatLng(AppSession.getInstance().getLocation());

		if (markerLatLng != null) {
			locationMarker = googleMap.addMarker(new MarkerOptions()
					.position(markerLatLng)
					.title(getString(R.string.claimIncidentDetails_location_marker))
					.draggable(true));

			// The camera is animated here only for a chosen point; the session-location case
			// relies on animateCameraToLocation instead.
			if (currentLatLng != null) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(currentLatLng)
						.zoom(15)
						.build();

				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}

	private void showLocationMap() {
		// Returns early when the map is already shown, so repeated fixes do not reset the yes/no
		// choice or the text field.
		if (locationMapLayout.getVisibility() == View.VISIBLE)
			return;

		// Restores the stored location_correct answer, or selects negative when there is no claim
		// data.
		ClaimData claimData = LegalActivity.getInstance().getClaimData();
		if (claimData != null)
			AppUtils.setChoiceSelected(locationQuestionButtons, claimData.getIncident().getString
					("location_correct"));
		else
			AppUtils.setChoiceSelected(locationQuestionButtons, ClaimData.NEGATIVE_OPTION);

		locationMapLayout.setVisibility(View.VISIBLE);
		locationQuestionLabel.setVisibility(View.VISIBLE);
		locationQuestionButtons.setVisibility(View.VISIBLE);
		// Loads the stored location_text; an address delivered afterwards through
		// LocationTextHandler overwrites it.
		setLocationText(null);
		getMyLocationLayout.setVisibility(View.GONE);
	}

	/**
	 * Run from onResume after requestMapSetup; turns on the my-location button and layer if the
	 * map is ready, checks device location settings, then tries to start updates.
	 */
	private void enableMyLocation() {
		if (googleMap != null) {
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.setMyLocationEnabled(true);
		}

		checkLocationSettings();

		startLocationTracking();
	}

	/**
	 * Clearing the flag after showing the static layout turns requestLocationUpdates,
	 * stopLocationUpdates and the resume check into no-ops.
	 */
	private void switchToStaticMap() {
		showStaticMap();
		useCurrentLocation = false;
	}

	/**
	 * The permission result is delivered to the activity's onRequestPermissionsResult with the
	 * given request code, since the request is made on the activity.
	 */
	private void requestLocationPermission(int permissionsRequestCode) {
		//Request Permission

		if (permissionRequested)
			return;
		permissionRequested = true;

		TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_location_permission), "locationpmload");

		ActivityCompat.requestPermissions(getActivity(), locationPermissions, permissionsRequestCode);
	}

	/**
	 * Represents logic to handle Message emitted by handler
	 */
	private class LocationTextHandler extends Handler {
		private Event entry; // event that we work with
		/**
		 * Only the key UPDATE_LOCATION_TEXT is acted on in handleMessage.
		 */
		private String messageKey; // key of the message that handler should process

		public LocationTextHandler(Event event, String messageKey) {
			this.entry = event;
			this.messageKey = messageKey;
		}

		/**
		 * A what=1 message carries the address; any other value leaves resString empty and, since
		 * the update also requires what=1, leaves the location text unchanged after a failed
		 * lookup.
		 */
		@Override
		public void handleMessage(Message msg) {
			String resString = "";
			switch (msg.what) {
				case 1:
					resString = msg.getData().getString("address");
					break;
			}

			if ("UPDATE_LOCATION_TEXT".equals(messageKey) && msg.what == 1) {
				setLocationText(resString);
			}

		}
	}

	/**
	 * Runs at the end of bindViews, so the form is filled as soon as the views are found and
	 * before setupView shows the static layout and requests the map.
	 */
	private void afterViewBinding() {

		populateFields();
	}

	/**
	 * Labels, choice labels and the save button get the bold face; inputs and displayed values get
	 * the regular one. The views must already be bound.
	 */
	private void applyTypefaces() {
		titleLabel.setTypeface(FontManager.getInstance().regular);

		incidentTypeLabel.setTypeface(FontManager.getInstance().bold);
		incidentTypeInput.setTypeface(FontManager.getInstance().regular);

		incidentObjectLabel.setTypeface(FontManager.getInstance().bold);
		incidentObjectInput.setTypeface(FontManager.getInstance().regular);

		incidentDateLabel.setTypeface(FontManager.getInstance().bold);
		incidentDateValue.setTypeface(FontManager.getInstance().regular);

		incidentTimeLabel.setTypeface(FontManager.getInstance().bold);
		incidentTimeValue.setTypeface(FontManager.getInstance().regular);

		incidentLocationLabel.setTypeface(FontManager.getInstance().bold);
		incidentLocationInput.setTypeface(FontManager.getInstance().regular);

		locationQuestionLabel.setTypeface(FontManager.getInstance().bold);

		locationCorrectYesLabel.setTypeface(FontManager.getInstance().bold);
		locationCorrectNoLabel.setTypeface(FontManager.getInstance().bold);

		involvedPersonQuestionLabel.setTypeface(FontManager.getInstance().bold);
		involvedPersonYesLabel.setTypeface(FontManager.getInstance().bold);
		involvedPersonNoLabel.setTypeface(FontManager.getInstance().bold);

		involvedPersonTypeLabel.setTypeface(FontManager.getInstance().bold);
		involvedPersonTypeInput.setTypeface(FontManager.getInstance().regular);
		involvedPersonNameLabel.setTypeface(FontManager.getInstance().bold);
		involvedPersonNameInput.setTypeface(FontManager.getInstance().regular);

		involvedPersonPhoneLabel.setTypeface(FontManager.getInstance().bold);
		involvedPersonPhoneInput.setTypeface(FontManager.getInstance().regular);

		involvedPersonRegNbrLabel.setTypeface(FontManager.getInstance().bold);
		involvedPersonRegNbrInput.setTypeface(FontManager.getInstance().regular);

		involvedPersonInsurerLabel.setTypeface(FontManager.getInstance().bold);
		involvedPersonInsurerInput.setTypeface(FontManager.getInstance().regular);

		involvedPersonClaimNbrLabel.setTypeface(FontManager.getInstance().bold);
		involvedPersonClaimNbrInput.setTypeface(FontManager.getInstance().regular);

		saveButton.setTypeface(FontManager.getInstance().bold);

		incidentReportLabel.setTypeface(FontManager.getInstance().bold);
		incidentReportInput.setTypeface(FontManager.getInstance().regular);

		getMyLocationLabel.setTypeface(FontManager.getInstance().bold);
	}

	/**
	 * The dialog opens on today's date. onDateSet builds a Calendar from the picked year,
	 * zero-based month and day, and shows it through DateUtils.formatGuiDate; saveToModel later
	 * stores that displayed text as the incident date.
	 */
	private void createDatePicker() {
		final Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		datePickerDialog = new IncidentDatePickerDialog(getContext(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
					                      int monthOfYear, int dayOfMonth) {

						Calendar newDate = Calendar.getInstance();
						newDate.set(year, monthOfYear, dayOfMonth);
						incidentDateValue.setText(DateUtils.formatGuiDate(newDate.getTime()));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));

		// The maximum is today truncated to the start of the day, so the picker cannot move to a
		// future date.
		Calendar cMax = Calendar.getInstance();
		cMax.setTime(DateUtils.truncateToDay(new Date()));
		datePickerDialog.getDatePicker().setMaxDate(cMax.getTimeInMillis());
	}

	/**
	 * Opens on the current hour and minute and uses the device's 12/24-hour setting only for
	 * display.
	 */
	private void createTimePicker() {
		final Calendar c = Calendar.getInstance();
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);

		timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The stored text is always zero-padded 24-hour HH:mm whatever the dialog mode;
				// for example 9:05 pm becomes 21:05.
				String text = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);

				incidentTimeValue.setText(text);
			}
		}, mHour, mMinute, DateFormat.is24HourFormat(getContext()));

		timePickerDialog.setTitle(getString(R.string.claimIncidentDetails_tvIncidentTime));
	}

	/**
	 * Finds the map fragment declared in the layout; getMapAsync calls onMapReady later on the
	 * main thread.
	 */
	private void initMap() {
		SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id
				.claimIncidentDetails_map);
		map.getMapAsync(this);
	}

	/**
	 * Each gate must pass: live mode, the my-location button tapped, permission granted and the
	 * client connected.
	 */
	private void requestLocationUpdates() {
		if (!useCurrentLocation)
			return;
		if (!locationButtonClicked)
			return;

		if (!AppUtils.hasPermissions(getActivity(), locationPermissions))
			return;
		// While still connecting, onConnected requests the updates instead.
		if (!googleApiClient.isConnected())
			return;

		// Uses the shared request: high accuracy, a 60 000 ms interval and a 5 000 ms fastest
		// interval, delivered to onLocationChanged.
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
	}

	/**
	 * Builds the client once per fragment with the location and Places geo-data APIs, with this
	 * fragment receiving connection and failure callbacks.
	 */
	private void buildGoogleApiClient() {
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(getContext())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.addApi(Places.GEO_DATA_API)
					.build();
		}
	}

	/**
	 * Asks whether current device settings can satisfy the shared location request; the answer
	 * arrives asynchronously in handleSettingsResult.
	 */
	private void checkLocationSettings() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest)
				.setAlwaysShow(true);
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings
				(googleApiClient, builder.build());

		//This event is executed asynchronously (comes with call "setResultCallback")
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
				handleSettingsResult(locationSettingsResult);
			}
		});
	}

	private void startLocationTracking() {

		requestLocationUpdates();
	}

	/**
	 * Only RESOLUTION_REQUIRED leads to an action: the system settings dialog is started on the
	 * activity with request code 10000, so its outcome reaches the activity's onActivityResult.
	 * SUCCESS and every other status code do nothing.
	 */
	private void handleSettingsResult(LocationSettingsResult locationSettingsResult) {
		Status status = locationSettingsResult.getStatus();
		LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();

		int statusCode = status.getStatusCode();
		switch (statusCode) {
			case LocationSettingsStatusCodes.SUCCESS:

				break;
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

				//display dialog here
				if (settingsResolutionShown)
					return;
				try {
					status.startResolutionForResult(
							getActivity(),
							10000);
				}
				catch (IntentSender.SendIntentException e) {

				}
				break;

			default:
		}
	}

	/**
	 * Without permission the guard is reset and permission requested with code 502. With
	 * permission but no fix yet, both GPS and network providers must be on; for example GPS on and
	 * network off shows the location-required dialog.
	 */
	private void ensureLocationAvailable() {
		if (!AppUtils.hasPermissions(getActivity(), locationPermissions)) {
			permissionRequested = false;
			requestLocationPermission(502);
		}
		else
			if (AppSession.getInstance().getLocation() == null) {
				// check if location services is enabled
				final LocationManager manager = (LocationManager) getActivity()
						.getSystemService(Context.LOCATION_SERVICE);
				if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&& manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

				}
				else {
					ConfirmDialogFragment locationRequiredDialog = new ConfirmDialogFragment(getContext(),
							getString(R.string.eventsSearch_str_location_required_title),
							getString(R.string.eventsSearch_str_location_required_message),
							getString(R.string.eventsSearch_str_location_required_ok_buttom),
							getString(R.string.eventsSearch_str_location_required_cancel_button));

					locationRequiredDialog.show(getActivity().getSupportFragmentManager(),
							"DIALOG_EVENT_SCREEN_LOCATION_REQUIRED");
				}
			}
	}

	/**
	 * Uses currentLatLng, else the AppSession fix; with neither it does nothing. Otherwise it
	 * starts the address lookup, moves the camera, redraws the marker, stops updates after this
	 * fix and shows the live map.
	 */
	private void updateLocationFromModel() {
		LatLng position = currentLatLng;
		if (position == null && AppSession.getInstance().getLocation() != null)
			position = AppUtils.toLatLng(AppSession.getInstance().getLocation());
		if (position != null) {
			IncidentDetailsFragment.reverseGeocodeLocation(AppUtils.toLocation(position), getContext(), new
					LocationTextHandler(null, "UPDATE_LOCATION_TEXT"));

			animateCameraToLocation();

			updateLocationMarker();

			stopLocationUpdates();

			showLocationMap();

		}
	}

	/**
	 * Centers on the session fix at zoom 15; when currentLatLng is set, updateLocationMarker's
	 * later animation to that point replaces this one.
	 */
	private void animateCameraToLocation() {
		if (googleMap != null && AppSession.getInstance().getLocation() != null) {

			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AppUtils.toLatLng(AppSession.getInstance().getLocation()), 15));
		}
	}

	/**
	 * The tag identifies the dialog in the activity's fragment manager.
	 */
	private void showPlayServicesUpdateDialog() {
		ConfirmDialogFragment playServicesUpdateDialog = new ConfirmDialogFragment(getContext(),
				getString(R.string.eventsSearch_str_play_services_update_title),
				getString(R.string.eventsSearch_str_play_services_update_message),
				getString(R.string.eventsSearch_str_play_services_update_ok_buttom),
				getString(R.string.eventsSearch_str_play_services_update_cancel_button));

		playServicesUpdateDialog.show(getActivity().getSupportFragmentManager(),
				"DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES");
	}

	private void showGoogleApiErrorDialog() {
		ConfirmDialogFragment googleApiErrorDialog = new ConfirmDialogFragment(getContext(),
				getString(R.string.eventsSearch_str_google_api_error_title),
				getString(R.string.eventsSearch_str_google_api_error_message),
				getString(R.string.eventsSearch_str_google_api_error_ok_buttom),
				getString(R.string.eventsSearch_str_google_api_error_cancel_button));

		googleApiErrorDialog.show(getActivity().getSupportFragmentManager(),
				"DIALOG_EVENT_SCREEN_GOOGLE_API_ERROR");
	}

	// ===========================================================
	// Listeners, methods for/from Interfaces
	// ===========================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View root = inflater.inflate(R.layout.legal_fragment_incident_details, container, false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupView(view);
	}

	/**
	 * Order matters: the client must exist before onStart connects it, views must be bound before
	 * the static layout is shown, and showStaticMap runs after populateFields, so the screen
	 * starts in static mode until onMapReady switches to the live map.
	 */
	public void setupView(View view) {
		buildGoogleApiClient();

		bindViews(view);

		showStaticMap();

		initMap();

		applyTypefaces();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * A null argument means reload the stored location_text, or an empty string when there is no
	 * claim data; any other value is shown as given.
	 */
	public void setLocationText(String text) {
		if (text == null) {
			text = "";
			ClaimData claimData = LegalActivity.getInstance().getClaimData();
			if (claimData != null)
				text = claimData.getIncident().getString("location_text");
		}

		incidentLocationInput.setText(text);
	}

	/**
	 * The item must be a ClaimData or the cast throws. All fields are written and persisted before
	 * validation, so entries are kept even when the method returns false.
	 */
	public boolean saveToModel(CustomObject item) {

		ClaimData claimData = (ClaimData) item;
		ClaimIncident claimIncident = claimData.getIncident();
		InvolvedPerson involvedPerson = claimData.getInvolvedPerson();

		claimIncident.setString("type", incidentTypeInput.getText().toString());
		claimIncident.setString("object", incidentObjectInput.getText().toString());
		claimIncident.setString("date", incidentDateValue.getText().toString());
		claimIncident.setString("time", incidentTimeValue.getText().toString());

		claimIncident.setString("incident_report", incidentReportInput.getText().toString());

		claimIncident.setString("location_text", incidentLocationInput.getText().toString());
		// Position is currentLatLng, else the AppSession fix; with neither, the new EventLocation
		// keeps its default position.
		EventLocation eventLocation = new EventLocation();
		LatLng position = currentLatLng;
		if (position == null) {
			if (AppSession.getInstance().getLocation() != null) {
				position = AppUtils.toLatLng(AppSession.getInstance().getLocation());
				eventLocation.setPosition(position);
			}
		}
		else
			eventLocation.setPosition(position);
		claimIncident.setLocation(eventLocation);

		// Overwrites the location_correct value that the my-location button set with whatever
		// choice the question group now shows.
		claimIncident.setString("location_correct", AppUtils.getSelectedChoice(locationQuestionButtons));

		// The involved-person answer is stored on the claim itself, while the detail fields go on
		// the InvolvedPerson object.
		claimData.setString("involved_person", AppUtils.getSelectedChoice(involvedPersonButtons));
		involvedPerson.setString("involvement_text", involvedPersonTypeInput.getText().toString());
		involvedPerson.setString("name", involvedPersonNameInput.getText().toString());
		involvedPerson.setString("phone", involvedPersonPhoneInput.getText().toString());
		involvedPerson.setString("reg_nbr", involvedPersonRegNbrInput.getText().toString());
		involvedPerson.setString("insurer", involvedPersonInsurerInput.getText().toString());
		involvedPerson.setString("claim_nbr", involvedPersonClaimNbrInput.getText().toString());

		// Persists the activity's claim data, which is the object written above only when the
		// caller passed that same instance.
		LegalActivity.getInstance().getClaimData().persistData();

		boolean formIsValid = validateForm();
		if (!formIsValid)
			return false;

		return true;
	}

	/**
	 * Defers enabling my-location to the next onResume.
	 */
	public void requestMapSetup() {
		mapSetupPending = true;
	}

	/**
	 * Must run before any method that touches the view fields; it finishes by populating the form
	 * through afterViewBinding.
	 */
	public void bindViews(View rootView) {
		titleLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvTitle);

		incidentTypeLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvIncidentType);
		incidentTypeInput = (EditText) rootView.findViewById(R.id.claimIncidentDetails_etIncidentType);

		incidentObjectLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvIncidentObject);
		incidentObjectInput = (EditText) rootView.findViewById(R.id.claimIncidentDetails_etIncidentObject);

		incidentDateLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvIncidentDateLabel);
		incidentDateValue = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvIncidentDateValue);
		incidentTimeLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvIncidentTimeLabel);
		incidentTimeValue = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvIncidentTimeValue);

		incidentLocationLabel = (TextView) rootView.findViewById(R.id
				.claimIncidentDetails_tvIncidentLocationText);
		incidentLocationInput = (EditText) rootView.findViewById(R.id.claimIncidentDetails_etIncidentLocationText);

		locationMapLayout = (RelativeLayout) rootView.findViewById(R.id.claimIncidentDetails_lytIncidentLocationMap);
		staticMapLayout = (RelativeLayout) rootView.findViewById(R.id.claimIncidentDetails_lytIncidentStaticMap);
		staticMapImage = (ImageView) rootView.findViewById(R.id.claimIncidentDetails_ivStaticMap);
		locationQuestionLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvLocationQuestion);
		locationQuestionButtons = (LinearLayout) rootView.findViewById(R.id
				.claimIncidentDetails_lytLocationQuestionYesNoButtons);
		locationCorrectYesLayout = (RelativeLayout) rootView.findViewById(R.id.claimIncidentDetails_lytLocationCorrectYes);
		locationCorrectYesLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvLocationCorrectYes);
		locationCorrectNoLayout = (RelativeLayout) rootView.findViewById(R.id.claimIncidentDetails_lytLocationCorrectNo);
		locationCorrectNoLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvLocationCorrectNo);

		involvedPersonQuestionLabel = (TextView) rootView.findViewById(R.id
				.claimIncidentDetails_tvInvolvedPersonQuestion);
		involvedPersonButtons = (LinearLayout) rootView.findViewById(R.id
				.claimIncidentDetails_lytInvolvedPersonYesNoButtons);
		involvedPersonYesLayout = (RelativeLayout) rootView.findViewById(R.id.claimIncidentDetails_lytInvolvedPersonYes);
		involvedPersonYesLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvInvolvedPersonYes);
		involvedPersonNoLayout = (RelativeLayout) rootView.findViewById(R.id.claimIncidentDetails_lytInvolvedPersonNo);
		involvedPersonNoLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvInvolvedPersonNo);

		involvedPersonTypeLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvInvolvedPersonType);
		involvedPersonTypeInput = (EditText) rootView.findViewById(R.id.claimIncidentDetails_etInvolvedPersonType);

		involvedPersonNameLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvInvolvedPersonName);
		involvedPersonNameInput = (EditText) rootView.findViewById(R.id.claimIncidentDetails_etInvolvedPersonName);

		involvedPersonPhoneLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvInvolvedPersonPhone);
		involvedPersonPhoneInput = (EditText) rootView.findViewById(R.id.claimIncidentDetails_etInvolvedPersonPhone);

		involvedPersonRegNbrLabel = (TextView) rootView.findViewById(R.id
				.claimIncidentDetails_tvInvolvedPersonRegNbr);
		involvedPersonRegNbrInput = (EditText) rootView.findViewById(R.id
				.claimIncidentDetails_etInvolvedPersonRegNbr);

		involvedPersonInsurerLabel = (TextView) rootView.findViewById(R.id
				.claimIncidentDetails_tvInvolvedPersonInsurer);
		involvedPersonInsurerInput = (EditText) rootView.findViewById(R.id
				.claimIncidentDetails_etInvolvedPersonInsurer);

		involvedPersonClaimNbrLabel = (TextView) rootView.findViewById(R.id
				.claimIncidentDetails_tvInvolvedPersonClaimNbr);
		involvedPersonClaimNbrInput = (EditText) rootView.findViewById(R.id
				.claimIncidentDetails_etInvolvedPersonClaimNbr);

		saveButton = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvSave);

		involvedPersonFields = (LinearLayout) rootView.findViewById(R.id
				.claimIncidentDetails_lytInvolvedPersonFields);

		incidentTypeLayout = (LinearLayout) rootView.findViewById(R.id.claimIncidentDetails_lytIncidentType);
		incidentObjectLayout = (LinearLayout) rootView.findViewById(R.id.claimIncidentDetails_lytIncidentObject);
		incidentReportLayout = (LinearLayout) rootView.findViewById(R.id.claimIncidentDetails_lytIncidentReport);

		incidentReportLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvIncidentReport);
		incidentReportInput = (EditText) rootView.findViewById(R.id.claimIncidentDetails_etIncidentReport);

		getMyLocationLayout = (RelativeLayout) rootView.findViewById(R.id.claimIncidentDetails_lytGetMyLocation);
		getMyLocationLabel = (TextView) rootView.findViewById(R.id.claimIncidentDetails_tvGetMyLocation);

		afterViewBinding();
	}

	/**
	 * Defers the switch to the static layout to the next onResume.
	 */
	public void requestLocationReset() {
		locationResetPending = true;
	}

	// The last failing check decides which view receives focus
	public boolean validateForm() {
		// Every check runs and sets or clears its own error. For example, with an empty name and
		// an empty date, both show errors and focus ends on the date field because that check
		// comes later.
		boolean valid = true;
		View unitToFocus = null;

		String choiceInvolvedPersonsSelectedValue = AppUtils.getSelectedChoice(involvedPersonButtons);
		// A positive involved-person answer makes phone and name required; values are trimmed, so
		// whitespace alone counts as empty.
		if (getString(R.string.str_choice_option_positive).equals(choiceInvolvedPersonsSelectedValue)) {
			if ("".equals(involvedPersonPhoneInput.getText().toString().trim())) {
				unitToFocus = involvedPersonPhoneInput;
				AppUtils.applyFieldError(involvedPersonPhoneInput, false, String.format(getString(R.string
						.str_err_value_required), involvedPersonPhoneLabel.getText().toString()));
				valid = false;
			}
			else
				AppUtils.applyFieldError(involvedPersonPhoneInput, true, null);

			if ("".equals(involvedPersonNameInput.getText().toString().trim())) {
				unitToFocus = involvedPersonNameInput;
				AppUtils.applyFieldError(involvedPersonNameInput, false, String.format(getString(R.string
						.str_err_value_required), involvedPersonNameLabel.getText().toString()));
				valid = false;
			}
			else
				AppUtils.applyFieldError(involvedPersonNameInput, true, null);
		}

		// The involved-person question must be answered whichever other fields are filled.
		if (getString(R.string.str_choice_option_none).equals(choiceInvolvedPersonsSelectedValue)) {
			unitToFocus = involvedPersonButtons;
			involvedPersonQuestionLabel.setTextColor(Color.RED);
			AppUtils.applyFieldError(involvedPersonButtons, false, getString(R.string
					.str_claim_data_capture_missing_information));
			valid = false;
		}
		else {
			AppUtils.applyFieldError(involvedPersonButtons, true, null);
			involvedPersonQuestionLabel.setTextColor(Color.BLACK);
		}

		String choiceLocationCorrect = AppUtils.getSelectedChoice(locationQuestionButtons);

		// Location text is required when the map position is marked incorrect or the user was not
		// at the incident location.
		if (getString(R.string.str_choice_option_negative).equals(choiceLocationCorrect) ||
				ClaimData.NEGATIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString
						("at_incident_location"))) {
			if ("".equals(incidentLocationInput.getText().toString().trim())) {
				unitToFocus = incidentLocationInput;
				AppUtils.applyFieldError(incidentLocationInput, false, String.format(getString(R.string
						.str_err_value_required), incidentLocationLabel.getText().toString()));
				valid = false;
			}
			else
				AppUtils.applyFieldError(incidentLocationInput, true, null);
		}

		// The location question is only checked while it is visible, which is in live mode; in
		// static mode it is skipped.
		if (locationQuestionButtons.getVisibility() == View.VISIBLE) {
			if (getString(R.string.str_choice_option_none).equals(choiceLocationCorrect)) {
				unitToFocus = locationQuestionButtons;
				locationQuestionLabel.setTextColor(Color.RED);
				AppUtils.applyFieldError(locationQuestionButtons, false, getString(R.string
						.str_claim_data_capture_missing_information));
				valid = false;
			}
			else {
				AppUtils.applyFieldError(locationQuestionButtons, true, null);
				locationQuestionLabel.setTextColor(Color.BLACK);
			}
		}

		// Time and date are required in every case.
		if ("".equals(incidentTimeValue.getText().toString().trim())) {
			unitToFocus = incidentTimeValue;
			AppUtils.applyFieldError(incidentTimeValue, false, String.format(getString(R.string
					.str_err_value_required), incidentTimeLabel.getText().toString()));
			valid = false;
		}
		else
			AppUtils.applyFieldError(incidentTimeValue, true, null);

		if ("".equals(incidentDateValue.getText().toString().trim())) {
			unitToFocus = incidentDateValue;
			AppUtils.applyFieldError(incidentDateValue, false, String.format(getString(R.string
					.str_err_value_required), incidentDateLabel.getText().toString()));
			valid = false;
		}
		else
			AppUtils.applyFieldError(incidentDateValue, true, null);

		// Insurance customers must give the incident object; non-customers must give a report;
		// with neither answer stored, neither field is required.
		if (ClaimData.POSITIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString
				("insurance_customer"))) {
			if ("".equals(incidentObjectInput.getText().toString().trim())) {
				unitToFocus = incidentObjectInput;
				AppUtils.applyFieldError(incidentObjectInput, false, String.format(getString(R.string
						.str_err_value_required), incidentObjectLabel.getText().toString()));
				valid = false;
			}
			else
				AppUtils.applyFieldError(incidentObjectInput, true, null);
		}

		if (ClaimData.NEGATIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString
				("insurance_customer"))) {
			if ("".equals(incidentReportInput.getText().toString().trim())) {
				unitToFocus = incidentReportInput;
				AppUtils.applyFieldError(incidentReportInput, false, String.format(getString(R.string
						.str_err_value_required), incidentReportLabel.getText().toString()));
				valid = false;
			}
			else
				AppUtils.applyFieldError(incidentReportInput, true, null);
		}

		// Group layouts and plain value views may not take focus themselves, so
		// AppUtils.requestFocusInParent is used for those.
		if (unitToFocus != null) {
			if (unitToFocus.isFocusable())
				unitToFocus.requestFocus();
			else
				AppUtils.requestFocusInParent(unitToFocus);
		}

		return valid;
	}

	/**
	 * Returns quietly when the activity or its claim data is missing, which leaves the fields
	 * empty.
	 */
	public void populateFields() {
		if (LegalActivity.getInstance() == null)
			return;

		ClaimData claimData = LegalActivity.getInstance().getClaimData();
		if (claimData == null)
			return;

		ClaimIncident claimIncident = claimData.getIncident();

		// The type field shows the claim-level claim_type, not a value from the incident.
		incidentTypeInput.setText(claimData.getString("claim_type"));

		// Type and object are shown only for insurance customers and the report only for
		// non-customers; with no answer stored all three stay hidden.
		if (ClaimData.POSITIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString
				("insurance_customer")))
			incidentTypeLayout.setVisibility(View.VISIBLE);
		else
			incidentTypeLayout.setVisibility(View.GONE);
		incidentObjectInput.setText(claimIncident.getString("object"));

		if (ClaimData.POSITIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString
				("insurance_customer")))
			incidentObjectLayout.setVisibility(View.VISIBLE);
		else
			incidentObjectLayout.setVisibility(View.GONE);

		incidentDateValue.setText(claimIncident.getString("date"));
		incidentTimeValue.setText(claimIncident.getString("time"));

		incidentReportInput.setText(claimIncident.getString("incident_report"));

		if (ClaimData.NEGATIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString
				("insurance_customer")))
			incidentReportLayout.setVisibility(View.VISIBLE);
		else
			incidentReportLayout.setVisibility(View.GONE);

		setLocationText(null);

		// In live mode a saved location that is not at the origin becomes currentLatLng, so the
		// marker and later saves keep the user's earlier choice.
		if (!useCurrentLocation)
			showStaticMap();
		else {
			EventLocation eventLocation = claimIncident.getLocation();
			if (!eventLocation.isAtOrigin()) {
				currentLatLng = eventLocation.toLatLng();
			}
			updateLocationFromModel();
		}

		// Runs after the mode branch because both showStaticMap and showLocationMap change the
		// selection; this restores the saved answer.
		AppUtils.setChoiceSelected(locationQuestionButtons, claimIncident.getString("location_correct"));

		AppUtils.setChoiceSelected(involvedPersonButtons, claimData.getString("involved_person"));

		// Runs after the involved-person choice is restored so the detail fields match it.
		updateInvolvedPersonFields();

		InvolvedPerson involvedPerson = claimData.getInvolvedPerson();

		involvedPersonTypeInput.setText(involvedPerson.getString("involvement_text"));

		involvedPersonNameInput.setText(involvedPerson.getString("name"));

		involvedPersonPhoneInput.setText(involvedPerson.getString("phone"));

		involvedPersonRegNbrInput.setText(involvedPerson.getString("reg_nbr"));

		involvedPersonInsurerInput.setText(involvedPerson.getString("insurer"));

		involvedPersonClaimNbrInput.setText(involvedPerson.getString("claim_nbr"));
	}

	/**
	 * Hides the keyboard so it does not sit over the dialog, and builds a fresh picker each time.
	 */
	public void openDatePicker() {

		LegalActivity.getInstance().hideKeyboard();

		createDatePicker();

		datePickerDialog.show();
	}

	public void openTimePicker() {

		LegalActivity.getInstance().hideKeyboard();

		createTimePicker();

		timePickerDialog.show();
	}

	/**
	 * Only a positive answer shows the detail fields and moves focus to the first of them;
	 * negative or no answer hides them.
	 */
	public void updateInvolvedPersonFields() {
		String choiceSelectedValue = AppUtils.getSelectedChoice(involvedPersonButtons);
		if (getString(R.string.str_choice_option_positive).equals(choiceSelectedValue)) {
			involvedPersonFields.setVisibility(View.VISIBLE);
			AppUtils.requestFocusInParent(involvedPersonTypeInput);
		}
		else
			involvedPersonFields.setVisibility(View.GONE);
	}

	/**
	 * Uses the same gates as requestLocationUpdates, so it only tries to remove updates that could
	 * have been requested, and only while the client is connected.
	 */
	public void stopLocationUpdates() {
		if (!useCurrentLocation)
			return;
		if (!locationButtonClicked)
			return;
		if (googleApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	}

	/**
	 * Forces the location answer to negative, hides the map and its question, reloads the stored
	 * text and shows the get-my-location layout.
	 */
	public void showStaticMap() {

		AppUtils.setChoiceSelected(locationQuestionButtons, ClaimData.NEGATIVE_OPTION);

		locationMapLayout.setVisibility(View.GONE);
		locationQuestionLabel.setVisibility(View.GONE);
		locationQuestionButtons.setVisibility(View.GONE);
		setLocationText(null);
		getMyLocationLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The map fragment is removed only after onMapReady has supplied the map.
	 * commitAllowingStateLoss lets this run from onDestroyView even after the state has been
	 * saved.
	 */
	public void removeMap() {
		SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id
				.claimIncidentDetails_map);
		if (googleMap != null)
			getChildFragmentManager().beginTransaction().remove(map).commitAllowingStateLoss();
	}

}
