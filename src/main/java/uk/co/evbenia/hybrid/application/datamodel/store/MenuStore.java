/*
 * Loads menu entries from the Contentful CMS and combines them with a separately set root menu
 * item into the navigation trees for the drawer, the tabbed shop and the startup screen. refresh
 * starts a thread that fetches every entry of content type menuItem; the callback wraps each entry
 * in a MenuItem, replaces the stored list, and then notifyUi tells the open activities to redraw.
 * buildNavigation needs setRootItem to have been called. It joins the visible fetched items,
 * filtered by date and per-screen flags and sorted by their order value, with the root's own
 * children.
 */
package uk.co.evbenia.hybrid.application.datamodel.store;

import com.contentful.java.cda.CDAArray;
import com.contentful.java.cda.CDACallback;
import com.contentful.java.cda.CDAEntry;
import com.contentful.java.cda.CDAResource;
import com.contentful.java.cda.FetchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.ShopSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

/**
 * Holds the menu item data objects.
 */
public class MenuStore {

   private static MenuStore instance;
   /**
    * Flat list of fetched entries; getSortedItems reorders this very list.
    */
   List<MenuItem> items;
   /**
    * Tree supplied through setRootItem; the lookups read its direct children, and buildNavigation
    * returns null while it is unset.
    */
   MenuItem rootItem;

   public static MenuStore getInstance() {
      if (instance == null) {
         instance = new MenuStore();
      }
      return instance;
   }

   protected MenuStore() {
      items = Collections.synchronizedList(new ArrayList<MenuItem>());
   }

   public void setItems(Collection<? extends MenuItem> links) {
      this.items.clear();
      this.items.addAll(links);
   }

   public int size() {
      return items.size();
   }

   public List<MenuItem> getItems() {
      return items;
   }

   /**
    * Will NOT call notify, use carefully.
    */
   public void clear() {
      // Resetting the root as well means buildNavigation returns null and getIntroItems an empty
      // list until a new root is set.
      setRootItem(null);
      items.clear();
   }

   /********************************************************************************************************************************************************
    * Get menu from Contentful CMS
    ********************************************************************************************************************************************************/

   /**
    * Load menu items from Contentful on a background thread.
    * <p>
    * The action decides whether the navigation drawer is redrawn afterwards.
    */
   public void refresh(final RequestHandler.RequestAction action) {
      // Each call starts a new thread, so two quick refreshes can both finish, and each one
      // replaces the items and notifies the UI.
      Thread inBackground = new Thread(new Runnable() {
         public void run() {
            fetchMenuItems(action);
         }
      });
      inBackground.start();
   }

   /**
    * Note: don't call directly, always use refresh() which goes off the main UI thread.
    */
   private void fetchMenuItems(final RequestHandler.RequestAction action) {

      // The where clause limits the query to entries of the menuItem content type; no order is
      // requested from the server.
      FetchQuery<CDAEntry> query = ContentfulClient.getClient()
            .fetch(CDAEntry.class)
            .where("content_type", "menuItem");

      // Sorting is done locally by the order property.
      query.all(new CDACallback<CDAArray>() {
         @Override
         protected void onSuccess(CDAArray result) {
            handleEntries(result);
         }

         @Override
         protected void onFailure(Throwable error) {
            // A failure still notifies the UI, so the screens redraw from whatever items are
            // already stored.
            AppUtils.showMessage("Contentful error: " + error.getMessage(), true);
            notifyUi(action);
         }

         // This is our local post processing
         protected void handleEntries(CDAArray entries) {
            List<MenuItem> menuItems = new ArrayList<MenuItem>();

            // Entries arrive as a map, so the list follows the map's iteration order until
            // getSortedItems orders it.
            Map<String, CDAEntry> cdaEntryMap = entries.entries();
            for (String key : cdaEntryMap.keySet()) {
               CDAEntry entry = cdaEntryMap.get(key);

               MenuItem menuItem = new MenuItem(entry);
               menuItems.add(menuItem);
            }

            // Items are replaced before notifyUi, so the redraw reads the new list.
            setItems(menuItems);
            AppUtils.showMessage("Parsed " + size() + " menu items", true);

            notifyUi(action);
         }

      });


   }

