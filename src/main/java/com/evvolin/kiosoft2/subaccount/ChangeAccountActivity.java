/*
 * Shows the sub-account's own account and its main accounts in a single-choice list, and hands the
 * tapped row back to the caller. onCreate sets up the screen and the click handler, turns the
 * progress bar on and asks WbApiModule for the main accounts. mainAccountCallback fills the names
 * and ids lists and only then sets the adapter, so rows can be tapped only once both lists are
 * filled.
 */
package com.evvolin.kiosoft2.subaccount;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvolin.kiosoft2.BaseActivity;
import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.models.ChangeAccountResponse;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets a sub-account pick the account to pay with: its own account (first row) or one of its main
 * accounts. The pick returns result 102 with "mainName" and "mainId"; both are empty for the own
 * account, which the home screen takes as a switch back to it.
 */
public class ChangeAccountActivity extends BaseActivity {

    ListView list;

    /**
     * names and ids are parallel: index i in each describes the same row. Row 0 is
     * AppConfig.USER_NAME with id "", and the click handler reads both lists by the row position.
     */
    List<String> names = new ArrayList<>();
    List<String> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.activity_change_account);
        showBottomBar();
        mTitle.setText(getText(R.string.title_change_account));
        list = findViewById(R.id.change_account_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The position indexes names and ids directly because the adapter is built from names. Row
        // 0 returns an empty name rather than the user's own name.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("mainName", position == 0 ? "" : names.get(position));
            data.putExtra("mainId", ids.get(position));
            setResult(102, data);
            finish();
        });
        // The bar stays on until the callback turns it off, in both onResponse and onFailure.
        progressBarOn();
        WbApiModule.getMainAccount(mainAccountCallback);
    }

    private Callback<ChangeAccountResponse> mainAccountCallback = new Callback<ChangeAccountResponse>() {
        @Override
        public void onResponse(Call<ChangeAccountResponse> call, Response<ChangeAccountResponse> response) {
            progressBarOff();
            // Only a 200 fills the list. Any other code leaves the list without an adapter, so it
            // shows no rows.
            if (response.code() == 200) {
                names.add(AppConfig.USER_NAME);
                ids.add("");
                // A null data list leaves only the own-account row.
                List<ChangeAccountResponse.DataBean> data = response.body().getData();
                if (data != null) {
                    for (ChangeAccountResponse.DataBean bean : data) {
                        names.add(bean.getEmail());
                        ids.add(bean.getId());
                    }
                }
                list.setAdapter(new ArrayAdapter<>(ChangeAccountActivity.this, android.R.layout.simple_list_item_single_choice, names));
                // mark the account now shown on the home screen
                int current = names.indexOf(getIntent().getStringExtra("mainSub"));
                // indexOf gives -1 when the "mainSub" extra is missing or matches no name, and
                // then no row is checked. With duplicate emails the first match is checked, e.g.
                // names ["me", "a@x"] and extra "a@x" check row 1.
                if (current >= 0)
                    list.setItemChecked(current, true);
            } else if (response.code() == 401) {
                // 401 means the session has expired, so the user is logged out instead of shown a
                // dialog.
                logout(getString(R.string.err_session_expired_msg));
            } else {
                // getErrorFromResponse returns "" when the body has no "message", and the dialog
                // then shows only its title.
                CommonDialog.openSingleDialog(ChangeAccountActivity.this, getString(R.string.err_title_server_new), Utils.getErrorFromResponse(response));
            }
        }

        @Override
        public void onFailure(Call<ChangeAccountResponse> call, Throwable t) {
            progressBarOff();
            // Reached on a network or parsing failure, where there is no response code.
            CommonDialog.openSingleDialog(ChangeAccountActivity.this, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
        }
    };
}
