/*
 * Lists every site in a vertical RecyclerView and passes the selected sites with them, so each
 * row's check box starts in its stored state. The adapter is created and attached in initView and
 * filled in initData, which BaseActivity runs afterwards, so setData always finds the adapter in
 * place.
 */
package com.fennovo.studio;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fennovo.fac.R;
import com.fennovo.studio.adapter.WebsiteAdapter;
import com.fennovo.studio.database.WebsiteDbManager;

/**
 * Every known site with its check box. WebsiteAdapter stores each change and posts the site, so
 * MainActivity's grid follows.
 */
public class AddSitesActivity extends BaseActivity {
    private WebsiteAdapter adapter;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_add_sites);
    }

    @Override
    protected void initView() {
        setupToolbar(this, R.string.add_sites_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.add_sites_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WebsiteAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // The singleton gets the application context, which lives longer than this screen.
        WebsiteDbManager websiteDb = WebsiteDbManager.getInstance(getApplicationContext());
        // Both lists are read from the database each time the screen is created.
        adapter.setData(websiteDb.queryAll(), websiteDb.querySelected());
    }
}
