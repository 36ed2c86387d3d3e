/*
 * Backs a suggestion list with an in-memory cursor. setSuggestions builds a two-column cursor from
 * a list of strings and swaps it in. Each row shows the title column in a standard one-line text
 * item.
 */
package com.fennovo.studio.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class SuggestionCursorAdapter extends CursorAdapter {
    /**
     * CursorAdapter requires an "_id" column. The title sits at index 1, which bindView and
     * getSuggestion read.
     */
    private String[] columns = new String[]{
            "_id",
            "title"
    };

    public SuggestionCursorAdapter(Context context) {
        super(context, null, false);
    }

    private class ViewHolder {
        public TextView textView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.textView = (TextView) view.findViewById(android.R.id.text1);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.textView.setText(cursor.getString(1));
    }

    public void setSuggestions(List<String> suggestions) {
        final MatrixCursor cursor = new MatrixCursor(columns);
        // Ids restart at 0 for every list, so ["cat", "car"] becomes rows (0, cat) and (1, car).
        // changeCursor closes the previous cursor.
        int id = 0;

        for (String suggestion : suggestions) {
            cursor.addRow(new String[]{Integer.toString(id++), suggestion});
        }

        changeCursor(cursor);
    }

    public String getSuggestion(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getString(1);
    }
}
