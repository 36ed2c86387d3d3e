/*
 * Shows website tiles in a RecyclerView, with a big tile at position 0 and small tiles everywhere
 * else. Each tile's title colour, background and icon come from explicit values in WebsiteBean
 * when these are non-empty: colour strings go through Color.parseColor and icon URLs load through
 * Glide. Otherwise they come from resource names resolved with getIdentifier against the app's own
 * package. Taps are forwarded to an OnItemClickListener, and setWebsites swaps the list and
 * redraws every tile.
 */
package com.fennovo.studio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fennovo.fac.R;
import com.fennovo.studio.bean.WebsiteBean;

import java.util.ArrayList;

public class WebsiteAdapter2 extends RecyclerView.Adapter {

  /**
   * These four fields are cached from the constructor's context so each bind can resolve resource
   * names without asking the context again.
   */
  private Resources resources;
  private Context context;
  private LayoutInflater inflater;
  private String packageName;
  private ArrayList<WebsiteBean> websites;
  private OnItemClickListener listener;

  /**
   * Only tiles bound after this call get a click handler, because onBindViewHolder sets one only
   * when a listener exists. Calling setWebsites afterwards rebinds every tile.
   */
  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  public WebsiteAdapter2(Context context) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    packageName = context.getPackageName();
    resources = context.getResources();
  }

  /**
   * The list is kept by reference, so a later change to it shows only after another notify call.
   */
  public void setWebsites(ArrayList<WebsiteBean> websites) {
    this.websites = websites;
    notifyDataSetChanged();
  }


  /**
   * View type 1 (big) is used only for position 0; every other position gets type 2 (small).
   */
  @Override public int getItemViewType(int position) {
    switch (position) {
      case 0:
        return 1;
      default:
        return 2;
    }
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder = null;
    switch (viewType) {
      case 1:
        View bigView = inflater.inflate(R.layout.item_big_box, parent, false);
        holder = new BigHolder(bigView);
        break;
      default:
        View smallView = inflater.inflate(R.layout.item_small_box, parent, false);
        holder = new SmallHolder(smallView);
        break;
    }
    return holder;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The type is worked out again from the position, and it matches the one used to create the
    // holder, so each cast below matches the holder's class.
    final WebsiteBean website = websites.get(position);
    switch (getItemViewType(position)) {
      case 1:
        final BigHolder bigHolder = (BigHolder) holder;
        bigHolder.nameView.setText(website.getTitle());
        if (!TextUtils.isEmpty(website.getTitleColor())) {
          // Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
          // on text it cannot parse.
          bigHolder.nameView.setTextColor(Color.parseColor(website.getTitleColor()));
        } else {
          // getIdentifier returns 0 when no resource has that name, and getColor(0) then throws
          // Resources.NotFoundException, so the colour name must match an existing colour
          // resource.
          int color = resources.getIdentifier(website.getTitleColorName(), "color", packageName);
          bigHolder.nameView.setTextColor(resources.getColor(color));
        }

        if (!TextUtils.isEmpty(website.getBgColor())) {
          bigHolder.parentView.setBackgroundColor(Color.parseColor(website.getBgColor()));
        } else {
          // The background fallback looks in drawables, not colours, so the name must match a
          // drawable resource.
          int bg = resources.getIdentifier(website.getBgColorName(), "drawable", packageName);
          bigHolder.parentView.setBackgroundResource(bg);
        }

        if (!TextUtils.isEmpty(website.getIcon())) {
          Glide.with(context).load(website.getIcon()).into(bigHolder.iconView);
        } else {
          int icon = resources.getIdentifier(website.getIconName(), "drawable", packageName);
          bigHolder.iconView.setImageResource(icon);
        }
        if (null != listener) {
          bigHolder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              listener.onItemClick(website);
            }
          });
        }
        break;
      default:
        final SmallHolder smallHolder = (SmallHolder) holder;
        // The title must not be null here. The "addsites" tile hides its name and shows only its
        // background and icon.
        if (website.getTitle().equals("addsites")) {
          smallHolder.nameView.setVisibility(View.GONE);
        } else {
          smallHolder.nameView.setVisibility(View.VISIBLE);
          smallHolder.nameView.setText(website.getTitle());
          if (!TextUtils.isEmpty(website.getTitleColor())) {
            smallHolder.nameView.setTextColor(Color.parseColor(website.getTitleColor()));
          } else {
            int color = resources.getIdentifier(website.getTitleColorName(), "color", packageName);
            smallHolder.nameView.setTextColor(resources.getColor(color));
          }
        }

        if (!TextUtils.isEmpty(website.getBgColor())) {
          smallHolder.parentView.setBackgroundColor(Color.parseColor(website.getBgColor()));
        } else {
          int bg = resources.getIdentifier(website.getBgColorName(), "drawable", packageName);
          smallHolder.parentView.setBackgroundResource(bg);
        }

        if (!TextUtils.isEmpty(website.getIcon())) {
          Glide.with(context).load(website.getIcon()).into(smallHolder.iconView);
        } else {
          int icon = resources.getIdentifier(website.getIconName(), "drawable", packageName);
          smallHolder.iconView.setImageResource(icon);
        }
        if (null != listener) {
          smallHolder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              listener.onItemClick(website);
            }
          });
        }
        break;
    }
  }

  @Override public int getItemCount() {
    // Reports zero items until setWebsites gives a non-null list.
    return websites != null ? websites.size() : 0;
  }

  /**
   * Each item gets `space` pixels on its left and top, with nothing on the right or bottom. Being
   * an inner class, it needs an adapter instance to be created.
   */
  public class ItemSpaceDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public ItemSpaceDecoration(int space) {
      this.space = space;
    }

    @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
        RecyclerView.State state) {
      outRect.left = space;
      outRect.top = space;
    }
  }

  public interface OnItemClickListener {
    void onItemClick(WebsiteBean websiteBean);
  }

  /**
   * SmallHolder and BigHolder find the same view ids and differ only in class, which lets
   * onBindViewHolder cast to the right one for each view type.
   */
  static class SmallHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    ImageView iconView;
    View parentView;

    SmallHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.item_main_name);
      parentView = itemView.findViewById(R.id.item_main_parent);
      iconView = (ImageView) itemView.findViewById(R.id.item_main_icon);
    }
  }

  static class BigHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    ImageView iconView;
    View parentView;

    BigHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.item_main_name);
      parentView = itemView.findViewById(R.id.item_main_parent);
      iconView = (ImageView) itemView.findViewById(R.id.item_main_icon);
    }
  }
}
