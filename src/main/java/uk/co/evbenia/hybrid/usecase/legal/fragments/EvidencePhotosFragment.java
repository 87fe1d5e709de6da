/*
 * Shows the photo file paths stored on the claim held by LegalActivity, and lets the user add
 * photos from the gallery or the camera or remove them after a confirmation dialog.
 * addPhotoToClaim, removeEvidence and ListRefresher all read the list from ClaimData.getPhotos().
 * Each change calls refreshList, which runs ListRefresher on the UI thread to load that list into
 * ClaimPhotoAdapter, scroll to the last row and show or hide the no-evidence panel. Other code
 * asks for actions through the request* methods, which only set flags that onResume acts on. A
 * camera capture writes into a MediaStore entry created beforehand, and its Uri is kept in the
 * saved state so the result can still find it.
 */
package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomObject;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.legal.claimphoto.ClaimPhotoAdapter;

public class EvidencePhotosFragment extends Fragment {

    TextView titleView;
    TextView uploadLabel;
    TextView hintView;
    RelativeLayout noEvidenceLayout;
    TextView noEvidenceText;
    TextView saveButton;
    ListView photoList;
    ClaimPhotoAdapter adapter;
    /**
     * Set in onCreate, so getInstance returns the most recently created fragment, or null before
     * any has been created.
     */
    private static EvidencePhotosFragment instance;
    ListRefresher refresher = new ListRefresher();
    MessageListener activityListener;
    String pendingPath = "";
    /**
     * The request flags are set by requestGalleryPick, requestCameraCapture, requestAddEvidence
     * and requestChoiceDialog. They are consumed in onResume.
     */
    private boolean pickerRequested;
    private boolean cameraRequested;
    private boolean addRequested;
    private boolean choiceRequested;
    /**
     * MediaStore row that the camera app is told to write into. It is saved in onSaveInstanceState
     * and restored in onCreate, so onActivityResult can still add or delete it after the fragment
     * is recreated.
     */
    private Uri cameraUri = null;

    public static String getLogTag() {
        return "DataCaptureFragmentPhotos";
    }

    /**
     * The host must implement MessageListener, otherwise attaching fails at once with a
     * RuntimeException that names the host class.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.activityListener = (MessageListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(this.getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // A Uri is only present when the fragment is recreated while a camera capture was pending.
        if (savedInstanceState != null) {
            this.cameraUri = savedInstanceState.getParcelable("cameraUri");
        }

        Bundle params = this.getArguments();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result;

        result = inflater.inflate(R.layout.legal_fragment_photos,
                container, false);

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding the views also builds the adapter and sets the hint state, so this has to happen
        // once the inflated view exists.
        setupViews(view);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each flag is cleared before its action runs, so it fires only once. When several are
        // set, they run in the order add, choice, camera, gallery.
        if(this.addRequested) {
            this.addRequested = false;
            this.openAddEvidence();
        }

        if(this.choiceRequested) {
            this.choiceRequested = false;
            this.showChoiceDialog();
        }

        if(this.cameraRequested) {
            this.cameraRequested = false;
            this.openCamera();
        }

        if(this.pickerRequested) {
            this.pickerRequested = false;
            this.openGallery();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", this.cameraUri);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * At present this only updates the hint and the no-evidence selection; the list itself is
     * refreshed separately through refreshList.
     */
    private void refreshState() {
        updateHintVisibility();
    }

    private void applyTypefaces() {

        titleView.setTypeface(FontManager.getInstance().regular);
        uploadLabel.setTypeface(FontManager.getInstance().bold);
        hintView.setTypeface(FontManager.getInstance().italic);
        noEvidenceText.setTypeface(FontManager.getInstance().bold);
        saveButton.setTypeface(FontManager.getInstance().bold);

    }

    private void setupAdapter() {

        // Once the adapter exists, refreshList stops being a no-op.
        adapter = new ClaimPhotoAdapter(this);
        photoList.setAdapter(adapter);

        refreshList();

    }

