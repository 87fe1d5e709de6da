/*
 * Shows type-ahead search results as list rows, choosing the layout and behaviour from each item's
 * display_type: a footer, a group header ("parent"), a clear-recent-searches button, or a
 * clickable result. Tapping a result either reruns a past search through ShopSearchFragment or
 * builds a localized page URL from its slug, sends an analytics event and opens the page through
 * TabbedHybridActivity. The item list is replaced as a whole through setItems.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.ShopSearchFragment;

public class SearchResultsAdapter extends BaseAdapter{

   /**
    * getCount, getItem and getView all read this list directly, so its size decides how many rows
    * are shown.
    */
   private List<TypeaheadResponse> items = new ArrayList<TypeaheadResponse>();
    private String logTag = "TabbedTextSearchListAdapter";

    public SearchResultsAdapter(){

    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up in the
     * rows.
     */
    public void setItems(List<TypeaheadResponse> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // An item's id is simply its position.
        return position;
    }

    private int position;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused; every call inflates a new row from the app context with no
        // parent.
        View view = null;
        final TypeaheadResponse item = items.get(position);
        Logger.log(logTag, "ObjTypeaheadResponse: " + item.toDebugString(), 1);

        LayoutInflater li = LayoutInflater.from(ApplicationContextProvider.getAppContext());
        // Footer rows are checked first and skip all the field binding below.
        if ("DummyFooter".equals(item.getField("display_type"))) {
            view = li.inflate(R.layout.shop_text_search_footer_item, null);
        }else {
            view = li.inflate(R.layout.text_search_item_tabbed_nav, null);

            // Every non-footer row starts with a visible separator and a hidden quick button, and
            // the display_type branches below adjust that.
            TextView tvGroupHeader = (TextView) view.findViewById(R.id.textSearch_tvGroupHeader);
            tvGroupHeader.setTypeface(FontManager.getInstance().bold);
            RelativeLayout layoutTextSearchItem = (RelativeLayout) view.findViewById(R.id.layoutTextSearchItem);
            TextView tvName = (TextView) view.findViewById(R.id.textSearch_tvName);
            tvName.setTypeface(FontManager.getInstance().regular);

            TextView btnQuickButton = (TextView) view.findViewById(R.id.textSearch_tvButton);
            btnQuickButton.setTypeface(FontManager.getInstance().regular);
            btnQuickButton.setVisibility(View.GONE);

            View vSeparator = view.findViewById(R.id.textSearch_vSeparator);
            vSeparator.setVisibility(View.VISIBLE);

            ImageView ivIcon = (ImageView) view.findViewById(R.id.textSearch_ivIcon);
            // Image source, in order of preference: no image when images are hidden; otherwise the
            // "logo" field appended to the image-home URL; otherwise a non-empty pdid other than
            // "0", giving the localized base URL + pdid + "?w=200&h=200&a=0" (for pdid "12345",
            // base + "12345?w=200&h=200&a=0"); otherwise no image is loaded.
            if(AppUtils.shouldHideImages()){
                ivIcon.setVisibility(View.GONE);
            }else {
                String logoImage = item.getField("logo");
                if (logoImage != null && !"".equals(logoImage)) {
                    logoImage = ApplicationContextProvider.getAppContext().getString(R.string.str_url_wiggle_image_home) + logoImage;
                    PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(logoImage).into(ivIcon);
                }else {
                    String pdid = item.getField("pdid");
                    if (pdid != null && !"".equals(pdid) && !"0".equals(pdid)) {
                        String imageUrl = ApplicationContextProvider.getAppContext().getString(R.string.str_url_wiggle_image_home_2);
                        imageUrl = AppUtils.localizeUrl(imageUrl);
                        imageUrl = imageUrl + pdid;
                        imageUrl = imageUrl + "?w=200&h=200&a=0";
                        PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(imageUrl).into(ivIcon);
                    }
                }
            }

            String displayType = item.getField("display_type");

            // A header row shows its Name and hides the result layout; its separator is hidden
            // only when the Name equals the recent-searches string resource.
            if ("parent".equals(displayType)) {

                String header = item.getField("Name");
                tvGroupHeader.setText(header);
                tvGroupHeader.setVisibility(View.VISIBLE);
                layoutTextSearchItem.setVisibility(View.GONE);
                if (ApplicationContextProvider.getAppContext().getString(R.string.tab_shop_your_recent_searches).equals(header)) {
                    vSeparator.setVisibility(View.GONE);
                } else {
                    vSeparator.setVisibility(View.VISIBLE);
                }
            }
            else if ("button".equals(displayType)) {
                // A button row shows only the button, which clears recent searches through
                // ShopSearchFragment when tapped.
                btnQuickButton.setText(item.getField("Name"));
                btnQuickButton.setVisibility(View.VISIBLE);
                layoutTextSearchItem.setVisibility(View.GONE);
                tvGroupHeader.setVisibility(View.GONE);
                btnQuickButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShopSearchFragment.getInstance().clearRecentSearches();
                    }
                });
            }else {
                // Any other display_type is bound as a clickable result row showing its Name.
                tvGroupHeader.setVisibility(View.GONE);
                layoutTextSearchItem.setVisibility(View.VISIBLE);
                btnQuickButton.setVisibility(View.GONE);
                tvName.setText(item.getField("Name"));
                this.position = position;

                layoutTextSearchItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Items whose Type is "Ajax" are past searches, so their Name is searched
                        // again. Other items need a non-empty Slug, and without one the click does
                        // nothing.
                        if ("Ajax".equals(item.getField("Type"))) {
                            String search = item.getField("Name");
                            ShopSearchFragment.getInstance().searchFromHistory(search);
                        } else {
                            String slug = item.getField("Slug");
                            if (slug != null && !"".equals(slug)) {

                                String grandName = "";
                                String parentType = "";

                                // The parent's Type picks the analytics label: "Product",
                                // "Category" or "Help". Any other type, or no parent, sends no
                                // event but still opens the page.
                                TypeaheadResponse parent = item.getParent();
                                if(parent != null){
                                    grandName = parent.getField("Name");
                                    parentType = parent.getField("Type");
                                }
                                String name = item.getField("Name");
                                if("Product".equals(parentType)){
                                    TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - search", "Products", name);
                                }else if("Category".equals(parentType)){
                                    TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - search", "Categories", name);
                                }else if("Help".equals(parentType)){
                                    TagManagerHelper.getInstance().pushActionEvent("linkclick", "App - search", "Customer Services", name);
                                }
                                // For slug "road-bikes" the URL becomes the localized home URL +
                                // "/road-bikes", and addAppParams then adds the app parameters
                                // with "searchFindAsYouType" as the source.
                                slug = AppUtils.localizeUrl(ApplicationContextProvider.getAppContext().getString(R.string.str_url_wiggle_home)) + "/" + slug;
                                slug = AppUtils.addAppParams(slug, "searchFindAsYouType");

                                TabbedHybridActivity.getInstance().hideKeyboardAndOpen(slug);
                            }
                        }
                    }
                });
            }
        }

        return view;
    }
}
