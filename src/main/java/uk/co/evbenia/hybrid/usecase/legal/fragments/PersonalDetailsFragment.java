package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimPerson;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomObject;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class PersonalDetailsFragment extends Fragment {
    /**
     * Set in onCreate to the most recently created fragment. It is null before any fragment has
     * been created and after that fragment has been destroyed.
     */
    private static PersonalDetailsFragment instance;
    TextView title;
    TextView nameLabel;
    EditText nameInput;
    TextView postcodeLabel;
    LinearLayout postcodeContainer;
    EditText postcodeInput;
    TextView phoneLabel;
    EditText phoneInput;
    TextView emailLabel;
    EditText emailInput;
    TextView saveButton;

    MessageListener closeListener;

    String text = "";

    public static String getScreenName() {
        return "DataCaptureFragmentPersonalDetails";
    }

    public static PersonalDetailsFragment getInstance() {
        return instance;
    }

    private void prefillFields() {
        // Check if we have stored data
        loadCustomerData();
    }

    private void applyTypefaces() {
        title.setTypeface(FontManager.getInstance().regular);
        nameLabel.setTypeface(FontManager.getInstance().bold);
        nameInput.setTypeface(FontManager.getInstance().regular);
        postcodeLabel.setTypeface(FontManager.getInstance().bold);
        postcodeInput.setTypeface(FontManager.getInstance().regular);
        phoneLabel.setTypeface(FontManager.getInstance().bold);
        phoneInput.setTypeface(FontManager.getInstance().regular);
        emailLabel.setTypeface(FontManager.getInstance().bold);
        emailInput.setTypeface(FontManager.getInstance().regular);
        saveButton.setTypeface(FontManager.getInstance().bold);
    }

    public void setupView(View view) {
        // Bind our views
        bindViews(view);

        // Assign typefaces
        applyTypefaces();
    }

    /**
     * Throws ClassCastException unless data is a ClaimData. The fields are copied and saved before
     * validation runs, so invalid or partial input is still stored.
     */
    public boolean saveAndValidate(CustomObject data) {
        ClaimData claimData = (ClaimData)data;
        ClaimPerson person = claimData.getPersonal();

        // Copy the data to the claim data object
        person.setString("name", nameInput.getText().toString());
        person.setString("postcode", postcodeInput.getText().toString());
        person.setString("phone", phoneInput.getText().toString());
        person.setString("email", emailInput.getText().toString());

        // Persist the claim data
        LegalActivity.getInstance().getClaimData().persistData();

        if (!validateFields()) {
            // Return false for invalid field
            return false;
        }

        return true;
    }

    public void bindViews(View view) {
        // Declare our views
        title = (TextView)view.findViewById(R.id.claimPersonalDetails_tvTitle);
        nameLabel = (TextView)view.findViewById(R.id.claimPersonalDetails_tvName);
        nameInput = (EditText)view.findViewById(R.id.claimPersonalDetails_etName);
        postcodeLabel = (TextView)view.findViewById(R.id.claimPersonalDetails_tvPostcode);
        postcodeContainer = (LinearLayout)view.findViewById(R.id.claimPersonalDetails_lytPostcode);
        postcodeInput = (EditText)view.findViewById(R.id.claimPersonalDetails_etPostcode);
        phoneLabel = (TextView)view.findViewById(R.id.claimPersonalDetails_tvPhone);
        phoneInput = (EditText)view.findViewById(R.id.claimPersonalDetails_etPhone);
        emailLabel = (TextView)view.findViewById(R.id.claimPersonalDetails_tvEmail);
        emailInput = (EditText)view.findViewById(R.id.claimPersonalDetails_etEmail);
        saveButton = (TextView)view.findViewById(R.id.claimPersonalDetails_tvSave);

        // Prefill the fields
        prefillFields();
    }

    /**
     * Every check runs on each call, so each field's error state is refreshed rather than stopping
     * at the first failure. Each failing check overwrites result, so focus lands on the last
     * failure in this order: name, then postcode, then phone, then email.
     */
    public boolean validateFields() {
        // Declare a result return variable that will be null or contain the first error view to be mapped
        View result = null;

        String error = null;

        // Validate an email field
        error = AppUtils.validateEmailField(emailInput);

        // Do we have error messages?
        if (error != null) {
            // Map this view as the error target
            result = emailInput;

            // Render the error
            AppUtils.applyFieldError(result, false, error);
        } else {
            AppUtils.applyFieldError(emailInput, true, error);
        }

        // *** RULE ***
        // Validate this field is not empty
        if ("".equals(phoneInput.getText().toString().trim())) {
            // Map this view as the error target
            result = phoneInput;

            // Render the error
            AppUtils.applyFieldError(phoneInput, false, String.format(getString(R.string.str_err_value_required), phoneLabel.getText().toString()));
        } else {
            AppUtils.applyFieldError(phoneInput, true, null);
        }

        // The postcode is checked only for this insurance_customer type. For other types its error
        // state is left unchanged.
        if (ClaimData.POSITIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString("insurance_customer"))) {
            // *** RULE ***
            // Validate this field is not empty
            if ("".equals(postcodeInput.getText().toString().trim())) {
                // Map this view as the error target
                result = postcodeInput;

                // Render the error
                AppUtils.applyFieldError(postcodeInput, false, String.format(getString(R.string.str_err_value_required), postcodeLabel.getText().toString()));
            } else {
                AppUtils.applyFieldError(postcodeInput, true, null);
            }
        }

        // *** RULE ***
        // Validate this field is not empty
        if ("".equals(nameInput.getText().toString().trim())) {
            // Map this view as the error target
            result = nameInput;

            // Render the error
            AppUtils.applyFieldError(nameInput, false, String.format(getString(R.string.str_err_value_required), nameLabel.getText().toString()));
        } else {
            AppUtils.applyFieldError(nameInput, true, null);
        }

        // Check if any errors were recorded at all
        if (result == null) {
            // Valid
            return true;
        } else {
            // Set focus to the first error field
            result.requestFocus();
        }

        return false;
    }

    /**
     * Does nothing when there is no LegalActivity or no claim data. Stored values always win.
     * Device and account values are only used when a stored value is null or empty.
     */
    public void loadCustomerData() {

        if (LegalActivity.getInstance() != null) {
            ClaimData data = LegalActivity.getInstance().getClaimData();

            if (data != null) {
                ClaimPerson person = data.getPersonal();

                String name = person.getString("name");

                // PREFILL - Name
                if ((name == null || "".equals(name)) && AppUser.getInstance().isLoggedIn()) {
                    // Prefill if empty and user is logged in
                    name = AppUser.getInstance().getString("FirstName") + " " + AppUser.getInstance().getString("Surname");
                }

                nameInput.setText(name);

                // PREFILL - Postcode
                postcodeInput.setText(person.getString("postcode"));
                // Only the container is hidden. The stored postcode is still written into the
                // hidden field.
                if (ClaimData.NEGATIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString("insurance_customer"))) {
                    postcodeContainer.setVisibility(View.GONE);
                } else {
                    postcodeContainer.setVisibility(View.VISIBLE);
                }

                // PREFILL - Phone
                String phone = person.getString("phone");

                if (phone == null || "".equals(phone)) {
                    // Check we have permissions
                    String[] permissions = {Manifest.permission.READ_PHONE_STATE};
                    // The device line number is read only when READ_PHONE_STATE is granted.
                    // getLine1Number may return null or empty, which leaves the field blank.
                    if (AppUtils.hasPermissions(getActivity(), permissions)) {
                        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        phone = tMgr.getLine1Number();
                    }
                }

                phoneInput.setText(phone);

                String email = person.getString("email");

                // PREFILL - Email
                if ((email == null || "".equals(email)) && AppUser.getInstance().isLoggedIn()) {
                    // Prefill if empty and user is logged in
                    email = AppUser.getInstance().getString("email");
                }

                emailInput.setText(email);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check the host activity has implemented the self close listener interface
        try {
            // The host activity must implement MessageListener. Any other host fails at attach
            // time with a RuntimeException.
            closeListener = (MessageListener)context;
        } catch (ClassCastException ex) {
            throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Get arguments passed
        Bundle arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.legal_fragment_personal_details, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the view bindings
        setupView(view);
    }
}
