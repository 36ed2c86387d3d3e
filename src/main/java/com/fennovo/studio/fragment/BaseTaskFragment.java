/*
 * Base fragment for task lists that holds the list, RecyclerView, delete button, empty view and
 * task DAO its subclasses fill, and turns a delete-button tap into a confirmation dialog.
 */
package com.fennovo.studio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennovo.fac.R;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.download.DownloadDao;
import com.fennovo.studio.view.ConfirmDialogFragment;

import java.util.List;

/**
  * 功能描述：完成Activity 里面 的UI
 */

public class BaseTaskFragment extends Fragment  implements View.OnClickListener {

    protected List<DownloadInfo> tasks;
    protected RecyclerView recyclerView;
    protected Button deleteButton;
    LinearLayout emptyView;
    protected DownloadDao taskDatabase;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called; that method adds no items here.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_del:
                // The button passes -1, while a delete from a row's menu passes that row's
                // position.
                showConfirmDialog(getString(R.string.delete_tip2), -1);
                break;
        }
    }

    public void showConfirmDialog(String message, int position) {
        // Any dialog already tagged "dialogFragment" is removed in the same transaction that shows
        // the new one, so at most one stays open.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        ConfirmDialogFragment.newInstance(message, position).show(ft, "dialogFragment");
    }
}
