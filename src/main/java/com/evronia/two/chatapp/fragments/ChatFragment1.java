/*
 * Builds the chats tab when its view is created. It asks _DBConnection for getMyAllFriends and
 * turns each Friend into a map with "nickname" and "message" keys. A SimpleAdapter binds those
 * maps to the two lines of a stock list item. The list is read only in onCreateView, so rows
 * stored later appear only after the view is created again.
 */
package com.evronia.two.chatapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.models.Friend;
import com.evronia.two.chatapp.utils._DBConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The chats tab: the friends and messages copied into the local store, a row each.
 */
public class ChatFragment1 extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        ListView chatList = view.findViewById(R.id.chat_list);
        // Each map key must match the from array passed to the adapter below.
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        for (Friend friend : new _DBConnection(view.getContext()).getMyAllFriends()) {
            Map<String, String> row = new HashMap<>();
            row.put("nickname", friend.getNickname());
            row.put("message", friend.getMessage());
            rows.add(row);
        }
        // "nickname" goes to the first line and "message" to the second, paired by position in the
        // two arrays.
        chatList.setAdapter(new SimpleAdapter(view.getContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"nickname", "message"}, new int[]{android.R.id.text1, android.R.id.text2}));
        return view;
    }
}
