/*
 * RecyclerView adapter for a checkable list of sites. It uses the site and selected-site lists
 * that setData hands over, and checkbox changes edit those same lists. Each row shows the title
 * and an icon, which is loaded from a URL with Glide or taken from a drawable named after the
 * site. Its box is checked when the site is in the selected list. Ticking or unticking updates the
 * bean's flag and the selected list, saves the bean through WebsiteDbManager, redraws the list and
 * posts the bean on EventBus. Row taps go to the optional click listener.
 */
package com.fennovo.studio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fennovo.fac.R;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.database.WebsiteDbManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class WebsiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<WebsiteBean> websites;
    private ArrayList<WebsiteBean> selectedWebsites;
    private OnWebsiteClickListener listener;
    private LayoutInflater inflater;
    private Context context;
    private WebsiteDbManager websiteDb;
    private String packageName;
    private Resources resources;

    public interface OnWebsiteClickListener {
        void onWebsiteClick(WebsiteBean website);
    }

    public void setOnWebsiteClickListener(OnWebsiteClickListener listener) {
        this.listener = listener;
    }

    public WebsiteAdapter(Context context) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.websiteDb = WebsiteDbManager.getInstance(this.context.getApplicationContext());
        this.packageName = this.context.getPackageName();
        this.resources = this.context.getResources();
    }

    /**
     * Both lists are stored by reference and must be non-null before binding, because binding
     * reads both.
     */
    public void setData(ArrayList<WebsiteBean> sites, ArrayList<WebsiteBean> selectedSites) {
        this.websites = sites;
        this.selectedWebsites = selectedSites;
        notifyDataSetChanged();
    }

    private static class WebsiteViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        CheckBox checkBox;
        ImageView iconView;
        View parentView;

        WebsiteViewHolder(View view) {
            super(view);

            titleView = (TextView)view.findViewById(R.id.item_addsite_title);
            checkBox = (CheckBox)view.findViewById(R.id.item_addsite_check);
            iconView = (ImageView)view.findViewById(R.id.item_addsite_icon);
            parentView = view.findViewById(R.id.item_addsite_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_add_sites, parent, false);
        return new WebsiteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final WebsiteBean site = websites.get(position);
        final WebsiteViewHolder viewHolder = (WebsiteViewHolder) holder;

        viewHolder.titleView.setText(site.getTitle());

        if (!TextUtils.isEmpty(site.getIconSmall()))
            Glide.with(context).load(site.getIconSmall()).into(viewHolder.iconView);
        else {
            // Falls back to a drawable named after the site's icon name plus "_small";
            // getIdentifier returns 0 when no such drawable exists.
            int drawable = resources.getIdentifier(site.getIconName() + "_small", "drawable", packageName);
            viewHolder.iconView.setImageResource(drawable);
        }

        // The check state is recomputed on every bind from list membership, so recycled rows never
        // keep a stale tick.
        if (selectedWebsites.contains(site))
            viewHolder.checkBox.setChecked(true);
        else
            viewHolder.checkBox.setChecked(false);

        // The row click handler is attached only if a listener was set before this bind; rows
        // bound earlier get it on their next rebind.
        if (listener != null) {
            viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onWebsiteClick(site);
                }
            });
        }

        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These two sites always stay selected
                if (site.getTitle().equals("YouTube") || site.getTitle().equals("Facebook")) {
                    // The box is forced back on and the method returns early, so nothing is saved
                    // or posted for these two titles.
                    viewHolder.checkBox.setChecked(true);
                    return;
                }

                if (((CheckBox)v).isChecked()) {
                    site.setSelect(true);
                    selectedWebsites.add(site);
                } else {
                    site.setSelect(false);
                    selectedWebsites.remove(site);
                }

                // The changed bean is saved before the refresh and event, so listeners see the
                // stored state.
                websiteDb.insertWebsite(site);
                // A full refresh rebinds every row, redrawing each box from the selected list.
                notifyDataSetChanged();
                EventBus.getDefault().post(site);
            }
        });
    }

    @Override
    public int getItemCount() {
        return websites != null ? websites.size() : 0;
    }
}
