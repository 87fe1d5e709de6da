package uk.co.evbenia.hybrid.usecase.insurance;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.contentful.vault.SyncCallback;
import com.contentful.vault.SyncConfig;
import com.contentful.vault.SyncResult;
import com.contentful.vault.Vault;

import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulSpace;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtFAQCategory;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtFAQQuestion;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

/**
 * Shows the FAQ categories and their questions from the Contentful vault. CALLING_VIEW in the
 * arguments decides which categories are listed.
 */
public class InsuranceFaqFragment extends Fragment
{
    /**
     * Set in onCreate, so it holds the most recently created instance.
     */
    private static InsuranceFaqFragment instance = null;              // Current instance
    MessageListener listener = null;                                  // Listener for message/callback functions

    String callingActivity = "";
    /**
     * Compared in addCategory with the legal and insurance FAQ view ids. Any other value lists
     * every category.
     */
    int callingView = 0;

    RelativeLayout faqContainer = null;
    TextView introText = null;
    LinearLayout faqListLayout = null;
    ImageView backgroundImage = null;

    VtInsuranceManagedContent managedContent = null;
    SyncCallback syncCallback = null;

    /////////////////////////////
    // Public static functions //
    /////////////////////////////

    public static String getFragmentTag()
    {
        return "InsuranceFragmentFAQ";
    }

    //////////////////////////////
    // Private helper functions //
    //////////////////////////////

    private void toggleCategory(View categoryView_, VtFAQCategory faqCategory)
    {
        // Variables
        View arrow = categoryView_.findViewById(R.id.insuranceFAQCategoryButton_tvButtonArrow);
        // The layout params are replaced on every toggle. With WRAP_CONTENT the height follows the
        // questions added to the layout.
        LinearLayout allFAQ
                = categoryView_.findViewById(R.id.insuranceFAQCategoryButton_lytAllFAQs);

        // Set layout params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT                 // Wrap content is simply the size of the item
        );

        // Set params
        allFAQ.setLayoutParams(params);

