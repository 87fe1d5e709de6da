/*
 * Static helpers used across the app's screens: unit and type conversions, form-field validation
 * and error styling, two-option choice controls, toasts, permission and network checks, and a
 * table of country-dependent values. Most country lookups read the stored "country" value from
 * AppUser, compare it in a fixed order with string resources, and fall back to the UK entry when
 * nothing matches. URL building runs buildUrl, then localizeUrl, then addAppParams; localizeUrl in
 * turn calls getDomainForCountry, replaceSportPlaceholder, replaceHostWithStore and
 * replaceHostProtocol in that order. The class keeps a few static fields: flags for refresh and
 * navigation, and a test-server URL read once when the class is initialised. Initialising the
 * class reads the application context, so ApplicationContextProvider must already hold one.
 */
package uk.co.evbenia.hybrid.application.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

/**
 * Every member is static, so flags such as refreshEnabled are shared by all callers in the
 * process.
 */
public class AppUtils
{
    /**
     * Tag passed to Logger when reading package info fails in getAppVersionName or
     * getAppVersionCode.
     */
    private static String logTag = "AppUtils";

    /**
     * Built during class initialisation from the app_name resource with a leading dot, so the
     * first use of AppUtils needs the application context to be available already.
     */
    public static String appNameSuffix = "." + ApplicationContextProvider.getAppContext().getString(R.string.app_name);
    public static String tempSuffix = ".Temp";
    /**
     * Marker that localizeUrl looks for and replaceSportPlaceholder swaps for a country-dependent
     * word; String.replace treats it literally, so the square brackets need no escaping.
     */
    public static String sportPlaceholder = "[SPORTPLACEHOLDER]";

    /**
     * Shared by setRefreshEnabled and isRefreshEnabled; starts true and changes only through the
     * setter.
     */
    private static boolean refreshEnabled = true;
    /**
     * Returned by isNavigationAllowed when the stored email does not force classic navigation.
     */
    private static boolean navigationEnabled = true;
    private static boolean debugEnabled = false;

    /**
     * Read once, when the class is initialised, from the stored "test_server_url" value.
     * localizeUrl and replaceHostProtocol use this cached copy, so a value stored later is not
     * seen by them unless this public field is reassigned.
     */
    public static String testServerUrl = AppUtils.getTestServerUrl();

    ///////////////////////////////////////////////////////////////////////////////////////////
    /////////// SMALL UTILITY FUNCTIONS ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static int metersToMiles(float distanceInMeters)
    {
        // Divides by 1609.344 metres per mile and rounds to the nearest whole mile. For example,
        // 5000 m gives 3.107, which rounds to 3, and anything under 804.672 m gives 0.
        double distance_km = distanceInMeters / 1609.344;
        double distance_miles = Math.round(distance_km);
        return (int) distance_miles;
    }

    // Converting dp to pixel
    public static int dpToPixels(int dp)
    {
        // Uses the system-wide display metrics rather than an activity's, and the cast truncates:
        // 10 dp at density 2.75 gives 27.5, returned as 27.
        Resources r = Resources.getSystem();
        return (int) (dp * r.getDisplayMetrics().density);
    }

    public static Location toLocation(LatLng from)
    {
        // The provider name is left empty and only latitude and longitude are copied, so accuracy,
        // time and altitude stay at their defaults.
        Location to = new Location("");
        to.setLatitude(from.latitude);
        to.setLongitude(from.longitude);
        return to;
    }

    public static LatLng toLatLng(Location from)
    {
        // Only the coordinates carry over; anything else held by the Location is dropped.
        LatLng to = new LatLng(from.getLatitude(), from.getLongitude());
        return to;
    }

    public static String formatCurrency(double value)
    {
        // Formatting is fixed to the en-GB locale whatever the device or stored country, so 12.5
        // becomes "£12.50"; getCurrencyCode is not consulted.
        Locale locale = new Locale("en", "GB");
        NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
        return formatter.format(value);
    }

    public static String formatAddress(Address address)
    {
        String s = "";

        // Address line indices run from 0 up to and including getMaxAddressLineIndex, which is -1
        // when the address has no lines, leaving the result empty.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
        {
            // The separator is added only once something has been appended, so lines "1 High St"
            // and "Town" give "1 High St, Town". If the first line is empty, the second line gets
            // no leading comma.
            if (!"".equals(s))
                s += ", ";

            s += address.getAddressLine(i);
        }

        return s;
    }

    public static String getFilePathFromUri(Uri contentUri)
    {
        String retval = null;

        // Asks the media provider for the single DATA column, which holds the file path of a media
        // row.
        String[] proj = { MediaStore.Images.Media.DATA };
        ContentResolver resolver = ApplicationContextProvider.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(contentUri, proj, null, null, null);
        // The query can return null, and the method then reports no path.
        if (cursor == null)
            return null;

        try
        {
            // Only the first row is read; an empty result leaves retval null.
            if (cursor.moveToFirst())
            {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                retval = cursor.getString(column_index);
            }
        }
        finally
        {
            // Closing in finally releases the cursor even when getColumnIndexOrThrow throws
            // because the column is missing.
            cursor.close();
        }
        return retval;
    }

    /*
        Get the tag of the currently selected option,
        or the "none" option when neither option is selected
    */
    public static String getSelectedChoice(View v)
    {
        // Both tag strings come from resources and must match tags set on descendants of v. Both
        // tagged views must exist, since isSelected is called on them without a null check.
        Context ctx = ApplicationContextProvider.getAppContext();
        String none = ctx.getString(R.string.str_choice_option_none);
        String positive = ctx.getString(R.string.str_choice_option_positive);
        String negative = ctx.getString(R.string.str_choice_option_negative);

        View positiveView = v.findViewWithTag(positive);
        View negativeView = v.findViewWithTag(negative);

        // Positive is checked first, so if both views are selected the positive tag wins;
        // setChoiceSelected keeps at most one of them selected.
        if (positiveView.isSelected())
            return positive;

        if (negativeView.isSelected())
            return negative;

        return none;
    }

