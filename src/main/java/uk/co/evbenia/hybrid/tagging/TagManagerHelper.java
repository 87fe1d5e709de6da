/*
 * Lazily created singleton that loads a Google Tag Manager container and pushes analytics events
 * into the Tag Manager data layer. initialize starts an asynchronous container load. The load
 * callback stores the holder in ContainerHolderStore and, on success, registers custom macro and
 * tag callbacks, registering them again whenever a refreshed container becomes available. Each
 * push method builds a map with "event", "screenName" and, for a logged-in user, "userId" taken
 * from the CustomerId field, then hands it to pushToDataLayer. Screen names equal to the search
 * page string are dropped, though pushScreenView drops them only when navigation is not allowed.
 */
package uk.co.evbenia.hybrid.tagging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.utils.AppUtils;

public class TagManagerHelper {

    /**
     * Created by the first getInstance call and reused for every later call.
     */
    private static TagManagerHelper instance = null;

    private TagManagerHelper() {
    }

    public static TagManagerHelper getInstance() {
        if(instance == null) {
            instance = new TagManagerHelper();
        }
        return instance;
    }

    /**
     * While AppUtils.isReady() is false, the local dispatch period is set to 0 and queued hits are
     * dispatched at once, so hits go out immediately rather than waiting for a periodic dispatch.
     * The data layer always comes from the application-context TagManager, whatever context
     * initialize received.
     */
    private  void pushToDataLayer(Map<String, Object> map) {
        if (!AppUtils.isReady()) {
            GoogleAnalytics.getInstance(ApplicationContextProvider.getAppContext())
                    .setLocalDispatchPeriod(0);
            GoogleAnalytics.getInstance(ApplicationContextProvider.getAppContext()).dispatchLocalHits();
        }
        DataLayer dl = TagManager.getInstance(ApplicationContextProvider.getAppContext()).getDataLayer();
        dl.push(map);
    }

