/*
 * Drives the first screen of the legal flow, which asks whether the user already has insurance
 * through a yes/no button group. After creation the view shows an intro and a background, with the
 * info texts blank and the start-claim panel hidden. updateInsuranceChoice reads the chosen option
 * and pushes a screen event for it. It fills the title and teaser from managed content or string
 * resources, animates the info and start-claim panels in, and stores the choice on LegalActivity
 * as the customer type. A static instance holds the fragment most recently created through
 * onCreate.
 */
package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class LegalHomeFragment extends Fragment {

  /**
   * Assigned in onCreate, so getInstance returns null until a fragment has been created.
   */
  private static LegalHomeFragment instance;

  MessageListener listener;
  RelativeLayout layout;
  TextView     introText;
  TextView alreadyInsuredText;
  TextView insuranceYesText;
  TextView  insuranceNoText;
  TextView insuranceTitle;
  TextView  startClaimText;
  TextView  claimTeaser;
  RelativeLayout insuranceNoLayout;
  LinearLayout insuranceYesNoButtons;
  RelativeLayout startClaimLayout;
  LinearLayout infoLayout;
  ImageView backgroundImage;

  VtInsuranceManagedContent managedContent;

  String callingActivity = "";

  public static String getFragmentTag() {
    return "LegalFragmentHome";
  }

  public static LegalHomeFragment getInstance() {
    return instance;
  }

  public LegalHomeFragment() { }

  /**
   * The intro and background are replaced only when managed content exists. The title, start-claim
   * and teaser texts are always cleared, and the start-claim panel is hidden until a choice is
   * made. INVISIBLE keeps the panel's layout space, so revealing it later does not shift the
   * screen.
   */
  private void updateContent() {
    if (managedContent != null) {
      introText.setText(managedContent.claimOptionsHeader);

      ContentfulUtils.setManagedImage(managedContent, managedContent.incidentHelpImage, backgroundImage,
          R.drawable.legal_insurance_background_08);
    }

    insuranceTitle.setText("");
    startClaimText.setText("");
    claimTeaser.setText("");

    startClaimLayout.setVisibility(View.INVISIBLE);
  }

  /**
   * The teaser uses the regular face, and every other text here uses bold.
   */
  private void setTypefaces() {
    introText.setTypeface(FontManager.getInstance().bold);
    alreadyInsuredText.setTypeface(FontManager.getInstance().bold);
    insuranceYesText.setTypeface(FontManager.getInstance().bold);
    insuranceNoText.setTypeface(FontManager.getInstance().bold);
    insuranceTitle.setTypeface(FontManager.getInstance().bold);
    startClaimText.setTypeface(FontManager.getInstance().bold);
    claimTeaser.setTypeface(FontManager.getInstance().regular);
  }

  /**
   * Binding comes first because setTypefaces dereferences the bound fields. updateContent has
   * already run by the time fonts are set.
   */
  public void setupViews(View v) {
    bindViews(v);
    setTypefaces();
  }

  public void bindViews(View v) {
    layout = (RelativeLayout) v.findViewById(R.id.legalHome);
    introText = (TextView) v.findViewById(R.id.legalHome_tvIntro);
    alreadyInsuredText = (TextView) v.findViewById(R.id.legalHome_tvAlreadyInsured);
    insuranceYesText = (TextView) v.findViewById(R.id.legalHome_tvInsuranceYes);
    insuranceNoText = (TextView) v.findViewById(R.id.legalHome_tvInsuranceNo);
    insuranceTitle = (TextView) v.findViewById(R.id.legalHome_tvInsuranceTitle);
    startClaimText = (TextView) v.findViewById(R.id.legalHome_tvStartClaim);
    claimTeaser = (TextView) v.findViewById(R.id.legalHome_tvClaimTeaser);
    insuranceNoLayout = (RelativeLayout) v.findViewById(R.id.legalHome_lytInsuranceNo);
    insuranceYesNoButtons = (LinearLayout) v.findViewById(R.id.legalHome_lytInsuranceYesNoButtons);
    startClaimLayout = (RelativeLayout) v.findViewById(R.id.legalHome_lytStartClaim);
    infoLayout = (LinearLayout) v.findViewById(R.id.legalHome_lytInfo);
    backgroundImage = (ImageView) v.findViewById(R.id.legalHome_ivBackground);

    // Runs after every lookup, because updateContent writes to the intro, title, teaser and
    // start-claim views.
    updateContent();
  }

  /**
   * Requires the views to be bound. Hiding the start-claim panel first means the fade at the end
   * always starts from a hidden panel, even when the choice is changed again.
   */
  public void updateInsuranceChoice() {
    startClaimLayout.setVisibility(View.INVISIBLE);

    String selectedValue = AppUtils.getSelectedChoice(insuranceYesNoButtons);

    // Any selected value other than POSITIVE_OPTION, including null when nothing is chosen, takes
    // the No branch.
    if (ClaimData.POSITIVE_OPTION.equals(selectedValue)) {
      // Yes (there's insurance)
      TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main), "claimmain1");

      startClaimText.setText(getString(R.string.legalHome_tvStartClaim));

      if (managedContent != null) {
        // The title and body both come from the single insuranceHelp entry.
        String title = managedContent.extractTitle(managedContent.insuranceHelp);
        insuranceTitle.setText(title);

        CharSequence body = managedContent.extractBody(managedContent.insuranceHelp);
        claimTeaser.setText(body);
      } else {
        insuranceTitle.setText(getString(R.string.legalHome_tvInsuranceTitle));
        // Html.fromHtml lets markup in the string resource render as styled text.
        claimTeaser.setText(Html.fromHtml(getString(R.string.legalHome_tvClaimTeaser)));
      }

      // The panel is made invisible so the circular reveal starts from a hidden state. This branch
      // passes "MIN" as the first reveal argument.
      infoLayout.setVisibility(View.INVISIBLE);
      ViewAnimator.getInstance().revealCircular(infoLayout, "MIN", "MIN", 2);
    } else {
      // No (there's no insurance)
      TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main), "claimmain2");

      startClaimText.setText(getString(R.string.legalHome_tvStartClaim_NO));

      if (managedContent != null) {
        // The title and body both come from the single legalHelp entry.
        String title = managedContent.extractTitle(managedContent.legalHelp);
        insuranceTitle.setText(title);

        CharSequence body = managedContent.extractBody(managedContent.legalHelp);
        claimTeaser.setText(body);
      } else {
        insuranceTitle.setText(getString(R.string.legalHome_tvInsuranceTitle_NO));
        claimTeaser.setText(Html.fromHtml(getString(R.string.legalHome_tvClaimTeaser_NO)));
      }

      infoLayout.setVisibility(View.INVISIBLE);
      // This branch differs from the Yes branch only in passing "MAX" as the first reveal
      // argument.
      ViewAnimator.getInstance().revealCircular(infoLayout, "MAX", "MIN", 2);
    }

    // Both branches end here with a fade that uses a duration argument of 700. The panel was
    // hidden at the start of the method.
    ViewAnimator.getInstance().fadeIn(700L, startClaimLayout);

    // The raw selected value is stored, which may be null when no option is selected.
    LegalActivity.getInstance().setCustomerType(selectedValue);
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    try {
      // The host must implement MessageListener. Otherwise the ClassCastException is rethrown as a
      // RuntimeException that names the host class.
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

    // attachToRoot is false because the fragment manager attaches the returned view.
    View v = inflater.inflate(R.layout.legal_home, container, false);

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

    // Loaded before setupViews because updateContent reads it, and so does each later
    // updateInsuranceChoice call. Null leaves the layout's intro and background in place and uses
    // the string-resource texts.
    managedContent = ContentfulUtils.getLegalInsuranceManagedContent();

    setupViews(view);
  }
}
