/*
 * Runs a three-screen newsfeed (home list, settings, article detail), and showScreen switches
 * between the screens inside one layout. A refresh enqueues the two config requests. When the
 * brands config succeeds, loadSources copies the default feed sources into allSources and fetches
 * them ten at a time. Each feed response, success or error, goes through removeSource, which
 * advances the progress text and either starts the next page or rebuilds the list once no source
 * is left. Rebuilds run on the UI thread through reusable Runnables that read the shared stores
 * and sort the items newest first. The request callbacks and the static instance let other code
 * reach the live activity, and every method touching views assumes bindViews has already run in
 * onCreate.
 */
package uk.co.evbenia.hybrid.usecase.newsfeed.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedCategory;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedItem;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedSource;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.CategoryRepository;
import uk.co.evbenia.hybrid.application.datamodel.store.FilterStore;
import uk.co.evbenia.hybrid.application.datamodel.store.ProductStore;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.extensions.NestedListView;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.newsfeed.adapters.NewsfeedCategoryAdapter;
import uk.co.evbenia.hybrid.usecase.newsfeed.adapters.NewsfeedHomeAdapter;
import uk.co.evbenia.hybrid.usecase.newsfeed.adapters.NewsfeedSportsAdapter;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;

/**
 * Also the click listener for the back, hint, settings, share and read-more views, as dispatched
 * in onClick.
 */
public class NewsfeedActivity extends Activity implements View.OnClickListener {
    /** The two config files; requests, their dispatch and the checks below all use these. */
    public static final String CONFIG_BRANDS_URL = "http://static.shop.example/presentation/app/config/config-brands.json";
    public static final String CONFIG_URL = "http://static.shop.example/presentation/app/config/config.json";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so an
     * older activity being destroyed never wipes a newer one.
     */
    private static NewsfeedActivity instance;
    AbsListView homeListView;
    SwipeRefreshLayout swipeRefresh;
    NewsfeedHomeAdapter homeAdapter;
    NewsfeedSportsAdapter sportsAdapter;
    NestedListView categoryListView;
    TextView noDataText;
    TextView preferencesHintText;
    LinearLayout newsfeedHintLayout;
    ScrollView detailScrollView;
    NewsfeedCategoryAdapter categoryAdapter;
    LinearLayout homeSettingsLayout;
    NestedListView sportsListView;
    RelativeLayout homeLayout;
    RelativeLayout settingsLayout;
    LinearLayout detailLayout;
    LinearLayout shareLayout;
    TextView homeNewsTitle;
    TextView homeSettingsText;
    TextView homeBackText;
    TextView homeSettingsIcon;
    TextView homeUserGuideText;
    TextView newsPreferencesText;
    TextView settingsUserGuideText;
    TextView brandsText;
    TextView detailNewsText;
    ImageView newsImage;
    ImageView brandImage;
    /**
     * Set by showDetail; share and read-more act on it, so it is null until an article has been
     * opened.
     */
    NewsfeedItem selectedItem;
    TextView titleText;
    TextView readMoreView;
    TextView dateView;
    TextView shareText;
    TextView shareIconText;
    WebView detailWebView;
    /**
     * Set whenever a topic is toggled and consumed on leaving settings, so several toggles cause
     * just one refeed.
     */
    private boolean settingsChanged;
    /**
     * The three refreshers are single reusable Runnables handed to runOnUiThread by
     * refreshNewsList and refreshAdapters.
     */
    private NewsListRefresher newsRefresher = new NewsListRefresher();
    private CategoriesListRefresher categoriesRefresher = new CategoriesListRefresher();
    private SportsListRefresher sportsRefresher = new SportsListRefresher();
    /**
     * allSources holds every source still waiting for a response; visibleSources holds those
     * dispatched in the current page. removeSource drops a source from both.
     */
    ArrayList<NewsfeedSource> allSources = new ArrayList<>();
    ArrayList<NewsfeedSource> visibleSources = new ArrayList<>();
    /**
     * Source count at the start of a load; it is the denominator of the progress text.
     */
    int totalCount = 0;

