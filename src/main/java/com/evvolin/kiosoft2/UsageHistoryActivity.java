package com.evvolin.kiosoft2;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

/**
 * Usage history screen. Its views are bound by the checked-in UsageHistoryActivity_ViewBinding;
 * no usage endpoint exists, so the list stays empty and shows the not-found text.
 */
public class UsageHistoryActivity extends BaseActivity {

    SwipeRefreshLayout listContainer;

    ListView list;

    TextView historyNotFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.activity_usage_history);
        showBottomBar();
        mTitle.setText(getText(R.string.title_usage_history));
        ButterKnife.bind(this);
        list.setEmptyView(historyNotFound);
        listContainer.setOnRefreshListener(() -> listContainer.setRefreshing(false));
    }

    void onClickMenuBtn() {
        drawer.openDrawer(GravityCompat.START);
    }
}