    /**
     * Inserts an empty row into the external images collection and keeps its Uri in cameraUri.
     * Returns false only when the insert throws, in which case openCamera shows the no-SD-card
     * message instead of launching the camera.
     */
    private boolean createCameraUri() {

        ContentValues cameraValues = new ContentValues();
        boolean result;

        try {

            cameraUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cameraValues);
            result = true;

        } catch(Exception x) {

            result = false;

        }

        return result;

    }

    private void scrollToBottom() {

        // Posting defers the selection until the list has processed the new data. With 3 photos it
        // selects index 2. With none, the index passed is -1.
        photoList.post(new Runnable() {

            @Override
            public void run() {

                photoList.setSelection(adapter.getCount() - 1);

            }

        });

    }

    private void addPhotoToClaim(String photo) {

        ClaimData claimData;
        ArrayList<String> photos;

        claimData = LegalActivity.getInstance().getClaimData();

        // If there is no claim data, nothing is added and the list is not refreshed.
        if(claimData != null) {

            photos = claimData.getPhotos();

            // A path that is already present is not added again, so picking the same image twice
            // leaves a single entry; the list is still refreshed.
            if(!photos.contains(photo)) {

                photos.add(photo);

            }

            refreshList();

        }

    }

    /**
     * Only asks for confirmation. The path travels in the dialog arguments under the same key that
     * is used as the dialog tag, and the actual removal is done by removeEvidence.
     */
    private void showRemoveDialog(String path) {

        ConfirmDialogFragment dlg;
        Bundle params;

        dlg = new ConfirmDialogFragment(getContext(),
                this.getString(R.string.claimPhotos_str_gallery_remove_title),
                this.getString(R.string.claimPhotos_str_gallery_remove_message),
                this.getString(R.string.claimPhotos_str_gallery_remove_ok_button),
                this.getString(R.string.claimPhotos_str_gallery_remove_cancel_button));

        params = new Bundle();
        params.putString("DIALOG_CLAIM_REMOVE_EVIDENCE_PHOTO", path);
        dlg.setArguments(params);

        dlg.show(this.getActivity().getSupportFragmentManager(), "DIALOG_CLAIM_REMOVE_EVIDENCE_PHOTO");
    }


    public static EvidencePhotosFragment getInstance() {
        return instance;
    }

    public void setupViews(View view) {

        this.bindViews(view);
        this.applyTypefaces();

    }

    /**
     * Sets the claim's "evidence" answer to the positive choice string when at least one photo is
     * listed, otherwise to the negative one, then persists. The result comes from isValid.
     */
    public boolean saveEvidence(CustomObject data) {

        ClaimData claimData;
        boolean result = true;
        String evidenceAnswer = this.getString(R.string.str_choice_option_negative);


        claimData = (ClaimData)data;

        if(claimData.getPhotos().size() > 0) {

            evidenceAnswer = this.getString(R.string.str_choice_option_positive);

        }

        claimData.setString("evidence", evidenceAnswer);

        // Persists the ClaimData held by LegalActivity, not the data argument.
        LegalActivity.getInstance().getClaimData().persistData();

        if (!this.isValid()) {
            result = false;
        }

        return result;
    }

    public void requestGalleryPick(){
        pickerRequested = true;
    }

    /**
     * Views are bound before the adapter is created and before the hint state is set, because both
     * of those read these fields.
     */
    public void bindViews(View view) {

        this.titleView = (TextView) view.findViewById(R.id.claimPhotos_tvTitle);
        this.uploadLabel = (TextView) view.findViewById(R.id.claimPhotos_tvPhotoUpload);
        this.hintView = (TextView) view.findViewById(R.id.claimPhotos_tvPhotoHint);
        this.noEvidenceLayout = (RelativeLayout)view.findViewById(R.id.claimPhotos_lytNoEvidence);
        this.noEvidenceText = (TextView) view.findViewById(R.id.claimPhotos_tvNoEvidence);
        this.saveButton = (TextView) view.findViewById(R.id.claimPhotos_tvSave);
        this.photoList = (ListView) view.findViewById(R.id.claimPhotos_lvPhotos);

        this.setupAdapter();

        this.refreshState();

    }

    public void onRemovePhoto(String photo) {

        this.showRemoveDialog(photo);

    }

    /**
     * Removes the first entry equal to the path. A path that is not in the list leaves it
     * unchanged, but the list is still refreshed.
     */
    public void removeEvidence(String photo) {

        ClaimData claimData;
        ArrayList<String> photos;

        claimData = LegalActivity.getInstance().getClaimData();

        if(claimData != null) {

            photos = claimData.getPhotos();

            photos.remove(photo);

            refreshList();

        }

    }

    public void requestCameraCapture(){
        cameraRequested = true;
    }

    public void requestAddEvidence() {
        addRequested = true;
    }

    public void requestChoiceDialog() {
        choiceRequested = true;
    }

    public boolean isValid() {

        return true;

    }

    /**
     * The no-evidence panel is shown as selected when the stored "evidence" answer equals the
     * negative choice string. The hint is shown when claim_type is "Incident" or
     * insurance_customer equals ClaimData.POSITIVE_OPTION. In every other case it is INVISIBLE, so
     * it keeps its space in the layout.
     */
    public void updateHintVisibility() {

        ClaimData claimData;
        String evidenceValue;

        // Returns without changes while LegalActivity has no instance or no claim data.
        if(LegalActivity.getInstance() != null) {

            claimData = LegalActivity.getInstance().getClaimData();

            if(claimData != null) {

                evidenceValue = claimData.getString("evidence");

                if(this.getString(R.string.str_choice_option_negative).equals(evidenceValue)) {
                    noEvidenceLayout.setSelected(true);

                }
                else {
                    noEvidenceLayout.setSelected(false);
                }

                if( ("Incident".equals(claimData.getString("claim_type")))
                        || (ClaimData.POSITIVE_OPTION.equals(claimData.getString("insurance_customer")))) {

                    this.hintView.setVisibility(View.VISIBLE);

                } else {

                    this.hintView.setVisibility(View.INVISIBLE);

                }

            }

        }

    }

    public void refreshList() {

        // Before setupAdapter has run there is nothing to update, so the call is ignored.
        if(this.adapter == null) {

            return;

        }

        // runOnUiThread runs the refresher immediately when called on the UI thread, and otherwise
        // queues it.
        this.getActivity().runOnUiThread(this.refresher);

    }

    /**
     * A single instance, held in the refresher field, is reused for every refresh.
     */
    private class ListRefresher implements Runnable {

        @Override
        public void run() {

            ClaimData claimData;
            ArrayList<String> photos;

            claimData = LegalActivity.getInstance().getClaimData();

            if(claimData != null) {

                photos = claimData.getPhotos();

                adapter.setPhotos(photos);


                adapter.notifyDataSetChanged();

                scrollToBottom();

                // An empty list shows the no-evidence panel. Any photos hide it with GONE, so the
                // list takes its space.
                if(photos.size() == 0) {

                    noEvidenceLayout.setVisibility(View.VISIBLE);

                } else {

                    noEvidenceLayout.setVisibility(View.GONE);

                }

            }

        }

    }

    /**
     * If both storage permissions are already held, the fragment goes straight to the
     * gallery-or-camera choice. Otherwise it pushes a tag event and asks for both permissions with
     * request code 500.
     */
    public void checkStoragePermission() {

        String[] permissions;

        permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (AppUtils.hasPermissions(this.getActivity(), permissions)) {

            this.showChoiceDialog();

        } else {

            TagManagerHelper.getInstance().pushScreenEvent(this.getString(R.string.str_gtm_page_name_legal_claim_photos_permission),"photopmload");

            ActivityCompat.requestPermissions(this.getActivity(), permissions, 500);

        }


    }

    /**
     * Request code 1 routes the picked image to the gallery branch of onActivityResult.
     */
    public void openGallery() {

        Intent photoPickerIntent;

        photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        this.startActivityForResult(photoPickerIntent, 1);

    }

    /**
     * Without camera permission, the method asks for it with request code 501 and stops. When the
     * permission is held, the new MediaStore Uri is passed as EXTRA_OUTPUT so the camera app
     * writes the full image there, and request code 2 routes the result. If no app can handle the
     * capture intent, nothing is launched.
     */
    public void openCamera() {

        Intent intent;
        PackageManager pm;
        String[] permissions;

        permissions = new String[]{android.Manifest.permission.CAMERA};

        if (!AppUtils.hasPermissions(this.getActivity(), permissions)) {
            ActivityCompat.requestPermissions(this.getActivity(), permissions, 501);
            return;
        }
        // if permissions given proceed caemera open
        if (createCameraUri()) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            pm = this.getActivity().getPackageManager();
            if (intent.resolveActivity(pm) != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                this.startActivityForResult(intent, 2);
            }
        } else {
            AppUtils.showMessage(this.getString(R.string.str_err_no_sd_card_found), false);
        }

    }

    /**
     * On devices without a camera, the choice dialog is skipped and the gallery opens directly.
     */
    public void showChoiceDialog() {
        ConfirmDialogFragment dlg;

        // Check if we even have a camera
        if(!this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            // If we don't have a camera, just show the gallery.
            this.openGallery();
            return;
        }

        dlg = new ConfirmDialogFragment(getContext(),
                this.getString(R.string.claimPhotos_str_gallery_or_camera_title),
                this.getString(R.string.claimPhotos_str_gallery_or_camera_message),
                this.getString(R.string.claimPhotos_str_gallery_or_camera_ok_button),
                this.getString(R.string.claimPhotos_str_gallery_or_camera_cancel_button));
        dlg.show(this.getActivity().getSupportFragmentManager(), "DIALOG_CLAIM_ADD_EVIDENCE_PHOTO");


    }

    public void openAddEvidence() {

        // Simulates a tap on the no-evidence panel, so whatever click handling that view has runs
        // as if the user had tapped it.
        this.noEvidenceLayout.performClick();

    }

    /**
     * Request code 1 is a gallery pick and 2 is a camera capture. Any result other than RESULT_OK
     * for a camera capture deletes the MediaStore row created beforehand and clears cameraUri, so
     * no empty image entry is left behind.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Cursor cursor;
        String path;
        super.onActivityResult(requestCode, resultCode, data);

        // if nothing was selected, bail out.
        // NOTE: If we cancel the camera intent, the resultCode is also 0 and not -1!!!
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 2 && this.cameraUri != null) {
                this.getActivity().getContentResolver().delete(this.cameraUri, null, null);
                this.cameraUri = null;
            }
            return;
        }

        if(requestCode == 1) {

            if(data != null) {

                Logger.log(EvidencePhotosFragment.getLogTag(), "Photopicker intent: " + data.getDataString(), 6);
                // The picked content Uri is resolved to a file path by reading the MediaStore DATA
                // column of the first row, and that path is what gets stored on the claim.
                cursor = this.getActivity().getContentResolver().query(data.getData(), null, null, null, null);
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
                Logger.log(EvidencePhotosFragment.getLogTag(), "Selected picture: " + path, 6);

                this.addPhotoToClaim(path);

            } else {

                Logger.log(EvidencePhotosFragment.getLogTag(), "Photopicker cancelled", 16);

            }

        }

        if(requestCode == 3) {

            if(data != null) {

                Logger.log(EvidencePhotosFragment.getLogTag(), "VIDEO picker intent: " + data.getDataString(), 6);
                cursor = this.getActivity().getContentResolver().query(data.getData(), null, null, null, null);
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                Logger.log(EvidencePhotosFragment.getLogTag(), "Selected video: " + path, 6);

                AppUtils.showMessage("TODO: Captured video: " + path, false);

            } else {

                Logger.log(EvidencePhotosFragment.getLogTag(), "Video picker cancelled", 16);

            }

        }

        if(requestCode == 2) {

            // The camera wrote into cameraUri, so that Uri is converted to a file path and added
            // the same way as a gallery pick.
            this.addPhotoToClaim(AppUtils.getFilePathFromUri(this.cameraUri));

        }

    }

}