    public static String validateEmailField(EditText etEmail)
    {
        // Input is trimmed first, so a field holding only spaces counts as empty.
        String email = etEmail.getText().toString().trim();
        Context ctx = ApplicationContextProvider.getAppContext();

        // Three kinds of result are possible: an error message, an empty string for an empty field
        // whose id has no message of its own, or null when the address passes isEmailValid.
        if ("".equals(email))
        {
            // The message depends on which form the field belongs to; the claim form fills a
            // generic "required" template with the field's label through String.format.
            switch (etEmail.getId())
            {
                case R.id.claimPersonalDetails_etEmail:
                    return String.format(ctx.getString(R.string.str_err_value_required), ctx.getString(R.string.claimPersonalDetails_tvEmail));

                case R.id.login_etEmail:
                case R.id.userLogin_etEmail:
                    return ctx.getString(R.string.login_etEmail_err_missing);

                default:
                    return "";
            }
        }
        else if (!AppUtils.isEmailValid(email))
            return ctx.getString(R.string.str_error_invalid_email);

        // null means valid; passed as the message to applyFieldError, it clears the field's error.
        return null;
    }

    public static String getSwitchValue(Switch sw)
    {
        // Encodes the checked state as the strings "1" and "0"; getSwitchCompatValue does the same
        // for SwitchCompat.
        return (sw.isChecked()) ? "1" : "0";
    }

