/*
 * Runs the shop tab's search screen, which holds a text box with typeahead results above a
 * browsable category tree and shows only one of the two panels at a time. Typing enqueues a
 * typeahead request. Results are displayed through showResults, which posts a SearchResultsSorter
 * to the UI thread; the sorter orders results by type, appends recent searches and hands the list
 * to the adapter. Categories come from MenuStore through CategoryLoader, and a tapped row travels
 * selectCategory, then setSelectedCategory, then openCategory, which opens a link, expands child
 * rows or requests more data. The host must pass CALLING_ACTIVITY in the arguments and implement
 * MessageListener; the views exist only after onViewCreated has run initView.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.events;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.datamodel.content.UserSearch;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentSearchesManager;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.adapters.SearchResultsAdapter;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

public class ShopSearchFragment extends Fragment {

    /**
     * Set in onCreate, so it refers to the most recently created fragment and lets other classes
     * reach it through getInstance.
     */
    private static ShopSearchFragment instance;

    String callingActivity = "";
    String language;
    /**
     * Typeahead fires only once the text is longer than this. It is set in onCreate to 2, or to 0
     * for Chinese.
     */
    int minQueryLength;

    RelativeLayout nativeSearchLayout;
    LinearLayout dummyFocusLayout;
    EditText queryEditText;
    ImageView clearButton;
    LinearLayout categoryChildrenLayout;
    RelativeLayout resultLayout;
    AbsListView resultList;
    TextView groupHeader;
    LinearLayout dynamicHeaderLayout;
    ScrollView browserScroll;
    TextView cancelButton;

    MessageListener closeListener;

    /**
     * Result types shown first, in this order. Any result matching none of them follows after all
     * of these.
     */
    ArrayList<String> sortKeywords = new ArrayList<String>(Arrays.asList("Product", "Brand", "Help", "Content"));
    SearchResultsAdapter resultsAdapter;

    CategoryLoader categoryLoader = new CategoryLoader();

    SearchResultsSorter searchTask;
    /**
     * Last typeahead results shown. SearchResultsSorter falls back to this list when handed null,
     * so callers null it before showResults(null) when they want only recent searches.
     */
    List<TypeaheadResponse> searchResults = new ArrayList<>();

    private final TextWatcher queryWatcher = new TextWatcher() {

        // Emptied text drops the stored results, so the list shows recent searches only.
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                searchResults = null;
                showResults(null);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only insertions continue: deleting one character gives count 0, before 1, and
            // returns here.
            if (count <= before) {
                return;
            }

            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
                // With minQueryLength 2, typing "bik" reaches length 3 and submits "BIK". With 0,
                // the first character already submits.
                if (s.length() > minQueryLength) {
                    String queryString = s.toString().toUpperCase();
                    submitSearch(queryString);
                }
            }
        }
    };


    /**
     * Fills the category panel from the navigation tree. It is posted to the UI thread by
     * loadCategories and returns quietly while no tree is available yet.
     */
    private class CategoryLoader implements Runnable {
        @Override
        public void run() {
            MenuItem root = MenuStore.getInstance().buildNavigation(TabbedHybridActivity.getLogTag());
            if (root == null) {
                return;
            }
            List<MenuItem> children = root.getChildrenForCountry();
            if (children.size() > 0) {
                browserScroll.setVisibility(View.VISIBLE);
                showCategories(children);
            } else {
                browserScroll.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds one top-level row. category.setView links the row to the item so expandCategory and
     * openCategory can find its child container, icon and progress bar later.
     */
    private void addTopCategory(final MenuItem category) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout childFrame = (LinearLayout) inflater.inflate(R.layout.nav_browser_category, null);
        category.setView(childFrame);
        TextView textLevelOne = (TextView) childFrame.findViewById(R.id.navBrowserCategory_tvLevelOneButton);
        TextView textLevelChild = (TextView) childFrame.findViewById(R.id.navBrowserCategory_tvLevelChildButton);
        textLevelOne.setVisibility(View.VISIBLE);
        textLevelChild.setVisibility(View.GONE);
        textLevelOne.setTypeface(FontManager.getInstance().regular);
        textLevelOne.setText(category.getName());
        RelativeLayout button = (RelativeLayout) childFrame.findViewById(R.id.navBrowserCategory_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Top rows are never final, so openCategory decides whether to expand, load or
                // navigate.
                selectCategory(category, false);
            }
        });
        childFrame.setTag(category);
        categoryChildrenLayout.addView(childFrame);
    }

    /**
     * Adds one indented row under an expanded category. When allCat is true, the row is the
     * synthetic "All X" entry, and tapping it always navigates.
     */
    private void addChildCategory(final MenuItem category, LinearLayout parentLayout, boolean allCat) {
        // stop if the child is already there
        if (parentLayout.findViewWithTag(category) != null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout childFrame = (LinearLayout) inflater.inflate(R.layout.nav_browser_category, null);
        category.setView(childFrame);
        TextView textLevelChild = (TextView) childFrame.findViewById(R.id.navBrowserCategory_tvLevelChildButton);
        textLevelChild.setText(category.getName());
        textLevelChild.setVisibility(View.VISIBLE);
        TextView textLevelOne = (TextView) childFrame.findViewById(R.id.navBrowserCategory_tvLevelOneButton);
        textLevelOne.setVisibility(View.GONE);
        View tab1 = childFrame.findViewById(R.id.navBrowserCategory_tab1);
        View tab2 = childFrame.findViewById(R.id.navBrowserCategory_tab2);
        View tab3 = childFrame.findViewById(R.id.navBrowserCategory_tab3);
        View closingLine = childFrame.findViewById(R.id.navigationItem_vBottomLine);
        ImageView moreIcon = (ImageView) childFrame.findViewById(R.id.navigationItem_ivMore);
        View vTopMargin = childFrame.findViewById(R.id.navBrowserCategory_vTopMargin);
        vTopMargin.setVisibility(View.GONE);

        final int depth = category.getDepth();

        // Depth sets the indentation. Depth 3 shows one tab, depth 4 shows two tabs plus the more
        // icon, and depth 5 shows three tabs. Any other depth gets a bold label with no tabs, line
        // or icon.
        switch (depth) {
            case 3: {
                textLevelChild.setTypeface(FontManager.getInstance().regular);
                tab1.setVisibility(View.VISIBLE);
                closingLine.setVisibility(View.VISIBLE);
                moreIcon.setVisibility(View.GONE);
                break;
            }
            case 4: {
                textLevelChild.setTypeface(FontManager.getInstance().regular);
                tab1.setVisibility(View.VISIBLE);
                tab2.setVisibility(View.VISIBLE);
                closingLine.setVisibility(View.VISIBLE);
                moreIcon.setVisibility(View.VISIBLE);
                break;
            }
            case 5: {
                textLevelChild.setTypeface(FontManager.getInstance().regular);
                tab1.setVisibility(View.VISIBLE);
                tab2.setVisibility(View.VISIBLE);
                tab3.setVisibility(View.VISIBLE);
                closingLine.setVisibility(View.VISIBLE);
                moreIcon.setVisibility(View.GONE);
                break;
            }
            default: {
                textLevelChild.setTypeface(FontManager.getInstance().bold);
                tab1.setVisibility(View.GONE);
                tab2.setVisibility(View.GONE);
                tab3.setVisibility(View.GONE);
                closingLine.setVisibility(View.GONE);
                moreIcon.setVisibility(View.GONE);
            }
        }

        RelativeLayout button = (RelativeLayout) childFrame.findViewById(R.id.navBrowserCategory_button);
        button.setBackground(null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An "All X" row or a row at depth 5 or deeper opens its link directly. A depth-4
                // row passes false, so openCategory may expand it or fetch its children.
                boolean isExpandable = allCat || depth >= 5;
                selectCategory(category, isExpandable);
            }
        });
        parentLayout.addView(childFrame);
    }

    public static ShopSearchFragment getInstance() {
        return instance;
    }

    /**
     * Sends the query as a form body such as "s=BIKE+LIGHT". The request is only enqueued; this
     * method displays nothing itself.
     */
    private void submitSearch(String queryString) {
        try {
            String urlEncodedString = "s=" + URLEncoder.encode(queryString, "UTF-8");
            ApiRequest request = new ApiRequest(TabbedHybridActivity.getInstance(),
                    null, RequestHandler.typeaheadUrl, 0, null, urlEncodedString, RequestHandler.RequestAction.NO_ACTION);
            request.enqueue();
        } catch (UnsupportedEncodingException e) {
            Logger.log(tabName(), "" + e.getMessage(), 21);
        }
    }

    public static String tabName() {
        return "FragmentShopNavigation";
    }

    /**
     * Recycles any rows already present first, so a repeated load replaces the top-level rows
     * instead of appending to them.
     */
    private void showCategories(List<MenuItem> children) {
        if (categoryChildrenLayout.getChildCount() > 0) {
            recycleView(categoryChildrenLayout);
        }
        for (int i = 0; i < children.size(); i++) {
            MenuItem category = children.get(i);
            addTopCategory(category);
        }
    }

    /**
     * Builds the child rows inside the category's own row; the category must already have a view
     * from addTopCategory or addChildCategory. Old rows are recycled first, each child is added,
     * and the open/closed state is flipped at the end.
     */
    private void expandCategory(MenuItem category) {
        LinearLayout childList = (LinearLayout) category.getView().findViewById(R.id.navigationItem_lytChildren);
        childList.setTag(category);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        childList.setLayoutParams(params);
        if (childList.getChildCount() > 0) {
            recycleView(childList);
        }
        List<MenuItem> children = category.getChildren();
        for (int i = 0; i < children.size(); i++) {
            MenuItem child = children.get(i);
            addChildCategory(child, childList, false);
        }
        int count = children.size();
        if (count > 0) {
            // add "All X" naming item
            MenuItem allXCategory = category.copyInto(new MenuItem());
            String title = category.getName();
            String allCae = String.format(getString(R.string.str_all_of_this_category), title);
            allXCategory.setString("name", allCae);
            allXCategory.setString("Name", allCae);
            String categoryGtmId = allXCategory.getString("GTMID");
            if (categoryGtmId == null || "".equals(categoryGtmId)) {
                categoryGtmId = title;
            }
            allXCategory.setString("GTMID", categoryGtmId + "All");
            allXCategory.markExpanded();
            String type = allXCategory.getString("type");
            // Only these four types get an "All X" row; other types show just their children.
            if ("categories".equals(type) ||
                    "wiggle_api".equals(type) ||
                    "submenu".equals(type) ||
                    "end_category_open_url".equals(type)) {
                addChildCategory(allXCategory, childList, true);
            }
        }
        category.toggleChildren();
    }

    /**
     * Hides both panels and then shows only v. The category panel also drops focus to the dummy
     * layout and hides the keyboard. The results panel resets stored results, so it opens with
     * recent searches only.
     */
    private void onSearchViewClicked(View v) {
        categoryChildrenLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        if (v.getId() == categoryChildrenLayout.getId()) {
            queryEditText.clearFocus();
            dummyFocusLayout.requestFocus();
            cancelButton.setVisibility(View.GONE);
            TabbedHybridActivity.getInstance().hideKeyboard();
        } else if (v.getId() == resultLayout.getId()) {
            TagManagerHelper.getInstance().pushScreenView("App - search");
            searchResults = null;
            this.showResults(searchResults);
            cancelButton.setVisibility(View.VISIBLE);
        }
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Null or empty queries are ignored. Otherwise the search is added to the recent list and the
     * panel is redrawn so the new entry appears.
     */
    private void recordSearch(String queryString) {
        if (queryString != null && !"".equals(queryString)) {
            UserSearch search = new UserSearch(queryString);
            RecentSearchesManager.getInstance().addSearch(search);
            showResults(searchResults);
        }
    }

    /**
     * Acts only for the OrderTracking target. A logged-out user has the item stored as pending in
     * AppSession before onLogout is called; a logged-in user gets the tracking screen directly.
     */
    private void handleOrderTracking(MenuItem category) {
        // app tagging
        String menuItemTarget = category.getString("menu_item_target");
        if ("OrderTracking".equals(menuItemTarget)) {
            String actionLabel = category.getDisplayTitle();
            String eventLabel = category.getTierLabel();
            TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - Navigation", eventLabel, actionLabel);
            if (!AppUser.getInstance().isLoggedIn()) {
                AppSession.getInstance().setPendingMenuItem(category);
                TabbedHybridActivity.getInstance().onLogout();
            } else {
                TabbedHybridActivity.getInstance().showOrderTracking(false);
            }
            return;
        }
    }

    /**
     * Works depth first: each child is processed before its parent removes all children. Image
     * drawables are cleared only on ImageViews that also have a background.
     */
    private void recycleView(View view) {
        if (view.getBackground() != null) {
            if (view instanceof ImageView) {
                ImageView img = (ImageView) view;
                img.setImageDrawable(null); // to be able to recycle the drawable we need to unlink it from the target view
            }
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) view;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                recycleView(vGroup.getChildAt(i));
            }
            vGroup.removeAllViews();
        }
    }

    /**
     * Opens the localized shop home page with the query as "?s=", for example "RED SOCKS" gives
     * "?s=RED+SOCKS". The keyboard is hidden even when the query is empty and nothing opens.
     */
    private void openSearchUrl(String query) {
        if (query != null && !"".equals(query)) {
            try {
                String urlEncodedQuery = URLEncoder.encode(query, "UTF-8");
                String url = AppUtils.localizeUrl(getString(R.string.str_url_wiggle_home)) + "?s=" + urlEncodedQuery;
                TabbedHybridActivity.getInstance().openInWebShop(url);
            } catch (UnsupportedEncodingException e) {
                Logger.log(tabName(), "" + e.getMessage(), 21);
            }
        }
        TabbedHybridActivity.getInstance().hideKeyboard();
    }

    private void applyTypefaces() {
        queryEditText.setTypeface(FontManager.getInstance().regular);
        groupHeader.setTypeface(FontManager.getInstance().bold);
        cancelButton.setTypeface(FontManager.getInstance().regular);
    }

    /**
     * Attached before findViews has located the remaining views. The callbacks read those fields
     * only when they fire.
     */
    private void setupListeners() {
        queryEditText.addTextChangedListener(queryWatcher);
        queryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    TagManagerHelper.getInstance().pushScreenView("App - search");
                    TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - search", "Search Box", "Initiate Search");
                    // Switches to the results panel, which resets stored results so recent
                    // searches show.
                    onSearchViewClicked(resultLayout);
                    showResults(null);
                }
            }
        });

        queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO opens the web search with the upper-cased text but records the text as typed.
                // Returning true consumes the key so the editor does not handle it again.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    TagManagerHelper.getInstance().pushActionEvent("formSubmit", "App - search", "Search Box", "Search");
                    String pressedQuery = queryEditText.getText().toString();
                    String queryString = pressedQuery.toUpperCase();
                    openSearchUrl(queryString);
                    recordSearch(pressedQuery);
                    return true;
                }
                return false;
            }
        });
    }

    private void hideClearButton() {
        clearButton.setVisibility(View.GONE);
    }

    /**
     * Setting the text to empty also fires the watcher, which clears the results as well; the
     * keyboard is then raised for a new query.
     */
    private void clearSearch() {
        clearButton.setVisibility(View.GONE);
        queryEditText.setText("");
        searchResults = null;
        showResults(searchResults);
        showKeyboard();
    }

    /**
     * The host must implement MessageListener; otherwise attaching fails at once with a
     * RuntimeException.
     */
    @Override
    public void onAttach(android.content.Context activity) {
        super.onAttach(activity);
        try {
            this.closeListener = (MessageListener) activity;
        } catch (final ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getName()
                    + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Bundle args = this.getArguments();
        // Arguments are required and must contain CALLING_ACTIVITY, or creation throws
        // IllegalArgumentException.
        if (!args.containsKey("CALLING_ACTIVITY")) {
            throw new IllegalArgumentException("The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is " + args);
        }
        this.callingActivity = args.getString("CALLING_ACTIVITY");
        Locale current = Locale.getDefault();
        language = current.getLanguage();
        minQueryLength = 2;
        // Either a Chinese device language or a user country matching the CN code resource lowers
        // the threshold to 0, so a single character starts typeahead.
        if (Locale.CHINESE.getLanguage().equals(language) || getString(R.string.str_locale_country_iso_code_cn).equals(AppUser.getInstance().getString("country"))) {
            minQueryLength = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_tab_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Returning from hidden restores this tab's breadcrumb, as onStart does on first display.
        if (!hidden) { // fragment is not hidden - it is displayed again
            showBreadcrumbTitle();
        }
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
        showBreadcrumbTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Keeps a sticky group header in step with scrolling. The first visible row, or its parent,
     * names the header when its display_type is "parent", such as the recent-searches header built
     * in getRecentSearchItems.
     */
    private void setupScrollListener() {
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (resultList != null && resultList.getCount() > 0) {
                    int firstPosition = resultList.getFirstVisiblePosition();
                    TypeaheadResponse firstItem = (TypeaheadResponse) resultList.getItemAtPosition(firstPosition);
                    if (firstItem.getParent() != null) {
                        firstItem = firstItem.getParent();
                    }
                    String firstItemType = firstItem.getString("display_type");
                    // Rows that are not parents and have no parent leave the header as it was.
                    if ("parent".equals(firstItemType)) {
                        String parentTitle = firstItem.getString("Name");
                        dynamicHeaderLayout.setVisibility(View.VISIBLE);
                        groupHeader.setText(parentTitle);
                    }
                } else {
                    dynamicHeaderLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
    }

    /**
     * Focus is requested first; that also fires the focus listener, which switches to the results
     * panel.
     */
    private void showKeyboard() {
        queryEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(queryEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Does nothing until the activity instance exists or when no breadcrumb title was passed in
     * the arguments.
     */
    private void showBreadcrumbTitle() {
        if (TabbedHybridActivity.getInstance() != null) {
            Bundle args = this.getArguments();
            if (args.containsKey("FRAGMENT_BREADCRUMB_TITLE")) {
                String title = args.getString("FRAGMENT_BREADCRUMB_TITLE");
                TabbedHybridActivity.getInstance().setBreadcrumb(title);
            }
        }
    }

    /**
     * Receives clicks routed by view id; ids other than clear and cancel are ignored.
     */
    public void onSearchAction(int view) {
        switch (view) {
            case R.id.nativeSearch_ivTextSearchClear: {
                clearSearch();
                break;
            }
            case R.id.nativeSearch_tvCancel: {
                hideSearch();
                break;
            }
        }
    }

    /**
     * Recent searches are loaded from storage before categories, so the first results panel can
     * list them.
     */
    public void initView(View view) {
        // find the views
        findViews(view);
        applyTypefaces();
        RecentSearchesManager.getInstance().loadPersisted();
        // load data
        loadCategories();
    }

    /**
     * The text is emptied before the query is set, so the watcher sees an insertion (before 0) and
     * can start typeahead. Setting "ab" over "abc" directly would give count 2 with before 3 and
     * be ignored.
     */
    public void searchFromHistory(String query) {
        TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - search", "Recent Search History", query);
        queryEditText.setText("");
        queryEditText.setText(query);
        openSearchUrl(query);
        UserSearch search = new UserSearch(query);
        RecentSearchesManager.getInstance().addSearch(search);
    }

    /**
     * A new sorter is built on every call and run on the UI thread, so callers on any thread may
     * pass results. Passing null redisplays the stored results.
     */
    public void showResults(List<TypeaheadResponse> results) {
        searchTask = new SearchResultsSorter(results);
        getActivity().runOnUiThread(searchTask);
    }

    public void selectCategory(final MenuItem category, boolean finalChild) {
        if (category == null) {
            return;
        }
        setSelectedCategory(category, finalChild);
    }

    /**
     * The adapter is created last because setupAdapter needs resultList and calls
     * onSearchViewClicked, which uses the panels and buttons found above.
     */
    public void findViews(View view) {
        nativeSearchLayout = (RelativeLayout) view.findViewById(R.id.lytNativeSearch);
        dummyFocusLayout = (LinearLayout) view.findViewById(R.id.nativeSearch_lytDummyFocus);
        queryEditText = (EditText) view.findViewById(R.id.nativeSearch_etQueryString);
        setupListeners();
        clearButton = (ImageView) view.findViewById(R.id.nativeSearch_ivTextSearchClear);
        categoryChildrenLayout = (LinearLayout) view.findViewById(R.id.navigation_lytCategoryChildren);
        resultLayout = (RelativeLayout) view.findViewById(R.id.nativeSearch_lytResult);
        resultList = (AbsListView) view.findViewById(R.id.nativeSearch_lvSearchResult);
        dynamicHeaderLayout = (LinearLayout) view.findViewById(R.id.nativeSearch_dynamicHeader);
        groupHeader = (TextView) view.findViewById(R.id.textSearch_tvGroupHeader);
        browserScroll = (ScrollView) view.findViewById(R.id.navigation_svBrowser);
        cancelButton = (TextView) view.findViewById(R.id.nativeSearch_tvCancel);
        this.setupAdapter();
    }

    /**
     * Only one category is highlighted at a time; the previous one is cleared on each new
     * selection.
     */
    MenuItem selectedCategory;

    public void setSelectedCategory(final MenuItem category, boolean finalChild) {
        if (selectedCategory != null) {
            selectedCategory.setHighlighted(false);
        }
        selectedCategory = category;
        if (selectedCategory != null) {
            selectedCategory.setHighlighted(true);
        }
        openCategory(category, finalChild);
    }

    public void setupAdapter() {
        // The screen starts on the category panel, with focus and keyboard away from the search
        // box.
        onSearchViewClicked(categoryChildrenLayout);
        resultsAdapter = new SearchResultsAdapter();
        resultList.setAdapter(resultsAdapter);
        setupScrollListener();
    }

    /**
     * Tries each case in order and stops at the first that applies. A selected leaf, or a final
     * child, opens its link, and a selected leaf uses the GTMID "shopShop". A category with
     * children expands or collapses. Link and menu_item types navigate. A categories or wiggle_api
     * item without children fetches them from "/api/list".
     */
    public void openCategory(final MenuItem category, boolean isFinalChild) {
        if (category == null) {
            return;
        }
        String categoryGtmId = category.getString("GTMID");
        String type = category.getString("type");
        View view = category.getView();

        ImageView moreIcon = null;
        ProgressBar progress = null;
        if (view != null) {
            moreIcon = (ImageView) view.findViewById(R.id.navigationItem_ivMore);
            progress = (ProgressBar) view.findViewById(R.id.navigationItem_pbInProgress);
        }

        if (category.getChildren().size() == 0 && category.getSelected()) {
            // user hit a selected top node
            if (view != null) {
                progress.setVisibility(View.GONE);
                moreIcon.setVisibility(View.VISIBLE);
            }
            categoryGtmId = "shopShop";
            isFinalChild = true;
        }

        if (isFinalChild) {
            TabbedHybridActivity.getInstance().openNavigationLink(category, categoryGtmId);
            return;
        }

        if (view != null) {
            if (category.getSelected()) {
                progress.setVisibility(View.GONE);
            }
            if (category.getDepth() == 4) {
                moreIcon.setVisibility(View.VISIBLE);
            } else {
                moreIcon.setVisibility(View.GONE);
            }
        }

        if (category.getChildren().size() > 0) {
            String actionLabel = category.getDisplayTitle();
            String eventLabel = category.getTierLabel();
            TagManagerHelper.getInstance().pushActionEvent("tabclick", "App - Navigation", eventLabel, actionLabel);
            // A child count of -1 reloads the whole tree, 0 builds the rows through
            // expandCategory, and any other value only toggles rows already built.
            if (category.getChildCount() == -1) {
                loadCategories();
            } else if (category.getChildCount() == 0) {
                expandCategory(category);
            } else {
                category.toggleChildren();
            }
            return;
        }

        if (AppUtils.isRefreshEnabled()) {
            // don't do this, if refresh with the "store" area is enabled
        } else {
            // With refresh disabled, an Events target is handled as a plain link.
            if (EventsActivity.getLogTag().equals(category.getString("menu_item_target"))) {
                type = "link";
            }
        }

        if ("link".equals(type)) {
            // Only the shop home link sets dismiss-on-back before opening.
            if ("shopHome".equals(category.getString("GTMID"))) {
                TabbedHybridActivity.getInstance().setDismissOnBack(true);
            }
            TabbedHybridActivity.getInstance().openNavigationLink(category, categoryGtmId);
            return;
        }

        if ("menu_item".equals(type)) {
            if (NewsfeedActivity.getLogTag().equals(category.getString("menu_item_target"))) {
                TabbedHybridActivity.getInstance().openNewsfeed(category, categoryGtmId);
            } else if (EventsActivity.getLogTag().equals(category.getString("menu_item_target"))) {
                TabbedHybridActivity.getInstance().openEventsFromLink(category, categoryGtmId);
            } else if (LegalActivity.tag().equals(category.getString("menu_item_target"))) {
                TabbedHybridActivity.getInstance().openInsuranceLegal(category, categoryGtmId, null);
            } else if ("OrderTracking".equals(category.getString("menu_item_target"))) {
                handleOrderTracking(category);
            }
            return;
        }

        boolean isCategory = "categories".equals(type) || "wiggle_api".equals(type);
        if (isCategory && category.getChildren().size() == 0) {
            // Remove the more icon and add the progress bar.
            if (view != null) {
                moreIcon.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }
            // The category is passed with the request, and the progress bar stays visible until
            // something else changes the row.
            ApiRequest request = new ApiRequest(
                    TabbedHybridActivity.getInstance(),
                    null,
                    "/api/list",
                    0,
                    category,
                    null,
                    RequestHandler.RequestAction.NO_ACTION);
            request.enqueue();
        }
    }

    /**
     * Without an attached activity nothing happens. When no root is stored yet, the activity is
     * asked to load navigation data; CategoryLoader may still find no root and leave the panel
     * unchanged.
     */
    public void loadCategories() {
        if (getActivity() == null) {
            return;
        }
        if (MenuStore.getInstance().getRootItem() == null) {
            TabbedHybridActivity.getInstance().loadNavigationData();
        }
        getActivity().runOnUiThread(categoryLoader);
    }

    /**
     * Returns true, having hidden the results, only when the results panel is showing. Otherwise
     * the caller handles back itself.
     */
    public boolean handleBack() {
        boolean searchScreenVisible = resultLayout.getVisibility() == View.VISIBLE;
        if (searchScreenVisible) {
            hideSearch();
            return true;
        }
        return false;
    }

    public void hideSearch() {
        onSearchViewClicked(categoryChildrenLayout);
        clearButton.setVisibility(View.GONE);
        // Emptying the text fires the watcher, so stored results are cleared here too.
        queryEditText.setText("");
        resultLayout.setVisibility(View.GONE);
    }

    /**
     * Returns an empty list when nothing is saved. Otherwise it returns a "parent" header, the
     * saved searches and a "button" row for clearing them.
     */
    public List<TypeaheadResponse> getRecentSearchItems() {
        List<TypeaheadResponse> results = new ArrayList<>();
        List<TypeaheadResponse> savedSearches = RecentSearchesManager.getInstance().getSearchResults();
        if (savedSearches.size() > 0) {
            TypeaheadResponse recentSearchesHeader = new TypeaheadResponse();
            recentSearchesHeader.setString("Name", getString(R.string.tab_shop_your_recent_searches));
            recentSearchesHeader.setString("display_type", "parent");
            results.add(recentSearchesHeader);
            results.addAll(savedSearches);
            TypeaheadResponse clearSearchesItem = new TypeaheadResponse();
            clearSearchesItem.setString("Name", getString(R.string.tab_shop_clear_recent_searches));
            clearSearchesItem.setString("display_type", "button");
            results.add(clearSearchesItem);
        }
        return results;
    }

    public void clearRecentSearches() {
        RecentSearchesManager.getInstance().reset();
        showResults(null);
    }

    /**
     * Each instance builds its own sorted list, so repeated showResults calls never pile up
     * entries.
     */
    private class SearchResultsSorter implements Runnable {

        private List<TypeaheadResponse> results;
        private List<TypeaheadResponse> sorted = new ArrayList<>();

        /**
         * A null argument reuses the stored results, and a non-null argument replaces them. The
         * second check reads the parameter, not the field.
         */
        public SearchResultsSorter(List<TypeaheadResponse> results) {
            this.results = results;
            if (this.results == null) {
                this.results = searchResults;
            }
            if (results != null) {
                searchResults = results;
            }
        }

        @Override
        public void run() {
            if (results != null && results.size() > 0) {
                // sort the search results by type
                for (int i = 0; i < sortKeywords.size(); i++) {
                    String sortKeyword = sortKeywords.get(i);
                    for (int j = 0; j < results.size(); j++) {
                        TypeaheadResponse resultItem = results.get(j);
                        if (resultItem.isTypeEqual(sortKeyword)) {
                            sorted.add(resultItem);
                        }
                    }
                }
                for (int k = 0; k < results.size(); k++) {
                    TypeaheadResponse resultItem = results.get(k);
                    // append the rest of the results
                    if (!sorted.contains(resultItem)) {
                        sorted.add(resultItem);
                    }
                }
            }
            // Recent searches always follow the typeahead results, even when there are none.
            sorted.addAll(getRecentSearchItems());

            if (sorted.size() > 0) {
                // A footer row of type "DummyFooter" ends every non-empty list, and the list
                // scrolls back to the top.
                TypeaheadResponse dummyFooter = new TypeaheadResponse();
                dummyFooter.setString("display_type", "DummyFooter");
                sorted.add(dummyFooter);
                resultsAdapter.setItems(sorted);
                resultsAdapter.notifyDataSetChanged();
                resultList.setSelection(0);
                resultList.setVisibility(View.VISIBLE);
            } else {
                // With no results and no recent searches, the list is hidden and the sticky header
                // text is cleared.
                resultList.setVisibility(View.GONE);
                groupHeader.setText("");
            }
        }
    }
}
