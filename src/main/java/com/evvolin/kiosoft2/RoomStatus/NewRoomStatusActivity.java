/*
 * Shows one room's washers and dryers in two lists, built from data handed over in the intent
 * rather than fetched again. The title comes from the "room_name" extra, and the room-status item
 * of the drawer is marked as checked. Gson turns each JSON extra back into a typed list.
 */
package com.evvolin.kiosoft2.RoomStatus;

import android.os.Bundle;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evvolin.kiosoft2.BaseActivity;
import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.adapters.DryerListAdapter;
import com.evvolin.kiosoft2.adapters.WasherListAdapter;
import com.evvolin.kiosoft2.models.Dryer;
import com.evvolin.kiosoft2.models.Washer;

import java.util.ArrayList;
import java.util.List;

/**
 * Washers and dryers of one room, passed by NewRoomsActivity as JSON in the "washers" and
 * "dryers" extras; a missing extra shows an empty list.
 */
public class NewRoomStatusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.activity_room_status);
        showBottomBar();
        mTitle.setText(getIntent().getStringExtra("room_name"));
        mNavigationView.getMenu().findItem(R.id.nav_roomstatus).setChecked(true);
        Gson gson = new Gson();
        // The TypeToken keeps the element type that a plain List class would lose to erasure. For
        // a null string Gson returns null instead of throwing, which the adapters below rely on.
        List<Washer> washers = gson.fromJson(getIntent().getStringExtra("washers"), new TypeToken<List<Washer>>(){}.getType());
        List<Dryer> dryers = gson.fromJson(getIntent().getStringExtra("dryers"), new TypeToken<List<Dryer>>(){}.getType());
        ((ListView) findViewById(R.id.room_status_washers)).setAdapter(new WasherListAdapter(this, washers == null ? new ArrayList<Washer>() : washers));
        ((ListView) findViewById(R.id.room_status_dryers)).setAdapter(new DryerListAdapter(this, dryers == null ? new ArrayList<Dryer>() : dryers));
    }
}
