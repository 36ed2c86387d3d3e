/*
 * Holds the result rows in one list that addItems grows page by page and clearItems empties, and
 * each bind hooks the row and its download view to the listener with that row's own url. The
 * listener is read only when a tap happens, so setting it after rows are shown still works, and
 * with none set a tap does nothing.
 */
package com.fennovo.studio.search.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.search.service.extractor.VideoItem;
import com.fennovo.studio.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the search results: title, uploader and length. Tapping a row opens the video's
 * page; its download control opens the page and starts the download.
 */
public class SearchInfoAdapter extends RecyclerView.Adapter<SearchInfoAdapter.ItemHolder> {
    private final Activity activity;
    private final List<VideoItem> items = new ArrayList<>();
    private SearchItemActions.OnItemClickListener listener;

    public SearchInfoAdapter(Activity activity, View rootView) {
        this.activity = activity;
    }

    public void setOnItemClickListener(SearchItemActions.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Appends after the current rows and notifies just the new range, so the existing rows stay in
     * place: with 20 rows shown and 10 arriving, rows 20 to 29 are announced as inserted.
     */
    public void addItems(List<VideoItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * Every row goes at once, so the whole set is reported changed rather than a range.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_search_info, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // The item is captured per bind; a recycled holder gets both click listeners replaced, so
        // a tap always opens the row now shown, not one bound earlier.
        final VideoItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.uploader.setText(item.getUploader());
        // A length of zero or less, which is what a result without a duration carries, shows an
        // empty field instead of a formatted time.
        holder.duration.setText(item.getDuration() > 0 ? CommonUtils.formatDuration(item.getDuration()) : "");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item.getUrl());
                }
            }
        });
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAutoStart(item.getUrl());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView uploader;
        final TextView duration;
        final View download;

        ItemHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.search_item_title);
            uploader = (TextView) view.findViewById(R.id.search_item_uploader);
            duration = (TextView) view.findViewById(R.id.search_item_duration);
            download = view.findViewById(R.id.search_item_download);
        }
    }
}
