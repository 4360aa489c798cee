/*
 * Binds UsageHistoryActivity's views with ButterKnife. The constructor finds the swipe-refresh
 * container, the list and the not-found text under the given root view and stores them in the
 * activity's fields. It also links the action bar menu icon to onClickMenuBtn. unbind clears those
 * fields and the click listener and may run only once.
 */
package com.evvolin.kiosoft2;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UsageHistoryActivity_ViewBinding implements Unbinder {
    private UsageHistoryActivity target;

    /**
     * Kept so unbind can remove the click listener from the menu icon.
     */
    private View view7f090046;

    @UiThread
    public UsageHistoryActivity_ViewBinding(UsageHistoryActivity target) {
        // Uses the window's decor view as the root, so the activity's layout must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UsageHistoryActivity_ViewBinding(final UsageHistoryActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // quoted text names the field in that error.
        target.listContainer = Utils.findRequiredViewAsType(source, R.id.history_listview_container, "field 'listContainer'", SwipeRefreshLayout.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.history_listview, "field 'list'", ListView.class);
        target.historyNotFound = Utils.findRequiredViewAsType(source, R.id.history_not_found, "field 'historyNotFound'", TextView.class);
        view = Utils.findRequiredView(source, R.id.actionbar_menu_icon, "method 'onClickMenuBtn'");
        view7f090046 = view;
        // The debouncing listener ignores rapid repeat clicks, so a quick double tap normally
        // calls onClickMenuBtn once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickMenuBtn();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        UsageHistoryActivity target = this.target;
        // target is set to null right after this check, so a second unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listContainer = null;
        target.list = null;
        target.historyNotFound = null;

        view7f090046.setOnClickListener(null);
        view7f090046 = null;
    }
}
