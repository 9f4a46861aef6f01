/*
 * Shows a paged list of users ordered by their onlineTime field in the Users node of the Firebase
 * Realtime Database, and opens a random user's profile on request. loadData builds a query from
 * either a fresh time window or the previous page's last onlineTime, then appends the results to
 * usersArrayList, which ExploreFriendsAdapter displays. Scrolling calls loadMoreData, which checks
 * the user count before advancing currentPage and loading again. Refreshing or toggling the online
 * switch clears the list and lastUserId, so the next load starts a new window. chooseChatRandom
 * queries a window that widens with tryRounds and calls itself again until it finds at least two
 * users or gives up.
 */
package com.evronia.two.chatapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.activities.ProfileActivity;
import com.evronia.two.chatapp.adapters.ExploreFriendsAdapter;
import com.evronia.two.chatapp.models.User;
import com.evronia.two.chatapp.utils.EndlessRecyclerOnScrollListener;
import com.dd.processbutton.iml.ActionProcessButton;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ExploreFragment extends Fragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private FirebaseRecyclerAdapter adapter;
    private DatabaseReference mDatabase;
    /**
     * Page size for every query. The last child of a page is held back for the next query, so a
     * full page adds at most 24 users.
     */
    int TOTAL_ITEM_EACH_LOAD = 25;
    /**
     * Counts pages requested so far. loadMoreData raises it only while currentPage times 25 does
     * not exceed the user count, and an empty result lowers it again.
     */
    int currentPage = 1 ;
    /**
     * Key of the last child read. While it is null, loadData starts a new time window instead of
     * continuing from lastOnlineTime.
     */
    String lastUserId = null;
    ExploreFriendsAdapter myAdapter;
    boolean selectOnlineOnly = false;
    ArrayList<User> usersArrayList = new ArrayList<>();
    /**
     * onlineTime of the last child read, used as the inclusive start of the next page's query.
     */
    double lastOnlineTime;
    Switch aSwitch ;
    ActionProcessButton random_select_btn;
    /**
     * Selects the time window in chooseChatRandom. It persists across button presses, grows by 2
     * on each failed round and by 1 on each success.
     */
    int tryRounds = 0;
    String currentUserId ;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container
            , Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_explore, container, false);
        // Requires a signed-in user, since getUid is called directly on the result.
        // chooseChatRandom uses this id to avoid picking the current user.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mDatabase = FirebaseDatabase.getInstance().getReference()
                .child("Database").child("Users");
        // Keeps a local copy of the Users node in sync, which the repeated single-value reads on
        // this node can draw on.
        mDatabase.keepSynced(true);
        final LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager) ;

        myAdapter = new ExploreFriendsAdapter(view.getContext(),usersArrayList);
        mRecyclerView.setAdapter(myAdapter);

        // The page number this listener passes is ignored; the paging state lives in currentPage
        // and lastUserId.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreData();
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the list and lastUserId makes loadData query the window for the current
                // switch setting again. The indicator is switched off here at once, and
                // onDataChange turns it on and off again around the results.
                usersArrayList.clear();
                myAdapter.notifyDataSetChanged();
                lastUserId = null ;
                loadData(selectOnlineOnly);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        loadData(selectOnlineOnly);

        aSwitch = view.findViewById(R.id.switch_online_select);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches reset the list and the paging key in the same way. They differ
                // only in the flag: true limits the first page to users seen in the last 2
                // minutes, false to the last 7 days.
                if (isChecked){
                    selectOnlineOnly = true ;
                    usersArrayList.clear();
                    myAdapter.notifyDataSetChanged();
                    lastUserId = null;
                    loadData(selectOnlineOnly);
                    Toast.makeText(view.getContext(),"online",Toast.LENGTH_SHORT).show();
                }
                else {
                    selectOnlineOnly = false ;
                    usersArrayList.clear();
                    myAdapter.notifyDataSetChanged();
                    lastUserId = null;
                    loadData(selectOnlineOnly);
                    Toast.makeText(view.getContext(),"offline",Toast.LENGTH_SHORT).show();
                }
            }
        });

        random_select_btn = view.findViewById(R.id.random_select_btn);
        random_select_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseChatRandom(view, random_select_btn);
            }
        })
        ;
        return view;

    }

    private void loadData(boolean selectStatus){
        Query query;

        // The window applies only to a first page. Once lastUserId is set, the query continues
        // from lastOnlineTime and selectStatus no longer changes it.
        if (lastUserId==null && selectStatus) {
            query = mDatabase.orderByChild("onlineTime").startAt(Calendar.getInstance().getTimeInMillis()-TimeUnit.MINUTES.toMillis(2))
                    .limitToFirst(TOTAL_ITEM_EACH_LOAD);
        }
        else if (lastUserId==null && !selectStatus) {
            query = mDatabase.orderByChild("onlineTime").startAt(Calendar.getInstance().getTimeInMillis()-TimeUnit.DAYS.toMillis(7))
                    .limitToFirst(TOTAL_ITEM_EACH_LOAD);
        }
        else {
            query = mDatabase.orderByChild("onlineTime").startAt(lastOnlineTime)
                    .limitToFirst(TOTAL_ITEM_EACH_LOAD);

        }
        ValueEventListener usersValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mSwipeRefreshLayout.setRefreshing(true);

                // An empty result takes back the page that loadMoreData counted.
                if (!dataSnapshot.hasChildren()) {
                    currentPage--;
                }
                int counter=0 ;
                // the last item of a page only marks where the next page starts
                for (DataSnapshot snapshot: dataSnapshot.getChildren()){
                    // Children arrive in onlineTime order, so after the loop these fields hold the
                    // key and time of the child with the largest onlineTime in the page.
                    lastUserId=snapshot.getKey();
                    User user = snapshot.getValue(User.class);
                    counter++;
                    lastOnlineTime = user.getOnlineTime();
                    // A short page showed its last user, whom the inclusive startAt returns first.
                    boolean shownAlready = counter == 1 && !usersArrayList.isEmpty()
                            && snapshot.getKey().equals(usersArrayList.get(usersArrayList.size() - 1).getId());
                    // With 25 children, children 1 to 24 are added and child 25 only sets
                    // lastOnlineTime. With 10 children, all 10 are added, and the next query
                    // starts at child 10's time.
                    if (counter < TOTAL_ITEM_EACH_LOAD && !shownAlready) {
                        usersArrayList.add(user);
                        myAdapter.notifyDataSetChanged();
                    }
                }
                myAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Errors are only logged; the list and the indicator stay as they were.
                Log.e("tagError",databaseError.getMessage());
            }
        };
        query.addListenerForSingleValueEvent(usersValueEventListener);
    }

    private void loadMoreData(){
        // Reads the whole Users node, whatever the time window, only to count its children.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With 60 users: on page 1, 25 ≤ 60 loads page 2; on page 2, 50 ≤ 60 loads page 3;
                // on page 3, 75 > 60 stops.
                if (currentPage * TOTAL_ITEM_EACH_LOAD <= dataSnapshot.getChildrenCount()) {
                    currentPage++;
                    loadData(selectOnlineOnly);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("tagError",databaseError.getMessage());
            }
        });
    }

    /**
     * Each call runs one query in the window chosen by tryRounds. view supplies the context for
     * the profile Intent, and btn shows the progress.
     */
    public void chooseChatRandom(final View view, final ActionProcessButton btn){
        final ArrayList<User> users=new ArrayList<>();
        Query query ;
        // widen the online time window after failed rounds
        if (tryRounds<2) {
             query = mDatabase.orderByChild("onlineTime").startAt(Calendar.getInstance().getTimeInMillis() - 120000)
                    .limitToFirst(TOTAL_ITEM_EACH_LOAD);
        }else if (tryRounds<=5){
            query = mDatabase.orderByChild("onlineTime").startAt(Calendar.getInstance().getTimeInMillis() - 86400000)
                    .limitToFirst(TOTAL_ITEM_EACH_LOAD);
        }else {
            query = mDatabase.orderByChild("onlineTime").startAt(Calendar.getInstance().getTimeInMillis() - 604800000)
                    .limitToFirst(TOTAL_ITEM_EACH_LOAD);
        }
            // Progress 1 is set while the query runs. The callback sets 0 after a pick, or -1 once
            // every window has failed.
            btn.setProgress(1);
        ValueEventListener userRandomValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No children, or only one, counts as a failed round. Adding 2 and retrying from 0
                // goes 0, 2, 4, 6, which means 2 minutes, then 24 hours twice, then 7 days. A failed
                // round in the 7-day window ends the try with the error state.
                if (!dataSnapshot.exists()||dataSnapshot.getChildrenCount()==1){
                    if (tryRounds > 5) {
                        btn.setProgress(-1);
                        return;
                    }
                    tryRounds = tryRounds+2 ;
                    chooseChatRandom(view,btn);
                }

                else {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        User user = snapshot.getValue(User.class);
                        users.add(user);
                    }
                    final Intent intent = new Intent(view.getContext(), ProfileActivity.class);

                    // The index ranges from 0 to size-1. With 25 users it is 0 to 24.
                    int randomIndex = (int) (Math.random() * users.size());
                    String userId = users.get(randomIndex).getId();
                    // Draws again while the current user is picked; there are at least two users.
                    while (userId.equals(currentUserId)) {
                        userId = users.get((int) (Math.random() * users.size())).getId();
                    }
                    intent.putExtra("userid", userId);
                    btn.setProgress(0);
                    // A success also advances tryRounds. After two picks in the 2-minute window,
                    // later presses start in the 24-hour window.
                    tryRounds++;
                    startActivity(intent);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("tagError",databaseError.getMessage());
            }
        };
        query.addListenerForSingleValueEvent(userRandomValueEventListener);
    }

}
