/*
 * Shows a "stay calm" checklist for a legal claim and records one device location fix on that
 * claim through Google Play services fused location. Which checklist rows appear depends on the
 * claim_type in the hosting LegalActivity's claim data. onViewCreated loads managed content and
 * calls setupViews, which builds the API client, binds the views, applies fonts and fills the
 * rows. onStart connects the client, and onConnected or onResume then request updates if location
 * permission is held. Each fix is stored in AppSession and on the claim incident, briefly shows a
 * "located" hint and removes the updates. onPause and onStop remove updates and disconnect, while
 * pendingStart and pendingRefresh let callers queue work for the next onResume.
 */
package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimIncident;
import uk.co.evbenia.hybrid.application.datamodel.content.EventLocation;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public
class LegalStayCalmFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
                                                        GoogleApiClient.OnConnectionFailedListener,
                                                        LocationListener {

    /**
     * One request is shared by the update request and the settings check, so changing it affects
     * both: high accuracy, a 60,000 ms interval (1 * 60 * 1000) and a 5000 ms fastest interval.
     */
    static final         LocationRequest locationRequest    = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(((long) (1 * 60 * 1000))).setFastestInterval(5000);
    /**
     * Assigned in onCreate to the most recently created fragment and handed out by getInstance.
     */
    private static       LegalStayCalmFragment instance;
    /**
     * Created once by buildApiClient during setupViews. onStart, onStop, onResume and
     * stopLocationUpdates dereference it, so they rely on onViewCreated having run, which the
     * Fragment lifecycle places before onStart.
     */
    GoogleApiClient                                              apiClient;
    /**
     * Filled in onViewCreated before setupViews runs. It may be null, in which case
     * bindClaimContent leaves the background image alone.
     */
    VtInsuranceManagedContent                                    managedContent;
    /**
     * The host activity, which onAttach requires to implement MessageListener.
     */
    MessageListener                                              closeListener;
    RelativeLayout rootLayout;
    ImageView                                                    backgroundImage;
    TextView                                                     introText, subtextText, staySafeIcon, staySafeText, callEmergencyIcon,
        callEmergencyText, takePhotosIcon, takePhotosText, continueText, witnessIcon, witnessText, recordLocationIcon1, recordLocationText1,
        recordLocationSubtitle1, recordLocationIcon2, recordLocationText2, recordLocationSubtitle2, staySafeSubtitle, callEmergencySubtitle,
        takePhotosSubtitle, witnessSubtitle, reportToPoliceIcon, reportToPoliceText, reportToPoliceSubtitle,
        userLocatedIcon, userLocatedText, userLocatingText;
    LinearLayout recordLocationRow1Layout, recordLocationRow2Layout, staySafeLayout, callEmergencyLayout, takePhotosLayout,
        witnessLayout, reportToPoliceLayout, userLocatedLayout, userLocatingLayout;
    /**
     * Guards requestLocationPermission so repeated calls show at most one system prompt.
     * checkLocationServices resets it before asking again.
     */
    boolean permissionRequested  = false;
    /**
     * While true, the settings callback returns on RESOLUTION_REQUIRED without launching the
     * system dialog.
     */
    boolean resolutionPending    = false;
    LatLng  lastLatLng           = null;
    /**
     * The same pair is passed to the permission request and to every AppUtils.hasPermissions check
     * in this class.
     */
    String[] locationPermissions = new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Set by requestStart and cleared by the next onResume just before it calls startLocating, so
     * each request triggers one start.
     */
    boolean pendingStart         = false;
    /**
     * Set by requestRefresh and consumed the same way by onResume, which then calls refresh.
     */
    boolean pendingRefresh       = false;
    /**
     * Replaced in onCreate by the CALLING_ACTIVITY argument, which onCreate insists on.
     */
    String callingActivity = "";

    public
    LegalStayCalmFragment() {

    }

    public static
    String getFragmentTag() {
        return "LegalFragmentStayCalm";
    }

    /**
     * Only the first call after permissionRequested is cleared does anything: it pushes a screen
     * event, then asks for both permissions. Because the request goes through ActivityCompat with
     * the activity, the result is delivered to the activity rather than to this fragment.
     */
    private
    void requestLocationPermission(int requestCode) {
        if (permissionRequested) {
            return;
        }
        permissionRequested = true;

        // FIRE METRIC.
        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_location_permission), "locationpmload");

        ActivityCompat.requestPermissions(getActivity(), locationPermissions, requestCode);
    }

    /**
     * Wraps the fix in an EventLocation and sets it as the location of the incident in
     * LegalActivity's claim data. This needs LegalActivity.getInstance() to hold an activity with
     * claim data. It also shows the transient "located" hint.
     */
    private
    void handleLocation(android.location.Location location) {
        EventLocation eventLocation = new EventLocation();
        eventLocation.setPosition(AppUtils.toLatLng(location));
        ClaimIncident currentClaim = LegalActivity.getInstance().getClaimData().getIncident();
        showUserLocated();
        currentClaim.setLocation(eventLocation);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a subtitle whose text reads back as the empty string
     * takes no space in the row.
     */
    private
    void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility("".equals(view.getText()) ? View.GONE : View.VISIBLE);
    }

    public static
    LegalStayCalmFragment getInstance() {
        return instance;
    }

    /**
     * Rebuilds the checklist from the claim type. Every row is hidden first, so calling this again
     * never leaves rows from an earlier type visible.
     */
    private
    void bindClaimContent() {
        if (managedContent != null) {
            ContentfulUtils.setManagedImage(managedContent,
                                            managedContent.hereToHelpImage,
                                            backgroundImage,
                                            R.drawable.legal_insurance_background_04);
        }

        // The stay-safe row is hidden here and no branch below shows it again.
        staySafeLayout.setVisibility(View.GONE);
        callEmergencyLayout.setVisibility(View.GONE);
        takePhotosLayout.setVisibility(View.GONE);
        recordLocationRow1Layout.setVisibility(View.GONE);
        reportToPoliceLayout.setVisibility(View.GONE);
        witnessLayout.setVisibility(View.GONE);
        recordLocationRow2Layout.setVisibility(View.GONE);
        // The located and locating hints start INVISIBLE, not GONE, which keeps their space. The
        // show and hide methods test for exactly VISIBLE or INVISIBLE, so hideUserLocated and
        // hideUserLocating are no-ops until a hint has been shown.
        userLocatedLayout.setVisibility(View.INVISIBLE);
        userLocatingLayout.setVisibility(View.INVISIBLE);

        // All subtitles are cleared and hidden, so only those a branch below fills become visible.
        setTextOrHide(staySafeSubtitle, "");
        setTextOrHide(callEmergencySubtitle, "");
        setTextOrHide(takePhotosSubtitle, "");
        setTextOrHide(witnessSubtitle, "");
        setTextOrHide(recordLocationSubtitle1, "");
        setTextOrHide(recordLocationSubtitle2, "");
        setTextOrHide(reportToPoliceSubtitle, "");

        ClaimData data = LegalActivity.getInstance().getClaimData();

        // claim_type is matched exactly and case-sensitively. "Incident" shows take-photos,
        // call-emergency (with subtitle), witness and record-location row 2. A value such as
        // "incident", or none at all, matches no branch and leaves every row hidden and
        // subtextText unchanged.
        if ("Incident".equals(data.getString("claim_type"))) {
            setTextOrHide(callEmergencySubtitle,
                          getString(R.string.legalStayCalm_tvCallEmergencyServiceSubtitle));

            takePhotosLayout.setVisibility(View.VISIBLE);
            callEmergencyLayout.setVisibility(View.VISIBLE);
            witnessLayout.setVisibility(View.VISIBLE);
            recordLocationText2.setText(getString(R.string.legalStayCalm_tvRecordLocation_incident));
            recordLocationRow2Layout.setVisibility(View.VISIBLE);
            subtextText.setText(getString(R.string.legalStayCalm_tvSubtext));

        } else if ("Theft".equals(data.getString("claim_type"))) {
            setTextOrHide(takePhotosSubtitle,
                          getString(R.string.legalStayCalm_tvTakePhotosSubtitle_theft));
            takePhotosLayout.setVisibility(View.VISIBLE);
            setTextOrHide(reportToPoliceSubtitle,
                          getString(R.string.legalStayCalm_tvReportToPolice_subtitle));
            reportToPoliceLayout.setVisibility(View.VISIBLE);
            recordLocationText2.setText(getString(R.string.legalStayCalm_tvRecordLocation_theft));
            recordLocationRow2Layout.setVisibility(View.VISIBLE);
            subtextText.setText(getString(R.string.legalStayCalm_tvSubtext_acc_or_theft));

        } else if ("Accident".equals(data.getString("claim_type"))) {
            setTextOrHide(takePhotosSubtitle,
                          getString(R.string.legalStayCalm_tvTakePhotosSubtitle_accident));
            takePhotosLayout.setVisibility(View.VISIBLE);
            recordLocationText1.setText(getString(R.string.legalStayCalm_tvRecordLocation_accident));
            recordLocationRow1Layout.setVisibility(View.VISIBLE);
            subtextText.setText(getString(R.string.legalStayCalm_tvSubtext_acc_or_theft));
        }


    }

    /**
     * Icon TextViews get the icon font, so their text renders as glyphs; headings are bold and
     * subtitles regular. This needs the fields set by bindViews, which setupViews calls first.
     */
    private
    void applyTypefaces() {
        introText.setTypeface(FontManager.getInstance().bold);
        subtextText.setTypeface(FontManager.getInstance().regular);

        staySafeIcon.setTypeface(FontManager.getInstance().icons);
        staySafeText.setTypeface(FontManager.getInstance().bold);

        callEmergencyIcon.setTypeface(FontManager.getInstance().icons);
        callEmergencyText.setTypeface(FontManager.getInstance().bold);

        takePhotosIcon.setTypeface(FontManager.getInstance().icons);
        takePhotosText.setTypeface(FontManager.getInstance().bold);

        witnessIcon.setTypeface(FontManager.getInstance().icons);
        witnessText.setTypeface(FontManager.getInstance().bold);

        recordLocationIcon1.setTypeface(FontManager.getInstance().icons);
        recordLocationText1.setTypeface(FontManager.getInstance().bold);

        recordLocationIcon2.setTypeface(FontManager.getInstance().icons);
        recordLocationText2.setTypeface(FontManager.getInstance().bold);

        continueText.setTypeface(FontManager.getInstance().bold);

        reportToPoliceIcon.setTypeface(FontManager.getInstance().icons);
        reportToPoliceText.setTypeface(FontManager.getInstance().bold);

        staySafeSubtitle.setTypeface(FontManager.getInstance().regular);
        callEmergencySubtitle.setTypeface(FontManager.getInstance().regular);
        takePhotosSubtitle.setTypeface(FontManager.getInstance().regular);
        witnessSubtitle.setTypeface(FontManager.getInstance().regular);
        recordLocationSubtitle1.setTypeface(FontManager.getInstance().regular);
        recordLocationSubtitle2.setTypeface(FontManager.getInstance().regular);
        reportToPoliceSubtitle.setTypeface(FontManager.getInstance().regular);

        userLocatedIcon.setTypeface(FontManager.getInstance().icons);
        userLocatedText.setTypeface(FontManager.getInstance().regular);
        userLocatingText.setTypeface(FontManager.getInstance().regular);

    }

    /**
     * Without permission this returns silently and shows no hint. Otherwise it shows the
     * "locating" hint and registers this fragment, so fixes arrive in onLocationChanged. The fused
     * API needs a connected client, which is why every caller checks isConnected first or runs
     * from onConnected.
     */
    private
    void startLocationUpdates() {

        if (!AppUtils.hasPermissions(getActivity(), locationPermissions)) {

            return;
        }
        showUserLocating();
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /**
     * Builds the client lazily, so repeated setupViews calls keep the same client. Connection
     * failures for both the location and Places APIs are reported to onConnectionFailed.
     */
    private
    void buildApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(com.google.android.gms.location.places.Places.GEO_DATA_API)
                .build();
        }
    }

    /**
     * Asks Play services whether device settings meet locationRequest. setAlwaysShow(true) makes
     * any resolution dialog appear without a "never" choice. The answer arrives asynchronously in
     * the callback below.
     */
    private
    void checkLocationSettings() {
        final LocationSettingsRequest.Builder builder =
            new LocationSettingsRequest.Builder().addLocationRequest(
                locationRequest).setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build())
                                    .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                                        @Override
                                        public
                                        void onResult(
                                            @NonNull final LocationSettingsResult locationSettingsResult) {
                                            final Status status = locationSettingsResult
                                                .getStatus();
                                            locationSettingsResult
                                                .getLocationSettingsStates();

                                            // Only RESOLUTION_REQUIRED leads to any action.
                                            // SUCCESS and every other status code, such as
                                            // settings that cannot be changed, end the callback
                                            // with nothing done.
                                            switch (status.getStatusCode()) {
                                                case LocationSettingsStatusCodes.SUCCESS: {
                                                    // All location settings are satisfied.
                                                }
                                                break;
                                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                                    // Location settings are not satisfied.
                                                    // But could be fixed by showing
                                                    // the user a dialog.
                                                    if (resolutionPending) {
                                                        return;
                                                    }
                                                    // The resolution dialog is started on the activity
                                                    // with request code 10000, so the user's answer is
                                                    // delivered to the activity's onActivityResult. A
                                                    // failure to send the intent leaves the settings
                                                    // unchanged.
                                                    try {
                                                        // Show the dialog by calling startResolutionForResult().
                                                        status.startResolutionForResult(
                                                            getActivity(),
                                                            10000);
                                                    } catch (IntentSender.SendIntentException
                                                        e) {
                                                        // Ignore the error.
                                                    }
                                                    break;
                                            }

                                        }
                                    });
    }

    /**
     * Checks in order. Missing permission resets the guard, requests permission with code 504 and
     * stops there. A location already held in AppSession stops without a dialog. Otherwise the
     * confirm dialog appears if either the GPS or the network provider is off, for example GPS on
     * and network off. This method never starts updates itself.
     */
    private
    void checkLocationServices() {
        if (!AppUtils.hasPermissions(getActivity(), locationPermissions)) {
            permissionRequested = false;
            requestLocationPermission(504);
            return;
        }

        android.location.Location lastLocation = AppSession.getInstance().getLocation();
        if (lastLocation != null) {
            return;
        }

        android.location.LocationManager locationManager =
            (android.location.LocationManager) getActivity()
                .getSystemService(
                    Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

        // Both providers must be enabled to avoid the dialog.
        if (!gpsEnabled || !networkEnabled) {
            ConfirmDialogFragment dialog =
                new ConfirmDialogFragment(getContext(),
                                          getString(R.string.eventsSearch_str_location_required_title),
                                          getString(R.string.eventsSearch_str_location_required_message),
                                          getString(R.string.eventsSearch_str_location_required_ok_buttom),
                                          getString(R.string.eventsSearch_str_location_required_cancel_button));
            dialog.show(getActivity().getSupportFragmentManager(),
                        "DIALOG_EVENT_SCREEN_LOCATION_REQUIRED");
        }
    }

    /**
     * Used by onConnectionFailed for error code 2. Each of the three dialogs uses its own
     * fragment-manager tag.
     */
    private
    void showPlayServicesUpdateDialog() {
        ConfirmDialogFragment dialog =
            new ConfirmDialogFragment(getContext(),
                                      getString(R.string.eventsSearch_str_play_services_update_title),
                                      getString(R.string.eventsSearch_str_play_services_update_message),
                                      getString(R.string.eventsSearch_str_play_services_update_ok_buttom),
                                      getString(R.string.eventsSearch_str_play_services_update_cancel_button));
        dialog.show(getActivity().getSupportFragmentManager(),
                    "DIALOG_EVENT_SCREEN_UPDATE_GOOGLE_PLAY_SERVICES");
    }

    /**
     * The fallback dialog for every connection error code other than 2.
     */
    private
    void showGoogleApiErrorDialog() {
        ConfirmDialogFragment dialog =
            new ConfirmDialogFragment(getContext(),
                                      getString(R.string.eventsSearch_str_google_api_error_title),
                                      getString(R.string.eventsSearch_str_google_api_error_message),
                                      getString(R.string.eventsSearch_str_google_api_error_ok_buttom),
                                      getString(R.string.eventsSearch_str_google_api_error_cancel_button));
        dialog.show(getActivity().getSupportFragmentManager(),
                    "DIALOG_EVENT_SCREEN_GOOGLE_API_ERROR");
    }

    /**
     * Runs the asynchronous settings check, then starts updates right away if the client is
     * already connected.
     */
    private
    void startLocating() {
        checkLocationSettings();
        // While still connecting, onConnected requests the updates instead.
        if (apiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    private
    void refresh() {

    }

    /**
     * Called from onViewCreated. The client is built before bindViews, and bindViews fills the
     * checklist before fonts are applied.
     */
    public
    void setupViews(View rootView) {
        buildApiClient();
        this.bindViews(rootView);
        this.applyTypefaces();
    }

    /**
     * Defers starting until the next onResume, when the fragment is in the foreground.
     */
    public
    void requestStart() {
        pendingStart = true;
    }

    /**
     * Every lookup needs the inflated legal_stay_calm layout. bindClaimContent runs last because
     * it touches all of these fields.
     */
    public
    void bindViews(View rootView) {
        rootLayout = rootView.findViewById(R.id.legalStayCalm);
        introText = rootView.findViewById(R.id.legalStayCalm_tvIntro);
        subtextText = rootView.findViewById(R.id.legalStayCalm_tvSubtext);
        staySafeIcon = rootView.findViewById(R.id.legalStayCalm_tvStaySafeIcon);
        staySafeText = rootView.findViewById(R.id.legalStayCalm_tvStaySafe);
        callEmergencyIcon = rootView.findViewById(R.id.legalStayCalm_tvCallEmergencyServiceIcon);
        callEmergencyText = rootView.findViewById(R.id.legalStayCalm_tvCallEmergencyService);
        takePhotosIcon = rootView.findViewById(R.id.legalStayCalm_tvTakePhotosIcon);
        takePhotosText = rootView.findViewById(R.id.legalStayCalm_tvTakePhotos);
        continueText = rootView.findViewById(R.id.legalStayCalm_tvContinue);
        witnessIcon = rootView.findViewById(R.id.legalStayCalm_tvWitnessIcon);
        witnessText = rootView.findViewById(R.id.legalStayCalm_tvWitness);
        recordLocationRow1Layout = rootView.findViewById(R.id.legalStayCalm_lytRecordLocationRow1);
        recordLocationIcon1 = rootView.findViewById(R.id.legalStayCalm_tvRecordLocationIconRow1);
        recordLocationText1 = rootView.findViewById(R.id.legalStayCalm_tvRecordLocationRow1);
        recordLocationRow2Layout = rootView.findViewById(R.id.legalStayCalm_lytRecordLocationRow2);
        recordLocationIcon2 = rootView.findViewById(R.id.legalStayCalm_tvRecordLocationIconRow2);
        recordLocationText2 = rootView.findViewById(R.id.legalStayCalm_tvRecordLocationRow2);
        staySafeLayout = rootView.findViewById(R.id.legalStayCalm_lytStaySafe);
        callEmergencyLayout = rootView.findViewById(R.id.legalStayCalm_lytCallEmergencyService);
        takePhotosLayout = rootView.findViewById(R.id.legalStayCalm_lytTakePhotos);
        witnessLayout = rootView.findViewById(R.id.legalStayCalm_lytWitness);
        reportToPoliceLayout = rootView.findViewById(R.id.legalStayCalm_lytReportToPolice);
        reportToPoliceIcon = rootView.findViewById(R.id.legalStayCalm_tvReportToPoliceIcon);
        reportToPoliceText = rootView.findViewById(R.id.legalStayCalm_tvReportToPolice);
        staySafeSubtitle = rootView.findViewById(R.id.legalStayCalm_tvStaySafeSubtitle);
        callEmergencySubtitle = rootView.findViewById(R.id.legalStayCalm_tvCallEmergencyServiceSubtitle);
        takePhotosSubtitle = rootView.findViewById(R.id.legalStayCalm_tvTakePhotosSubtitle);
        witnessSubtitle = rootView.findViewById(R.id.legalStayCalm_tvWitnessSubtitle);
        recordLocationSubtitle1 = rootView.findViewById(R.id.legalStayCalm_tvRecordLocationRow1Subtitle);
        recordLocationSubtitle2 = rootView.findViewById(R.id.legalStayCalm_tvRecordLocationRow2Subtitle);
        reportToPoliceSubtitle = rootView.findViewById(R.id.legalStayCalm_tvReportToPoliceSubtitle);
        userLocatedLayout = rootView.findViewById(R.id.legalStayCalm_lytUserLocated);
        userLocatedIcon = rootView.findViewById(R.id.legalStayCalm_tvUserLocatedIcon);
        userLocatedText = rootView.findViewById(R.id.legalStayCalm_tvUserLocated);
        userLocatingLayout = rootView.findViewById(R.id.legalStayCalm_lytUserLocating);
        userLocatingText = rootView.findViewById(R.id.legalStayCalm_tvUserLocating);
        backgroundImage = rootView.findViewById(R.id.legalStayCalm_ivBackground);

        bindClaimContent();
    }

    /**
     * Like requestStart, this takes effect only at the next onResume.
     */
    public
    void requestRefresh() {
        pendingRefresh = true;
    }

    /**
     * Returns early while the hint is visible, so repeated fixes do not stack timers. Otherwise it
     * swaps the locating hint for the located hint with a 100 ms fade. For example, a fix at 0 ms
     * shows the hint and the timer hides it at about 1500 ms.
     */
    public
    void showUserLocated() {
        if (userLocatedLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        this.hideUserLocating();

        ViewAnimator.getInstance().fadeIn(100, userLocatedLayout);

        // Hide the "located" hint again after 1.5 seconds.
        CountDownTimer timer = new CountDownTimer(1500, 100) {

            // Ticks every 100 ms but only the finish matters.
            public
            void onTick(long millisUntilFinished) {

            }

            public
            void onFinish() {
                hideUserLocated();
            }
        };
        timer.start();
    }

    /**
     * Skips the fade when the layout is already INVISIBLE, the state bindClaimContent starts it
     * in.
     */
    public
    void hideUserLocated() {
        if (userLocatedLayout.getVisibility() == View.INVISIBLE) {
            return;
        }
        ViewAnimator.getInstance().fadeOut(100, userLocatedLayout, true);
    }

    /**
     * Skips when already visible, so each call to startLocationUpdates does not restart the fade.
     */
    public
    void showUserLocating() {
        if (userLocatingLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        ViewAnimator.getInstance().fadeIn(100, userLocatingLayout);
    }

    public
    void hideUserLocating() {
        if (userLocatingLayout.getVisibility() == View.INVISIBLE) {
            return;
        }
        ViewAnimator.getInstance().fadeOut(100, userLocatingLayout, true);
    }

    /**
     * Updates are removed only while connected. Called after each fix and from onPause.
     */
    public
    void stopLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /**
     * Rechecks permission, the cached location and the providers, which may show a prompt or
     * dialog. It then starts updates if the client is connected, and it returns true in every
     * case.
     */
    public
    boolean retryLocating() {
        checkLocationServices();
        if (apiClient.isConnected()) {
            startLocationUpdates();
        }
        return true;
    }

    /**
     * Fails fast when the host does not implement MessageListener, wrapping the ClassCastException
     * with the host's class name.
     */
    @Override
    public
    void onAttach(Context context) {
        super.onAttach(context);
        try {
            closeListener = (MessageListener) context;

        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass()
                                                     .getName() + " must implement MessageListener to use this fragment",
                                       e);
        }
    }

    /**
     * Runs after onStart's connect() completes or a suspension reconnects. Without permission it
     * requests nothing, and asking for permission is left to checkLocationServices.
     */
    @Override
    public
    void onConnected(Bundle bundle) {
        if (!AppUtils.hasPermissions(getActivity(), locationPermissions)) {
            return;
        }
        startLocationUpdates();
    }

    /**
     * Logs the error code and shows it as a message, then picks a dialog. Code 2 gets the Play
     * services update dialog and any other code gets the generic error dialog. Nothing here
     * retries the connection.
     */
    @Override
    public
    void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("LegalFragmentStayCalm", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        AppUtils.showMessage("Could not connect to Google APIs: Error " + connectionResult.getErrorCode(),
                             true);
        if (connectionResult.getErrorCode() == 2) {
            showPlayServicesUpdateDialog();
        } else {
            showGoogleApiErrorDialog();
        }
    }

    @Override
    public
    void onConnectionSuspended(int i) {
        Log.i("LegalFragmentStayCalm", "Connection suspended");
        apiClient.connect();
    }

    /**
     * Publishes this fragment as the static instance before validating arguments. Only the key's
     * presence is checked, so a key mapped to null still passes and sets callingActivity to null.
     */
    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        Bundle extras = getArguments();

        if (extras.containsKey("CALLING_ACTIVITY")) {
            this.callingActivity = extras.getString("CALLING_ACTIVITY");
        } else {
            throw new IllegalArgumentException(
                "The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is " +
                extras);
        }
    }

    /**
     * Inflates without attaching to the container, as Fragment requires. Binding happens later in
     * onViewCreated.
     */
    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.legal_stay_calm, container, false);
        return rootView;
    }

    @Override
    public
    void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the fix in AppSession, which later makes checkLocationServices skip its provider
     * dialog. It then records the fix on the claim and removes updates, so each start yields one
     * fix until the next onResume or retry requests more.
     */
    @Override
    public
    void onLocationChanged(Location location) {
        AppUtils.showMessage("location update received: " + String.valueOf(location.getLatitude()) + "/" + String.valueOf(location.getLongitude()) + "/" + String.valueOf(location.getAccuracy()),
                             true);
        AppSession.getInstance().setLocation(location);
        handleLocation(location);
        stopLocationUpdates();
    }

    @Override
    public
    void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Removes updates while the fragment is not in the foreground. onResume requests them again.
     */
    @Override
    public
    void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Queued work runs first: a pending start triggers the settings check, then a pending refresh.
     * Updates are then requested if the client is connected. If it is still connecting from
     * onStart, this step is skipped and onConnected requests them instead.
     */
    @Override
    public
    void onResume() {
        super.onResume();

        if (pendingStart) {
            pendingStart = false;
            startLocating();
        }

        if (pendingRefresh) {
            pendingRefresh = false;
            refresh();
        }

        if (apiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    public
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * connect() is asynchronous, and its result arrives in onConnected or onConnectionFailed.
     */
    @Override
    public
    void onStart() {
        apiClient.connect();
        super.onStart();
    }

    /**
     * Updates have already been removed in onPause, which always precedes onStop.
     */
    @Override
    public
    void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    /**
     * Managed content must be loaded before setupViews, because bindClaimContent reads it for the
     * background image.
     */
    @Override
    public
    void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        managedContent = ContentfulUtils.getLegalInsuranceManagedContent();

        setupViews(view);
    }
}