    public static String getLogTag() {
        return "NewsfeedActivity";
    }

    /**
     * Hides all three screens and then shows the one given, so the id is expected to be one of the
     * three screen layouts. INVISIBLE on the hint keeps its space in the layout, unlike GONE.
     */
    private void showScreen(int id) {
        homeLayout.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
        findViewById(id).setVisibility(View.VISIBLE);
        if (id == R.id.newsfeedHome) {
            homeSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            homeSettingsLayout.setVisibility(View.GONE);
        }
        if (id == R.id.newsfeedDetail) {
            shareLayout.setVisibility(View.VISIBLE);
            newsfeedHintLayout.setVisibility(View.INVISIBLE);
        } else {
            shareLayout.setVisibility(View.GONE);
        }
        if (id == R.id.newsfeedSettings) {
            newsfeedHintLayout.setVisibility(View.INVISIBLE);
            // Entering settings reloads both topic lists so they match the stores.
            refreshAdapters();
        }
    }

    /**
     * Opens a shop URL inside HybridActivity and passes the detail web view's id as the caller.
     */
    private void openHybridUrl(String url) {
        TagManagerHelper.getInstance().pushScreenEvent(this.getString(R.string.str_gtm_page_name_news_detail), "detailExternalLink");
        Intent intent = new Intent(this, HybridActivity.class);
        intent.putExtra(HybridActivity.webViewCallerKey, detailWebView.getId());
        intent.putExtra(HybridActivity.nativeUrlKey, url);
        startActivityForResult(intent, 0);
    }

    /**
     * Runs for every feed response, success or failure; the request data is the source attached in
     * fetchFeed. Example with 25 sources: after the first 10 responses allSources holds 15 and
     * visibleSources is empty, so the next 10 are fetched; after the last one allSources is empty
     * and the list is rebuilt.
     */
    private void removeSource(ApiRequest request) {
        NewsfeedSource source = (NewsfeedSource) request.getData();
        allSources.remove(source);
        visibleSources.remove(source);
        // The progress text is updated before the branch, so it counts this response.
        updateCountText();
        if (allSources.size() == 0) {
            refreshNewsList();
        } else if (visibleSources.size() == 0) {
            loadNextPage();
        }
    }

    private void fetchFeed(NewsfeedSource source) {
        // Attaching the source as request data is what lets removeSource find it in both lists
        // again.
        new ApiRequest(this, source.getField("url"), "NEWSFEED_RSS_TYPE_1", 0, source, null, RequestHandler.RequestAction.NO_ACTION).enqueue();
    }

    public static NewsfeedActivity getInstance() {
        return instance;
    }

    /**
     * Hands the article link to any app that can view it, through ACTION_VIEW.
     */
    private void openInBrowser(NewsfeedItem item) {
        TagManagerHelper.getInstance().pushScreenEvent(this.getString(R.string.str_gtm_page_name_news_detail), "detailExternalLink");
        Bundle headers = new Bundle();
        String url = item.getField("link");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("com.android.browser.headers", headers);
        startActivity(intent);
    }

    /**
     * Shows "n of total" where n = processed + 1. Example: totalCount 12 with 9 sources left gives
     * 12 - 9 + 1 = 4, so "4 of 12".
     */
    private void updateCountText() {
        String s = String.format(getString(R.string.newsfeedHome_tvNoData_pleaseWait), totalCount - allSources.size() + 1, totalCount);
        noDataText.setText(s);
    }

