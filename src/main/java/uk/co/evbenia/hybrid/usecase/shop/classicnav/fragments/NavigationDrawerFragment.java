/*
 * Drives a side navigation drawer: setUp ties it to a DrawerLayout and the activity's action bar,
 * and MenuUpdater fills a breadcrumb list and a category list from the host activity's selected
 * navigation item. Calls have to come in order: onCreate reads the learned flag and builds the
 * adapters, onCreateView finds the two lists, and setUp must run before the toggle is used by
 * onConfigurationChanged or onOptionsItemSelected. The most recently created fragment is kept in a
 * static field, so other classes can reach refreshMenus, updateBadge and the open and close
 * methods. Badge counts are written straight into the rows that are on screen, matched by their
 * view tag.
 */
package uk.co.evbenia.hybrid.usecase.shop.classicnav.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.adapters.NavigationCategoryAdapter;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.adapters.NavigationHeaderAdapter;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;

/**
 * Navigation drawer controller
 */
public class NavigationDrawerFragment extends Fragment {

    NavigationHeaderAdapter breadcrumbAdapter;

    NavigationCategoryAdapter categoryAdapter;

    NavigationCategoryAdapter spareAdapter;

    ListView breadcrumbList;

    ListView categoryList;

    /**
     * Host activity, cast in onAttach; onResume passes this fragment's tag to it when the fragment
     * finds itself without an activity.
     */
    MessageListener selfCloseListener;

    /**
     * Set in onCreate, so it stays null until the first fragment is created and then points at
     * whichever instance was created last.
     */
    private static NavigationDrawerFragment instance;
    public static NavigationDrawerFragment getInstance(){
        return instance;
    }

    private ActionBar getActionBar(){
        return  getActivity().getActionBar();
    }