   /**
    * Refreshes the startup screen and, when asked to, the navigation menu
    * of the currently running shop activity.
    */
   private void notifyUi(RequestHandler.RequestAction action) {

      // Launcher activity/intro
      if (StartupActivity.getInstance() != null) {
         // UI work is posted with runOnUiThread because this code runs on a background or callback
         // thread; the Thread object serves only as a Runnable and is never started.
         StartupActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
            public void run() {
               StartupActivity.getInstance().refreshListAsync();
            }
         }));
      }


      // Only REFRESH_NAVIGATION_DRAWER rebuilds a menu, and only one shop activity is updated; the
      // classic one wins when both have instances.
      if (RequestHandler.RequestAction.REFRESH_NAVIGATION_DRAWER.equals(action)) {

         // The classic left menu activity
         if (HybridActivity.getInstance() != null) {

            HybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
               public void run() {

                  MenuItem root = buildNavigation(HybridActivity.getLogTag());
                  HybridActivity.getInstance().setCurrentNavItem(root, false);
               }
            }));
         }

         // The upper menu activity
         else if (TabbedHybridActivity.getInstance() != null) {

            TabbedHybridActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
               public void run() {

                  if (ShopSearchFragment.getInstance() != null) {
                     // The category is set only while the fragment is attached to its activity.
                     if (ShopSearchFragment.getInstance().isAdded()) {
                        ShopSearchFragment.getInstance().setSelectedCategory(buildNavigation(TabbedHybridActivity.getLogTag()), false);
                     }
                  }
               }
            }));
         }
      }
   }

   /**
    * Add menu item only into the tree when it isn't there yet,
    * so that the tree doesn't hold the same item twice.
    */
   private void addChildIfAbsent(MenuItem rootTree, MenuItem subItem) {

      // A lookup that found nothing yields null, which is skipped here. Duplicates are judged by
      // MenuItem equality.
      if (subItem == null) {
         return;
      }

      // Uses MenuItem equality. Repeated buildNavigation calls reuse the same submenu from the
      // root tree, so without this check each call would add the same children again.
      if (rootTree.getChildren().contains(subItem)) {
         return;
      }

      rootTree.addChild(subItem);
   }

   public MenuItem getRootItem() {
      return rootItem;
   }

   /**
    * excludeBackLink is the tag of the calling screen, which getVisibleItems uses to pick a
    * visibility flag. When navigation is allowed, the base is the root's submenu child extended by
    * the events, sale, legal and buyer guide items; otherwise the base is the root itself. The
    * result is a new submenu titled with the app name that holds the base's children for the
    * country, with the visible fetched items for the country inserted at index 0.
    */
   public MenuItem buildNavigation(String excludeBackLink) {

      MenuItem topItem = getRootItem();
      if (topItem == null) {
         return null;
      }

      MenuItem root = topItem;
      if (AppUtils.isNavigationAllowed()) {
         root = buildDefaultSubmenu();
      }

      // This wrapper only serves to run getChildrenForCountry over the visible items; the wrapper
      // itself is not placed in the result.
      MenuItem contentful = new MenuItem();
      contentful.setString("type", "submenu");
      contentful.setString("title", "Contentful");
      contentful.replaceChildren(getVisibleItems(excludeBackLink));
      List<MenuItem> contentfulMenu = contentful.getChildrenForCountry();

      // A new root item is created on each call instead of changing the stored root; its children
      // come from root.getChildrenForCountry.
      MenuItem clonedRoot = new MenuItem();
      clonedRoot.setString("type", "submenu");
      clonedRoot.setString("title", ApplicationContextProvider.getAppContext().getString(R.string.app_name));
      clonedRoot.replaceChildren(root.getChildrenForCountry());

      clonedRoot.insertChildren(contentfulMenu, 0);
      return clonedRoot;
   }

   /**
    * Returns the menu entries that are flagged to be shown on the intro.
    */
   public ArrayList<MenuItem> getIntroItems() {
      ArrayList<MenuItem> result = new ArrayList<>();
      // Passing the startup tag makes getVisibleItems drop fetched items without visibleOnIntro;
      // the loop below applies the same flag to the root's own children as well.
      MenuItem menuRoot = buildNavigation(StartupActivity.getTag());
      if (menuRoot == null) {
         return result;
      }
      List<MenuItem> entries = menuRoot.getChildrenForCountry();
      for (int i=0;i<entries.size();i++) {
         MenuItem entry = entries.get(i);
         if (!entry.getBoolean("visibleOnIntro")) {
            continue;
         }
         result.add(entry);
      }
      return result;
   }

   /**
    * Some menu entries are visible only on the navigation menu, but not on
    * the launch screen - and vice versa.
    */
   public List<MenuItem> getVisibleItems(String excludeBackLink) {
      List<MenuItem> allItems = getSortedItems();
      ArrayList<MenuItem> visibleItems = new ArrayList<MenuItem>();

      for (int i = 0; i < allItems.size(); i++) {
         MenuItem menuItem = allItems.get(i);

         // Items without start and end date are always shown, others only within their date range
         boolean isExpired = ("".equals(menuItem.getString("dateStart")) && "".equals(menuItem.getString("dateEnd")));

         // The date check runs for every item where dateStart or dateEnd is not an empty string,
         // with both dates parsed by DateUtils.parseJsonDate.
         if (!isExpired && !menuItem.isDateInRange(DateUtils.parseJsonDate(menuItem, "dateStart"), DateUtils.parseJsonDate(menuItem, "dateEnd"))) {
            continue;
         }

         // Filter visibility flags
         if (HybridActivity.getLogTag().equals(excludeBackLink) && !menuItem.getBoolean("visibleOnMain")) {
            continue;
         }
         if (TabbedHybridActivity.getLogTag().equals(excludeBackLink) && !menuItem.getBoolean("visibleOnMain")) {
            continue;
         }
         if (StartupActivity.getTag().equals(excludeBackLink) && !menuItem.getBoolean("visibleOnIntro")) {
            continue;
         }

         visibleItems.add(menuItem);
      }
      return visibleItems;
   }

   /**
    * Returns items sorted ascending by their order attribute.
    */
   public List<MenuItem> getSortedItems() {
      // Sorts the stored list in place rather than a copy, so getItems afterwards also returns
      // this order.
      List<MenuItem> result = getItems();
      Collections.sort(result, new MenuOrderComparator());
      return result;
   }

   /**
    * Builds the default submenu from the items of the root menu.
    */
   private MenuItem buildDefaultSubmenu() {
      // Each lookup returns the first direct child of the root that matches, or null;
      // addChildIfAbsent skips null items, and the others are added in the order of the calls
      // below.
      MenuItem subMenu = findByType("submenu");
      MenuItem events = findByTarget(EventsActivity.getLogTag());
      MenuItem sale = findByGtmId("shopSale");
      MenuItem legal = findByTarget(LegalActivity.tag());
      MenuItem buyerGuide = findByGtmId("shopBuyerGuides");

      addChildIfAbsent(subMenu, events);
      addChildIfAbsent(subMenu, sale);
      addChildIfAbsent(subMenu, legal);
      addChildIfAbsent(subMenu, buyerGuide);

      return subMenu;
   }

   /********************************************************************************************************************************************************
    * Lookups
    ********************************************************************************************************************************************************/

   public MenuItem findByTarget(String target) {
      // Requires rootItem to be set, since its children are read directly. The match is exact
      // string equality with target on the left, so a null field value simply doesn't match.
      for (MenuItem rootTreeAdapter : rootItem.getChildren()) {
         if (target.equals(rootTreeAdapter.getString("menu_item_target"))) {
            return rootTreeAdapter;
         }
      }
      return null;
   }

   public MenuItem findByGtmId(String target) {
      for (MenuItem rootTreeAdapter : rootItem.getChildren()) {
         if (target.equals(rootTreeAdapter.getString("GTMID"))) {
            return rootTreeAdapter;
         }
      }
      return null;
   }

   public MenuItem findByType(String target) {
      for (MenuItem rootTreeAdapter : rootItem.getChildren()) {
         if (target.equals(rootTreeAdapter.getString("type"))) {
            return rootTreeAdapter;
         }
      }
      return null;
   }

   /********************************************************************************************************************************************************
    * Getters/setters
    ********************************************************************************************************************************************************/

   public void setRootItem(MenuItem rootItem) {
      this.rootItem = rootItem;
   }

   /********************************************************************************************************************************************************
    * Adapters
    ********************************************************************************************************************************************************/

   /**
    * Orders by the order property ascending.
    */
   class MenuOrderComparator implements Comparator {
      public int compareOrder(MenuItem first, MenuItem second) {
         // Ascending by the numeric order value: 1.0 sorts before 2.5, and equal values compare as
         // 0, so they keep their current relative order under the stable Collections.sort.
         double firstOrder = first.getDouble("order");
         double secondOrder = second.getDouble("order");
         int compareToResult = Double.compare(firstOrder, secondOrder);
         return compareToResult;
      }
      public int compare(Object firstObject, Object secondObject) {
         return compareOrder((MenuItem)firstObject, (MenuItem)secondObject);
      }
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof MenuStore)) {
         return false;
      }
      // Two stores are equal when their item lists hold equal items in the same order; rootItem is
      // not compared.
      return this.items.equals(((MenuStore) other).items);
   }

   public int hashCode() {
      return items.hashCode();
   }

   public String toString() {
      return items.toString();
   }

}
