/*
 * Fills a list view with one row per newsfeed item, showing its title, text, optional picture,
 * channel logo and relative publish time. Rows are recycled through a ViewHolder kept in the
 * view's tag. View lookups and typefaces therefore happen only when a row is first inflated, and
 * everything item-specific is rebound on each getView call. Tapping a row hands its item to the
 * activity's showDetail.
 */
package uk.co.evbenia.hybrid.usecase.newsfeed.adapters;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedItem;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.usecase.newsfeed.activities.NewsfeedActivity;

public class NewsfeedHomeAdapter extends BaseAdapter {
    private String TAG = NewsfeedHomeAdapter.class.getSimpleName();
    private List<NewsfeedItem> items = new ArrayList<>();
    private NewsfeedActivity activity;

    public NewsfeedHomeAdapter(NewsfeedActivity activity) {
        this.activity = activity;
    }

    public void setItems(List<NewsfeedItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getCount returns 0 instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        final NewsfeedItem item = items.get(i);

        final ViewHolder holder;
        Logger.log(TAG, "NEWSFEED RSS ITEM: " + item.toLogString(), Log.ERROR);
        // Only a new row is inflated and styled; a recycled row keeps its typefaces and child
        // references in the holder stored in its tag.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.newsfeed_home_list_row, null);

            holder = new ViewHolder();
            holder.titleView = view.findViewById(R.id.newsfeedRow_tvTitle);
            holder.titleView.setTypeface(FontManager.getInstance().bold);

            holder.contentView = view.findViewById(R.id.newsfeedRow_tvContent);
            holder.contentView.setTypeface(FontManager.getInstance().regular);

            holder.newsImageView = view.findViewById(R.id.newsfeedRow_ivNewsImage);
            holder.brandImageView = view.findViewById(R.id.newsfeedRow_ivBrandImage);

            holder.readMoreView = view.findViewById(R.id.newsfeedRow_tvReadMore);
            holder.readMoreView.setTypeface(FontManager.getInstance().regular);

            holder.dateView = view.findViewById(R.id.newsfeedRow_tvDate);
            holder.dateView.setTypeface(FontManager.getInstance().regular);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Spanned title = Html.fromHtml(item.getField("title"));
        holder.titleView.setText(title);

        // Removes every img tag, matching non-greedily one tag at a time, before HTML parsing so
        // no inline image markup reaches the text. Converting to a plain String then drops
        // styling, and trim removes whitespace left at the ends.
        String content = item.getContent().replaceAll("<img.+?>", "");
        content = Html.fromHtml(content).toString().trim();
        holder.contentView.setText(content);

        String imageUrl = item.getImageUrl();
        // Both branches set visibility explicitly, because a recycled row may have had its image
        // hidden or shown for a previous item.
        if (imageUrl == null || "".equals(imageUrl)) {
            holder.newsImageView.setVisibility(View.GONE);
        } else {
            holder.newsImageView.setVisibility(View.VISIBLE);
            PicassoProvider.getPicasso(activity).load(imageUrl).into(holder.newsImageView);
        }

        // The brand logo comes from the image_url field of the feed that owns the item's channel.
        String channelImage = item.getChannel().getFeed().getField("image_url");
        PicassoProvider.getPicasso(activity).load(channelImage).into(holder.brandImageView);

        String date = DateUtils.relativeTimeSpan(item.getPubDate());
        holder.dateView.setText(date);

        // The listener is replaced on every bind, because a recycled row's old listener captured
        // the item that row showed before.
        view.setOnClickListener(null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewsfeedActivity.getInstance().showDetail(item);
            }
        });

        return view;
    }

    /**
     * Child views of one row, found once when the row is inflated and reused whenever the list
     * recycles it; readMoreView only receives a typeface in this adapter.
     */
    private class ViewHolder {
        TextView titleView;
        TextView contentView;
        ImageView newsImageView;
        ImageView brandImageView;
        TextView readMoreView;
        TextView dateView;
    }
}
