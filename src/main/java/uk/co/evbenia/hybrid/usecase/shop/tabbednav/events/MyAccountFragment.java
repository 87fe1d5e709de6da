/*
 * The account home screen inside the tabbed activity. It shows either the logged-out actions or
 * the logged-in options with the user's first name and a new-order count, plus the app version,
 * and hands navigation to TabbedHybridActivity. onAttach requires the host to implement
 * MessageListener, and onCreate requires a CALLING_ACTIVITY argument. onViewCreated binds the
 * views, applies fonts and resets the screen. onStart and onHiddenChanged push the breadcrumb
 * title from the arguments to the host. handleClick receives view ids, logs an analytics event
 * through TagManagerHelper, then opens a tab, shows a screen, logs out or schedules a restart.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

public class MyAccountFragment extends Fragment {
    
	
	/**
	 * Set in onCreate and cleared in onDestroy while it still refers to the destroyed fragment.
	 */
	private static MyAccountFragment _instance;
	
	/**
	 * Filled from the required CALLING_ACTIVITY argument; onCreate throws when that key is absent.
	 */
	String callingActivity = "";
	
	/**
	 * The host context cast in onAttach; the cast fails at attach time if the host lacks
	 * MessageListener.
	 */
	MessageListener closeListener;
	
	
	ScrollView scrollView;
	LinearLayout homeLayout;
	TextView heading;
	TextView usernameText;

	LinearLayout loggedOutLayout;
	ProgressBar loginProgress;
	TextView loginText; 
	TextView registerText;
	
	LinearLayout loggedInLayout;
	TextView trackOrderText;
	TextView orderCounterText;
	TextView detailsText;
	TextView currencyText;
	TextView deliveryText;
	
	TextView helpText;
	TextView contactText;
	
	TextView appFeedbackText;
	LinearLayout appFeedbackLayout;
	
	RelativeLayout logoutButton;
	TextView logoutText;
	
	TextView changeCountryText;
	TextView appVersionText;
	
	
	
	/**
	 * Fragments are re-created by the framework through a public no-argument constructor, so all
	 * input arrives through the arguments bundle instead.
	 */
	public MyAccountFragment() { }
	
	
	
	/* Returns the most recently created instance */
	public static MyAccountFragment getInstance() 
	{
		return _instance;
	}
	
	
	/**
	 * Fixed tag under which callers can register and look up this fragment.
	 */
	public static String getFragmentTag() {
		return "FragmentMyAccount";
	}

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.my_account, container, false);
    }

   
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		setupViews(v);
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	    try {
	    	closeListener = (MessageListener) context;
	    } catch (ClassCastException e) {
	        // Rethrows as an unchecked exception naming the host class, so a wrongly hosted
	        // fragment fails immediately.
	        throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
	    }
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		
		Bundle args = getArguments();
		// getArguments is dereferenced directly, so the fragment must be created with an arguments
		// bundle; a bundle without the key raises IllegalArgumentException listing its contents.
		if (args.containsKey("CALLING_ACTIVITY")) {
			callingActivity = args.getString("CALLING_ACTIVITY");
		} else {
			throw new IllegalArgumentException("The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is "+args);
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only clears the static if it still refers to this fragment, so a newer instance created
		// first is kept.
		if (_instance == this) {
			_instance = null;
		}
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		updateBreadcrumb();
	}
	
	
	/**
	 * Passes the clicked view's id itself to openTab, so the host maps view ids to tabs.
	 */
	private void selectTab(int viewId ) {
		TabbedHybridActivity.getInstance().openTab(viewId);
	}
	
	
	/*
	 * Display the page which is passed in the parameter
	 */
	private void showOnly(View page) {
		// Hides only homeLayout before showing page; passing homeLayout itself hides and then
		// re-shows it, leaving it visible.
		homeLayout.setVisibility(View.GONE);
		page.setVisibility(View.VISIBLE);
	}
	
	
	/*
	 * Initialises all the views in the home screen of  account
	 */
	public void setupViews(View v) {
		bindViews(v);
		applyTypefaces();
	}
	
	
	/**
	 * Ends with resetView, which reads the fields bound above, so it must stay the last step.
	 */
	public void bindViews(View v) {
		scrollView = (ScrollView) v.findViewById(R.id.lytMyAccount);
		homeLayout = (LinearLayout) v.findViewById(R.id.myAccountHome);
		heading = (TextView) v.findViewById(R.id.myAccountHome_tvHeading);
		usernameText = (TextView) v.findViewById(R.id.myAccountHome_tvUsername);
		
		loggedOutLayout = (LinearLayout) v.findViewById(R.id.myAccount_loggedOutActions);
		loginProgress = (ProgressBar) v.findViewById(R.id.myAccount_pbLoginInProgress);
		loginText = (TextView) v.findViewById(R.id.myAccount_tvLogin);
		registerText = (TextView) v.findViewById(R.id.myAccount_tvRegister);
		
		loggedInLayout = (LinearLayout) v.findViewById(R.id.myAccount_loggedInOptions);
		trackOrderText = (TextView) v.findViewById(R.id.myAccount_tvTrackMyOrder);
		orderCounterText = (TextView) v.findViewById(R.id.myAccount_tvOrderCounter);
		detailsText = (TextView) v.findViewById(R.id.myAccount_tvDetails);
		currencyText = (TextView) v.findViewById(R.id.myAccount_tvCurrency);
		deliveryText = (TextView) v.findViewById(R.id.myAccount_tvDeliveryDestination);
		
		helpText = (TextView) v.findViewById(R.id.myAccount_tvHelp);
		contactText = (TextView) v.findViewById(R.id.myAccount_tvContactUs);
		
		appFeedbackText = (TextView) v.findViewById(R.id.myAccount_tvAppFeedback);
		appFeedbackLayout = (LinearLayout) v.findViewById(R.id.myAccount_lytAppFeedback);
		
		logoutButton = (RelativeLayout) v.findViewById(R.id.myAccount_btnLogout);
		logoutText = (TextView) v.findViewById(R.id.myAccount_tvLogout);
		
		changeCountryText = (TextView) v.findViewById(R.id.myAccount_tvChangeCountry);
		appVersionText = (TextView) v.findViewById(R.id.myAccountHome_tvAppVersion);
		// The string resource's placeholder is filled with the app version name, e.g. a format
		// "Version %s" and name 2.1 give "Version 2.1".
		String versionText = String.format(getString(R.string.myAccountHome_tvAppVersion), AppUtils.getAppVersionName());
		appVersionText.setText(versionText);
		
		resetView();
	}
	
	
	/**
	 * Returns to the home layout, refreshes the logged-in or logged-out state and keeps the app
	 * feedback section hidden.
	 */
	public void resetView() {
		showOnly(homeLayout);
		updateLoginState();
		appFeedbackLayout.setVisibility(View.GONE);
	}
	
	
	/*
	 * Logs out the user
	 */
	private void logout() {
		// The preview check runs before the host resets its state, and its result decides
		// afterwards whether a restart is scheduled.
		boolean userResetEmail = resetPreviewAccount();
		TabbedHybridActivity.getInstance().resetAfterLogout();
		updateLoginState();
		if (userResetEmail) {
			TabbedHybridActivity.getInstance().scheduleRestart();
		}
	}
	
	
	/*
	 * Clears the stored email of the preview account
	 */
	private boolean resetPreviewAccount() {
		String email = AppUser.getInstance().getString("email");
		// Comparing from the literal side yields false for a null email instead of throwing.
		if ("contentfulpreview".equals(email)) {
			AppUser.getInstance().setString("email", "");
			// The cleared email is saved to preferences straight away, so the restart scheduled by
			// logout starts without it.
			AppUser.getInstance().saveToPrefs();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Toggles the logged-in and logged-out groups as a pair, hiding the username and counter when
	 * logged out, then scrolls back to the top.
	 */
	public void updateLoginState() {
		boolean loggedIn = AppUser.getInstance().isLoggedIn();
		if (loggedIn) { 
			logoutButton.setVisibility(View.VISIBLE);
			loggedInLayout.setVisibility(View.VISIBLE);
			loggedOutLayout.setVisibility(View.GONE);
			heading.setVisibility(View.GONE);
			showUsername();
			updateOrderCount();
		} else {
			logoutButton.setVisibility(View.GONE);
			loggedInLayout.setVisibility(View.GONE);
			loggedOutLayout.setVisibility(View.VISIBLE);
			heading.setVisibility(View.VISIBLE);
			usernameText.setVisibility(View.GONE);
			orderCounterText.setVisibility(View.GONE);
		}
		scrollToTop();
	}
	
	
	public void updateOrderCount() {
		// Counts the new orders; at 0 the counter is hidden rather than showing "0", while the
		// host badge is refreshed in either case.
		int numberOfOrders = OrdersManager.getInstance().getNewOrders().size();
		if (numberOfOrders>0) {
			orderCounterText.setText(String.valueOf(numberOfOrders));
			orderCounterText.setVisibility(View.VISIBLE);
		} else {
			orderCounterText.setVisibility(View.GONE);
		}
		TabbedHybridActivity.getInstance().updateAccountBadge(); // something has changed, so we need to update the notifier
	}
	
	
	/*
	 * Retrieves the user's name and personalises the page
	 */
	private void showUsername() {
		// Inserts the stored first name into the resource format; if that value is null,
		// String.format renders it as the text null.
		String format = getString(R.string.myAccountHome_tvUsername);
		String fname = AppUser.getInstance().getString("FirstName");
		usernameText.setText(String.format(format, fname));
		usernameText.setVisibility(View.VISIBLE);
	}
	
	
	/*
	 * Opens the app feedback page
	 */
	private void openFeedback() {
		TabbedHybridActivity.getInstance().openExternalUrl(getString(R.string.str_url_app_feedback));
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Runs only when the fragment becomes visible, matching the onStart update for show and
		// hide transactions.
		if (!hidden) {
			updateBreadcrumb();
		}
	}
	
	
	private void updateBreadcrumb() {
		// Skips the update when no host activity instance is registered; the breadcrumb key is
		// optional, unlike CALLING_ACTIVITY.
		if (TabbedHybridActivity.getInstance() != null) {
			Bundle args = getArguments();
			if (args.containsKey("FRAGMENT_BREADCRUMB_TITLE")) {
				String breadcrumbTitle = args.getString("FRAGMENT_BREADCRUMB_TITLE");
				TabbedHybridActivity.getInstance().setBreadcrumb(breadcrumbTitle);
			}
		} 
	}
	
	
	public void applyTypefaces() {
		heading.setTypeface(FontManager.getInstance().regular);
		usernameText.setTypeface(FontManager.getInstance().bold);
		
		loginText.setTypeface(FontManager.getInstance().regular);
		registerText.setTypeface(FontManager.getInstance().regular);
		
		trackOrderText.setTypeface(FontManager.getInstance().regular);
		orderCounterText.setTypeface(FontManager.getInstance().regular);
		detailsText.setTypeface(FontManager.getInstance().regular);
		currencyText.setTypeface(FontManager.getInstance().regular);
		deliveryText.setTypeface(FontManager.getInstance().regular);
		helpText.setTypeface(FontManager.getInstance().regular);
		contactText.setTypeface(FontManager.getInstance().regular);
		
		appFeedbackText.setTypeface(FontManager.getInstance().regular);
		
		logoutText.setTypeface(FontManager.getInstance().regular);
		
		changeCountryText.setTypeface(FontManager.getInstance().regular);
		
		appVersionText.setTypeface(FontManager.getInstance().regular);
	}
	
	
	/**
	 * post defers the scroll until after the pending layout pass, so fullScroll uses the heights
	 * produced by the visibility changes just made.
	 */
	private void scrollToTop(){
		scrollView.post(new Runnable() { 
			public void run() { 
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			} 
		});
	}
	
	
	/*
	 * Handles the click on the button by relying on opening relevant tab changing the container element
	 */
	public void handleClick(int viewId) {
		// Each matched id first pushes a "linkclick" analytics event with its section and label,
		// then acts. Sign-in and order tracking call dedicated host methods with false, the listed
		// tab links forward their id to openTab, and change country clears the region before a
		// restart. Unmatched ids return without any event.
		switch (viewId) {
			case R.id.myAccount_btnLogin:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Main", "Sign In");
				TabbedHybridActivity.getInstance().showSignIn(false);
				break;
			case R.id.myAccount_btnRegister:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Main", "Register");
			    selectTab(viewId);
			    break;
			case R.id.myAccount_lytTrackMyOrder:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Main", "Track my order");
			    TabbedHybridActivity.getInstance().showOrderTracking(false);
			    break;
			case R.id.myAccount_tvDetails:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Main", "My account details");
			    selectTab(viewId);
			    break;
			case R.id.myAccount_tvCurrency:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Locale", "Currency");
				selectTab(viewId);
				break;
			case R.id.myAccount_tvDeliveryDestination:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Locale", "Delivery Destination");
			    selectTab(viewId);
			    break;
			case R.id.myAccount_tvHelp:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Customer Services", "Help");
				selectTab(viewId);
				break;
			case R.id.myAccount_tvContactUs:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Customer Services", "Contact Us");
			    selectTab(viewId);
			    break;
			case R.id.myAccount_tvAppFeedback:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Customer Services", "Give feedback about the app");
			    openFeedback();
			    break;
			case R.id.myAccount_btnLogout:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Main", "Log Out");
			    logout();
			    break;
			case R.id.myAccount_tvChangeCountry:
				TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - My Account", "Main", "Change Country");
				AppUser.getInstance().clearRegion();
				TabbedHybridActivity.getInstance().scheduleRestart();
				break;
			default:
				// ignore clicks on anything else
				return;
		}
	}
	
	
	
}
