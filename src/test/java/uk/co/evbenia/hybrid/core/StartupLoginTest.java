/*
 * Drives the classic startup screen's login form against the stub server. Each test starts from
 * fresh singletons with the UK country stored, and opens the form through the My Account tile. It
 * then types into the e-mail and password fields and taps login. Results are read back from field
 * errors, the progress bar, toasts, stored AppUser fields and the activities the screen starts.
 * waitFor is used wherever the network answer comes later.
 */
package uk.co.evbenia.hybrid.core;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.evbenia.hybrid.core.CoreTests.click;
import static uk.co.evbenia.hybrid.core.CoreTests.text;

/** Login from the classic startup menu against the stub shop API. */
@RunWith(RobolectricTestRunner.class)
public class StartupLoginTest {
    /**
     * Set up anew for each test by openTheLoginForm; the two fields are looked up once and reused
     * by login.
     */
    private StartupActivity activity;
    private EditText email;
    private EditText password;

    @Rule
    public final TestRule fresh = CoreTests.freshSingletons();

    /**
     * The stub server is started once for the whole class, before any activity makes a request.
     */
    @BeforeClass
    public static void server() {
        StubServer.startForApp();
    }

    @Before
    public void openTheLoginForm() throws Exception {
        // The country is stored before setup() runs the activity through create, start and resume,
        // so the screen can read it from its first lifecycle step.
        AppUser.getInstance().putField("country", "UK");
        activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        click(activity, R.id.startup_lytMyAccount);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytLoginScreen).getVisibility());
        email = activity.findViewById(R.id.login_etEmail);
        password = activity.findViewById(R.id.login_etPassword);
    }

    /**
     * Replaces both fields' text and taps login, so a second call in the same test overwrites the
     * first attempt's input.
     */
    private void login(String user, String pass) {
        email.setText(user);
        password.setText(pass);
        click(activity, R.id.login_btnLogin);
    }

    /**
     * Takes the next queued started activity; each call consumes one, so successive calls see
     * successive starts.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Empty fields get one error each. A non-address in the e-mail field gets only the e-mail
     * error, while a one-letter password passes. The hidden progress bar shows that no request was
     * sent.
     */
    @Test
    public void emptyOrMalformedFieldsShowErrorsAndSendNothing() {
        login("", "");
        assertEquals("Please enter your e-mail address", email.getError().toString());
        assertEquals("Please enter your password", password.getError().toString());
        login("anna.rider", "x");
        assertEquals("Please enter a valid e-mail address", email.getError().toString());
        assertNull(password.getError());
        assertEquals(View.GONE, activity.findViewById(R.id.login_pbLoginInProgress).getVisibility());
    }

    /**
     * The remember switch is on for this sign-in. Waiting for the form's activity to finish marks
     * a completed login, and only then are the user fields read.
     */
    @Test
    public void goodCredentialsSignInFetchOrdersAndOpenTheChosenPage() throws Exception {
        ((Switch) activity.findViewById(R.id.login_swRememberMyDetails)).setChecked(true);
        login("anna.rider@mail.example", "Velo2024!");
        AppUser user = AppUser.getInstance();
        CoreTests.waitFor(() -> activity.isFinishing());
        assertEquals("100234 Anna Rider", user.getString("CustomerId") + " " + user.getString("FirstName") + " " + user.getString("Surname"));
        // The stored password field differs from what was typed while getPassword returns the
        // typed text, so the value is kept in another form and turned back on read.
        assertNotEquals("Velo2024!", user.getString("password"));
        assertEquals("Velo2024!", user.getPassword());
        Intent shop = started();
        assertEquals(HybridActivity.class.getName(), shop.getComponent().getClassName());
        // The caller key carries the id of the tile that opened the form, so the shop page opened
        // is the one that tile asked for.
        assertEquals(R.id.startup_lytMyAccount, shop.getIntExtra(HybridActivity.webViewCallerKey, 0));
        // The order badge appears only after the orders fetch that follows sign-in answers, so the
        // test waits for it before reading the count.
        CoreTests.waitFor(() -> activity.findViewById(R.id.startup_tvOrderTrackingBadge).getVisibility() == View.VISIBLE);
        // first fetch: all three of her orders are news
        assertEquals("3", text(activity, R.id.startup_tvOrderTrackingBadge));
    }

    @Test
    public void aWrongPasswordShowsTheMessageAndKeepsTheForm() throws Exception {
        // A rejected login must show the unauthorized message as a toast, hide the progress bar,
        // keep the form open and store no token.
        login("anna.rider@mail.example", "wrong");
        CoreTests.waitFor(() -> ShadowToast.getLatestToast() != null
                && activity.findViewById(R.id.login_pbLoginInProgress).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.str_api_error_message_unauthorized_user_feedback), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytLoginScreen).getVisibility());
        assertEquals("", AppUser.getInstance().getString("Token"));

        // the shop's server cannot be reached: the progress stops as well
        String port = System.setProperty("http.proxyPort", "1");
        // The finally block puts the previous proxy port back, so the unreachable proxy cannot
        // carry into later tests.
        try {
            login("anna.rider@mail.example", "Velo2024!");
            // Only the progress bar is checked here: the point is that a failed connection also
            // ends the in-progress state.
            CoreTests.waitFor(() -> activity.findViewById(R.id.login_pbLoginInProgress).getVisibility() == View.GONE);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void registerAndForgotPasswordOpenTheirPages() {
        // Each button starts the shop page with its own view id as the caller key, so the two
        // starts are told apart by that extra alone.
        click(activity, R.id.login_btnRegister);
        assertEquals(R.id.login_btnRegister, started().getIntExtra(HybridActivity.webViewCallerKey, 0));
        click(activity, R.id.login_tvForgotPassword);
        assertEquals(R.id.login_tvForgotPassword, started().getIntExtra(HybridActivity.webViewCallerKey, 0));
    }
}