    /**
     * Shared preference tracking whether the user has already opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * True once onCreate received saved state; it is never reset and stops the drawer from opening
     * by itself when the fragment is recreated.
     */
    private boolean wasRestored;
    /**
     * Loaded from preferences in onCreate and set the first time the drawer opens while the
     * activity has no deep link; once true, the drawer no longer opens on its own.
     */
    private boolean drawerLearned;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private View drawerView;

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Both callbacks return early when the fragment is no longer added, because getActivity()
        // and getString() need an attached fragment.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }


                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_shop),"shopOpenLHS");

                // Opening the drawer while a deep link is pending does not count as learning it,
                // so the introduction can still happen on a later plain launch.
                if (!drawerLearned && !HybridActivity.getInstance().hasDeepLink()) {
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!drawerLearned && !wasRestored && !HybridActivity.getInstance().hasDeepLink()) {
            // Skipping this on restore and on deep-link launches keeps the drawer from covering
            // restored or deep-linked content.
            this.drawerLayout.openDrawer(drawerView);
        }

        // Posting syncState runs it after the current setup has finished, so the drawer indicator
        // matches the drawer's actual open or closed state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // The toggle is the listener, so its indicator follows the drawer and the callbacks
        // overridden above fire.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Only the list's current child views are scanned, so rows scrolled off screen keep their old
     * badge. For example, updateBadge("bikes", 3) shows "3" on the row tagged "bikes", and a count
     * of 0 or less hides that badge.
     */
    public void updateBadge(String slug,int count){
        int childCount = categoryList.getChildCount();
        for(int i=0; i<childCount; i++){
            View item = categoryList.getChildAt(i);
            if(item.getTag() != null){
                String slug2 = item.getTag().toString();
                if(slug2 != null && slug.equals(slug2)){
                    TextView tvCount = (TextView)item.findViewById(R.id.navigationItem_tvCounterBadge);
                    if(tvCount != null){
                        if(count > 0){
                            tvCount.setText(String.valueOf(count));
                            tvCount.setVisibility(View.VISIBLE);
                        }else{
                            tvCount.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the drawer after a navigation choice and has the activity redraw its action bar.
     */
    public void onNavigationEvent(MenuItem menuItem){
        if(drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        HybridActivity.getInstance().updateActionBar();
    }


    /**
     * Reports false until setUp has supplied a DrawerLayout.
     */
    public boolean isDrawerOpen(){
        if(drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(drawerView)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public void closeDrawer(){
        if(drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Does nothing until setUp has set both the layout and the drawer view.
     */
    public void openDrawer(){
        if(drawerLayout != null && drawerView != null) {
            drawerLayout.openDrawer(drawerView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment would not receive onOptionsItemSelected, and home-button
        // presses would never reach the drawer toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement MessageListener fails at attach time with a
        // RuntimeException that names the activity class.
        try {
            selfCloseListener = (MessageListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;


        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        drawerLearned = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Any non-null saved state counts as a restore, whatever it contains.
        if (savedInstanceState != null) {
            wasRestored = true;
        }

        // Each adapter is given this fragment.
        breadcrumbAdapter = new NavigationHeaderAdapter(this);
        categoryAdapter = new NavigationCategoryAdapter(this);
        spareAdapter = new NavigationCategoryAdapter(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.navigation_browser_categories, container, false);

        breadcrumbList = (ListView) v.findViewById(R.id.navigation_lvBreadcrumb);
        categoryList = (ListView) v.findViewById(R.id.navigation_lvCategories);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toggle consumes the home/up item to open or close the drawer; any other item falls
        // through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no activity, the fragment asks the listener to deal with it by tag and does no menu
        // work.
        if(getActivity() == null){
            selfCloseListener.onMessage(getTag());
            return;
        }

        // MenuUpdater marks an empty category list INVISIBLE (not GONE), so resuming retries a
        // menu that came out empty last time.
        if(categoryList != null && categoryList.getVisibility() == View.INVISIBLE){
            refreshMenus();
        }
    }

    /**
     * The build is posted through the activity's runOnUiThread, which runs it at once when already
     * on the UI thread; without an activity nothing happens.
     */
    public void refreshMenus(){
        if(getActivity() == null) return;
        getActivity().runOnUiThread(menuUpdater);
    }

    MenuUpdater menuUpdater = new MenuUpdater();
    private class MenuUpdater implements Runnable{

        @Override
        public void run() {
            MenuItem selectedNavItem = HybridActivity.getInstance().getSelectedNavItem();
            if(selectedNavItem == null) return;

            List<MenuItem> categories;

            // Items of type "wiggle_api" or "categories" list their direct children. Other items
            // use country-filtered children, taken from MenuStore's built navigation when the item
            // has no parent, or from the item itself otherwise.
            if("wiggle_api".equals(selectedNavItem.getString("type")) ||
                "categories".equals(selectedNavItem.getString("type"))
                 ){
                categories = selectedNavItem.getChildren();
            }else{
                if(selectedNavItem.getParent() == null){
                     categories = MenuStore.getInstance().buildNavigation(HybridActivity.getLogTag()).getChildrenForCountry();
                } else {
                     categories = selectedNavItem.getChildrenForCountry();
                }
            }

            // With a path of three items, the breadcrumb shows item 1 and then item 0, or only
            // item 1 for a "submenu" item, while the adapter also receives the full path. A path
            // of one item hides the breadcrumb.
            List<MenuItem> path = selectedNavItem.getPathToRoot();
            List<MenuItem> pathFiltered = new ArrayList<MenuItem>();
            if(path.size() > 1){
                if(path.size() > 1)pathFiltered.add(path.get(1));
                if(!"submenu".equals(selectedNavItem.getString("type"))) pathFiltered.add(path.get(0));
                breadcrumbAdapter.setData(pathFiltered, path);
                breadcrumbList.setAdapter(breadcrumbAdapter);
                breadcrumbAdapter.notifyDataSetChanged();
                breadcrumbList.setVisibility(View.VISIBLE);
            }else{
                breadcrumbList.setVisibility(View.GONE);
            }

            // An empty category list becomes INVISIBLE, which is the marker onResume checks before
            // refreshing.
            if(categories.size() > 0){
                categoryAdapter.setData(categories, path);
                categoryList.setAdapter(categoryAdapter);
                categoryAdapter.notifyDataSetChanged();
                categoryList.setVisibility(View.VISIBLE);
            }else{
                categoryList.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