    private void loadContainer(Context context) {
        final Context finalContext = context;
        TagManager tagManager = TagManager.getInstance(context);
        tagManager.setVerboseLoggingEnabled(false);

        // The raw resource is the bundled default container; the call prefers a saved or
        // network-loaded container over it when one exists.
        PendingResult<ContainerHolder> pending =
                tagManager.loadContainerPreferNonDefault("GTM-XXXXXX", R.raw.gtm_nbdhg2);

        ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is stored before its status is checked, so a failed load still
                // replaces the stored holder.
                ContainerHolderStore.setContainerHolder(containerHolder);

                Container container = containerHolder.getContainer();
                // On failure, no callbacks are registered; the error dialog appears only while the
                // app is not yet ready.
                if (!containerHolder.getStatus().isSuccess()) {
                    if (!AppUtils.isReady()) {
                        showErrorDialog(finalContext);
                    }
                    return;
                }

                ContainerHolderStore.setContainerHolder(containerHolder);
                // Registers the macros and tag on the container just loaded; the listener set
                // below repeats this for each refreshed container.
                ContainerAvailableHandler.registerCallbacks(container);

                containerHolder.setContainerAvailableListener(new ContainerAvailableHandler());
                Logger.log("AppTagManager", "Google Tag Manager successfully loaded", 6);
            }
        };
        // If the load has not finished within 2000 ms, the callback receives a holder with a
        // non-success status and takes the failure branch.
        pending.setResultCallback(callback, 2000, TimeUnit.MILLISECONDS);
    }

    private void showErrorDialog(Context context) {
        // Built on the application context, not on the context passed in; the OK button's empty
        // listener means a click only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(ApplicationContextProvider.getAppContext()).create();

        dialog.setTitle("Error");
        dialog.setMessage("Google Tag Manager error");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Returns as soon as the load is started; the container callbacks are registered later, from
     * the result callback.
     */
    public void initialize(Context context) {
        loadContainer(context);
    }

    public void pushScreenView(String screenName) {
        // The search screen is filtered out only when navigation is not allowed; for example, with
        // navigation allowed, a view of the search page is still pushed.
        if (!AppUtils.isNavigationAllowed()) {
            if (ApplicationContextProvider.getAppContext().getString(R.string.str_gtm_page_name_search).equals(screenName))
                return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("event", "openScreen");
        map.put("screenName", screenName);

        if (AppUser.getInstance().isLoggedIn()) {
            map.put("userId", AppUser.getInstance().getField("CustomerId"));
        }

        pushToDataLayer(map);
    }

    public void pushScreenEvent(String screenName, String eventName) {
        // Unlike pushScreenView, the search-screen check here applies whatever
        // AppUtils.isNavigationAllowed() returns.
        AppUtils.isNavigationAllowed();
        if (ApplicationContextProvider.getAppContext().getString(R.string.str_gtm_page_name_search).equals(screenName))
            return;

        Map<String, Object> map = new HashMap<>();
        map.put("event", eventName);
        map.put("screenName", screenName);

        if (AppUser.getInstance().isLoggedIn()) {
            map.put("userId", AppUser.getInstance().getField("CustomerId"));
        }

        pushToDataLayer(map);
    }

    /**
     * Pushes with no screen-name filtering; all four values are put as given, including nulls.
     */
    public void pushActionEvent(String event, String screenName, String actionElement, String labelElement) {

        Map<String, Object> map = new HashMap<>();

        map.put("event", event);
        map.put("screenName", screenName);
        map.put("actionElement", actionElement);
        map.put("labelElement", labelElement);

        if (AppUser.getInstance().isLoggedIn()) {
            map.put("userId", AppUser.getInstance().getField("CustomerId"));
        }

        pushToDataLayer(map);
    }

    /**
     * Writes into the caller's own map, overwriting any existing "event", "screenName" or "userId"
     * entries, and pushes that same map.
     */
    public void pushEventWithMap(String screenName, String event, Map<String, Object> map) {
        AppUtils.isNavigationAllowed();
        if (ApplicationContextProvider.getAppContext().getString(R.string.str_gtm_page_name_search).equals(screenName))
            return;

        map.put("event", event);
        map.put("screenName", screenName);

        if (AppUser.getInstance().isLoggedIn()) {
            map.put("userId", AppUser.getInstance().getField("CustomerId"));
        }

        pushToDataLayer(map);
    }

    /**
     * Listener attached to the loaded holder so that each newly available container version gets
     * the same macro and tag callbacks.
     */
    private static class ContainerAvailableHandler implements ContainerHolder.ContainerAvailableListener {

        public static void registerCallbacks(Container container) {
            // Register two custom function call macros to the container.
            container.registerFunctionCallMacroCallback("increment", new CustomMacroCallback());
            container.registerFunctionCallMacroCallback("mod", new CustomMacroCallback());
            // Register a custom function call tag to the container.
            container.registerFunctionCallTagCallback("custom_tag", new CustomTagCallback());
        }

        /**
         * Handles situations where container is refreshed.
         */
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            // We should register callbacks for function call macros once we have refreshed this container.
            registerCallbacks(containerHolder.getContainer());
        }
    }

    /**
     * A separate instance is registered for each macro name, and every refresh registers new
     * instances, so the counter starts again from zero after each refresh.
     */
    private static class CustomMacroCallback implements Container.FunctionCallMacroCallback {
        private int counter;

        @Override
        public Object getValue(String name, Map<String, Object> parameters) {
            if ("increment".equals(name)) {
                // Pre-increment, so the first call returns 1, the second 2.
                return ++counter;
            } else if ("mod".equals(name)) {
                // Needs key1 to be a Long and key2 a numeric String; for example, 17 and "5" give
                // 17 % 5 = 2. Other types throw ClassCastException, a non-numeric key2 throws
                // NumberFormatException, and "0" throws ArithmeticException.
                return (Long) parameters.get("key1") % Integer.valueOf((String) parameters.get("key2"));
            } else {
                throw new IllegalArgumentException("Custom macro name: " + name + " is not supported.");
            }
        }
    }

    private static class CustomTagCallback implements Container.FunctionCallTagCallback {

        @Override
        public void execute(String tagName, Map<String, Object> parameters) {
            // The code for firing this custom tag.
            Log.i("CuteAnimals", "Custom function call tag :" + tagName + " is fired.");
        }
    }

}
