/*
 * Runs the launch welcome screen. After a one-second delayed startup step, a user whose stored
 * country is already set goes straight to the tabbed shop screen or the startup screen. Otherwise
 * the welcome panel fades in, where the user can continue or pick a country. A picked country is
 * written into the shared AppUser settings (country, store host, currency, language, destination
 * id) and then shown as a flag and store label. The startup runnable is posted in onCreate,
 * cancelled in onStop and posted again in onRestart until it has run once, which startupDone
 * records.
 */
package uk.co.evbenia.hybrid.usecase.startup.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

public class WelcomeActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and returned by getInstance; it holds the most recently created activity and
     * is never cleared in this class.
     */
    private static WelcomeActivity instance;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the activity and startupRunnable runs on that thread.
     */
    Handler handler = new Handler();

    LinearLayout welcomeLayout;
    TextView welcomeText;
    LinearLayout optionsLayout;
    ScrollView countrySelector;
    ImageView countryImage;
    TextView selectStoreText;
    TextView changeLocationText;
    TextView continueText;
    TextView countryUkText;
    TextView countryFranceText;
    TextView countryAustraliaText;
    TextView countryNzText;
    TextView countryUsText;
    TextView countrySpainText;
    TextView countryItalyText;
    TextView countryChinaText;
    TextView countryJapanText;
    TextView countryGermanyText;
    TextView countrySwedenText;
    TextView countryNetherlandsText;

    TextView appRedirectText;

    /**
     * Set to true only inside startupRunnable; onRestart reads it to decide whether the delayed
     * startup still has to be posted.
     */
    private boolean startupDone = false;

    public static WelcomeActivity getInstance() {
        return instance;
    }

    /**
     * The welcome activity finishes itself before starting TabbedHybridActivity, passing
     * webViewCaller under webViewCallerKey; both callers here pass 0.
     */
    private void launchTabbedActivity(int webViewCaller) {
        finish();
        final Intent intent = new Intent(WelcomeActivity.this, TabbedHybridActivity.class);
        intent.putExtra(TabbedHybridActivity.webViewCallerKey, webViewCaller);
        startActivityForResult(intent, 0);
    }

    private void selectCountry(View parentView) {
        // The country id is the tag of the tapped layout, so each country row must carry a tag; a
        // row without one makes toString throw NullPointerException.
        String id = parentView.getTag().toString();

        // tagging event
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("chosenLocation", id);
        TagManagerHelper.getInstance().pushEventWithMap(getString(R.string.str_gtm_page_name_welcome), "changeLocation", map);

        // store selected country specific settings
        storeCountrySettings(id);

        // Back on the options panel, the label and flag are refreshed through AppUtils after the
        // new settings have been stored.
        showSection(R.id.lytWelcomeOptions);
        selectStoreText.setText(String.format(getString(R.string.str_your_selected_location), AppUtils.getCountryName()));
        countryImage.setImageDrawable(AppUtils.getCountryFlag());
    }

    /**
     * Clears the region on the shared user, then fills a fresh AppUser with country, store, curr,
     * language and dest and installs it with setInstance. Country and store are also written to
     * the shared instance before the later AppUtils lookups run.
     */
    private void storeCountrySettings(String countryId) {
        AppUser.getInstance().clearRegion();

        AppUser app = new AppUser();
        app.setString("country", countryId);
        AppUser.getInstance().setString("country", countryId);
        String url = AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home));
        String store = Uri.parse(url).getHost();
        app.setString("store", store);
        AppUser.getInstance().setString("store", store);
        String currency = AppUtils.getCurrencyCode(countryId);
        app.setString("curr", currency);

        app.setString("language",AppUtils.getLanguageForDomain(store));

        String destId = AppUtils.getCountryId(countryId);
        app.setString("dest", destId);
        AppUser.getInstance().setInstance(app);
    }

    /**
     * Hides both panels and then shows the view with the given id. The heading reads "select your
     * location" only for the country selector and the welcome text in every other case.
     */
    private void showSection(int id) {
        optionsLayout.setVisibility(View.GONE);
        countrySelector.setVisibility(View.GONE);

        findViewById(id).setVisibility(View.VISIBLE);
        if (id == R.id.lytCountrySelector) {
            welcomeText.setText(getString(R.string.str_select_your_location));
        } else {
            welcomeText.setText(getString(R.string.welcome_tvWelcome));
        }
    }

    /**
     * Unlike launchTabbedActivity, this does not call finish, so the welcome activity stays on the
     * back stack beneath StartupActivity.
     */
    private void launchStartupActivity() {
        Intent intent = new Intent(WelcomeActivity.this, StartupActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * When no country is stored, one is derived from the device locale. It starts from the
     * upper-cased language code, is replaced by the US, NZ or AU code for en_US, en_NZ or en_AU,
     * and SV, JA or ZH become the Sweden, Japan or China codes. For example, fr_FR gives "FR" and
     * en_GB gives "EN", and each is passed unchanged to normalizeCountryCode before being stored.
     */
    private void showLocaleDefaults() {
        String country = AppUser.getInstance().getString("country");
        if (country == null || "".equals(country)) {
            String locale = Locale.getDefault().toString();
            String language = Locale.getDefault().getLanguage().toUpperCase();

            if ("en_US".equals(locale)) {
                language = getString(R.string.str_locale_country_iso_code_us);
            } else if ("en_NZ".equals(locale)) {
                language = getString(R.string.str_locale_country_iso_code_nz);
            } else if ("en_AU".equals(locale)) {
                language = getString(R.string.str_locale_country_iso_code_au);
            }

            if ("SV".equals(language)) {
                language = getString(R.string.str_locale_country_iso_code_se);
            } else if ("JA".equals(language)) {
                language = getString(R.string.str_locale_country_iso_code_jp);
            } else if ("ZH".equals(language)) {
                language = getString(R.string.str_locale_country_iso_code_cn);
            }

            String countryId = AppUtils.normalizeCountryCode(language);
            storeCountrySettings(countryId);

            // The locale, language and resulting code are joined into one message and shown
            // through AppUtils.showMessage with the flag true.
            country = "Locale=" + locale + "\nLanguage=" + language + "\nCountryCdoe=" + countryId;
            AppUtils.showMessage("Language info: " + country, true);
        } else {
            AppUtils.showMessage("AppUser country: " + country, true);
        }
        // Runs in both branches, so the flag and store label always reflect the current stored
        // settings.
        countryImage.setImageDrawable(AppUtils.getCountryFlag());
        selectStoreText.setText(String.format(getString(R.string.welcome_tvSelectStore), AppUtils.getCountryName()));
    }

    /**
     * A non-empty stored country skips the welcome panel and applies the same navigation rule as
     * Continue. With no country, the screen view is tagged and the hidden layout is made visible,
     * then faded in over 300 ms.
     */
    private void routeOnStart() {
        String country = AppUser.getInstance().getString("country");
        if (country != null && !"".equals(country)) {
            if (AppUtils.isNavigationAllowed()) {
                launchTabbedActivity(0);
            } else {
                launchStartupActivity();
            }

        } else {
            TagManagerHelper.getInstance().pushScreenView("App - Home");
            welcomeLayout.setVisibility(View.VISIBLE);
            showSection(R.id.lytWelcomeOptions);
            ViewAnimator.getInstance().fadeIn(300L, welcomeLayout);
        }
    }

    /**
     * Must run after bindViews has assigned the fields, or each setTypeface call throws
     * NullPointerException; bindViews calls it as its last step.
     */
    public void applyTypefaces() {
        welcomeText.setTypeface(FontManager.getInstance().italic);
        selectStoreText.setTypeface(FontManager.getInstance().regular);
        changeLocationText.setTypeface(FontManager.getInstance().italic);
        continueText.setTypeface(FontManager.getInstance().italic);
        countryUkText.setTypeface(FontManager.getInstance().italic);
        countryFranceText.setTypeface(FontManager.getInstance().italic);
        countryAustraliaText.setTypeface(FontManager.getInstance().italic);
        countryNzText.setTypeface(FontManager.getInstance().italic);
        countryUsText.setTypeface(FontManager.getInstance().italic);
        countrySpainText.setTypeface(FontManager.getInstance().italic);
        countryItalyText.setTypeface(FontManager.getInstance().italic);
        countryChinaText.setTypeface(FontManager.getInstance().italic);
        countryJapanText.setTypeface(FontManager.getInstance().italic);
        countryGermanyText.setTypeface(FontManager.getInstance().italic);
        countrySwedenText.setTypeface(FontManager.getInstance().italic);
        countryNetherlandsText.setTypeface(FontManager.getInstance().italic);
    }

    public void bindViews() {
        appRedirectText = (TextView) findViewById(R.id.welcome_tvAppRedirectActive);
        // The test server label is hidden only when testServerUrl equals the empty string; any
        // other value, null included, takes the first branch and is shown.
        if (!"".equals(AppUtils.testServerUrl)) {
            appRedirectText.setText(AppUtils.testServerUrl);
            appRedirectText.setTypeface(FontManager.getInstance().regular);
            appRedirectText.setVisibility(View.VISIBLE);
        } else {
            appRedirectText.setVisibility(View.GONE);
        }

        // These lookups resolve against the welcome_activity layout, so they are valid only after
        // setContentView in onCreate.
        welcomeLayout = (LinearLayout) findViewById(R.id.welcomeActivity);
        welcomeText = (TextView) findViewById(R.id.welcome_tvWelcome);
        optionsLayout = (LinearLayout) findViewById(R.id.lytWelcomeOptions);
        countrySelector = (ScrollView) findViewById(R.id.lytCountrySelector);
        countryImage = (ImageView) findViewById(R.id.welcome_ivCountry);
        selectStoreText = (TextView) findViewById(R.id.welcome_tvSelectStore);
        changeLocationText = (TextView) findViewById(R.id.welcome_tvChangeLocation);
        continueText = (TextView) findViewById(R.id.welcome_tvContinue);
        countryUkText = (TextView) findViewById(R.id.welcome_tvCountryUK);
        countryFranceText = (TextView) findViewById(R.id.welcome_tvCountryFrance);
        countryAustraliaText = (TextView) findViewById(R.id.welcome_tvCountryAustralia);
        countryNzText = (TextView) findViewById(R.id.welcome_tvCountryNewZealand);
        countryUsText = (TextView) findViewById(R.id.welcome_tvCountryUS);
        countrySpainText = (TextView) findViewById(R.id.welcome_tvCountryES);
        countryItalyText = (TextView) findViewById(R.id.welcome_tvCountryIT);
        countryChinaText = (TextView) findViewById(R.id.welcome_tvCountryCN);
        countryJapanText = (TextView) findViewById(R.id.welcome_tvCountryJP);
        countryGermanyText = (TextView) findViewById(R.id.welcome_tvCountryDE);
        countrySwedenText = (TextView) findViewById(R.id.welcome_tvCountrySE);
        countryNetherlandsText = (TextView) findViewById(R.id.welcome_tvCountryNL);

        applyTypefaces();
    }

    public void closeWelcome() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the country selector is open, Back returns to the options panel instead of
        // leaving, and no back event is tagged.
        if (countrySelector.getVisibility() == View.VISIBLE) {
            showSection(R.id.lytWelcomeOptions);
            return;
        }

        TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_general), "generalBack");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Continue marks the session signed in before navigating. Change location opens the
        // country selector. Each of the twelve country rows calls selectCountry with the tapped
        // view. Any other id is ignored.
        int id = v.getId();

        switch (id) {
            case R.id.welcome_lytContinue:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_welcome), "welcomeContinue");
                AppSession.getInstance().setSignedIn(true);
                if (AppUtils.isNavigationAllowed()) {
                    launchTabbedActivity(0);
                } else {
                    launchStartupActivity();
                }
                break;

            case R.id.welcome_lytChangeLocation:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_welcome), "changeLocation");
                showSection(R.id.lytCountrySelector);
                break;

            case R.id.welcome_lytCountryUK:
            case R.id.welcome_lytCountryFrance:
            case R.id.welcome_lytCountryAustralia:
            case R.id.welcome_lytCountryNewZealand:
            case R.id.welcome_lytCountryUS:
            case R.id.welcome_lytCountryES:
            case R.id.welcome_lytCountryIT:
            case R.id.welcome_lytCountryCN:
            case R.id.welcome_lytCountryJP:
            case R.id.welcome_lytCountryDE:
            case R.id.welcome_lytCountrySE:
            case R.id.welcome_lytCountryNL: {
                selectCountry(v);
                break;
            }
        }
    }

    /**
     * Sets startupDone first, so a later onRestart will not post it again. showLocaleDefaults runs
     * after routeOnStart whichever way routing went.
     */
    private Runnable startupRunnable = new Runnable() {

        @Override
        public void run() {
            startupDone = true;
            routeOnStart();
            showLocaleDefaults();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; otherwise it
        // throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome_activity);

        instance = this;

        bindViews();
        // INVISIBLE keeps the layout's space but hides it until routeOnStart fades it in or
        // navigates away.
        welcomeLayout.setVisibility(View.INVISIBLE);

        Localytics.registerPush();

        // Routing waits 1000 ms after creation.
        handler.postDelayed(startupRunnable, 1000);
    }

    @Override
    protected void onStop() {
        // Cancels a pending startup so no routing happens while the activity is stopped; onRestart
        // posts it again with a new one-second delay if it never ran.
        handler.removeCallbacks(startupRunnable);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!startupDone) {
            handler.postDelayed(startupRunnable, 1000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents delivered to this activity are forwarded to Localytics along with the
        // activity.
        Localytics.onNewIntent(this, intent);
    }

}
