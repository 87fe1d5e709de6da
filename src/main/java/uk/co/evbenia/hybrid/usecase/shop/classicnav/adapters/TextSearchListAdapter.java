/*
 * Turns a list of typeahead search results into rows for the search suggestion list. A result
 * whose display_type is parent appears as a group header. Any other result appears as a tappable
 * suggestion with a name and an icon, which Picasso loads from a logo path or else from a product
 * id. Tapping a suggestion that has a slug pushes a find-as-you-type event with the parent group
 * name, the current search text and the clicked name. It then builds the localized site URL for
 * that slug, adds app parameters, and opens it in HybridActivity's web view.
 */
package uk.co.evbenia.hybrid.usecase.shop.classicnav.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;

public class TextSearchListAdapter extends BaseAdapter
{
    private String logTag = "TextSearchListAdapter";
    /**
     * setResults replaces this list as a whole; it must not be null, because getCount reads its
     * size.
     */
    private List<TypeaheadResponse> results = new ArrayList<>();

    private int selectedPosition;

    public TextSearchListAdapter()
    {
        super();
    }

    public void setResults(List<TypeaheadResponse> _data)
    {
        this.results = _data;
    }

    @Override
    public int getCount()
    {
        return this.results.size();
    }

    @Override
    public Object getItem(int i)
    {
        return this.results.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View _view, ViewGroup _parent)
    {
        final TypeaheadResponse result = this.results.get(position);
        Logger.log(this.logTag, "ObjTypeaheadResponse: " + result.toXml(), 1);

        // Rows are inflated from the application context, so no activity is needed; each call
        // inflates a new row rather than reusing _view.
        LayoutInflater inflater = LayoutInflater.from(ApplicationContextProvider.getAppContext());
        View view = inflater.inflate(R.layout.text_search_item, null);

        TextView groupHeader = (TextView) view.findViewById(R.id.textSearch_tvGroupHeader);
        groupHeader.setTypeface(FontManager.getInstance().italic);

        RelativeLayout layoutTextSearchItem = (RelativeLayout)view.findViewById(R.id.layoutTextSearchItem);

        TextView tvName = (TextView) view.findViewById(R.id.textSearch_tvName);
        tvName.setTypeface(FontManager.getInstance().regular);

        ImageView ivIcon = (ImageView)view.findViewById(R.id.textSearch_ivIcon);

        String logo = result.getString("logo");

        // A logo path takes priority over a product id and is appended directly to
        // str_url_wiggle_image_home.
        if (logo != null && !"".equals(logo))
        {
            StringBuilder url = new StringBuilder(ApplicationContextProvider.getAppContext().getString(R.string.str_url_wiggle_image_home)).append(logo);
            PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(url.toString()).into(ivIcon);
        }
        else
        {
            String pdid = result.getString("pdid");

            // Empty and "0" product ids are treated as having no image, so the icon keeps its
            // layout default.
            if (pdid != null && !"".equals(pdid) && !"0".equals(pdid))
            {
                String baseUrl = ApplicationContextProvider.getAppContext().getString(R.string.str_url_wiggle_image_home_2);
                StringBuilder url = new StringBuilder(AppUtils.localizeUrl(baseUrl)).append(pdid);
                // Fixed query parameters follow the id, so id 123 gives the localized base URL
                // followed by "123?w=200&h=200&a=0".
                url.append("?w=200&h=200&a=0");

                PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(url.toString()).into(ivIcon);
            }
        }

        String type = result.getString("display_type");

        // Parent results act only as section titles: the item layout is hidden and no click
        // listener is attached.
        if ("parent".equals(type))
        {
            String parentName = result.getString("Name");
            groupHeader.setText(parentName);
            groupHeader.setVisibility(View.VISIBLE);
            layoutTextSearchItem.setVisibility(View.GONE);
        }
        else
        {
            groupHeader.setVisibility(View.GONE);
            layoutTextSearchItem.setVisibility(View.VISIBLE);
            String name = result.getString("Name");
            tvName.setText(name);

            // Records the position of the most recently built suggestion row.
            this.selectedPosition = position;

            layoutTextSearchItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String slug = result.getString("Slug");

                    // Results without a slug do nothing when tapped.
                    if (slug != null && !"".equals(slug))
                    {
                        TypeaheadResponse parent = result.getParent();
                        // A result with no parent reports an empty group name in the event.
                        String parentName = (parent != null) ? parent.getString("Name") : "";

                        Map<String,Object> map = new HashMap<String, Object>();
                        map.put("BrandProductCategory", parentName);
                        map.put("keyword", HybridActivity.getInstance().getSearchText());
                        map.put("clickedResult", result.getString("Name"));
                        TagManagerHelper.getInstance().pushEventWithMap(ApplicationContextProvider.getAppContext().getString(R.string.str_gtm_page_name_search),"searchFindAsYouType",map);

                        // For example, slug "road-bikes" gives the localized home URL followed by
                        // "/road-bikes", which is then passed to addAppParams together with
                        // "searchFindAsYouType".
                        StringBuilder url = new StringBuilder(AppUtils.localizeUrl(ApplicationContextProvider.getAppContext().getString(R.string.str_url_wiggle_home))).append("/").append(slug);
                        String appendedUrl = AppUtils.addAppParams(url.toString(),"searchFindAsYouType");
                        HybridActivity.getInstance().openUrlInWebView(appendedUrl);
                    }
                }
            });
        }

        return view;
    }
}
