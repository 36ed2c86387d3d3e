/*
 * Shows a confirmation dialog with a message and a pre-ticked checkbox, and reports a Yes tap as a
 * QueueEvent on the default EventBus. newInstance stores the message and a position in the
 * fragment arguments, and onCreateDialog reads them back to fill the custom layout and build the
 * event. No only closes the dialog, so subscribers hear only confirmations.
 */
package com.fennovo.studio.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import com.fennovo.fac.R;
import com.fennovo.studio.event.QueueEvent;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * The message and position are kept in the arguments so they are still there when the fragment is
     * re-created.
     */
    public static ConfirmDialogFragment newInstance(String message, int position) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("para_msg", position);
        // Arguments must be set before the fragment is attached, because onCreateDialog reads
        // "message" and "para_msg" from them.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with no parent because the AlertDialog takes it through setView.
        View rootLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_custom, null);
        Button yes = (Button) rootLayout.findViewById(R.id.yes);
        Button no = (Button) rootLayout.findViewById(R.id.no);
        // 取得widget  
        final CheckBox checkBox = (CheckBox) rootLayout.findViewById(R.id.cb_check_dialog);
        TextView tvMessage = (TextView) rootLayout.findViewById(R.id.tv_msg_dialog);
        // 为确认框设置内容  
        String message = getArguments().getString("message");
        tvMessage.setText(message);
        // The box starts ticked, so a Yes with no change posts true.
        checkBox.setChecked(true);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newInstance always stores para_msg, so -1 appears only if the caller passed -1.
                // That case posts type 1, and any other value posts type 2. Both carry the
                // checkbox state and the position.
                int position = getArguments().getInt("para_msg", -1);
                if (position == -1) {
                    EventBus.getDefault().post(
                            new QueueEvent(checkBox.isChecked(), 1, position));
                } else {
                    EventBus.getDefault().post(
                            new QueueEvent(checkBox.isChecked(), 2, position));
                }

                ConfirmDialogFragment.this.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialogFragment.this.dismiss();
            }
        });


        // The builder gets no title or buttons of its own, so the layout's Yes and No buttons are
        // the only controls.
        return new android.app.AlertDialog.Builder(getActivity())
                .setView(rootLayout)
                .create();
    }
}
