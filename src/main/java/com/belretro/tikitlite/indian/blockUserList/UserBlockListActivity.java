/*
 * Shows the current user's blocked users in a list and lets them unblock one. onCreate binds the
 * layout and calls init, which builds the adapter over a shared blockedUsers list and then posts a
 * request whose reply fills that list. The adapter reports unblock taps through
 * onUnblockRequested, which opens a confirmation dialog. Confirming posts an unblock request, and
 * a 200 reply removes that user from both the list and the adapter. Replies arrive through
 * ApiCallback, and any parse failure is printed and otherwise ignored.
 */
package com.belretro.tikitlite.indian.blockUserList;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.belretro.tikitlite.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.common.shared.support.base.ActivityUserBlockListBinding;
import app.home.fragment.ApiCallback;
import app.home.fragment.ApiClient;
import app.home.fragment.AppPrefs;
import app.core.common.shared.support.base.BaseActivity;
import app.core.common.shared.support.base.BindingUtil;
import app.core.common.shared.support.base.BlockUserResponse;
import app.core.common.shared.support.base.BlockedUserAdapter;
import app.home.fragment.CountFormatter;
import app.core.common.shared.support.base.OnUnblockListener;

public class UserBlockListActivity extends BaseActivity  implements OnUnblockListener {
    public ActivityUserBlockListBinding binding;
    public ArrayList<BlockUserResponse.BlockedUser> blockedUsers;
    public BlockedUserAdapter adapter;
    public Activity activity;

    /**
     * Must run before loadBlockedUsers, because the reply callback adds into blockedUsers and
     * notifies adapter, both created here. The adapter holds this same list instance, so later
     * changes to blockedUsers show once it is notified.
     */
    public final void setupRecyclerView() {
        blockedUsers = new ArrayList<>();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BlockedUserAdapter(activity, blockedUsers, this);
        binding.recyclerView.setAdapter(adapter);
    }

    public void loadBlockedUsers() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Uses the stored u_id, or "0" when none is saved.
            jsonObject.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loader is shown before the request, and onResponse hides it first, before any
        // parsing.
        CountFormatter.showProgressDialog(activity, false, false);
        ApiClient.post(activity, "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6EwHtclDqf8KmKWZH8Q2+GMO5LyArqTmJPmmhWuTDYDZg==", jsonObject, new ApiCallback() {
            @Override
            public void onResponse(String data) {
                CountFormatter.hideLoader();
                try {
                    Log.d("UserBlockListActivity", "onResponse: " + data);
                    BlockUserResponse response = new Gson().fromJson(data, BlockUserResponse.class);
                    // Only a code of "200" adds users. They are appended to the existing list
                    // rather than replacing it, and the whole list is then redrawn.
                    if (response.getCode().equals("200")) {
                        blockedUsers.addAll(response.getUsers());
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void unblockUser(int position) {
        // position must be a valid index into blockedUsers here. The reply removes this user
        // wherever earlier removals have moved it.
        BlockUserResponse.BlockedUser user = blockedUsers.get(position);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
            // The request names both the current user and the user found at position.
            jsonObject.put("block_user_fb_id", user.getFbId());
            jsonObject.put("status", "unblock");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post(activity, "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6EwHtclDqf8KmKWZH8Q2+GMUGBUvO96n22dfGW6lO846jFy5icoFme5Rav+obx1yu8=", jsonObject, new ApiCallback() {
            @Override
            public void onResponse(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String code = jsonObject.optString("code");
                    // If the msg array is missing, this throws, so nothing is removed and no toast
                    // appears.
                    JSONArray jsonArray = jsonObject.getJSONArray("msg");
                    JSONObject obj = jsonArray.optJSONObject(0);
                    if (code.equals("200")) {
                        // The removal and notifyItemRemoved use the same index, so the adapter
                        // drops the matching row.
                        int index = blockedUsers.indexOf(user);
                        blockedUsers.remove(index);
                        adapter.notifyItemRemoved(index);
                    }

                    // The toast shows the server's response text whether or not the code was 200.
                    // If msg is empty, obj is null and this throws into the catch after any
                    // removal has already happened.
                    Toast.makeText(activity, "" + obj.optString("response"), Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void init() {
        setupRecyclerView();
        loadBlockedUsers();
        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is set after binding but before init, because setupRecyclerView and both
        // requests use it as their Context.
        binding = BindingUtil.setContentView(this, R.layout.activity_user_block_list);
        activity = this;
        init();
    }

    @Override
    public void onUnblockRequested(int position, String name) {
        // The name argument is not used; only position reaches the dialog.
        showUnblockDialog(position);
    }

    public final void showUnblockDialog(int position ) {
        new AlertDialog.Builder(activity)
                .setTitle("UnBlock")
                .setMessage("Are you sure you want to UnBlock this user ?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // position is the value captured when the dialog opened. unblockUser reads
                        // blockedUsers at that index only when Ok is pressed.
                        unblockUser(position);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
