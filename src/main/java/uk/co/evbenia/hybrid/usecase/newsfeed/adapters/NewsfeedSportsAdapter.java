/*
 * Shows sports categories in rows of up to three tiles, using the same row layout as the category
 * grid but for display only. Each tile's foreground is removed from the layout and no tap listener
 * is attached. getCount converts the flat list size into rows, rounding up. getView maps row i to
 * list positions 3i to 3i + 2 and fills each tile with a bundled image and a title, or hides the
 * tile when its position is past the end of the list.
 */
package uk.co.evbenia.hybrid.usecase.newsfeed.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedCategory;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;

public class NewsfeedSportsAdapter extends BaseAdapter {
    private String TAG = NewsfeedSportsAdapter.class.getSimpleName();
    /**
     * Flat category list read three entries per row; setItems replaces the reference with the
     * caller's list.
     */
    private List<NewsfeedCategory> items = new ArrayList<>();
    private NewsfeedActivity activity;
    private int startIndex = 0;
    /**
     * Tiles per row, used by getCount and by getView's index arithmetic; the row layout offers
     * exactly three slots, so this value has to match them.
     */
    private int columnCount = 3;

    public NewsfeedSportsAdapter(NewsfeedActivity activity) {
        this.activity = activity;
    }

    private int itemCount() {
        return items.size();
    }

    public void setItems(List<NewsfeedCategory> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Ceiling division: 5 categories give 5 / 3 = 1 with remainder 2, so 2 rows; 9 give
        // exactly 3; an empty list gives 0.
        if (items.size() % columnCount == 0) {
            return items.size() / columnCount;
        } else {
            return (items.size() / columnCount) + 1;
        }
    }

    @Override
    public Object getItem(int i) {
        // Takes a flat list position, which getView computes as i * columnCount plus the slot
        // offset.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        NewsfeedCategory topicOne = null;
        NewsfeedCategory topicTwo = null;
        NewsfeedCategory topicThree = null;

        // Each slot is filled only when its list position exists. For 5 categories, row 1 covers
        // positions 3, 4 and 5, so slot three stays null and is hidden below.
        if (itemCount() > (i * columnCount)) {
            topicOne = (NewsfeedCategory) getItem(i * columnCount);
            Logger.log(TAG, "CATEGORY: " + topicOne.toLogString(), Log.ERROR);
        }

        if (itemCount() > (i * columnCount) + 1) {
            topicTwo = (NewsfeedCategory) getItem((i * columnCount) + 1);
            Logger.log(TAG, "CATEGORY: " + topicTwo.toLogString(), Log.ERROR);
        }

        if (itemCount() > (i * columnCount) + 2) {
            topicThree = (NewsfeedCategory) getItem((i * columnCount) + 2);
            Logger.log(TAG, "CATEGORY: " + topicThree.toLogString(), Log.ERROR);
        }

        // A new row is inflated every time and the passed view is ignored, so the per-tile
        // visibility and content set below always start from the layout's defaults.
        view = LayoutInflater.from(activity).inflate(R.layout.newsfeed_settings_category_row, null);

        LinearLayout topicOneContainer = view.findViewById(R.id.categoryRow_lytTopicOne);
        ImageView topicOneBackground = view.findViewById(R.id.categoryRow_ivBackgroundTopicOne);
        RelativeLayout topicOneForeground = view.findViewById(R.id.categoryRow_lytForegroundTopicOne);
        ImageView topicOneStar = view.findViewById(R.id.categoryRow_ivTopicOneStar);
        TextView topicOneName = view.findViewById(R.id.categoryRow_tvTopicOneName);
        topicOneName.setTypeface(FontManager.getInstance().italic);

        // Hide star
        topicOneName.setVisibility(View.VISIBLE);
        // Unlike the category grid, no subscription state or tap handling is bound to any tile
        // here; each tile shows only its background image and title.
        topicOneForeground.setVisibility(View.GONE);

        LinearLayout topicTwoContainer = view.findViewById(R.id.categoryRow_lytTopicTwo);
        ImageView topicTwoBackground = view.findViewById(R.id.categoryRow_ivBackgroundTopicTwo);
        RelativeLayout topicTwoForeground = view.findViewById(R.id.categoryRow_lytForegroundTopicTwo);
        ImageView topicTwoStar = view.findViewById(R.id.categoryRow_ivTopicTwoStar);
        TextView topicTwoName = view.findViewById(R.id.categoryRow_tvTopicTwoName);
        topicTwoName.setTypeface(FontManager.getInstance().italic);

        // Hide star
        topicTwoName.setVisibility(View.VISIBLE);
        topicTwoForeground.setVisibility(View.GONE);

        LinearLayout topicThreeContainer = view.findViewById(R.id.categoryRow_lytTopicThree);
        ImageView topicThreeBackground = view.findViewById(R.id.categoryRow_ivBackgroundTopicThree);
        RelativeLayout topicThreeForeground = view.findViewById(R.id.categoryRow_lytForegroundTopicThree);
        ImageView topicThreeStar = view.findViewById(R.id.categoryRow_ivTopicThreeStar);
        TextView topicThreeName = view.findViewById(R.id.categoryRow_tvTopicThreeName);
        topicThreeName.setTypeface(FontManager.getInstance().italic);

        // Hide star
        topicThreeName.setVisibility(View.VISIBLE);
        topicThreeForeground.setVisibility(View.GONE);

        // The background is the drawable resource that AppUtils.getDrawableIdForName resolves from
        // the image_url field, loaded by resource id through Picasso; the title comes from the
        // title field.
        if (topicOne != null) {
            int drawable = AppUtils.getDrawableIdForName(topicOne.getField("image_url"));
            PicassoProvider.getPicasso(activity).load(drawable).into(topicOneBackground);
            topicOneName.setText(topicOne.getField("title"));
            topicOneContainer.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE keeps the empty tile's space in the layout, so the tiles of a short last
            // row stay in their columns.
            topicOneContainer.setVisibility(View.INVISIBLE);
        }

        if (topicTwo != null) {
            int drawable = AppUtils.getDrawableIdForName(topicTwo.getField("image_url"));
            PicassoProvider.getPicasso(activity).load(drawable).into(topicTwoBackground);
            topicTwoName.setText(topicTwo.getField("title"));
            topicTwoContainer.setVisibility(View.VISIBLE);

        } else {
            topicTwoContainer.setVisibility(View.INVISIBLE);
        }

        if (topicThree != null) {
            int drawable = AppUtils.getDrawableIdForName(topicThree.getField("image_url"));
            PicassoProvider.getPicasso(activity).load(drawable).into(topicThreeBackground);
            topicThreeName.setText(topicThree.getField("title"));
            topicThreeContainer.setVisibility(View.VISIBLE);

        } else {
            topicThreeContainer.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
