package com.fennovo.studio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennovo.fac.R;

/**
 * ListPreference whose dialog shows one row per label, with an optional icon and a radio button.
 * Tapping a row hands that row's value to the change listener and, if it agrees, makes it this
 * preference's value (stored under its key), then closes the dialog.
 */
public class IconListPreference extends ListPreference {

    private Context context;
    private SharedPreferences preferences;
    IconListAdapter adapter;

    private String key;
    private CharSequence[] labels;
    private CharSequence[] values;
    private Drawable[] icons;
    private int selectedIndex;

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Our custom styleable attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IconListPreference);
        // Get the value of the 'key' attribute.
        key = this.getKey();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        labels = getEntries();
        values = getEntryValues();

        // If no entry value matches the stored value, selectedIndex is -1 and the summary keeps
        // whatever was set before.
        String value = preferences.getString(key, "");
        // Set the initial summary/icon from the key if available
        selectedIndex = findIndexOfValue(value);
        if (selectedIndex != -1) {
            setSummary(labels[selectedIndex]);
            if (icons != null) {
                setIcon(icons[selectedIndex]);
            }
        }
        ta.recycle();
    }

    /**
     * Option to set the icons that will be shown in the dialog.
     */
    public void setIcons(Drawable[] icons) {
        this.icons = icons;
    }

    public void setLabels(CharSequence[] labels) {
        this.labels = labels;
    }

    public void setValues(CharSequence[] values) {
        this.values = values;
    }

    /**
     * The adapter checks this index against each row's position. Notifying it redraws the rows of
     * an open dialog.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /*
     * sets up AlertDialog.Builder. Called before the Dialog is shown.
     */

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Without both arrays no adapter is built, and the dialog keeps only what the superclass
        // prepared.
        if (labels == null || values == null) {
            return;
        }
        // A new adapter is made for each dialog shown, and setSelectedIndex refreshes only the
        // newest one. The builder gets a null click listener because each row sets its own
        // listener in getView.
        adapter = new IconListAdapter(context);
        /*
         * Sets our custom icon list adapter for this AlertDialog.Builder
         */
        builder.setAdapter(adapter, null);
    }

    public class IconListAdapter extends BaseAdapter {

        private final class IconViewHolder {

            LinearLayout layoutContainer;
            ImageView iconImage;
            TextView infoText;
            RadioButton checkButton;
        }
        private LayoutInflater inflater;

        public IconListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /*
         * Returns the number of rows to display
         */
        @Override
        public int getCount() {
            // The row count comes from labels. values, and icons when set, are read at the same
            // positions, so they must be at least as long.
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            IconViewHolder holder;
            if (convertView == null) {
                holder = new IconViewHolder();
                convertView = inflater.inflate(R.layout.layout_icon_listpre, parent, false);
                holder.layoutContainer = (LinearLayout) convertView.findViewById(R.id.icon_layout);
                holder.iconImage = (ImageView) convertView.findViewById(R.id.icon_img);
                holder.infoText = (TextView) convertView.findViewById(R.id.icon_info);
                holder.checkButton = (RadioButton) convertView.findViewById(R.id.icon_check);
                convertView.setTag(holder);

            } else {
                holder = (IconViewHolder) convertView.getTag();
            }

            // Icons are optional both as an array and per entry.
            if (icons != null && icons[position] != null) {
                /*
                 * Makes sure that either an icon exists at this row position
                 * in the array, or just hides the imageview.
                 */
                holder.iconImage.setImageDrawable(icons[position]);
                holder.iconImage.setVisibility(View.VISIBLE);
            } else {
                holder.iconImage.setVisibility(View.GONE);
            }
            holder.infoText.setText(labels[position]);

            // Highlight our currently selected item.
            holder.checkButton.setChecked(selectedIndex == position);

            // Final copy so the click listener can reach this row's views.
            final IconViewHolder rowHolder = holder;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.requestFocus();
                    rowHolder.layoutContainer.setBackgroundColor(Color.CYAN);
                    // Order matters: the index and summary are updated and the value is set
                    // before the dialog closes. The summary shows the label; a change listener
                    // may set its own.
                    selectedIndex = position;
                    setSummary(labels[position]);
                    // Set the value as ListPreference does, telling the change listener first.
                    String value = String.valueOf(values[position]);
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                    getDialog().dismiss();
                }
            });
            return convertView;
        }
    }
}
