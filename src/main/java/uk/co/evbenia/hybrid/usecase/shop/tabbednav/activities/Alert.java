/*
 * A full-screen, title-less activity that takes the user through an app-review prompt. The first
 * panel asks for a thumbs up or down. Thumbs up leads to a rate-us panel, which records the user's
 * choice and may open the store listing; thumbs down leads to a free-text feedback panel whose
 * text is sent as an API request. showPanel swaps which of the three panels is visible and updates
 * the shared title and detail views. The visibility of submitProgress marks a submission in flight
 * until onSubmitError or onSubmitSuccess restores the form.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.GenericObject;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.network.RequestHandler;

public class Alert extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared by close() or onDestroy(), so getInstance() returns null once
	 * close() has run or the activity is destroyed.
	 */
	private static Alert _instance;
	
	/**
	 * Outer container that every showPanel call makes visible, whichever panel is chosen.
	 */
	RelativeLayout canvas;
	
	/**
	 * Row holding the cancel and top submit texts; showPanel makes it visible only for the
	 * feedback panel.
	 */
	RelativeLayout topButtons;
	TextView cancelText;
	TextView topSubmitText;
	TextView title;
	TextView detail;
	ImageView closeButton;
	
	LinearLayout reviewPromptLayout;
	TextView reviewPositiveText;
	TextView reviewNegativeText;
	
	LinearLayout rateUsLayout;
	TextView rateUsPositiveText;
	TextView rateUsNeutralText;
	TextView rateUsNegativeText;
	
	LinearLayout feedbackLayout;
	EditText feedbackInput;
	/**
	 * Its visibility doubles as the in-flight flag: submitFeedback returns early while it is
	 * VISIBLE, and only the two result callbacks hide it again.
	 */
	ProgressBar submitProgress;
	TextView submitLabel;
	RelativeLayout submitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
               WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.generic_dialog);

		final View rootView = findViewById(android.R.id.content).getRootView();
		_instance = this;
		
		// bindViews has to run before applyTypefaces and showPanel, because both dereference the
		// fields it fills.
		bindViews();
		applyTypefaces();
		
		showPanel(R.id.alert_lytReviewPrompt);
		// Stamps the current date in the server date format under the display-date key each time
		// onCreate runs, so a recreated activity stamps it again.
		String currentDate = DateUtils.formatServerDate(new Date());
		AppUser.getInstance().putField("app_review_prompt_display_date", currentDate); 
	}
	
	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clears the static only if it still points here, so a newer Alert's reference is not
		// wiped when an older one is destroyed.
		if (_instance == this) {
			_instance = null;
		}
		super.onDestroy();
	}
	
	
	public void bindViews() {
		canvas = (RelativeLayout) findViewById(R.id.alert_lytAlertCanvas);
		title = (TextView) findViewById(R.id.alert_alertTitle);
		detail = (TextView) findViewById(R.id.alert_alertDetail);
		closeButton = (ImageView) findViewById(R.id.alert_closeButton);
		
		reviewPromptLayout = (LinearLayout) findViewById(R.id.alert_lytReviewPrompt);
		reviewPositiveText = (TextView) findViewById(R.id.reviewPrompt_tvPositive);
		reviewNegativeText = (TextView) findViewById(R.id.reviewPrompt_tvNegative);
		
		rateUsLayout = (LinearLayout) findViewById(R.id.alert_lytRateUs);
		rateUsPositiveText = (TextView) findViewById(R.id.rateUs_tvPositive);
		rateUsNeutralText = (TextView) findViewById(R.id.rateUs_tvNeutral);
		rateUsNegativeText = (TextView) findViewById(R.id.rateUs_tvNegative);
		
		feedbackLayout = (LinearLayout) findViewById(R.id.alert_lytFeedback);
		feedbackInput = (EditText) findViewById(R.id.feedback_etVerbatim);
		submitProgress = (ProgressBar) findViewById(R.id.feedback_pbSubmitInProgress);
		submitLabel = (TextView) findViewById(R.id.feedback_tvSubmit);
		submitButton = (RelativeLayout) findViewById(R.id.feedback_btnSubmit);
		
		cancelText = (TextView) findViewById(R.id.alert_tvCancel);
		topSubmitText = (TextView) findViewById(R.id.alert_tvSubmit);
		topButtons = (RelativeLayout) findViewById(R.id.alert_topButtons);

		feedbackInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning true consumes the done action; any other action returns false and keeps
				// its default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard();
					return true;
				}
				return false;
			}
		});

		feedbackInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// s is the whole current text, so deleting the last character hides both submit
				// controls again; whitespace counts, e.g. three spaces give length 3 and show
				// them.
				if (s.length()>0) {
				// enable send button
					submitButton.setVisibility(View.VISIBLE);
					topSubmitText.setVisibility(View.VISIBLE);
				} else {
				// disable send button
					submitButton.setVisibility(View.GONE);
					topSubmitText.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}
	
	
	public void applyTypefaces() {
		title.setTypeface(FontManager.getInstance().bold);
		detail.setTypeface(FontManager.getInstance().regular);
		
		reviewPositiveText.setTypeface(FontManager.getInstance().regular);
		reviewNegativeText.setTypeface(FontManager.getInstance().regular);
		
		rateUsPositiveText.setTypeface(FontManager.getInstance().regular);
		rateUsNeutralText.setTypeface(FontManager.getInstance().regular);
		rateUsNegativeText.setTypeface(FontManager.getInstance().regular);
		
		feedbackInput.setTypeface(FontManager.getInstance().regular);
		submitLabel.setTypeface(FontManager.getInstance().regular);
		
		cancelText.setTypeface(FontManager.getInstance().bold);
		topSubmitText.setTypeface(FontManager.getInstance().bold);
		
	}
	
	
	/**
	 * Builds a view intent for base + "?id=" + this app's package name. NO_HISTORY keeps the
	 * opened screen out of the back stack once left, and MULTIPLE_TASK with NEW_DOCUMENT opens it
	 * as its own task.
	 */
	private Intent buildIntent(String urlStringFormat) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", urlStringFormat, getPackageName())));
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
			     Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
			     Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
		return marketIntent;
	}
	
	
	/**
	 * Tries the market scheme first; when no installed app handles it, startActivity throws
	 * ActivityNotFoundException and the https store page is opened instead, which a browser can
	 * handle.
	 */
	public void openStore() {
		try {
	        startActivity(buildIntent("market://details"));
	    } catch (ActivityNotFoundException e) {
	    	startActivity(buildIntent("https://play.google.com/store/apps/details"));
	    }
	}
	
	
	/**
	 * Hides all three panels, sets the texts for the chosen one, then shows the view with that id,
	 * so panelId must exist in this layout. An id not matched by the switch still gets shown but
	 * leaves title and detail unchanged.
	 */
	public void showPanel(int panelId) {
		reviewPromptLayout.setVisibility(View.GONE);
		rateUsLayout.setVisibility(View.GONE);
		feedbackLayout.setVisibility(View.GONE);
		canvas.setVisibility(View.VISIBLE);

		switch (panelId) {
			case R.id.alert_lytReviewPrompt:
				title.setText(R.string.str_app_review_prompt_title);
				detail.setText(R.string.str_app_review_prompt_message);
				closeButton.setVisibility(View.GONE);
				
				topButtons.setVisibility(View.GONE);
				break;
			case R.id.alert_lytRateUs:
				title.setText(R.string.str_rate_us_dialog_title);
				detail.setText(R.string.str_rate_us_dialog_message);
				closeButton.setVisibility(View.GONE);
				
				topButtons.setVisibility(View.GONE);
				break;
			case R.id.alert_lytFeedback:
				title.setText(R.string.str_feedback_dialog_title);
				detail.setText(R.string.str_feedback_dialog_message);
				
				// The submit controls start hidden on this panel whatever the input holds; the
				// TextWatcher shows them again after the next edit that leaves text in the field.
				submitButton.setVisibility(View.GONE);
				topSubmitText.setVisibility(View.GONE);
				
				closeButton.setVisibility(View.GONE);
				topButtons.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		
		findViewById(panelId).setVisibility(View.VISIBLE);
	}
	
	
	public static Alert getInstance() 
	{
		return _instance;
	}
	
	
	/**
	 * Locks the form and queues the request without waiting for it. The input stays disabled and
	 * the labels read "please wait" until onSubmitError or onSubmitSuccess is called.
	 */
	private void submitFeedback() {
		hideKeyboard();
		// The bottom submit button and the top submit text both route here, so this guard stops a
		// second tap from queuing a duplicate request.
		if (submitProgress.getVisibility()==View.VISIBLE) {
			// a submission is already in progress
			return;
		}
		
		// update the UI
		submitProgress.setVisibility(View.VISIBLE);
		feedbackInput.setEnabled(false);
		submitLabel.setText(getString(R.string.main_tvPleaseWait));
		topSubmitText.setText(getString(R.string.main_tvPleaseWait));
		
		// get the feedback from the input
		String message = feedbackInput.getText().toString();
		
		// create the payload object
		GenericObject payloadObject = new GenericObject();
		// The typed feedback is sent under the "name" field of the payload.
		payloadObject.setString("name", message);
		ApiRequest apiCall = new ApiRequest(this, null, RequestHandler.feedbackEndpoint, 1, payloadObject, null, RequestHandler.RequestAction.NO_ACTION);
		apiCall.enqueue();
		
	}
	
	
	/**
	 * Uses the decor view's window token, so it works whichever view has focus. HIDE_NOT_ALWAYS
	 * leaves a keyboard that was shown with SHOW_FORCED on screen.
	 */
	protected void hideKeyboard(){
		InputMethodManager mgr = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(
				getWindow().getDecorView().getWindowToken(), 
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	

	/**
	 * Clears the static before finish, so getInstance returns null immediately rather than only
	 * after onDestroy. The transition call after finish gives no enter animation and a fade-out
	 * exit.
	 */
	public void close() {
		hideKeyboard();
		_instance = null;
		finish();
		overridePendingTransition(0, R.anim.fade_out);
	}
	
	
	/**
	 * Restores the form for a retry and keeps the typed text, so the user can resend it as is.
	 */
	public void onSubmitError() {
		AppUtils.showMessage(getString(R.string.feedback_email_submission_error), false);
		
		submitProgress.setVisibility(View.GONE);
		feedbackInput.setEnabled(true);
		submitLabel.setText(getString(R.string.feedback_tvSubmit));
		topSubmitText.setText(getString(R.string.feedback_tvSubmit));
	}

	
	/**
	 * Clearing the text fires the TextWatcher, which hides the submit controls, before close
	 * finishes the activity.
	 */
	public void onSubmitSuccess() {
		AppUtils.showMessage(getString(R.string.feedback_email_submission_success), false);

		submitProgress.setVisibility(View.GONE);
		feedbackInput.setEnabled(true);
		submitLabel.setText(getString(R.string.feedback_tvSubmit));
		
		feedbackInput.setText("");

		close();
	}
	
	
	@Override
	public void onClick(View v) {

		// A thumbs up moves to the rate-us panel without storing a response. Thumbs down stores
		// THUMBS_DOWN and shows the feedback panel. Each rate-us choice stores ACCEPTED, LATER or
		// DECLINED and closes. Ids not listed here do nothing.
		switch(v.getId()) {
			
			case R.id.feedback_btnSubmit:
				submitFeedback();
				break;
			case R.id.alert_tvSubmit:
				submitFeedback();
				break;
			case R.id.alert_tvCancel:
				close();
				break;
			case R.id.alert_closeButton:
				close();
				break;
			case R.id.reviewPrompt_tvPositive:
				showPanel(R.id.alert_lytRateUs);
				break;
			case R.id.reviewPrompt_tvNegative:
				AppUser.getInstance().putField("app_review_prompt_response", "THUMBS_DOWN"); 
				showPanel(R.id.alert_lytFeedback);
				break;
			case R.id.rateUs_tvPositive:
				// The store is opened before the response is stored and the dialog closes.
				openStore();
				AppUser.getInstance().putField("app_review_prompt_response", "ACCEPTED"); 
				close();
				break;
			case R.id.rateUs_tvNeutral:
				AppUser.getInstance().putField("app_review_prompt_response", "LATER"); 
				close();
				break;
			case R.id.rateUs_tvNegative:
				AppUser.getInstance().putField("app_review_prompt_response", "DECLINED"); 
				close();
				break;
		}
	
	}
	
	
}
