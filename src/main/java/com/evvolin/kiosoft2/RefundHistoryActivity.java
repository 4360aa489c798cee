/*
 * Builds the refund history screen inside the shared frame and fills its list from one server
 * request started in onCreate. The spinner is shown before the request and turned off in both
 * callbacks, so every outcome clears it. A 200 reply feeds the adapter, a 401 signs the user out
 * through BaseActivity.logout, and any other status or a failed call opens an error dialog. The
 * list's empty view turns an empty or null result into the not-found text.
 */
package com.evvolin.kiosoft2;

import android.os.Bundle;
import android.widget.ListView;

import com.evvolin.kiosoft2.adapters.RefundHistoryListAdapter;
import com.evvolin.kiosoft2.models.RefundHistory;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.responseModels.RefundHistoryResponse;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the account's refund requests, fetched from the server on create.
 */
public class RefundHistoryActivity extends BaseActivity {

    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.activity_refund_history);
        showBottomBar();
        mTitle.setText(getText(R.string.title_refund_history));
        mNavigationView.getMenu().findItem(R.id.nav_refund).setChecked(true);
        list = findViewById(R.id.refund_history_list);
        list.setEmptyView(findViewById(R.id.refund_not_found));
        progressBarOn();
        WbApiModule.getRefundHistory(refundHistoryCallback);
    }

    /**
     * Field initialisers run while the object is constructed, before onCreate, so this callback
     * already exists when it is passed to the request.
     */
    private Callback<RefundHistoryResponse> refundHistoryCallback = new Callback<RefundHistoryResponse>() {
        @Override
        public void onResponse(Call<RefundHistoryResponse> call, Response<RefundHistoryResponse> response) {
            progressBarOff();
            if (response.code() == 200) {
                List<RefundHistory> histories = response.body().getData();
                // ArrayAdapter needs a list, so a null one shows as empty
                list.setAdapter(new RefundHistoryListAdapter(RefundHistoryActivity.this,
                        histories == null ? new ArrayList<RefundHistory>() : histories));
            } else if (response.code() == 401) {
                // A 401 means the session is no longer accepted; logout clears the stored user and
                // session and closes every open screen, this one included.
                logout(getString(R.string.err_session_expired_msg));
            } else {
                // For any other status, the dialog shows the error text that
                // Utils.getErrorFromResponse takes from the reply.
                CommonDialog.openSingleDialog(RefundHistoryActivity.this, getString(R.string.err_title_server_new), Utils.getErrorFromResponse(response));
            }
        }

        @Override
        public void onFailure(Call<RefundHistoryResponse> call, Throwable t) {
            progressBarOff();
            // A failure means there is no usable HTTP reply, so a generic try-again message is
            // shown instead of server text.
            CommonDialog.openSingleDialog(RefundHistoryActivity.this, getString(R.string.err_title_server_new), getString(R.string.err_msg_try_again_new));
        }
    };
}
