/*
 * Shows the result screen of a legal claim, either as submitted or as saved. When the view is
 * created, onViewCreated loads managed content and then calls setupViews, which binds the views
 * and sets typefaces. Binding ends in updateState, which hides the host LegalActivity's
 * please-wait indicator and picks a state from its claim data. Each state uses managed content for
 * its text and image when that content exists, and string resources otherwise. The static instance
 * holds the fragment most recently created through onCreate.
 */
package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class LegalClaimConfirmationFragment extends Fragment {

  /**
   * Assigned in onCreate, so getInstance returns null until a fragment has been created.
   */
  private static LegalClaimConfirmationFragment instance;

  MessageListener listener;
  RelativeLayout layout;
  TextView doneButton;
  TextView confirmationText;
  TextView confirmationSubtext;
  TextView homeButton;
  ImageView backgroundImage;

  VtInsuranceManagedContent managedContent;

  /**
   * Stays empty until onCreate copies the CALLING_ACTIVITY argument into it.
   */
  String callingActivity = "";

  public static String getFragmentTag() {
    return "LegalFragmentConfirmation";
  }

  public static LegalClaimConfirmationFragment getInstance() {
    return instance;
  }

  public LegalClaimConfirmationFragment() { }

  private void setTypefaces() {
    doneButton.setTypeface(FontManager.getInstance().icons);
    confirmationText.setTypeface(FontManager.getInstance().bold);
    confirmationSubtext.setTypeface(FontManager.getInstance().bold);
    homeButton.setTypeface(FontManager.getInstance().bold);
  }

  /**
   * Makes the done button visible. Managed content supplies the header, subtitle and
   * claim-complete image, with legal_insurance_background_03 passed as the default drawable.
   * Without managed content only the string resources are set, so the background keeps whatever
   * the layout gives it.
   */
  private void showSubmittedState() {
    doneButton.setVisibility(View.VISIBLE);

    if (managedContent != null) {
      confirmationText.setText(managedContent.claimSuccessfulHeader);
      confirmationSubtext.setText(managedContent.claimSuccessfulSubtitle);

      ContentfulUtils.setManagedImage(managedContent, managedContent.claimCompleteImage, backgroundImage,
          R.drawable.legal_insurance_background_03);
    } else {
      confirmationText.setText(R.string.legalClaimConfirmation_tvConfirmationText_submitted);
      confirmationSubtext.setText(R.string.legalClaimConfirmation_tvConfirmationSubtext_submitted);
    }
  }

  /**
   * GONE removes the done button from the layout entirely. The failed-claim image is requested
   * only while the network is available. When offline or without managed content, the background
   * is left untouched.
   */
  private void showSavedState() {
    doneButton.setVisibility(View.GONE);

    if (managedContent != null) {
      confirmationText.setText(managedContent.claimFailedHeader);
      confirmationSubtext.setText(managedContent.claimFailedSubtitle);

      if (AppUtils.isNetworkAvailable()) {
        ContentfulUtils.setManagedImage(managedContent, managedContent.claimFailedImage, backgroundImage,
            R.drawable.legal_insurance_background_03);
      }
    } else {
      confirmationText.setText(R.string.legalClaimConfirmation_tvConfirmationText_saved);
      confirmationSubtext.setText(R.string.legalClaimConfirmation_tvConfirmationSubtext_saved);
    }
  }

  /**
   * bindViews must run before setTypefaces, because setTypefaces dereferences the fields that
   * bindViews assigns. Texts are therefore already filled by updateState before fonts are applied.
   */
  public void setupViews(View v) {
    bindViews(v);
    setTypefaces();
  }

  public void bindViews(View v) {
    layout = (RelativeLayout) v.findViewById(R.id.legalClaimConfirmation);
    doneButton = (TextView) v.findViewById(R.id.legalClaimConfirmation_tvDone);
    confirmationText = (TextView) v.findViewById(R.id.legalClaimConfirmation_tvConfirmationText);
    confirmationSubtext = (TextView) v.findViewById(R.id.legalClaimConfirmation_tvConfirmationSubtext);
    homeButton = (TextView) v.findViewById(R.id.legalClaimConfirmation_tvHome);
    backgroundImage = (ImageView) v.findViewById(R.id.legalClaimConfirmation_ivBackground);

    // Runs last, because both state methods write to views that are looked up above.
    updateState();
  }

  /**
   * Needs LegalActivity.getInstance() to be non-null. Example: a status of 3 shows the submitted
   * state and a status of 2 shows the saved state. With no claim data, an online device shows the
   * submitted state.
   */
  public void updateState() {
    LegalActivity.getInstance().hidePleaseWait();

    ClaimData cd = LegalActivity.getInstance().getClaimData();

    // without claim data, fall back to the same check that guards the failure image
    boolean claimSubmitted = cd != null ? (cd.getInt("submission_status") == 3) : AppUtils.isNetworkAvailable();

    if (claimSubmitted) {
      showSubmittedState();
    } else {
      showSavedState();
    }
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    try {
      listener = (MessageListener) activity; // set by container activity
    } catch (ClassCastException e) {
      throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before argument validation, so the static reference points at this fragment even if the
    // check below throws.
    instance = this;

    Bundle args = getArguments();
    // Arguments must be set before creation. A bundle lacking CALLING_ACTIVITY aborts with an
    // IllegalArgumentException that prints the bundle's contents.
    if (args.containsKey("CALLING_ACTIVITY")) {
      callingActivity = args.getString("CALLING_ACTIVITY");
    } else {
      throw new IllegalArgumentException("The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is " + args);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View v = inflater.inflate(R.layout.legal_claim_confirmation, container, false);

    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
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

    // Loaded before setupViews because updateState reads it. Null sends both states to the
    // string-resource fallbacks.
    managedContent = ContentfulUtils.getLegalInsuranceManagedContent();

    setupViews(view);
  }
}
