/*
 * Holds in-memory session state for the app through one lazily created shared instance: signed-in
 * and remember flags, a pending JSON payload with its url, a pending menu item and the last
 * location. Creating the instance first re-submits any stored legal claim. Logout goes through
 * clearSession, which blanks the user's details in AppUser, saves them, empties the basket and
 * deletes the country's cached list and recent-orders files. sendPendingData later writes the
 * pending payload to DataStore and drops it.
 */
package uk.co.evbenia.hybrid.application.session;

import android.content.res.Configuration;
import android.location.Location;

import java.util.Locale;

import org.json.JSONObject;

import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.store.OrdersManager;
import uk.co.evbenia.hybrid.application.mail.ClaimSender;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.network.RequestHandler;

public class AppSession {
/** Application Session
 * 
 * 
 * Store session state in memory; user details are cleared on logout.
 * 
 * 
 * 
 */

	private boolean signedIn;
	private boolean rememberCredentials;
	
	private JSONObject pendingData;
	private String pendingUrl;
	
	private MenuItem pendingMenuItem;
	private static AppSession instance = null;
	Location location;
	
	String tag = "AppSession";
	
	/* Singleton instance accessor */
	
	public static AppSession getInstance() {
		// The instance is created on the first call, so the constructor's claim check runs when
		// the session is first needed.
		if (instance == null) {
			instance = new AppSession();
		}
		return instance;
	}
	
	public AppSession() {
		checkLegalClaim();
	}

	/**
	 * Does anything only when AppUser's legal_claim_outstanding flag is set; if no persisted claim
	 * loads, the flag is reset to "0" so the check does not repeat on the next start.
	 */
	private void checkLegalClaim() {
		// if a legal claim is outstanding, send the stored claim, else clear the flag
		if (AppUser.getInstance().getBoolean("legal_claim_outstanding")) {
			ClaimData data = new ClaimData().loadPersistedData();
			if (data != null) {
				ClaimSender.submitClaim(data);
			} else {
				AppUser.getInstance().putField("legal_claim_outstanding", "0");
			}
		}
	}

	public void setLocation (Location ll) {
		location = ll;
	}
	
	public void setPendingData (JSONObject data, String url) {
		pendingData = data;
		pendingUrl = url;
	}
	
	public void setPendingMenuItem (MenuItem item) {
		pendingMenuItem = item;
	}
	
	/* Methods */
	
	public void setSignedIn(boolean signedin) {
		this.signedIn = signedin;
	}
	
	public void logout() {
		clearSession();
	}
	
	public void setRememberCredentials(boolean remember) {
		this.rememberCredentials = remember;
	}
	
	public void clearSession() {
		AppUser.getInstance().setInt("id", -1);
		AppUser.getInstance().setString("Title","");
		AppUser.getInstance().setString("FirstName","");
		AppUser.getInstance().setString("Surname","");
		AppUser.getInstance().setString("CustomerId","");
		AppUser.getInstance().setString("Token","");
		AppUser.getInstance().setString("Discount","");
		
		// This reads the stored remember_credentials flag before the next step zeroes it, so the
		// order matters: swapping them would wipe email and password on every logout. The
		// rememberCredentials field is not consulted here.
		if (!AppUser.getInstance().getBoolean("remember_credentials")) {
			AppUser.getInstance().setString("email","");
			AppUser.getInstance().setString("password","");
		}
		
		AppUser.getInstance().setInt("remember_credentials",0);
		
		AppUser.getInstance().saveToPrefs();
		
		clearBasket();
		
		// The country is the DataStore namespace: with country "uk", "/api/list" maps to the file
		// uk_apilist, and remove also blanks that entry's stored etag.
		String country  = AppUser.getInstance().getString("country");
		
		DataStore.remove(country, "/api/list");
		DataStore.remove(country, RequestHandler.getRecentOrdersEndpoint());
	}
	
	public void clearBasket() {
		OrdersManager.getInstance().clear();
	}

	
	//****************************************************************************************
	//
	// GETTERS
	//
	//****************************************************************************************	

	public Locale getLocale() {
		Configuration config = ApplicationContextProvider.getAppContext().getResources().getConfiguration();
		Locale language = config.locale;
		return language;
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public boolean isRememberCredentials() {
		return rememberCredentials;
	}

	public MenuItem getPendingMenuItem() {
		return pendingMenuItem;
	}

	public void sendPendingData() {
		// The write runs on a background thread, but both fields are cleared at once, so a second
		// call does nothing until setPendingData is called again.
		if (pendingData != null) {
			DataStore.saveJson(AppUser.getInstance().getString("country"), pendingUrl, pendingData);
			pendingData = null;
			pendingUrl = null;
		}
	}

	public Location getLocation() {
		return location;
	}
}
