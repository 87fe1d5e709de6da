/*
 * Records whether the claim had witnesses and, if so, each witness's name and phone, editing the
 * Witness list on the ClaimData held by LegalActivity. bindViews restores the yes/no choice
 * through loadFromModel, and onYesNoChanged shows and rebuilds the witness rows only when the
 * choice is yes. Rows are inflated views inside witnessList, followed by an add-witness footer.
 * collectWitnesses and validateWitnesses read values back from those views, so the screen holds
 * the edits until saveToModel writes them to the claim. Adding a witness first validates and saves
 * the current rows, then appends a placeholder Witness and rebuilds.
 */
package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomObject;
import uk.co.evbenia.hybrid.application.datamodel.content.Witness;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class WitnessDetailsFragment extends Fragment {

    TextView titleView;
    TextView questionView;
    LinearLayout yesNoButtons;
    RelativeLayout yesLayout;
    TextView yesText;
    RelativeLayout noLayout;
    TextView noText;
    ScrollView scrollView;
    LinearLayout witnessList;
    TextView saveButton;
    LinearLayout footerView;
    LinearLayout addRowLayout;
    TextView addIconView;
    TextView addTextView;
    MessageListener activityListener;
    /**
     * Set in onCreate, so getInstance returns the most recently created fragment, or null before
     * any has been created.
     */
    private static WitnessDetailsFragment instance;


    String pendingPath = "";

    public static String getLogTag() {
        return "DataCaptureFragmentWitnessDetails";
    }

    /**
     * The host must implement MessageListener, otherwise attaching fails at once with a
     * RuntimeException that names the host class.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.activityListener = (MessageListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(this.getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        Bundle params = this.getArguments();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result;

        result = inflater.inflate(R.layout.legal_fragment_witness_details,
                container, false);

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);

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

    private void reloadState() {
        this.loadFromModel();
    }

    private void applyTypefaces() {

        titleView.setTypeface(FontManager.getInstance().regular);
        questionView.setTypeface(FontManager.getInstance().bold);
        yesText.setTypeface(FontManager.getInstance().bold);
        noText.setTypeface(FontManager.getInstance().bold);
        saveButton.setTypeface(FontManager.getInstance().bold);

    }

    /**
     * Rebuilds witnessList from scratch: existing children are cleared, one row is inflated per
     * Witness, and the footer is appended last. When yes is selected and the claim has no
     * witnesses, a placeholder is added first with rebuildList false, so no nested rebuild starts.
     */
    private void rebuildWitnessList() {

        ClaimData claimData;
        ArrayList<Witness> witnesses;
        boolean yesSelected;

        claimData = LegalActivity.getInstance().getClaimData();

        // Clearing first keeps rows and footers from piling up on repeated rebuilds.
        if(witnessList.getChildCount() > 0) {

            clearViewTree(witnessList);

        }

        witnesses = claimData.getWitnesses();

        // Reads the choice currently on screen, not the value stored in the model.
        yesSelected = getString(R.string.str_choice_option_positive).equals(AppUtils.getSelectedChoice(this.yesNoButtons));

        if(yesSelected && witnesses.size() == 0) {

            this.addEmptyWitness(false);

        }

        for(int ii = 0; ii < witnesses.size(); ii++) {

            this.addWitnessRow(witnesses.get(ii));

        }

        // Add witness button footer.
        this.addFooter();

    }

    /**
     * The footer is inflated without a parent and added after the rows. Its view fields are
     * reassigned on every rebuild. Tapping it pushes a tag event and calls addEmptyWitness(true).
     */
    private void addFooter() {

        LayoutInflater inflater;
        View view;

        inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.legal_fragment_witness_list_footer,
                null, false);

        this.footerView = (LinearLayout)view.findViewById(R.id.witnessListFooter);

        this.addRowLayout = (LinearLayout)view.findViewById(R.id.witnessListFooter_lytAdd);
        this.addRowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_witness_detail),"claimwitness3");

                addEmptyWitness(true);

            }

        });

        this.addIconView = (TextView)view.findViewById(R.id.witnessListFooter_tvAddIcon);
        this.addIconView.setTypeface(FontManager.getInstance().icons);

        this.addTextView = (TextView)view.findViewById(R.id.witnessListFooter_tvAdd);
        this.addTextView.setTypeface(FontManager.getInstance().bold);

        this.witnessList.addView(view);

        AppUtils.requestFocusInParent(view);

    }

    /**
     * Builds a new list from the rows on screen. Only children whose id is witnessListItem are
     * read, so the footer is skipped, and rows for which hasData is false are dropped. An empty
     * container gives an empty list.
     */
    private ArrayList<Witness> collectWitnesses() {

        ArrayList<Witness> witnesses;

        witnesses = new ArrayList<Witness>();

        if(this.witnessList.getChildCount() ==0) {

            return witnesses;

        }

        if(this.witnessList instanceof ViewGroup) {

            for(int ii = 0;ii< this.witnessList.getChildCount();ii++) {

                View child;

                child = this.witnessList.getChildAt(ii);

                if(child.getId() == R.id.witnessListItem) {

                    EditText nameView;
                    EditText phoneView;
                    Witness witness;

                    nameView = (EditText)child.findViewById(R.id.witnessListItem_etName);

                    phoneView = (EditText)child.findViewById(R.id.witnessListItem_etPhone);

                    witness = new Witness();
                    witness.setString("name", nameView.getText().toString());
                    witness.setString("phone", phoneView.getText().toString());

                    if(witness.hasData()) {

                        witnesses.add(witness);

                    }

                }

            }

        }

        return witnesses;
    }

    /**
     * Checks each row: a row with both fields blank after trimming passes, but once either field
     * is filled the other becomes required. Every field is marked with an error or cleared of one.
     * The last field that failed is returned, so a failing name wins over a failing phone in the
     * same row, and later rows override earlier ones. For example, name "Ann" with phone "  "
     * flags and returns the phone field. Null means every row passed.
     */
    private View validateWitnesses() {

        View result;

        result = null;

        if(this.witnessList.getChildCount() ==0) {

            return result;

        }

        if(this.witnessList instanceof ViewGroup) {

            for(int ii = 0;ii< this.witnessList.getChildCount();ii++) {

                View child;

                child = this.witnessList.getChildAt(ii);

                if(child.getId() == R.id.witnessListItem) {

                    EditText nameView;
                    TextView nameLabel;
                    EditText phoneView;
                    TextView phoneLabel;
                    String formattedError;

                    nameView = (EditText)child.findViewById(R.id.witnessListItem_etName);
                    nameLabel = (TextView)child.findViewById(R.id.witnessListItem_tvName);

                    phoneView = (EditText)child.findViewById(R.id.witnessListItem_etPhone);
                    phoneLabel = (TextView)child.findViewById(R.id.witnessListItem_tvPhone);

                    if(!"".equals(phoneView.getText().toString().trim()) || !"".equals(nameView.getText().toString().trim())) {

                        if("".equals(phoneView.getText().toString().trim())) {
                            formattedError = String.format(this.getString(R.string.str_err_value_required), phoneLabel.getText().toString());
                            result = phoneView;
                            AppUtils.applyFieldError(phoneView, false, formattedError);
                        } else {
                            AppUtils.applyFieldError(phoneView, true, null);
                        }

                        if("".equals(nameView.getText().toString().trim())) {
                            formattedError = String.format(this.getString(R.string.str_err_value_required), nameLabel.getText().toString());
                            result = nameView;
                            AppUtils.applyFieldError(nameView, false, formattedError);
                        } else {
                            AppUtils.applyFieldError(nameView, true, null);
                        }

                    }

                }

            }

        }

        return result;

    }

    public void setupViews(View view) {

        bindViews(view);
        applyTypefaces();

    }

    /**
     * Appends one row, filled from the witness's "name" and "phone", at the end of witnessList.
     * rebuildWitnessList therefore adds rows before the footer.
     */
    private void addWitnessRow(Witness witness) {

        LayoutInflater inflater;
        ViewGroup vg;
        TextView nameLabel;
        EditText nameField;
        TextView phoneLabel;
        EditText phoneField;

        inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        vg = (ViewGroup) inflater.inflate(R.layout.legal_fragment_witness_list_item,
                null);

        nameLabel = (TextView)vg.findViewById(R.id.witnessListItem_tvName);
        nameLabel.setTypeface(FontManager.getInstance().bold);

        nameField = (EditText)vg.findViewById(R.id.witnessListItem_etName);
        nameField.setTypeface(FontManager.getInstance().regular);
        nameField.setText(witness.getString("name"));

        phoneLabel = (TextView)vg.findViewById(R.id.witnessListItem_tvPhone);
        phoneLabel.setTypeface(FontManager.getInstance().bold);

        phoneField = (EditText)vg.findViewById(R.id.witnessListItem_etPhone);
        phoneField.setTypeface(FontManager.getInstance().regular);
        phoneField.setText(witness.getString("phone"));

        this.witnessList.addView(vg);

    }

    public static WitnessDetailsFragment getInstance() {
        return instance;
    }

    /**
     * Yes shows the list and rebuilds it. Any other choice only hides the list, leaving its rows
     * in place, and the two branches push different tag events.
     */
    public void onYesNoChanged(boolean rebuildList) {

        if(getString(R.string.str_choice_option_positive).equals(AppUtils.getSelectedChoice(this.yesNoButtons))) {

            TagManagerHelper.getInstance().pushScreenEvent(this.getString(R.string.str_gtm_page_name_legal_claim_witness_detail),"claimwitness1");

            // When [Yes] is selected display ‘Add Another Witness’ button and first blank witness detail section
            this.witnessList.setVisibility(View.VISIBLE);

            this.rebuildWitnessList();

        } else {

            TagManagerHelper.getInstance().pushScreenEvent(this.getString(R.string.str_gtm_page_name_legal_claim_witness_detail),"claimwitness2");

            this.witnessList.setVisibility(View.GONE);

        }

    }

    /**
     * Writes the current choice and the rows collected from screen onto data, then persists
     * LegalActivity's ClaimData. Persisting happens before validateSection runs, so invalid input
     * is stored anyway, and the return value only reports whether validation passed.
     */
    public boolean saveToModel(CustomObject data) {

        ClaimData claimData;
        boolean result = true;

        claimData = (ClaimData)data;

        claimData.setString("witness", AppUtils.getSelectedChoice(this.yesNoButtons));
        claimData.setWitnesses(this.collectWitnesses());

        LegalActivity.getInstance().getClaimData().persistData();

        if (!this.validateSection()) {
            result = false;
        }

        return result;
    }

    public void bindViews(View view) {

        this.titleView = (TextView) view.findViewById(R.id.claimWitnessDetails_tvWitnessTitle);
        this.questionView = (TextView) view.findViewById(R.id.claimWitnessDetails_tvWitnessQuestion);

        this.yesNoButtons = (LinearLayout)view.findViewById(R.id.claimWitnessDetails_lytWitnessYesNoButtons);

        this.yesLayout = (RelativeLayout)view.findViewById(R.id.claimWitnessDetails_lytWitnessYes);
        this.yesText = (TextView) view.findViewById(R.id.claimWitnessDetails_tvWitnessYes);

        this.noLayout = (RelativeLayout)view.findViewById(R.id.claimWitnessDetails_lytWitnessNo);
        this.noText = (TextView) view.findViewById(R.id.claimWitnessDetails_tvWitnessNo);

        this.scrollView = (ScrollView)view.findViewById(R.id.claimWitnessDetails_scrollView);
        this.witnessList = (LinearLayout)view.findViewById(R.id.claimWitnessDetails_witnessList);

        this.saveButton = (TextView) view.findViewById(R.id.claimWitnessDetails_tvSave);

        this.reloadState();

    }

    /**
     * Walks the tree depth-first. Where a view has a background, that background's callback is
     * detached and, for an ImageView, its image is cleared. Each group's children are cleared
     * before the group removes them all.
     */
    private void clearViewTree(View viewGroup) {


        if(viewGroup.getBackground() != null) {

            if(viewGroup instanceof ImageView) {

                ((ImageView) viewGroup).setImageDrawable(null);

            }

            viewGroup.getBackground().setCallback(null);

        }

        if(viewGroup instanceof ViewGroup) {

            for(int ii=0;ii<((ViewGroup)viewGroup).getChildCount();ii++) {

                this.clearViewTree(((ViewGroup)viewGroup).getChildAt(ii));

            }

            ((ViewGroup)viewGroup).removeAllViews();

        }

    }

    /**
     * Does nothing unless the claim exists and every on-screen row passes validateWitnesses. The
     * rows are then saved through saveToModel, and a placeholder with internal_id "dummyid" is
     * appended unless the list already contains one equal to it by Witness.equals. The list is
     * rebuilt only when rebuildList is true.
     */
    private void addEmptyWitness(boolean rebuildList) {

        ClaimData claimData;
        ArrayList<Witness> witnesses;
        Witness emptyWitness;

        claimData = LegalActivity.getInstance().getClaimData();

        if(claimData != null) {

            if (this.validateWitnesses() == null) {

                this.saveToModel(claimData);

                witnesses = claimData.getWitnesses();

                emptyWitness = new Witness();
                emptyWitness.setString("internal_id", "dummyid");

                if(!witnesses.contains(emptyWitness)) {

                    witnesses.add(emptyWitness);

                }

                if(rebuildList) {

                    this.rebuildWitnessList();

                }

            }

        }

    }

    /**
     * Step 1 marks the yes/no buttons and colours the question red when nothing is chosen, and
     * resets both otherwise. Step 2 checks the rows only when witnessList is visible, and its
     * result replaces the field from step 1. The method returns true when no field needs focus;
     * otherwise it focuses that field and returns false.
     */
    public boolean validateSection() {

        String selection = "";
        View fieldToFocus;

        fieldToFocus = null;

        selection = AppUtils.getSelectedChoice(this.yesNoButtons);

        // 1. Mandatory fields
        if (getString(R.string.str_choice_option_none).equals(selection)) {
            fieldToFocus = this.yesNoButtons;
            this.questionView.setTextColor(Color.RED);
            AppUtils.applyFieldError(this.yesNoButtons, false, getString(R.string.str_claim_data_capture_missing_information));
        } else {
            AppUtils.applyFieldError(this.yesNoButtons, true, null);
            this.questionView.setTextColor(Color.BLACK);
        }

        // 2. Validate witness rows
        if(this.witnessList.getVisibility() == View.VISIBLE) {

            fieldToFocus = this.validateWitnesses();

        }

        if (fieldToFocus == null) {

            // No errors.
            return true;

        } else {

            fieldToFocus.requestFocus();
            return false;

        }

    }

    /**
     * Does nothing while LegalActivity or its claim data is absent. Otherwise it selects the
     * stored "witness" choice and then applies it through onYesNoChanged, which sets the list's
     * visibility and, on yes, builds its rows.
     */
    public void loadFromModel() {

        ClaimData claimData;

        if(LegalActivity.getInstance() != null) {

            claimData = LegalActivity.getInstance().getClaimData();

            if(claimData != null) {

                AppUtils.setChoiceSelected(this.yesNoButtons, claimData.getString("witness"));
                this.onYesNoChanged(false);

            }

        }

    }

}