    private void setupWebView() {
        // Returning true for ACTION_MOVE keeps drags away from the web view, so dragging moves the
        // surrounding detail scroll view instead of the page.
        detailWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume move events so the web view itself does not scroll
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        detailWebView.getSettings().setJavaScriptEnabled(true);
        // Returning true cancels the load in this web view; links on the shop host go to
        // openHybridUrl instead, and all other links load in place.
        detailWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("www.shop.example".equals(Uri.parse(url).getHost())) {
                    NewsfeedActivity.this.openHybridUrl(url);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        // A pull-to-refresh refetches both configs; the spinner stops in onDataLoaded once the
        // list has been rebuilt.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                NewsfeedActivity.this.refreshFeeds();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.orangeButton, R.color.backgroundGreyDark, R.color.orangeButton, R.color.backgroundGreyDark);
    }

    /**
     * Shows the spinner and the progress text in place of the list before any feed is fetched.
     */
    private void loadSources() {
        swipeRefresh.setRefreshing(true);
        updateCountText();
        noDataText.setVisibility(View.VISIBLE);
        homeListView.setVisibility(View.GONE);
        ArrayList<NewsfeedSource> groups = FilterStore.getInstance().getDefaultGroups();
        // With no default sources there is nothing to fetch, so the list is rebuilt at once and
        // onDataLoaded stops the spinner.
        if (groups.size() == 0) {
            refreshNewsList();
        } else {
            // Both lists are reset and totalCount is taken before the first page, so the progress
            // text and paging start from zero.
            allSources.clear();
            visibleSources.clear();
            allSources.addAll(groups);
            totalCount = allSources.size();
            loadNextPage();
        }
    }

    /**
     * Moves the first min(10, remaining) sources into visibleSources and fetches everything in it.
     * It is only called after both lists are cleared or once visibleSources has emptied, so the
     * second loop fetches just the new page. Example: 12 sources give pages of 10 and 2.
     */
    private void loadNextPage() {

        int pageSize = 10;
        if (pageSize > allSources.size()) {
            pageSize = allSources.size();
        }
        for (int i = 0; i < pageSize; i++) {
            NewsfeedSource source = allSources.get(i);
            visibleSources.add(source);
        }
        for (int i = 0; i < visibleSources.size(); i++) {
            NewsfeedSource source = visibleSources.get(i);
            fetchFeed(source);
        }
    }

    /**
     * Both settings adapters must exist before refreshAdapters, whose guard checks only
     * categoryAdapter.
     */
    private void setupSettingsAdapters() {
        categoryAdapter = new NewsfeedCategoryAdapter(this);
        categoryListView.setAdapter(categoryAdapter);
        sportsAdapter = new NewsfeedSportsAdapter(this);
        sportsListView.setAdapter(sportsAdapter);
        refreshAdapters();
    }

    private void setupHomeAdapter() {
        homeAdapter = new NewsfeedHomeAdapter(this);
        homeListView.setAdapter(homeAdapter);
    }

    /**
     * Both config requests go through enqueueFirst. Only the brands config drives the feed reload
     * in the callbacks, and a brands failure still rebuilds the list from what the stores already
     * hold.
     */
    private void refreshFeeds() {
        new ApiRequest(this, null, CONFIG_BRANDS_URL, 0, null, null, RequestHandler.RequestAction.NO_ACTION).enqueueFirst();
        new ApiRequest(this, null, CONFIG_URL, 0, null, null, RequestHandler.RequestAction.NO_ACTION).enqueueFirst();
    }

    /**
     * The seen flag is stored on AppUser, so the hint is shown only until a timer has finished
     * once. The one-second timer has no tick work; onFinish fades the hint to zero alpha over 300
     * ms and then records the flag.
     */
    private void showHintOnce() {

        if (AppUser.getInstance().getBoolean("news_pref_hint_seen") == true) {
            newsfeedHintLayout.setVisibility(View.GONE);
        } else {
            CountDownTimer timer = new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    ViewAnimator.getInstance().fadeTo(300L, 0.0F, NewsfeedActivity.this.newsfeedHintLayout);
                    AppUser.getInstance().putField("news_pref_hint_seen", "1");
                }
            };
            timer.start();
        }
    }

    /**
     * Tapping the hint fades it out at once in 300 ms, without waiting for the timer.
     */
    private void dismissHint() {
        ViewAnimator.getInstance().fadeOut(300L, newsfeedHintLayout, true);
    }

    /**
     * Requests are told apart by their endpoint string. CONFIG_URL errors and any other endpoints
     * fall through with no action.
     */
    public void onRequestError(ApiRequest request, int errorCode, JSONObject response) {
        if ("/session/authenticate".equals(request.getEndpoint())) {
        } else if (CONFIG_BRANDS_URL.equals(request.getEndpoint())) {
            refreshNewsList();
        } else if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
            // A failed feed is treated like a finished one, so the progress text and paging still
            // move on.
            removeSource(request);
        }
    }

    /**
     * The same endpoint dispatch as onRequestError. Only the brands config starts loadSources; the
     * general config just reports the sports count.
     */
    public void onRequestSuccess(ApiRequest request, JSONObject response) {
        if ("/session/authenticate".equals(request.getEndpoint())) {
        } else if (CONFIG_BRANDS_URL.equals(request.getEndpoint())) {
            AppUtils.showMessage("Newsfeed categories: " + ProductStore.getInstance().size() + "\nNewsfeeds: " + FilterStore.getInstance().size(), true);
            loadSources();
        } else if (CONFIG_URL.equals(request.getEndpoint())) {
            AppUtils.showMessage("Newsfeed sports: " + CategoryRepository.getInstance().size(), true);
        } else if ("NEWSFEED_RSS_TYPE_1".equals(request.getEndpoint())) {
            removeSource(request);
        }
    }

    /**
     * Updates the user's topics and then swaps the icon and a background transition drawable to
     * match the branch taken. It also reloads the settings lists and marks settingsChanged, so
     * leaving settings refetches the feeds once.
     */
    public void toggleTopic(NewsfeedCategory category, View clicked, ImageView icon) {
        AppUser user = AppUser.getInstance();
        int resourceId;
        if (user.isSubscribed(category)) {
            user.addTopic(category);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.sd_news_topic_activated));
            resourceId = R.drawable.sd_button_clear_to_opaque;
        } else {
            user.removeTopic(category);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.sd_news_topic_deactivated));
            resourceId = R.drawable.sd_button_opaque_to_clear;
        }
        AppUtils.setBackgroundResource(clicked, resourceId);
        refreshAdapters();
        settingsChanged = true;
    }

    /**
     * Fills the detail screen from one item, records it for share and read-more, and switches to
     * the detail screen.
     */
    public void showDetail(NewsfeedItem item) {
        TagManagerHelper.getInstance().pushScreenEvent(this.getString(R.string.str_gtm_page_name_news_list), "listReadMore");
        selectedItem = item;
        String url = item.getImageUrl();
        // The lead image is hidden when there is no URL, for one specific feed URL, or when the
        // article body already contains the image URL, so the same picture is not shown twice.
        if (url == null || "".equals(url) || "http://inspiration.outdoorbrand.example/feed/atom/".equals(item.getChannel().getFeed().getField("url")) || item.getContent().contains(url)) {
            newsImage.setVisibility(View.GONE);
        } else {
            newsImage.setVisibility(View.VISIBLE);
            PicassoProvider.getPicasso(this).load(url).into(newsImage);
        }
        // The brand logo comes from the feed's image_url field rather than from the item.
        url = item.getChannel().getFeed().getField("image_url");
        PicassoProvider.getPicasso(this).load(url).into(brandImage);
        Spanned title = Html.fromHtml(item.getField("title"));
        titleText.setText(title);
        String m = DateUtils.formatOrderTrackingDate(DateUtils.parseRssDate(item.getPubDate()));
        dateView.setText(m);
        // The feed's base URL lets relative links and images in the article body resolve.
        String baseUrl = item.getChannel().getFeed().getBaseUrl();
        String content = item.getContent();
        // Injected CSS scales images and iframes to the screen width, loads the bundled Roboto
        // font from assets, sets a 15px body size with no margin and colours links.
        String style = "<style type='text/css'>img {max-width: 100%; height: auto;}"
                + " @font-face {font-family: 'customAppFont'; src: url('file:///android_asset/fonts/roboto-ttf/Roboto-Regular.ttf');}"
                + " body {font-family: 'customAppFont'; font-size: " + String.valueOf(15) + "px; margin: 0; padding: 0;}"
                + " a {color: #F1951F; text-decoration: none;}"
                + " iframe {max-width: 100%;}</style>";
        if (content != null) {
            // The style goes just before <body> when the content is a full document; otherwise it
            // is put in front of the fragment.
            if (content.contains("<body>")) {
                content = content.replace("<body>", "\n" + style + "\n<body>");
            } else {
                content = style + "\n" + content;
            }
        }
        detailWebView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", "");
        // The scroll view is reused between articles, so it is reset to the top each time.
        detailScrollView.scrollTo(0, 0);
        showScreen(R.id.newsfeedDetail);
    }

    /**
     * Puts the article link into the share format string and lets the user pick a target app.
     */
    public void shareItem(NewsfeedItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.newsfeed_tvShare_text), item.getField("link")));
        startActivity(Intent.createChooser(intent, this.getString(R.string.newsfeed_tvShare_title)));
    }

    /**
     * Expects every text view field to be bound already, which bindViews ensures by calling this
     * after all lookups.
     */
    public void applyTypefaces() {
        homeNewsTitle.setTypeface(FontManager.getInstance().italic);
        homeSettingsText.setTypeface(FontManager.getInstance().regular);
        homeBackText.setTypeface(FontManager.getInstance().regular);
        homeSettingsIcon.setTypeface(FontManager.getInstance().icons);
        homeUserGuideText.setTypeface(FontManager.getInstance().regular);
        noDataText.setTypeface(FontManager.getInstance().bold);
        preferencesHintText.setTypeface(FontManager.getInstance().italic);
        newsPreferencesText.setTypeface(FontManager.getInstance().italic);
        settingsUserGuideText.setTypeface(FontManager.getInstance().italic);
        brandsText.setTypeface(FontManager.getInstance().italic);
        detailNewsText.setTypeface(FontManager.getInstance().italic);
        titleText.setTypeface(FontManager.getInstance().bold);
        readMoreView.setTypeface(FontManager.getInstance().regular);
        dateView.setTypeface(FontManager.getInstance().regular);
        shareText.setTypeface(FontManager.getInstance().regular);
        shareIconText.setTypeface(FontManager.getInstance().icons);
    }

    /**
     * Order matters here: each setup call comes after its view is looked up, typefaces come after
     * every text view, and adapters come last.
     */
    public void bindViews() {
        homeLayout = (RelativeLayout) findViewById(R.id.newsfeedHome);
        homeNewsTitle = (TextView) findViewById(R.id.newsfeedHome_tvNews);
        homeSettingsLayout = (LinearLayout) findViewById(R.id.newsfeedHome_lytSettings);
        homeSettingsIcon = (TextView) findViewById(R.id.newsfeedHome_tvGoogleMaterialSettings);
        homeSettingsText = (TextView) findViewById(R.id.newsfeedHome_tvSettings);
        homeBackText = (TextView) findViewById(R.id.newsfeedHome_tvBack);
        homeUserGuideText = (TextView) findViewById(R.id.newsfeedHome_tvUserGuide);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.newsfeedHome_swipeRefreshLayout);
        setupSwipeRefresh();
        homeListView = (AbsListView) findViewById(R.id.newsfeedHome_lvListView);
        homeListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull-to-refresh when the list is scrolled to the very top
                int topRowVerticalPosition = (homeListView == null || homeListView.getChildCount() == 0) ? 0 : homeListView.getChildAt(0).getTop();
                NewsfeedActivity.this.swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        noDataText = (TextView) findViewById(R.id.newsfeedHome_tvNoData);
        preferencesHintText = (TextView) findViewById(R.id.newsPreferencesHint_tvHint);
        newsfeedHintLayout = (LinearLayout) findViewById(R.id.newsfeedHome_lytNewsfeedHint);
        settingsLayout = (RelativeLayout) findViewById(R.id.newsfeedSettings);
        newsPreferencesText = (TextView) findViewById(R.id.newsfeedSettings_tvNewsPreferences);
        settingsUserGuideText = (TextView) findViewById(R.id.newsfeedSettings_tvUserGuide);
        brandsText = (TextView) findViewById(R.id.newsfeedSettings_tvBrands);
        categoryListView = (NestedListView) findViewById(R.id.newsfeedSettings_lvNewsfeedCategories);
        sportsListView = (NestedListView) findViewById(R.id.newsfeedSettings_lvNewsfeedSports);
        detailLayout = (LinearLayout) findViewById(R.id.newsfeedDetail);
        detailNewsText = (TextView) findViewById(R.id.newsfeedDetail_tvNews);
        newsImage = (ImageView) findViewById(R.id.newsfeedDetail_ivNewsImage);
        brandImage = (ImageView) findViewById(R.id.newsfeedDetail_ivBrandImage);
        titleText = (TextView) findViewById(R.id.newsfeedDetail_tvTitle);
        readMoreView = (TextView) findViewById(R.id.newsfeedDetail_tvReadMore);
        dateView = (TextView) findViewById(R.id.newsfeedDetail_tvDate);
        detailWebView = (WebView) findViewById(R.id.newsfeedDetail_webView);
        setupWebView();
        detailScrollView = (ScrollView) findViewById(R.id.newsfeedDetail_svScrollView);
        shareLayout = (LinearLayout) findViewById(R.id.newsfeedDetail_lytShare);
        shareText = (TextView) findViewById(R.id.newsfeedDetail_tvShare);
        shareIconText = (TextView) findViewById(R.id.newsfeedDetail_tvGoogleMaterialShare);

        applyTypefaces();
        setupSettingsAdapters();
        setupHomeAdapter();
    }

    /**
     * Called after each list rebuild. The null check skips all work when views were never bound.
     */
    public void onDataLoaded() {
        if (swipeRefresh != null) {
            if (homeAdapter.getCount() == 0) {
                // An empty list replaces the progress text with the no-data message.
                noDataText.setText(getString(R.string.newsfeedHome_tvNoData));
                noDataText.setVisibility(View.VISIBLE);
                homeListView.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.GONE);
                homeListView.setVisibility(View.VISIBLE);
                showHintOnce();
            }
            // Jumps to the top only when a refresh spinner was showing, so a plain rebuild on
            // resume keeps the scroll position.
            if (swipeRefresh.isRefreshing()) {
                scrollToTop();
            }
            swipeRefresh.setRefreshing(false);
        }
    }

    public void scrollToTop() {
        if (homeListView == null) {
            return;
        }
        // Posted to the list's message queue so the selection is applied after the adapter change
        // has been handled.
        Runnable task = new Runnable() {
            public void run() {
                NewsfeedActivity.this.homeListView.setSelection(0);
            }
        };
        homeListView.post(task);
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts otherwise, so this can be called from
     * any thread. The guard skips calls made before setupSettingsAdapters.
     */
    public void refreshAdapters() {

        if (categoryAdapter == null) {
            return;
        }
        runOnUiThread(this.sportsRefresher);
        runOnUiThread(this.categoriesRefresher);
    }

    /**
     * Same pattern for the home list; its refresher also calls onDataLoaded.
     */
    public void refreshNewsList() {

        if (homeAdapter == null) {
            return;
        }
        runOnUiThread(this.newsRefresher);
    }

    @Override
    public void onBackPressed() {

        // Leaving the detail screen loads a blank page so the article stops playing or loading in
        // the background.
        if (detailLayout.getVisibility() == View.VISIBLE) {
            showScreen(R.id.newsfeedHome);
            detailWebView.loadUrl("about:blank");
        } else if (settingsLayout.getVisibility() == View.VISIBLE) {

            showScreen(R.id.newsfeedHome);
            // Refetches only if a topic changed while settings were open, then clears the flag.
            if (settingsChanged == true) {
                settingsChanged = false;
                refreshFeeds();
            }
        } else {
            // Only from the home screen does back actually leave the activity.
            TagManagerHelper.getInstance().pushScreenEvent(this.getString(R.string.str_gtm_page_name_general), "generalBack");
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newsfeed_lytBack:
                onBackPressed();
                break;
            case R.id.newsfeedHome_lytNewsfeedHint:
                dismissHint();
                break;
            case R.id.newsfeedHome_lytSettings:
                TagManagerHelper.getInstance().pushScreenEvent(this.getString(R.string.str_gtm_page_name_news_preferences), "selectNewsCategories");
                showScreen(R.id.newsfeedSettings);
                break;
            // Share and read-more both use selectedItem, set by showDetail.
            case R.id.newsfeedDetail_lytShare:
                shareItem(selectedItem);
                break;
            case R.id.newsfeedDetail_tvReadMore:
                openInBrowser(selectedItem);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newsfeed_activity);
        // The instance is published before bindViews, and the home screen is chosen only after all
        // views are bound.
        instance = this;
        bindViews();
        showScreen(R.id.newsfeedHome);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Configs are refetched only when either store is empty, but the list is rebuilt from the
        // stores on every resume.
        if (FilterStore.getInstance().size() == 0 || ProductStore.getInstance().size() == 0) {
            refreshFeeds();
        }
        refreshNewsList();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Orders items newest first by comparing the second date to the first. Example: a Wednesday
     * item sorts before a Monday item.
     */
    class NewsListComparator implements Comparator {

        public int compareByDate(NewsfeedItem item1, NewsfeedItem item2) {

            Date date1 = DateUtils.parseRssDate(item1.getPubDate());
            Date date2 = DateUtils.parseRssDate(item2.getPubDate());
            return date2.compareTo(date1);
        }

        public int compare(Object object1, Object object2) {
            return compareByDate((NewsfeedItem) object1, (NewsfeedItem) object2);
        }
    }

    /**
     * Sorts the selected items from the filter store by date, hands them to the home adapter and
     * then runs the empty/loaded checks.
     */
    private class NewsListRefresher implements Runnable {
        public void run() {
            ArrayList<NewsfeedItem> list = FilterStore.getInstance().getSelectedOptions();
            Collections.sort(list, new NewsListComparator());
            NewsfeedActivity.this.homeAdapter.setItems(list);
            NewsfeedActivity.this.homeAdapter.notifyDataSetChanged();
            NewsfeedActivity.this.onDataLoaded();
        }
    }

    /**
     * Reloads the sports list from the category repository.
     */
    private class SportsListRefresher implements Runnable {
        public void run() {
            List<NewsfeedCategory> sports = CategoryRepository.getInstance().getItems();
            NewsfeedActivity.this.sportsAdapter.setItems(sports);
            NewsfeedActivity.this.sportsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the topic list from the product store's sorted items.
     */
    private class CategoriesListRefresher implements Runnable {

        public void run() {
            List<NewsfeedCategory> categories = ProductStore.getInstance().getSortedItems();
            NewsfeedActivity.this.categoryAdapter.setItems(categories);
            NewsfeedActivity.this.categoryAdapter.notifyDataSetChanged();
        }
    }
}
