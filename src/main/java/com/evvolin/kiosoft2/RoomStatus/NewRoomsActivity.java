/*
 * Shows the rooms of the current location in a list and, when a room is tapped, fetches that
 * room's washers and dryers and hands them to NewRoomStatusActivity. Each onResume starts a fresh
 * location request, and its callback builds a RoomListAdapter wired to roomAdapterListener. A tap
 * stores the room id and name in fields and asks for the room status. roomStatusCallback passes
 * the reply, or null on failure, to getDWList. getDWList turns both machine lists into JSON
 * extras, adds the stored name and id, starts the status screen and finishes this one.
 */
package com.evvolin.kiosoft2.RoomStatus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.evvolin.kiosoft2.BaseActivity;
import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.adapters.RoomListAdapter;
import com.evvolin.kiosoft2.models.Dryer;
import com.evvolin.kiosoft2.models.Washer;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.responseModels.LocationResponse;
import com.evvolin.kiosoft2.responseModels.RoomStatusResponse;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewRoomsActivity extends BaseActivity {

    RoomListAdapter adapter;

    TextView roomNotFound;

    ListView list;

    /**
     * Starts empty in onCreate and is replaced by each successful location reply; the error paths
     * check it so the not-found text appears only when no rooms have been loaded.
     */
    List<LocationResponse.Room> roomList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.content_rooms);
        showBottomBar();
        mTitle.setText(getText(R.string.title_rooms));
        roomNotFound = (TextView)findViewById(R.id.room_not_found);
        roomList = new ArrayList<LocationResponse.Room>();
        mNavigationView.getMenu().findItem(R.id.nav_roomstatus).setChecked(true);
        // Colours the room-status tab of the bottom bar as active and the home and request-service
        // tabs as inactive.
        bottom_home_tv.setTextColor(getResources().getColor(R.color.col03));
        bottom_room_status_tv.setTextColor(getResources().getColor(R.color.color_bottom_button));
        bottom_request_service_tv.setTextColor(getResources().getColor(R.color.col03));
        bottom_home_img.setImageResource(R.drawable.bottom_home_off);
        bottom_room_status_img.setImageResource(R.drawable.bottom_roomstatus_on);
        bottom_request_service_img.setImageResource(R.drawable.bottom_request_off);
    }

    @Override
    protected void onResume(){
        super.onResume();
        mNavigationView.getMenu().findItem(R.id.nav_roomstatus).setChecked(true);
        progressBarOn();
        // The room list is reloaded on every resume, not only on create. progressBarOn is matched
        // by progressBarOff in both outcomes of locationCallback.
        WbApiModule.getLocation(locationCallback);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // While a request is marked as running, the first Back press only clears the flag and
            // hides the progress bar; a later press finishes the activity.
            if (isConnecting) {
                isConnecting = false;
                progressBarOff();
                return;
            }
            finish();
        }
    }

    /**
     * Written by onClickRoom and read by getDWList when it builds the extras, so they must hold
     * the tapped room before the status reply arrives.
     */
    String selectedRoomId;
    String selectedRoomName;
    private RoomListAdapter.RoomAdapterListener roomAdapterListener = new RoomListAdapter.RoomAdapterListener() {
        @Override
        public void onClickRoom(String id, String name) {
            // The progress bar is shown here but not hidden; getDWList leaves the screen for
            // NewRoomStatusActivity once the room's machines are in.
            progressBar.setVisibility(View.VISIBLE);
            selectedRoomId = id;
            selectedRoomName = name;
            WbApiModule.getRoomStatus(roomStatusCallback, selectedRoomId);
        }
    };

    private retrofit2.Callback<RoomStatusResponse> roomStatusCallback = new retrofit2.Callback<RoomStatusResponse>() {
        @Override
        public void onResponse(Call<RoomStatusResponse> call, Response<RoomStatusResponse> response) {
            getDWList(response);
        }

        @Override
        public void onFailure(Call<RoomStatusResponse> call, Throwable t) {
            getDWList(null);
        }
    };

    /**
     * A null response, from a network failure, or a body that cannot be read leaves both lists
     * empty. The status screen is then still opened, with "[]" for dryers and washers.
     */
    public void getDWList(@Nullable Response<RoomStatusResponse> response) {
        // Cleared first so onBackPressed no longer treats a request as pending.
        isConnecting = false;
        List<Dryer> dryerList = new ArrayList<Dryer>();
        List<Washer> washerList = new ArrayList<Washer>();
        if (response != null) {
            // For an error reply the "status" field is read from the error body's JSON, and "401"
            // logs the user out with the HTTP message. A parse error is only printed, and the body
            // read below still runs.
            if (!response.isSuccessful()) {
                try {
                    String errorStatus = new JSONObject(response.errorBody().string()).getString("status");
                    if ("401".equals(errorStatus)) {
                        logout(response.message());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On an unsuccessful reply body() is null, so this throws and the catch resets both
            // lists to empty.
            try {
                dryerList = response.body().getDryers();
                washerList = response.body().getWahsers();
                Log.w("RESPONSE", response.body().getStatus());
            } catch (Exception e) {
                dryerList = new ArrayList<Dryer>();
                washerList = new ArrayList<Washer>();
                e.printStackTrace();
            }
        }

        String dryers = new Gson().toJson(dryerList);
        String washers = new Gson().toJson(washerList);
        Intent intent = new Intent(this, NewRoomStatusActivity.class);
        intent.putExtra("dryers", dryers);
        intent.putExtra("washers", washers);
        intent.putExtra("room_name",selectedRoomName);
        intent.putExtra("room_id", selectedRoomId);
        startActivity(intent);
        // Finishing here removes the room list from the back stack, so Back on the status screen
        // does not return to it.
        finish();
    }

    private Callback<LocationResponse> locationCallback = new Callback<LocationResponse>() {
        @Override
        public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
            progressBarOff();
            int code = response.code();
            String errorMessage = Utils.getErrorFromResponse(response);
            // Only code 200 replaces the list. 401 logs out with the session-expired message. Any
            // other code keeps the current list and shows the text from Utils.getErrorFromResponse
            // in a dialog when it is non-empty.
            if (code == 200) {
                roomList = response.body().getRooms();
                // An empty or null room list shows the not-found text, but the adapter is still
                // set. A list with rooms hides it again.
                if (roomList == null || roomList.isEmpty()) {
                    roomNotFound.setVisibility(View.VISIBLE);
                } else {
                    roomNotFound.setVisibility(View.GONE);
                }
                list = findViewById(R.id.room_list);
                // A new adapter is built on each successful load, so the listener is attached
                // again every time.
                adapter = new RoomListAdapter(NewRoomsActivity.this, roomList);
                adapter.setRoomAdapterListener(roomAdapterListener);
                list.setAdapter(adapter);
            } else if(code == 401) {
                logout(getString(R.string.err_session_expired_msg));
            } else {
                progressBarOff();
                if (roomList == null || roomList.size() <= 0) {
                    roomNotFound.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(errorMessage))
                    CommonDialog.openSingleDialog(NewRoomsActivity.this, getString(R.string.err_title_loc_not_found), errorMessage);
            }
        }

        @Override
        public void onFailure(Call<LocationResponse> call, Throwable t) {
            progressBarOff();
            // A network failure always shows the generic server dialog, but shows the not-found
            // text only when no rooms were loaded before.
            CommonDialog.openSingleDialog(NewRoomsActivity.this, getString(R.string.err_title_server_new), getString(R.string.err_msg_try_again_new));
            t.printStackTrace();
            if (roomList == null || roomList.size() <= 0) {
                roomNotFound.setVisibility(View.VISIBLE);
            }
        }
    };


}
