/*
 * Lays out newsfeed categories for a list view as rows of up to three tiles each. The activity
 * supplies a flat category list through setItems, getCount turns its size into a row count, and
 * getView maps row i to list positions 3i, 3i + 1 and 3i + 2. getView fills each tile with a
 * bundled image and a title, and hides slots past the end of the list. updateStarState sets each
 * filled tile's star and background from the current user's subscription state, and a tap on a
 * tile's foreground is passed to the activity's toggleTopic along with that tile's views.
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
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedCategory;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;

public class NewsfeedCategoryAdapter extends BaseAdapter {
    private String TAG = NewsfeedCategoryAdapter.class.getSimpleName();
    /**
     * Flat category list that getView reads three entries at a time, so the row count and the list
     * length differ; setItems replaces this reference with the caller's list.
     */
    private List<NewsfeedCategory> items = new ArrayList<>();
    private NewsfeedActivity activity;
    private int startIndex = 0;
    /**
     * Tiles per row, used by getCount and by the index arithmetic in getView; the row layout and
     * getView have exactly three tile slots, so this value has to match them.
     */
    private int columnCount = 3;

    public NewsfeedCategoryAdapter(NewsfeedActivity activity) {
        this.activity = activity;
    }

    private int itemCount() {
        return items.size();
    }

    /**
     * Sends a tap on the tile's foreground to toggleTopic on the activity returned by
     * NewsfeedActivity.getInstance, not on the activity field. The listener captures the category
     * and both views, so the call receives the exact tile that was tapped.
     */
    private void bindToggleListener(final NewsfeedCategory category, final View rowView, final ImageView starView) {
        rowView.setOnClickListener(null);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewsfeedActivity.getInstance().toggleTopic(category, rowView, starView);
            }
        });
    }

    public void setItems(List<NewsfeedCategory> items) {
        this.items = items;
    }

    /**
     * Chooses the star drawable and the foreground background together from whether AppUser
     * reports a subscription to the category. The subscribed case pairs the activated star with
     * one background and the other case pairs the deactivated star with the other. It takes the
     * views directly, so it can repaint one tile without rebuilding the row.
     */
    public void updateStarState(NewsfeedCategory category, View toggleView, ImageView starView) {
        int backgroundResId;

        if (AppUser.getInstance().isSubscribed(category)) {
            starView.setImageDrawable(activity.getResources().getDrawable(R.drawable.sd_news_topic_activated));
            backgroundResId = R.drawable.sd_button_clear_to_opaque;
        } else {
            starView.setImageDrawable(activity.getResources().getDrawable(R.drawable.sd_news_topic_deactivated));
            backgroundResId = R.drawable.sd_button_opaque_to_clear;
        }

        AppUtils.setBackgroundResource(toggleView, backgroundResId);
    }

    @Override
    public int getCount() {
        // Rounds the row count up so a partial last row still appears: 7 categories give 7 / 3 = 2
        // full rows plus 1 for the remainder, so 3 rows; 6 give exactly 2; an empty list gives 0.
        if (items.size() % columnCount == 0) {
            return items.size() / columnCount;
        } else {
            return (items.size() / columnCount) + 1;
        }
    }

    @Override
    public Object getItem(int i) {
        // Indexes the flat category list, not rows; getView calls it with computed list positions
        // such as 3i + 1.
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

        // Row i starts at list position i * columnCount, and each slot is read only when its
        // position is below the list size. With 7 categories, row 2 reads position 6 and leaves
        // slots two and three null, because positions 7 and 8 do not exist.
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

        // A new row is inflated on every call and the passed view is not reused, so no tile state
        // from another row can carry over.
        view = LayoutInflater.from(activity).inflate(R.layout.newsfeed_settings_category_row, null);

        LinearLayout topicOneContainer = view.findViewById(R.id.categoryRow_lytTopicOne);
        ImageView topicOneBackground = view.findViewById(R.id.categoryRow_ivBackgroundTopicOne);
        RelativeLayout topicOneForeground = view.findViewById(R.id.categoryRow_lytForegroundTopicOne);
        ImageView topicOneStar = view.findViewById(R.id.categoryRow_ivTopicOneStar);
        TextView topicOneName = view.findViewById(R.id.categoryRow_tvTopicOneName);
        topicOneName.setTypeface(FontManager.getInstance().italic);

        LinearLayout topicTwoContainer = view.findViewById(R.id.categoryRow_lytTopicTwo);
        ImageView topicTwoBackground = view.findViewById(R.id.categoryRow_ivBackgroundTopicTwo);
        RelativeLayout topicTwoForeground = view.findViewById(R.id.categoryRow_lytForegroundTopicTwo);
        ImageView topicTwoStar = view.findViewById(R.id.categoryRow_ivTopicTwoStar);
        TextView topicTwoName = view.findViewById(R.id.categoryRow_tvTopicTwoName);
        topicTwoName.setTypeface(FontManager.getInstance().italic);

        LinearLayout topicThreeContainer = view.findViewById(R.id.categoryRow_lytTopicThree);
        ImageView topicThreeBackground = view.findViewById(R.id.categoryRow_ivBackgroundTopicThree);
        RelativeLayout topicThreeForeground = view.findViewById(R.id.categoryRow_lytForegroundTopicThree);
        ImageView topicThreeStar = view.findViewById(R.id.categoryRow_ivTopicThreeStar);
        TextView topicThreeName = view.findViewById(R.id.categoryRow_tvTopicThreeName);
        topicThreeName.setTypeface(FontManager.getInstance().italic);

        // The background is the drawable resource that AppUtils.getDrawableIdForName resolves from
        // the image_url field, loaded by resource id through Picasso; the title comes from the
        // title field.
        if (topicOne != null) {
            int drawable = AppUtils.getDrawableIdForName(topicOne.getField("image_url"));
            PicassoProvider.getPicasso(activity).load(drawable).into(topicOneBackground);
            topicOneName.setText(topicOne.getField("title"));
            topicOneContainer.setVisibility(View.VISIBLE);

            updateStarState(topicOne, topicOneForeground, topicOneStar);
            bindToggleListener(topicOne, topicOneForeground, topicOneStar);
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space in the layout, so the
            // remaining tiles of a short last row do not shift into it.
            topicOneContainer.setVisibility(View.INVISIBLE);
        }

        if (topicTwo != null) {
            int drawable = AppUtils.getDrawableIdForName(topicTwo.getField("image_url"));
            PicassoProvider.getPicasso(activity).load(drawable).into(topicTwoBackground);
            topicTwoName.setText(topicTwo.getField("title"));
            topicTwoContainer.setVisibility(View.VISIBLE);

            updateStarState(topicTwo, topicTwoForeground, topicTwoStar);
            bindToggleListener(topicTwo, topicTwoForeground, topicTwoStar);
        } else {
            topicTwoContainer.setVisibility(View.INVISIBLE);
        }

        if (topicThree != null) {
            int drawable = AppUtils.getDrawableIdForName(topicThree.getField("image_url"));
            PicassoProvider.getPicasso(activity).load(drawable).into(topicThreeBackground);
            topicThreeName.setText(topicThree.getField("title"));
            topicThreeContainer.setVisibility(View.VISIBLE);

            updateStarState(topicThree, topicThreeForeground, topicThreeStar);
            bindToggleListener(topicThree, topicThreeForeground, topicThreeStar);
        } else {
            topicThreeContainer.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