        // Check visibility
        if(allFAQ.getVisibility() == View.INVISIBLE || allFAQ.getVisibility() == View.GONE)
        {
            // Get the GA tag for this category
            String gaTag = faqCategory.getGATagForFAQTopicClick();

            // Push a new ga tag
            TagManagerHelper.getInstance()
                    .pushScreenEvent(getString(R.string.str_gtm_page_name_insurance_quote_faq), gaTag);

            // The GA tag is pushed only when a category opens, not when it closes. The arrow is
            // visible only while the category is open.
            arrow.setVisibility(View.VISIBLE);
            ViewAnimator.getInstance().revealCircular(allFAQ, "CENTER", "MIN", 2);
        }
        else
        {
            arrow.setVisibility(View.GONE);
            ViewAnimator.getInstance().hideCircular(allFAQ, "CENTER", "MIN", 2);
        }
    }

    /**
     * Scans the full question list once per category, so the cost is categories times questions.
     * Questions with no section are skipped. Sections match on name equality, so a question is
     * added under every category that shares its section's name.
     */
    private void addQuestions(LinearLayout allFAQ, VtFAQCategory category,
                              List<VtFAQQuestion> questions) {
        for (int i = 0; i < questions.size(); i++)
        {
            // Get the faq
            VtFAQQuestion faq = questions.get(i);

            // Has a link to the section/category
            VtFAQCategory section = faq.section;

            // The faq might not be connected to a section
            if(section != null)
            {
                // Check if the section belongs
                if(section.name.equals(category.name))
                {
                    // Inflate the layout
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent, so allFAQ.addView gives it default params.
                    final RelativeLayout newQA = (RelativeLayout) inflater.inflate(R.layout.insurance_faq_q_and_a, null);

                    // Set the question
                    TextView question = newQA.findViewById(R.id.insuranceFAQ_QA_Pair_tvQuestion);
                    question.setTypeface(FontManager.getInstance().bold);
                    question.setText(faq.question);

                    // Set the answer
                    TextView answer  = newQA.findViewById(R.id.insuranceFAQ_QA_Pair_tvAnswer);
                    answer.setTypeface(FontManager.getInstance().regular);
                    answer.setText(faq.answer);

                    // Buttons
                    TextView arrow = newQA.findViewById(R.id.insuranceFAQ_QA_Pair_tvQuestionArrow);
                    arrow.setTypeface(FontManager.getInstance().icons);

                    RelativeLayout lytQuestion = newQA.findViewById(R.id.insuranceFAQ_QA_Pair_lytQuestion);

                    // Add functionality
                    lytQuestion.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // newQA is captured so that a click toggles only this question's
                            // answer.
                            toggleAnswer(newQA);
                        }
                    });

                    allFAQ.addView(newQA);
                }
            }
        }
    }

    /**
     * Hidden categories return before anything is inflated. Otherwise the category is added to
     * faqListLayout before its questions are filled in.
     */
    private void addCategory(VtFAQCategory category, List<VtFAQQuestion> questions)
    {
        // Called from the legal section: skip categories hidden there
        if( (R.id.legalUseCaseSelector_tvFAQ == callingView) &&         // Called from legal
                (category.visibleInLegal == false) )                    // This category is not legal
        {
            return;                                                     // Skip category
        }

        // Called from the insurance section: skip categories hidden there
        if( (R.id.insuranceHome_tvFAQ == callingView) &&                // Called from insurance
                (category.visibleInInsurance == false) )                // This category is not insurance
        {
            return;                                                     // Skip category
        }

        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout categoryView = (LinearLayout) inflater.inflate(R.layout.insurance_faq_category, null);

        // Set the button text
        TextView button = categoryView.findViewById(R.id.insuranceFAQCategoryButton_tvButton);
        button.setTypeface(FontManager.getInstance().bold);
        button.setText(category.name);

        // Buttons
        RelativeLayout lytButton = categoryView.findViewById(R.id.insuranceFAQCategoryButton_lytButton);

        // Button press and layout press
        lytButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleCategory(categoryView, category);
            }
        });

        // Hide the arrow
        hideArrow(categoryView, category);

        // Add the category
        faqListLayout.addView(categoryView);

        // Get the category where we populate the questions
        LinearLayout allFAQ = categoryView.findViewById(R.id.insuranceFAQCategoryButton_lytAllFAQs);

        // Add the questions
        addQuestions(allFAQ, category, questions);
    }

    /**
     * The arrow starts hidden and appears only once toggleCategory opens the category.
     */
    private void hideArrow(View categoryView_, VtFAQCategory category)
    {
        // Arrow
        View arrow = categoryView_.findViewById(R.id.insuranceFAQCategoryButton_tvButtonArrow);

        // Hide it
        arrow.setVisibility(View.GONE);
    }

    /**
     * Falls back to the bundled drawable for the image. The sync is requested even when no managed
     * content is cached.
     */
    private void bindHeaderImage()
    {
        // Check that we have the managed content
        if(managedContent != null) {
            // Bind the background image
            ContentfulUtils.setManagedImage(managedContent, managedContent.faqImage,
                    backgroundImage, R.drawable.legal_insurance_background_02);
        }

        // Get some content
        requestContentSync();
    }

    /**
     * Replacing the answer's params drops the rules from the XML. The BELOW rule is therefore
     * added again on every toggle to keep the answer under its question.
     */
    private void toggleAnswer(View view)
    {
        // Arrow
        TextView arrow = view.findViewById(R.id.insuranceFAQ_QA_Pair_tvQuestionArrow);
        TextView answer = view.findViewById(R.id.insuranceFAQ_QA_Pair_tvAnswer);

        // Set layout params
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT                 // Wrap content is simply the size of the item
        );

        // Add this rule, after the first item
        params.addRule(RelativeLayout.BELOW, R.id.insuranceFAQ_QA_Pair_lytQuestion);

        // Set params
        answer.setLayoutParams(params);

        // Both INVISIBLE and GONE count as collapsed.
        if((answer.getVisibility() == View.INVISIBLE) || (answer.getVisibility() == View.GONE))
        {
            ViewAnimator.getInstance().revealCircular(answer, "CENTER", "MIN", 2);
            // After opening, the arrow rests at -180 degrees. Closing starts from 180, which looks
            // the same, and returns to 0.
            ObjectAnimator.ofFloat(arrow, "rotation", 0, -180).start();
        }
        else
        {
            ViewAnimator.getInstance().hideCircular(answer, "CENTER", "MIN", 2);
            ObjectAnimator.ofFloat(arrow, "rotation", 180, 0).start();
        }
    }

    private void applyIntroTypeface()
    {
        introText.setTypeface(FontManager.getInstance().regular);
    }

    /**
     * Walks the tree depth first. Drawables are released only on views that have a background, and
     * children are removed only after they have all been visited. This lets a repeat sync rebuild
     * the list without duplicate categories.
     */
    private void recycleView(View view)
    {
        // Attempt to clean up memory
        if(view.getBackground() != null)
        {
            if(view instanceof ImageView)
            {
                ((ImageView) view).setImageDrawable(null);
            }

            view.getBackground().setCallback(null);
        }

        if(view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                recycleView(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * The callback is kept in syncCallback so onDestroy can cancel it. populateFaqs runs on both
     * success and failure, so whatever the vault already holds is still shown. An error is
     * reported only when one is attached.
     */
    private void requestContentSync()
    {
        // Show a waiting message
        introText.setText(getString(R.string.insuranceHome_tvFAQ_pleaseWait));

        // Sync configuration using the Contentful client
        SyncConfig syncConfig = SyncConfig.builder()
                .setClient(ContentfulClient.getClient())
                .build();

        // Sync request
        Vault.with(LegalActivity.getInstance(), ContentfulSpace.class)
                .requestSync(syncConfig ,syncCallback = new SyncCallback()
                {
                    @Override public void onResult(SyncResult result)
                    {
                        // Everything is fine
                        if(result.isSuccessful() == true)
                        {
                            // Nothing to report
                        }
                        // Something went wrong
                        else if(result.error() != null)
                        {
                            String errorMsg = result.error().getMessage();

                            // Display it here
                            AppUtils.showMessage("Contentful error: " + errorMsg, true);
                        }

                        // Populate the layout with its content
                        populateFaqs();
                    }
                });
    }

    /////////////////////
    // Public fragment //
    /////////////////////

    public void setupViews(View view)
    {
        // Bind views
        bindViews(view);

        // Apply typeface
        applyIntroTypeface();
    }

    /**
     * Clears any earlier list and then rebuilds it from the vault for the en-GB locale. Categories
     * are ordered by their order field. The field name is backquoted because ORDER is an SQL
     * keyword.
     */
    public void populateFaqs()
    {
        // Information text
        introText.setText(getString(R.string.insuranceFAQ_tvIntro));

        // Only a list that was already built needs clearing.
        if(faqListLayout.getChildCount() > 0)
        {
            recycleView(faqListLayout);
        }

        // Open the Contentful vault
        Vault vault = Vault.with(getContext(), ContentfulSpace.class);

        // Fetch the categories
        List<VtFAQCategory> faqCategories =
                vault.fetch(VtFAQCategory.class)
                        .order("`order` ASC")
                        .all("en-GB");

        // Get the questions
        List<VtFAQQuestion> questions =
                vault.fetch(VtFAQQuestion.class)
                        .all("en-GB");

        // If either list is empty a message is shown, but the loop below still runs. With
        // categories but no questions, the categories still appear, each with no questions.
        if((faqCategories.size() == 0) ||
                (questions.size() == 0))
        {
            // No FAQ content retrieved
            introText.setText(getString(R.string.insuranceFAQ_tvIntro));

            // Display an error message
            AppUtils.showMessage(getString(R.string.insuranceFAQ_str_error_cant_connect_to_contentful), false);
        }

        // Create the FAQ layout
        for (int i = 0; i < faqCategories.size(); i++)
        {
            // Get the faq category
            VtFAQCategory category = faqCategories.get(i);

            // Add it here
            addCategory(category, questions);
        }
    }

    /**
     * All views must be bound before bindHeaderImage, because the sync it starts writes to
     * introText.
     */
    public void bindViews(View view)
    {
        faqContainer = view.findViewById(R.id.insuranceFAQ);
        introText = view.findViewById(R.id.insuranceFAQ_tvIntro);

        faqListLayout = view.findViewById(R.id.insuranceFAQ_lytFAQs);

        backgroundImage = view.findViewById(R.id.insuranceFAQ_ivBackground);

        // Bind the header image
        bindHeaderImage();
    }

    /////////////////////////
    // Fragment overrides //
    ///////////////////////

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Verify listener
        try
        {
            // The host must implement MessageListener. A failed cast is rethrown so the error
            // surfaces at attach time.
            listener = (MessageListener) context;
        }
        catch (ClassCastException e)
        {
            // The hosting activity has not implemented the listener interface
            throw new RuntimeException(getActivity().getClass().getName() +
                    " must implement MessageListener to use this fragment", e);
        }
    }

    /**
     * Arguments must be set and must contain CALLING_VIEW. CALLING_ACTIVITY is optional and reads
     * as null when absent.
     */
    @Override
    public void onCreate(Bundle savedInstance)
    {
        // Do the regular stuff
        super.onCreate(savedInstance);

        // Keep a reference to the current instance
        instance = this;

        // Get the elements from the bundle
        Bundle extras = getArguments();

        if(extras.containsKey("CALLING_VIEW") == false)
        {
            throw new IllegalArgumentException(
                    "The CALLING_VIEW must be passed as extra for the intent. " +
                            "The content of the extras is " + extras);
        }

        // Read the caller from the arguments
        callingActivity = extras.getString("CALLING_ACTIVITY");
        callingView = extras.getInt("CALLING_VIEW");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.insurance_faq, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        // Do regular stuff
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Do the regular stuff
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Do regular stuff
        super.onViewCreated(view, savedInstanceState);

        // Read before setupViews, because bindHeaderImage uses it.
        managedContent = ContentfulUtils.getLegalInsuranceManagedContent();

        // Setup the views
        setupViews(view);
    }

    @Override
    public void onDestroy()
    {
        // Cancel the sync
        if(syncCallback != null) {
            // Cancelling stops the callback from repopulating views after the fragment is
            // destroyed.
            Vault.cancel(syncCallback);
        }

        // Do regular stuff
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onLowMemory()
    {
        // Do regular stuff
        super.onLowMemory();
    }
}
