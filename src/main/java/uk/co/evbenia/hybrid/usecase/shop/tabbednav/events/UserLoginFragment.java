/*
 * Drives a sign-in screen: once the view exists its fields are bound, prefilled from the shared
 * AppUser and given fonts, and onActionClicked dispatches item ids to login, tab switches or
 * clearing a field. A login first checks the email field for special inputs that rewrite stored
 * user or server settings and schedule an app restart. Otherwise the fields are validated, the
 * password is encrypted with a key-store key, and an authenticate request is queued while a
 * progress bar shows until hideProgress is called. The live fragment is kept in a static field,
 * and the breadcrumb title from the arguments is pushed to the tabbed activity on start and when
 * shown again.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.events;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import javax.crypto.SecretKey;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.EncodedSettings;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import com.security.crypto.AesEncryptor;
import com.security.crypto.CipherMode;
import com.security.crypto.KeyStoreHelper;

public class UserLoginFragment extends Fragment
{

    TextView loginButton;
    EditText emailField;
    EditText passwordField;
    TextView rememberLabel;
    SwitchCompat rememberSwitch;
    TextView forgotPasswordLink;
    TextView orLabel;
    TextView registerLink;
    ProgressBar progressBar;
    ImageView clearEmailIcon;
    ImageView clearPasswordIcon;

    /**
     * Set in onCreate and read through getInstance; null before the first fragment is created and
     * after the current one is destroyed.
     */
    private static UserLoginFragment instance;
    /**
     * Set in onAttach; attaching fails with an exception if the context does not implement
     * MessageListener.
     */
    MessageListener closeListener;
    /**
     * Starts empty and is replaced in onCreate by the required CALLING_ACTIVITY argument.
     */
    String callingActivity = "";

    public static String getFragmentTag()
    {
        return "FragmentUserLogin";
    }

    public static UserLoginFragment getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;

        Bundle args = getArguments();

        // A missing CALLING_ACTIVITY key stops creation with an exception whose message lists the
        // supplied bundle.
        if (!args.containsKey("CALLING_ACTIVITY"))
        {
            throw new IllegalArgumentException("The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is " + args);
        }

        this.callingActivity = args.getString("CALLING_ACTIVITY");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            this.closeListener = (MessageListener) context;
        }
        catch (final ClassCastException e)
        {
            // Wraps the cast failure so the message names the activity class that lacks the
            // interface.
            throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.my_account_login, container, false);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the static reference only while it still points here, so a newer fragment created
        // before this one is destroyed keeps its slot.
        if (instance == this)
        {
            instance = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Showing a hidden fragment does not run onStart again, so the breadcrumb is re-applied
        // here.
        if (!hidden)
        {
            updateBreadcrumb();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        updateBreadcrumb();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Binding, prefill and fonts all happen here, so the field references are only set once
        // the view exists; onActionClicked and hideProgress rely on them.
        setupView(view);
    }

    public void setupView(final View view)
    {
        bindViews(view);
        applyTypeface();
    }

    public void bindViews(final View view)
    {
        this.emailField = view.findViewById(R.id.userLogin_etEmail);
        this.passwordField = view.findViewById(R.id.userLogin_etPassword);
        this.rememberLabel = view.findViewById(R.id.userLogin_tvRememberMyDetails);
        this.rememberSwitch = view.findViewById(R.id.userLogin_swRememberMyDetails);
        // Toggling only sends an analytics event; the switch value itself is read later in
        // collectCredentials.
        this.rememberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                TagManagerHelper.getInstance().pushActionEvent("swipeclick", "App - signin", "Main", "Remember my details");
            }
        });
        this.forgotPasswordLink = view.findViewById(R.id.userLogin_tvForgotPassword);
        this.progressBar = view.findViewById(R.id.userLogin_pbLoginInProgress);
        this.loginButton = view.findViewById(R.id.userLogin_tvLogin);
        this.orLabel = view.findViewById(R.id.userLogin_tvOr);
        this.registerLink = view.findViewById(R.id.userLogin_tvRegister);
        this.clearPasswordIcon = view.findViewById(R.id.userLogin_ivClearPassword);
        this.clearEmailIcon = view.findViewById(R.id.userLogin_ivClearEmail);
        // Prefill must follow the lookups above because it writes into the fields just found.
        populateFields();
    }

    public void populateFields()
    {
        // Takes whatever the shared AppUser holds, including values stored by collectCredentials
        // when remembering was on.
        this.emailField.setText(AppUser.getInstance().getField("email"));
        this.passwordField.setText(AppUser.getInstance().getPassword());
    }

    private void applyTypeface()
    {
        // set custom fonts
        this.emailField.setTypeface(FontManager.getInstance().regular);
        this.passwordField.setTypeface(FontManager.getInstance().regular);
        this.rememberLabel.setTypeface(FontManager.getInstance().regular);
        this.rememberSwitch.setTypeface(FontManager.getInstance().regular);
        this.forgotPasswordLink.setTypeface(FontManager.getInstance().regular);
        this.loginButton.setTypeface(FontManager.getInstance().regular);
        this.orLabel.setTypeface(FontManager.getInstance().regular);
        this.registerLink.setTypeface(FontManager.getInstance().regular);
    }

    private void performLogin(final AppUser user)
    {
        // Shows progress and swaps the button text; this method never resets them, so hideProgress
        // has to be called when the request finishes.
        this.progressBar.setVisibility(View.VISIBLE);
        this.loginButton.setText(getString(R.string.login_btnLogin_inProgress));
        // Queues a call to /session/authenticate carrying the collected user, tagged so its
        // response is handled as retrieval of user-related data.
        ApiRequest request = new ApiRequest(getActivity(), null, "/session/authenticate", 1, user, null, RequestHandler.RequestAction.RETRIEVE_USER_RELATED_DATA);
        request.enqueue();
    }

    private void selectTab(int tabId)
    {
        // The clicked item id is passed on unchanged as the tab to open.
        TabbedHybridActivity.getInstance().openTab(tabId);
    }

    public void hideProgress()
    {
        this.progressBar.setVisibility(View.GONE);
        this.loginButton.setText(getString(R.string.login_tvLogin));
    }

    private void attemptLogin()
    {
        // Special inputs in the email field take priority; when one matches, no validation or
        // request happens.
        if (checkDebugCommands())
        {
            // a special debug command has been entered. Do not perform login
            return;
        }

        AppUser user = collectCredentials();

        if (user == null)
        {
            // error happened. Credentials could not be collected.
            return;
        }

        performLogin(user);
    }

    private AppUser collectCredentials()
    {
        // Holds the last invalid field checked; email is checked after password, so when both fail
        // the email field gets focus.
        View firstInvalidField = null;

        // A fresh AppUser holding only what goes into the request, separate from the shared
        // instance that keeps remembered values.
        AppUser user = new AppUser();

        String rememberCredentials = AppUtils.getSwitchCompatValue(this.rememberSwitch);

        // Stored before validation, so the remember choice is recorded even when the credentials
        // are rejected.
        AppUser.getInstance().setString("remember_credentials", rememberCredentials);

        // check password
        String passwordError = AppUtils.validatePasswordField(this.passwordField);
        if (passwordError != null)
        {
            firstInvalidField = this.passwordField;
            AppUtils.applyFieldError(firstInvalidField, false, passwordError);
        } else
        {
            // The password is valid here, so this clears any earlier error on the field.
            AppUtils.applyFieldError(this.passwordField, true, passwordError);

            // A new encryptor and key-store helper are made on each attempt; the request carries
            // the encrypted text, not the typed password.
            AesEncryptor encryption = new AesEncryptor(CipherMode.ENCRYPT);
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper(ApplicationContextProvider.getAppContext());

            SecretKey key = keyStoreHelper.getKey("pwkey", null);

            String encryptedPass = encryption.encrypt(this.passwordField.getText().toString(), key);
            user.setString("password", encryptedPass);

            // Reads the flag stored above; only when it is true does the shared user keep the
            // encrypted password.
            if (AppUser.getInstance().getBoolean("remember_credentials"))
            {
                AppUser.getInstance().setString("password", encryptedPass);
            }
        }

        // check email
        String emailError = AppUtils.validateEmailField(this.emailField);
        if (emailError != null)
        {
            firstInvalidField = this.emailField;
            AppUtils.applyFieldError(firstInvalidField, false, emailError);
        } else
        {
            AppUtils.applyFieldError(this.emailField, true, emailError);
            // The email is sent exactly as typed, with no trimming or case change.
            user.setString("email", this.emailField.getText().toString());

            if (AppUser.getInstance().getBoolean("remember_credentials"))
            {
                AppUser.getInstance().setString("email", this.emailField.getText().toString());
            }
        }

        // An invalid field aborts with null after taking focus; by then the remember flag and the
        // remembered value of any valid field have already been written.
        if (firstInvalidField != null)
        {
            firstInvalidField.requestFocus();
            return null;
        }

        return user;
    }

    private void updateBreadcrumb()
    {
        // Does nothing when the tabbed activity has no live instance or no breadcrumb title
        // argument was given.
        if(TabbedHybridActivity.getInstance() != null)
        {
            Bundle args = this.getArguments();
            if (args.containsKey("FRAGMENT_BREADCRUMB_TITLE"))
            {
                String breadcrumbTitle = args.getString("FRAGMENT_BREADCRUMB_TITLE");

                TabbedHybridActivity.getInstance().setBreadcrumb(breadcrumbTitle);
            }
        }
    }

    public void onActionClicked(int itemId)
    {
        // Ids not matched by any case are ignored.
        switch (itemId)
        {
            case R.id.userLogin_btnLogin:
                // The analytics event is sent before the attempt, so it is recorded even when
                // validation fails.
                TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - signin", "Main", "Sign In");
                attemptLogin();
                break;
            case R.id.userLogin_btnRegister:
                //switch to register tab
                TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - signin", "Main", "Register");
                // The register id itself serves as the tab id passed to openTab.
                selectTab(itemId);
                break;
            case R.id.userLogin_tvForgotPassword:
                //switch to forgot password tab
                TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - signin", "Main", "Forgot Password");
                // As with register, the forgot-password id is the tab id.
                selectTab(itemId);
                break;
            case R.id.userLogin_ivClearPassword:
                // The clear icons only empty their field; no error state or stored value is
                // touched.
                this.passwordField.setText("");
                break;
            case R.id.userLogin_ivClearEmail:
                this.emailField.setText("");
                break;
        }
    }

    // Handles special inputs typed into the email field instead of logging in
    private boolean checkDebugCommands()
    {
        // Returns true when a special input was handled; the restart below runs only for inputs
        // that set status, not for the dialog branch.
        boolean status = false;
        String username = this.emailField.getText().toString();

        EncodedSettings encodedSettings = new EncodedSettings();

        // Both comparison values come from EncodedSettings; an empty value disables its branch,
        // and these matches ignore case while the first check is exact.
        String dropdownWidth = encodedSettings.decodeValue("DropdownWidth");
        String dropdownHeight = encodedSettings.decodeValue("DropdownHeight");

        // Either of two fixed words typed as the email is stored as first name, email and token,
        // then saved to preferences.
        if("contentfulpreview".equals(this.emailField.getText().toString()) || "classicnavigation".equals(this.emailField.getText().toString()))
        {
            AppUser.getInstance().setString("FirstName", username);
            AppUser.getInstance().setString("email", username);
            AppUser.getInstance().setString("Token", username);
            AppUser.getInstance().saveToPrefs();
            status = true;
        }
        else if(!dropdownWidth.isEmpty() && dropdownWidth.toLowerCase().equals(this.emailField.getText().toString().toLowerCase()))
        {
            // go and alter the stored URL.
            showServerUrlDialog();
            // Returns before the restart below because the dialog restarts only when its OK button
            // is pressed.
            return true;
        }
        else if(!dropdownHeight.isEmpty() && dropdownHeight.toLowerCase().equals(this.emailField.getText().toString().toLowerCase()))
        {
            // clear the stored test server URL
            AppUtils.showMessage("Restarting to disconnect from " + AppUser.getInstance().getField("test_server_url"), false);
            // Blanking the stored test server URL before the restart disconnects from it, as the
            // message says.
            AppUser.getInstance().putField("test_server_url", "");
            status = true;
        }

        if (status)
        {
            TabbedHybridActivity.getInstance().scheduleRestart();
        }

        return status;
    }

    private void showServerUrlDialog()
    {
        EncodedSettings encodedSettings = new EncodedSettings();
        // The dialog title and the prefilled URL both come from EncodedSettings.
        String title = encodedSettings.decodeValue("ImageViewBG");
        String defaultURL = encodedSettings.decodeValue("DropdownStyle");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // Set up the input
        final EditText input = new EditText(getActivity());
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        input.setText(defaultURL);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputText = input.getText().toString();
                AppUtils.showMessage("Restarting to connect to " + inputText, false);
                // Confirming stores the entered text as the test server URL and schedules a
                // restart; cancel leaves the stored value unchanged.
                AppUser.getInstance().putField("test_server_url", inputText);
                TabbedHybridActivity.getInstance().scheduleRestart();
            }
        });
        builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


}