    public static String getSwitchCompatValue(SwitchCompat sw)
    {
        return (sw.isChecked()) ? "1" : "0";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /////////// URL UTILITY FUNCTIONS /////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static String buildUrl(String baseUrl, String params)
    {
        // Convert URL to a regional version...
        String localUrl = AppUtils.localizeUrl(baseUrl);

        // Append the app parameters
        String finalUrl = AppUtils.addAppParams(localUrl, params);

        // Localizing comes before appending parameters so that localizeUrl sees the bare URL. Its
        // equality checks against resource URLs would no longer match once a query string was
        // attached.
        return finalUrl;
    }

    /**
     * Returns the value of the first well-formed pair named paramName, or "" when params is null
     * or no pair matches.
     */
    public static String findParamValue(String params, String paramName, String splitFirst, String splitSecond)
    {
        // A null parameter string yields "" rather than null, the same result as a missing name.
        if (params == null)
            return "";

        String[] paramBlock;

        // Both separators are regular expressions to String.split, so characters such as '|' or
        // '.' must be escaped by the caller. Example: params "a=1&b=2", splitFirst "&",
        // splitSecond "=" and paramName "b" give "2".
        paramBlock = params.split(splitFirst);
        for (int i = 0; i < paramBlock.length; i++)
        {
            String[] subBlock = paramBlock[i].split(splitSecond);

            // Only pairs that split into exactly two parts count. "c=1=2" gives three parts and is
            // skipped, and "d=" gives one because split drops trailing empty strings.
            if (subBlock.length == 2)
            {
                String name = subBlock[0];
                String value = subBlock[1];

                // Names match case-sensitively and the first match wins, so a repeated name
                // returns its first value.
                if (name.equals(paramName))
                {
                    return value;
                }
            }
        }

        return "";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /////////// ANIMATION UTILITY FUNCTIONS ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static void startFloatingAnimation(final Context ctx, final View view)
    {
        // The listener restarts the same Animation each time it ends, so the view keeps floating
        // in a loop that has no count of its own.
        final Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.floating);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) { }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationEnd(Animation arg0)
            {
                // view and animation are captured by the anonymous listener, which is why both are
                // declared final.
                view.startAnimation(animation);
            }
        });

        view.startAnimation(animation);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /////////// GENERIC UI FUNCTIONS //////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("NewApi")
    public static void setBackgroundResource(View v, int resourceId)
    {
        // Chooses the setter by API level: before API 16 only setBackgroundDrawable exists, and
        // the NewApi suppression covers the setBackground call that the version check already
        // guards.
        Context context = ApplicationContextProvider.getAppContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            v.setBackgroundDrawable(context.getResources().getDrawable(resourceId));
        }
        else
        {
            v.setBackground(context.getResources().getDrawable(resourceId));
        }
    }

    /**
     * Same API-level split as setBackgroundResource, but takes a ready Drawable;
     * applyInputBackground passes null here to remove a background.
     */
    @SuppressLint("NewApi")
    public static void setBackgroundDrawableCompat(View v, Drawable drawable)
    {
        Context context = ApplicationContextProvider.getAppContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            v.setBackgroundDrawable(drawable);
        }
        else
        {
            v.setBackground(drawable);
        }
    }

    public static void setChoiceSelected(View v, String selected)
    {
        // Selection works by comparing selected with the two tag strings; both tagged views must
        // exist under v.
        Context ctx = ApplicationContextProvider.getAppContext();
        String positiveKey = ctx.getString(R.string.str_choice_option_positive);
        String negativeKey = ctx.getString(R.string.str_choice_option_negative);

        View positiveView = v.findViewWithTag(positiveKey);
        View negativeView = v.findViewWithTag(negativeKey);

        // There are three outcomes. The positive tag selects only the positive view, the negative
        // tag selects only the negative view, and any other value, null included, clears both.
        // Example: the negative tag sets positive false and negative true, then returns before the
        // shared line below.
        if (positiveKey.equals(selected))
        {
            positiveView.setSelected(true);
        }
        else if (negativeKey.equals(selected))
        {
            positiveView.setSelected(false);
            negativeView.setSelected(true);
            return;
        }
        else
        {
            positiveView.setSelected(false);
        }

        // Reached from the positive branch and the fallback branch; the negative branch returns
        // earlier so that its true value is not overwritten.
        negativeView.setSelected(false);
    }

    /* Sets the background of an input view according to its validity and the hosting screen */
    private static void applyInputBackground(View v, boolean isValid)
    {
        // d stays null only for a valid LinearLayout on the legal screen, which clears that view's
        // background.
        Drawable d = null;

        // The style set is picked by the class of the view's Context, so a view's branch applies
        // only when its context is that activity.
        if (v.getContext() instanceof StartupActivity)
        {
            String tag = null;

            if (v.getTag() != null)
                tag = v.getTag().toString();

            // Depending on the layout, apply a different background
            if (v.getTag() != null)
            {
                // The tag marks the field's place in a stacked group; top, middle and bottom each
                // have their own valid and error drawables.
                if ("group_top".equals(tag))
                {
                    if (isValid)
                        d = v.getContext().getResources().getDrawable(R.drawable.d_welcome_edit_text_top);
                    else
                        d = v.getContext().getResources().getDrawable(R.drawable.d_welcome_edit_text_top_error);
                }
                else if ("group_middle".equals(tag))
                {
                    if (isValid)
                        d = v.getContext().getResources().getDrawable(R.drawable.d_welcome_edit_text_centre);
                    else
                        d = v.getContext().getResources().getDrawable(R.drawable.d_welcome_edit_text_centre_error);
                }
                else if ("group_bottom".equals(tag))
                {
                    if (isValid)
                        d = v.getContext().getResources().getDrawable(R.drawable.d_welcome_edit_text_bottom);
                    else
                        d = v.getContext().getResources().getDrawable(R.drawable.d_welcome_edit_text_bottom_error);
                }
                else
                {
                    // Unknown group tags keep their current background
                    return;
                }
            }
            else
            {
                // Untagged fields on this screen use the standalone drawable pair.
                if (isValid)
                    d = v.getContext().getResources().getDrawable(R.drawable.d_welcome_edit_text);
                else
                    d = v.getContext().getResources().getDrawable(R.drawable.d_welcome_edit_text_error);
            }
        }
        else if (v.getContext() instanceof LegalActivity)
        {
            // On the legal screen a LinearLayout gets a background only while it is invalid; when
            // it is valid, d stays null and the call below removes the background.
            if (v instanceof LinearLayout)
            {
                if (isValid)
                    d = null;
                else
                    d = v.getContext().getResources().getDrawable(R.drawable.d_claim_linear_layout_error);
            }
            else
            {
                if (isValid)
                    d = v.getContext().getResources().getDrawable(R.drawable.d_claim_edit_text);
                else
                    d = v.getContext().getResources().getDrawable(R.drawable.d_claim_edit_text_error);
            }
        }
        else if (v.getContext() instanceof TabbedHybridActivity)
        {
            // Every view on this screen, whatever its type or tag, uses the login edit-text pair.
            if (isValid)
                d = v.getContext().getResources().getDrawable(R.drawable.d_edit_text_account_login);
            else
                d = v.getContext().getResources().getDrawable(R.drawable.d_edit_text_account_login_error);
        }
        else
        {
            // Views on any other screen get a flat colour, white when valid and error_red when
            // not, set directly before returning ahead of the Drawable setter below.
            int color = 0x00000000;

            if (isValid)
                color = v.getContext().getResources().getColor(R.color.white);
            else
                color = v.getContext().getResources().getColor(R.color.error_red);

            v.setBackgroundColor(color);
            return;
        }

        // Reached from the three drawable branches; a null d passes through and removes the
        // background.
        AppUtils.setBackgroundDrawableCompat(v, d);
    }

    public static void applyFieldError(View v, boolean isValid, String message)
    {
        Context context = v.getContext();

        // The background changes for every view type; only the error text below is limited to
        // EditText.
        AppUtils.applyInputBackground(v, isValid);

        // Is this field of a type that supports errors?
        if (v instanceof EditText)
        {
            // A null message clears any error icon and popup set earlier; views that are not
            // EditText show no error text at all.
            if (message == null)
                ((EditText)v).setError(null);
            else
                ((EditText)v).setError(message);
        }
    }

    public static void requestFocusInParent(View v)
    {
        // v must have a parent. The parent is asked to give focus to v as both the child and the
        // focused view; a scrolling parent can then bring v into view.
        ViewParent parent = v.getParent();
        parent.requestChildFocus(v, v);
    }

    /**
     * The toast goes through the first non-null activity instance, checked in the order startup,
     * classic, tabbed, so showToast runs on that activity's UI thread. When none exists, the toast
     * is shown on the calling thread.
     */
    public static void showMessage(final String message, boolean postponeIfNotReady)
    {
        // Display toast on the UI thread...
        if (postponeIfNotReady && isReady())
            return;

        if (StartupActivity.getInstance() != null)
        {
            StartupActivity.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showToast(message);
                }
            });
        }
        else if (HybridActivity.getInstance() != null)
        {
            HybridActivity.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showToast(message);
                }
            });
        }
        else if (TabbedHybridActivity.getInstance() != null)
        {
            TabbedHybridActivity.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showToast(message);
                }
            });
        }
        else
        {
            // With no activity instance, Toast.makeText needs a Looper on the calling thread, so
            // this path works only from the main thread or another looper thread.
            showToast(message);
        }
    }

    public static void clearViewAnimation(Context context, View view)
    {
        view.clearAnimation();
    }

    public static void setRefreshEnabled(boolean state)
    {
        refreshEnabled = state;
    }

    public static void refreshChoiceGroup(View v)
    {
        // The cast assumes the parent is a ViewGroup; a view with no parent returns early.
        ViewGroup viewParent = (ViewGroup) v.getParent();
        if (viewParent == null)
            return;

        // The view's own tag becomes the selection, so a child tagged with the positive or
        // negative string selects itself and clears its sibling, while any other tag clears both.
        if (v.getTag() == null)
            return;

        AppUtils.setChoiceSelected(viewParent, v.getTag().toString());
    }

    public static boolean isReady()
    {
        // Fixed to true, so showMessage called with postponeIfNotReady set returns without showing
        // a toast.
        return true;
    }

    public static void showPermissionsDenied(String[] neededPerms)
    {
        // Permission names are listed with Arrays.toString, giving for example
        // "[android.permission.CAMERA]". The message is shown without the postpone check.
        String message = "Please grant this app the following permissions to use this feature: " + Arrays.toString(neededPerms);
        AppUtils.showMessage(message, false);
    }

    public static boolean isNavigationAllowed()
    {
        // A user stored with the "classicnavigation" email keeps the classic navigation
        AppUser appUser = AppUser.getInstance();
        // The stored email acts as a switch: the exact value "classicnavigation" disables
        // navigation whatever navigationEnabled holds.
        String email = appUser.getString("email");
        if ("classicnavigation".equals(email))
            return false;

        return navigationEnabled;
    }

    public static boolean hasPermissions(Context context, String... permissions)
    {
        // Before API 23 permissions are granted at install time, so the loop is skipped and true
        // is returned. A null context, a null array or an empty array also gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                // Stops at the first permission not granted; true requires every listed
                // permission.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isEmailValid(String email)
    {
        // Only checks that both characters appear somewhere, in any order, so "a.b@c" passes and
        // "a@b" fails.
        return email.contains("@") && email.contains(".");
    }

    public static String validatePasswordField(EditText etPassword)
    {
        // Trimmed like the email field, so whitespace-only input counts as missing.
        String strPassword = etPassword.getText().toString().trim();
        Context ctx = ApplicationContextProvider.getAppContext();

        // Only the two login password ids produce a message; an empty password in any other field,
        // and every non-empty password, returns null.
        if ("".equals(strPassword))
        {
            switch (etPassword.getId())
            {
                case R.id.login_etPassword:
                    return ctx.getString(R.string.login_etPassword_err_missing);

                case R.id.userLogin_etPassword:
                    return ctx.getString(R.string.login_etPassword_err_missing);
            }
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /////////// URL UTILITY FUNCTIONS /////////////////////////////////////////////////////////

    /*
        This function allows us to convert a general URL into a country specific URL.
    */
    public static String localizeUrl(String url)
    {
        // The steps run in a fixed order and several return early. The cycle-insurance and
        // buyers-guide cases return a fixed regional URL, URLs without the brand substring return
        // after only the marker step, and the typeahead URL skips the store and test-server steps.
        // Only URLs that pass every check get the domain, sport, store and test-server
        // substitutions, each working on the previous step's output.
        Context context = ApplicationContextProvider.getAppContext();

        // Mark the top level domain placeholder so it can be replaced below
        url = url.replace(".%1$s", ".--TLD--");

        // Australian cycle insurance has its own URL
        if (context.getString(R.string.str_locale_country_iso_code_au).equals(AppUser.getInstance().getString("country"))
                && url.equals(context.getString(R.string.str_url_cycle_insurance)))
            return context.getString(R.string.str_url_cycle_insurance_australia);

        // Do we need to localize buyers guides?
        String buyersGuides = context.getString(R.string.str_url_buyers_guides_generic);
        // Buyers-guide URLs are swapped whole for a per-country resource, defaulting to the UK one
        // for any country not listed. They are returned without the later domain or store steps.
        if (url.equals(buyersGuides))
        {
            AppUser appUser = AppUser.getInstance();
            String storedCountryCode = appUser.getString("country");

            int replaceUrlId = R.string.str_url_buyers_guides_uk;

            if (context.getString(R.string.str_locale_country_iso_code_au).equals(storedCountryCode))
                replaceUrlId = R.string.str_url_buyers_guides_australia;
            else if (context.getString(R.string.str_locale_country_iso_code_fr).equals(storedCountryCode))
                replaceUrlId = R.string.str_url_buyers_guides_france;
            else if (context.getString(R.string.str_locale_country_iso_code_es).equals(storedCountryCode))
                replaceUrlId = R.string.str_url_buyers_guides_spain;
            else if (context.getString(R.string.str_locale_country_iso_code_jp).equals(storedCountryCode))
                replaceUrlId = R.string.str_url_buyers_guides_japan;
            else if (context.getString(R.string.str_locale_country_iso_code_se).equals(storedCountryCode))
                replaceUrlId = R.string.str_url_buyers_guides_sweden;
            else if (context.getString(R.string.str_locale_country_iso_code_de).equals(storedCountryCode))
                replaceUrlId = R.string.str_url_buyers_guides_germany;

            String replaceUrl = context.getString(replaceUrlId);
            // replace swaps every occurrence, and url equals buyersGuides here, so the result is
            // just the regional URL.
            url = url.replace(buyersGuides, replaceUrl);
            return url;
        }

        // The check is case-sensitive and looks anywhere in the URL, path and query included.
        boolean wiggleUrl = url.contains("wiggle");
        if (!wiggleUrl)
            return url;

        // Saved before any substitution so that the typeahead check below compares against the URL
        // as it arrived at this point, not the localized one.
        String genericUrl = url;

        // Convert domain
        String domain = AppUtils.getDomainForCountry(null);
        // Passing null makes getDomainForCountry use the stored country; URLs without the marker
        // are left unchanged by this replace.
        url = url.replace("--TLD--", domain);

        // Convert sport...
        if (url.contains(sportPlaceholder))
        {
            url = AppUtils.replaceSportPlaceholder(url);
        }

        // Typeahead URLs skip the store and test server conversions
        String typeAheadUrl = context.getString(R.string.str_url_typeahead);
        if (typeAheadUrl.equals(genericUrl))
        {
            return url;
        }

        // Convert store
        url = replaceHostWithStore(url);

        // Point the URL at the test server if the "test_server_url" property is set
        if (!"".equals(testServerUrl))
        {
            // Runs only when testServerUrl, read at class initialisation, is non-empty. The store
            // step has already run, so the host swapped here may be the store host.
            url = replaceHostProtocol(url);
        }

        return url;
    }

    public static String addAppParams(String baseUrl, String screenName)
    {
        /*
            [FINAL URL] ?app=app&appversion=X.Y.Z&appplatform=Android&appcid=XXXXX
        */

        ApplicationContextProvider.getAppContext();

        // Builds the fixed query. For example, version "1.2.3" gives
        // "app=app&appversion=1.2.3&appplatform=Android&appcid=" followed by the client id; a
        // failed version lookup leaves appversion empty.
        String params = "app=app&appversion=" + getAppVersionName() + "&appplatform=Android&appcid="
                + ApplicationContextProvider.getInstance().getClientId();

        // The "?" is always added, so baseUrl must not already carry a query string of its own.
        return baseUrl + "?" + params;
    }

    public static String getTestServerUrl()
    {
        AppUser appUser = AppUser.getInstance();
        // A missing stored value becomes "", which localizeUrl treats as no test server.
        String value = appUser.getString("test_server_url");

        if (value == null)
            value = "";

        return value;
    }

    public static String normalizeCountryCode(String rawCountryCode)
    {
        Context ctx = ApplicationContextProvider.getAppContext();
        String uk = ctx.getString(R.string.str_locale_country_iso_code_uk);
        String us = ctx.getString(R.string.str_locale_country_iso_code_us);
        String fr = ctx.getString(R.string.str_locale_country_iso_code_fr);
        String au = ctx.getString(R.string.str_locale_country_iso_code_au);
        String nz = ctx.getString(R.string.str_locale_country_iso_code_nz);
        String es = ctx.getString(R.string.str_locale_country_iso_code_es);
        String it = ctx.getString(R.string.str_locale_country_iso_code_it);
        String cn = ctx.getString(R.string.str_locale_country_iso_code_cn);
        String jp = ctx.getString(R.string.str_locale_country_iso_code_jp);
        String de = ctx.getString(R.string.str_locale_country_iso_code_de);
        String se = ctx.getString(R.string.str_locale_country_iso_code_se);
        String nl = ctx.getString(R.string.str_locale_country_iso_code_nl);

        // Twelve codes are accepted unchanged. null or anything else, including a known code in a
        // different case, becomes the UK code.
        if (uk.equals(rawCountryCode) || fr.equals(rawCountryCode) || au.equals(rawCountryCode) ||
                nz.equals(rawCountryCode) || us.equals(rawCountryCode) || es.equals(rawCountryCode) ||
                it.equals(rawCountryCode) || cn.equals(rawCountryCode) || jp.equals(rawCountryCode) ||
                de.equals(rawCountryCode) || se.equals(rawCountryCode) || nl.equals(rawCountryCode))
        {
            return rawCountryCode;
        }

        return uk;
    }

    public static int getSlideInAnimation()
    {
        int id = R.anim.activity_right_slide_in;
        return id;
    }

    public static String getDomainForCountry(String countryCode)
    {
        Context context = ApplicationContextProvider.getAppContext();
        // null means use the stored country; a stored value that is missing or matches none of the
        // codes ends in the UK domain.
        if (countryCode == null)
        {
            AppUser appUser = AppUser.getInstance();
            countryCode = appUser.getString("country");
        }

        // Each code resource maps to its domain resource; getCountryForDomain does the reverse
        // lookup from the same resource pairs.
        if (context.getString(R.string.str_locale_country_iso_code_uk).equals(countryCode))
            return context.getString(R.string.str_url_domain_uk);

        else if (context.getString(R.string.str_locale_country_iso_code_us).equals(countryCode))
            return context.getString(R.string.str_url_domain_us);

        else if (context.getString(R.string.str_locale_country_iso_code_fr).equals(countryCode))
            return context.getString(R.string.str_url_domain_fr);

        else if (context.getString(R.string.str_locale_country_iso_code_au).equals(countryCode))
            return context.getString(R.string.str_url_domain_au);

        else if (context.getString(R.string.str_locale_country_iso_code_nz).equals(countryCode))
            return context.getString(R.string.str_url_domain_nz);

        else if (context.getString(R.string.str_locale_country_iso_code_es).equals(countryCode))
            return context.getString(R.string.str_url_domain_es);

        else if (context.getString(R.string.str_locale_country_iso_code_it).equals(countryCode))
            return context.getString(R.string.str_url_domain_it);

        else if (context.getString(R.string.str_locale_country_iso_code_cn).equals(countryCode))
            return context.getString(R.string.str_url_domain_cn);

        else if (context.getString(R.string.str_locale_country_iso_code_jp).equals(countryCode))
            return context.getString(R.string.str_url_domain_jp);

        else if (context.getString(R.string.str_locale_country_iso_code_de).equals(countryCode))
            return context.getString(R.string.str_url_domain_de);

        else if (context.getString(R.string.str_locale_country_iso_code_se).equals(countryCode))
            return context.getString(R.string.str_url_domain_se);

        else if (context.getString(R.string.str_locale_country_iso_code_nl).equals(countryCode))
            return context.getString(R.string.str_url_domain_nl);

        else
            return context.getString(R.string.str_url_domain_uk);
    }

    public static String replaceSportPlaceholder(String url)
    {
        Context context = ApplicationContextProvider.getAppContext();
        AppUser appUser = AppUser.getInstance();
        // The stored country is read on every call, so changes made after the class was
        // initialised are picked up here, unlike testServerUrl.
        String countryCode = appUser.getString("country");

        // Italy and Germany get "sport" in place of the placeholder, all other countries nothing
        String replacement = "";
        // Example: the it or de code turns "[SPORTPLACEHOLDER]" into "sport"; any other code, or
        // none, deletes the placeholder.
        if (context.getString(R.string.str_locale_country_iso_code_it).equals(countryCode)
                || context.getString(R.string.str_locale_country_iso_code_de).equals(countryCode))
            replacement = "sport";

        // Every occurrence of the placeholder is replaced, not just the first.
        url = url.replace(sportPlaceholder, replacement);
        return url;
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationContextProvider.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false; otherwise the result is whether that network reports that
        // it is connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null)
            return false;

        return activeNetworkInfo.isConnected();
    }

    public static String getCountryForDomain(String host)
    {
        // Strips the two host prefixes, leaving the domain suffix to compare with the
        // str_url_domain_* resources. A host with neither prefix is compared whole.
        String serverKey = host.replace("www.wiggle.", "");
        serverKey = serverKey.replace("www.wigglesport.", "");

        Context context = ApplicationContextProvider.getAppContext();

        // Unmatched suffixes map to the UK code, mirroring the UK default in getDomainForCountry.
        if (serverKey.equals(context.getString(R.string.str_url_domain_uk)))
            return context.getString(R.string.str_locale_country_iso_code_uk);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_us)))
            return context.getString(R.string.str_locale_country_iso_code_us);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_fr)))
            return context.getString(R.string.str_locale_country_iso_code_fr);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_au)))
            return context.getString(R.string.str_locale_country_iso_code_au);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_nz)))
            return context.getString(R.string.str_locale_country_iso_code_nz);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_es)))
            return context.getString(R.string.str_locale_country_iso_code_es);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_it)))
            return context.getString(R.string.str_locale_country_iso_code_it);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_cn)))
            return context.getString(R.string.str_locale_country_iso_code_cn);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_jp)))
            return context.getString(R.string.str_locale_country_iso_code_jp);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_de)))
            return context.getString(R.string.str_locale_country_iso_code_de);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_se)))
            return context.getString(R.string.str_locale_country_iso_code_se);

        else if (serverKey.equals(context.getString(R.string.str_url_domain_nl)))
            return context.getString(R.string.str_locale_country_iso_code_nl);

        else
            return context.getString(R.string.str_locale_country_iso_code_uk);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /////////// VARIOUS FUNCTIONS /////////////////////////////////////////////////////////////

    public static void recordRefreshTime()
    {
        // Stamps the current time in the resource-defined pattern and stores it under the
        // preference group and key below. SimpleDateFormat built from a pattern alone uses the
        // device's default locale.
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Context ctx = ApplicationContextProvider.getAppContext();
        String dateTimeFormat = ctx.getString(R.string.str_gui_date_time_format);
        String value = new SimpleDateFormat(dateTimeFormat).format(cal.getTime());

        DataStore.setPreference("LAST_APP_REFRESH", "LAST_REFRESH_TIME", value);
    }

    public static String getAppVersionName()
    {
        String versionName = "";

        Context context = ApplicationContextProvider.getAppContext();
        try
        {
            // Reads this package's own info; flag 0 is enough to get versionName and versionCode.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On failure the error is logged and the default is returned, "" here and 0 in
            // getAppVersionCode, so addAppParams still builds a URL.
            Logger.log(logTag, e.toString(), 21);
        }

        return versionName;
    }

    public static int getAppVersionCode()
    {
        int versionCode = 0;

        Context context = ApplicationContextProvider.getAppContext();
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.log(logTag, e.toString(), 21);
        }

        return versionCode;
    }

    public static boolean isSupportedDomain(String host)
    {
        if ("www.evbenia.co.uk".equals(host)) return true;
        else if ("www.wiggle.com".equals(host)) return true;
        else if ("www.wiggle.com.au".equals(host)) return true;
        else if ("www.wiggle.co.nz".equals(host)) return true;
        else if ("www.wiggle.cn".equals(host)) return true;
        else if ("www.wiggle.es".equals(host)) return true;
        else if ("www.wiggle.jp".equals(host)) return true;
        else if ("www.wiggle.fr".equals(host)) return true;
        else if ("www.wiggle.ru".equals(host)) return true;
        else if ("www.wiggle.nl".equals(host)) return true;
        else if ("www.wigglesport.de".equals(host)) return true;
        else if ("www.wigglesport.it".equals(host)) return true;
        else if ("www.wiggle.se".equals(host)) return true;

        return false;
    }

    public static String getLanguageForDomain(String domain)
    {
        // Maps each host accepted by isSupportedDomain to a two-letter code; unknown or null hosts
        // give "en".
        if ("www.evbenia.co.uk".equals(domain)) return "en";
        else if ("www.wiggle.com".equals(domain)) return "us";
        else if ("www.wiggle.com.au".equals(domain)) return "au";
        else if ("www.wiggle.co.nz".equals(domain)) return "nz";
        else if ("www.wiggle.cn".equals(domain)) return "zh";
        else if ("www.wiggle.es".equals(domain)) return "es";
        else if ("www.wiggle.jp".equals(domain)) return "ja";
        else if ("www.wiggle.fr".equals(domain)) return "fr";
        else if ("www.wiggle.ru".equals(domain)) return "ru";
        else if ("www.wiggle.nl".equals(domain)) return "nl";
        else if ("www.wigglesport.de".equals(domain)) return "de";
        else if ("www.wigglesport.it".equals(domain)) return "it";
        else if ("www.wiggle.se".equals(domain)) return "sv";
        else return "en";
    }

    public static Drawable getCountryFlag()
    {
        AppUser appUser = AppUser.getInstance();
        String countryCode = appUser.getString("country");
        Context context = ApplicationContextProvider.getAppContext();

        // Flag drawable for the stored country; a missing or unknown country shows the GB flag,
        // matching the other UK fallbacks.
        if (context.getString(R.string.str_locale_country_iso_code_uk).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_gb);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_us).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_us);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_fr).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_fr);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_au).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_au);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_nz).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_nz);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_es).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_es);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_it).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_it);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_cn).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_cn);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_jp).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_jp);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_de).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_de);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_se).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_se);
        }
        else if (context.getString(R.string.str_locale_country_iso_code_nl).equals(countryCode))
        {
            return context.getResources().getDrawable(R.drawable.flag_nl);
        }
        else
        {
            return context.getResources().getDrawable(R.drawable.flag_gb);
        }
    }

    public static String getStoreName(String domain)
    {
        Context ctx = ApplicationContextProvider.getAppContext();
        // The UK store name is the starting value, so an unmatched or null domain returns it.
        String storeName = ctx.getString(R.string.str_wiggle_store_uk);

        if ("www.evbenia.co.uk".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_uk);
        else if ("www.wiggle.com".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_us);
        else if ("www.wiggle.com.au".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_au);
        else if ("www.wiggle.co.nz".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_nz);
        else if ("www.wiggle.cn".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_cn);
        else if ("www.wiggle.es".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_es);
        else if ("www.wiggle.jp".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_jp);
        else if ("www.wiggle.fr".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_fr);
        else if ("www.wiggle.ru".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_ru);
        else if ("www.wiggle.nl".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_nl);
        else if ("www.wigglesport.de".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_de);
        else if ("www.wigglesport.it".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_it);
        else if ("www.wiggle.se".equals(domain)) storeName = ctx.getString(R.string.str_wiggle_store_se);

        return storeName;
    }

    public static boolean isCoreDomain(String domain)
    {
        // Same exact-match list as isSupportedDomain except the host ending in .ru, which is
        // therefore supported but not core.
        if ("www.evbenia.co.uk".equals(domain)) return true;
        else if ("www.wiggle.com".equals(domain)) return true;
        else if ("www.wiggle.com.au".equals(domain)) return true;
        else if ("www.wiggle.co.nz".equals(domain)) return true;
        else if ("www.wiggle.fr".equals(domain)) return true;
        else if ("www.wiggle.es".equals(domain)) return true;
        else if ("www.wigglesport.it".equals(domain)) return true;
        else if ("www.wiggle.cn".equals(domain)) return true;
        else if ("www.wiggle.jp".equals(domain)) return true;
        else if ("www.wigglesport.de".equals(domain)) return true;
        else if ("www.wiggle.se".equals(domain)) return true;
        else if ("www.wiggle.nl".equals(domain)) return true;

        return false;
    }

    public static String getCountryId(String countryCode)
    {
        Context context = ApplicationContextProvider.getAppContext();
        // null means use the stored country.
        if (countryCode == null)
        {
            AppUser appUser = AppUser.getInstance();
            countryCode = appUser.getString("country");
        }

        // Returns fixed numeric IDs as strings; unmatched codes give "1", the value for the UK
        // code.
        if (context.getString(R.string.str_locale_country_iso_code_uk).equals(countryCode))
            return "1";

        else if (context.getString(R.string.str_locale_country_iso_code_us).equals(countryCode))
            return "18";

        else if (context.getString(R.string.str_locale_country_iso_code_fr).equals(countryCode))
            return "11";

        else if (context.getString(R.string.str_locale_country_iso_code_au).equals(countryCode))
            return "27";

        else if (context.getString(R.string.str_locale_country_iso_code_nz).equals(countryCode))
            return "35";

        else if (context.getString(R.string.str_locale_country_iso_code_es).equals(countryCode))
            return "13";

        else if (context.getString(R.string.str_locale_country_iso_code_it).equals(countryCode))
            return "10";

        else if (context.getString(R.string.str_locale_country_iso_code_cn).equals(countryCode))
            return "31";

        else if (context.getString(R.string.str_locale_country_iso_code_jp).equals(countryCode))
            return "33";

        else if (context.getString(R.string.str_locale_country_iso_code_de).equals(countryCode))
            return "9";

        else if (context.getString(R.string.str_locale_country_iso_code_se).equals(countryCode))
            return "14";

        else if (context.getString(R.string.str_locale_country_iso_code_nl).equals(countryCode))
            return "5";

        else
            return "1";
    }

    public static String getCountryName()
    {
        AppUser appUser = AppUser.getInstance();
        String countryCode = appUser.getString("country");
        Context context = ApplicationContextProvider.getAppContext();

        // Display name for the stored country, falling back to the UK name.
        if (context.getString(R.string.str_locale_country_iso_code_uk).equals(countryCode))
            return context.getString(R.string.str_country_name_UK);

        else if (context.getString(R.string.str_locale_country_iso_code_us).equals(countryCode))
            return context.getString(R.string.str_country_name_US);

        else if (context.getString(R.string.str_locale_country_iso_code_fr).equals(countryCode))
            return context.getString(R.string.str_country_name_France);

        else if (context.getString(R.string.str_locale_country_iso_code_au).equals(countryCode))
            return context.getString(R.string.str_country_name_Australia);

        else if (context.getString(R.string.str_locale_country_iso_code_nz).equals(countryCode))
            return context.getString(R.string.str_country_name_NewZealand);

        else if (context.getString(R.string.str_locale_country_iso_code_es).equals(countryCode))
            return context.getString(R.string.str_country_name_ES);

        else if (context.getString(R.string.str_locale_country_iso_code_it).equals(countryCode))
            return context.getString(R.string.str_country_name_IT);

        else if (context.getString(R.string.str_locale_country_iso_code_cn).equals(countryCode))
            return context.getString(R.string.str_country_name_CN);

        else if (context.getString(R.string.str_locale_country_iso_code_jp).equals(countryCode))
            return context.getString(R.string.str_country_name_JP);

        else if (context.getString(R.string.str_locale_country_iso_code_de).equals(countryCode))
            return context.getString(R.string.str_country_name_DE);

        else if (context.getString(R.string.str_locale_country_iso_code_se).equals(countryCode))
            return context.getString(R.string.str_country_name_SE);

        else if (context.getString(R.string.str_locale_country_iso_code_nl).equals(countryCode))
            return context.getString(R.string.str_country_name_NL);

        else
            return context.getString(R.string.str_country_name_UK);
    }

    public static String getCurrencyCode(String countryCode)
    {
        Context context = ApplicationContextProvider.getAppContext();
        // null means use the stored country.
        if (countryCode == null)
        {
            AppUser appUser = AppUser.getInstance();
            countryCode = appUser.getString("country");
        }

        // The fr, es, it, de and nl codes all give "EUR". This table is separate from
        // formatCurrency, which always formats in pounds.
        if (context.getString(R.string.str_locale_country_iso_code_uk).equals(countryCode))
            return "GBP";

        else if (context.getString(R.string.str_locale_country_iso_code_us).equals(countryCode))
            return "USD";

        else if (context.getString(R.string.str_locale_country_iso_code_fr).equals(countryCode))
            return "EUR";

        else if (context.getString(R.string.str_locale_country_iso_code_au).equals(countryCode))
            return "AUD";

        else if (context.getString(R.string.str_locale_country_iso_code_nz).equals(countryCode))
            return "NZD";

        else if (context.getString(R.string.str_locale_country_iso_code_es).equals(countryCode))
            return "EUR";

        else if (context.getString(R.string.str_locale_country_iso_code_it).equals(countryCode))
            return "EUR";

        else if (context.getString(R.string.str_locale_country_iso_code_cn).equals(countryCode))
            return "CNY";

        else if (context.getString(R.string.str_locale_country_iso_code_jp).equals(countryCode))
            return "JPY";

        else if (context.getString(R.string.str_locale_country_iso_code_de).equals(countryCode))
            return "EUR";

        else if (context.getString(R.string.str_locale_country_iso_code_se).equals(countryCode))
            return "SEK";

        else if (context.getString(R.string.str_locale_country_iso_code_nl).equals(countryCode))
            return "EUR";

        else
            return "GBP";
    }

    public static boolean isDemoMode()
    {
        return false;
    }

    // Search result rows always show their images.
    public static boolean shouldHideImages()
    {
        return false;
    }

    public static boolean isRefreshEnabled()
    {
        return refreshEnabled;
    }

    private static String replaceHostWithStore(String url)
    {
        AppUser appUser = AppUser.getInstance();
        // Replacement happens only for a non-empty stored "store" value; otherwise the URL is
        // returned as passed in.
        String store = appUser.getString("store");

        if (store != null && ! "".equals(store))
        {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if (host != null && host.startsWith("www."))
                url = url.replace(host, store);
        }

        return url;
    }

    /**
     * Private and called only from localizeUrl, after checking that testServerUrl is non-empty.
     */
    private static String replaceHostProtocol(String url)
    {
        try
        {
            URL theUrl = new URL(url);

            String host = theUrl.getHost();
            String protocol = theUrl.getProtocol();
            String prefix = protocol + "://" + host;

            String newBase = testServerUrl;
            String testUrlProtocol = new URL(newBase).getProtocol();

            if (! testUrlProtocol.equals(protocol))
                newBase = newBase.replace(testUrlProtocol, protocol);

            // A port in the original URL is not part of prefix, so it stays after the new base.
            url = url.replace(prefix, newBase);
        }
        catch (Exception e)
        {
            // Swallow.
        }

        // If either URL fails to parse, url is returned unchanged, because it is reassigned only
        // after both parses succeed.
        return url;
    }

    private static void showToast(String message)
    {
        Context ctx = ApplicationContextProvider.getAppContext();
        // Uses the application context and a short duration; the calling thread must have a
        // Looper, which showMessage arranges when an activity instance exists.
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The prefix check is case-sensitive. Example: manufacturer "maker" with model "maker m1"
        // gives "Maker M1", while model "m1" gives "Maker m1", with the model left as it was.
        if (model.startsWith(manufacturer))
        {
            return capitalizeWords(model);
        }
        else
        {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Private; used by getDeviceName to capitalise the manufacturer or model.
     */
    private static String capitalizeWords(String str)
    {
        // Null or empty input is returned as given.
        if (TextUtils.isEmpty(str))
        {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";

        for (char c : arr)
        {
            // The flag is set at the start and after each whitespace character, and only a letter
            // clears it, so a leading non-letter keeps it set: "1st item" becomes "1St Item".
            if (capitalizeNext && Character.isLetter(c))
            {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            }
            else if (Character.isWhitespace(c))
            {
                capitalizeNext = true;
            }

            phrase += c;
        }

        return phrase;
    }

    public static int getDrawableIdForName(String filePath)
    {
        // A null name falls back to the launcher icon, but a name that matches no drawable yields
        // 0 from getIdentifier instead.
        if (filePath == null)
            return R.mipmap.ic_launcher;

        String value = filePath.toLowerCase();
        Context context = ApplicationContextProvider.getAppContext();
        int dotIndex = value.lastIndexOf('.');
        if (dotIndex >= 0)
        {
            // Lowercases the name and drops only the last extension, so "Flag_GB.png" looks up
            // "flag_gb" and "a.b.png" looks up "a.b".
            value = value.substring(0, dotIndex);
        }

        int imageResource = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
        return imageResource;
    }

    public static boolean isPdfUrl(String url)
    {
        // Google Docs viewer URLs are not treated as PDFs
        if (url.startsWith("https://docs.google.com/viewer?url="))
            return false;

        // Any other URL pointing at a ".pdf" file is
        boolean isPdf = url.endsWith(".pdf") ||
                url.contains(".pdf?");
        // Matching is case-sensitive, so "file.PDF" is not treated as a PDF; because the viewer
        // check runs first, a viewer URL wrapping a ".pdf" link returns false.
        return isPdf;
    }

    public static String reverseString(String s)
    {

        // StringBuilder.reverse keeps surrogate pairs together, so "abc" gives "cba" and
        // supplementary characters stay intact; a null argument throws.
        return new StringBuilder(s).reverse().toString();
    }
}
