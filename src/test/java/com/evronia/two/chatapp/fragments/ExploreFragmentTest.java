/*
 * Exercises the explore tab of HomeActivity: its list of recently seen users, the online-only
 * switch, pull to refresh, paging on scroll and the random-profile button. Each test first writes
 * users whose time is a set interval before now. explore() then signs in as "me", opens Home,
 * idles and switches to tab 1, and returns the RecyclerView. Rows are read by binding a fresh view
 * holder at a position rather than by relying on laid-out children.
 */
package com.evronia.two.chatapp.fragments;

import static com.evronia.two.chatapp.HomeActivityTest.tapTab;
import static com.evronia.two.chatapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.evronia.two.chatapp.HomeActivity;
import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.activities.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExploreFragmentTest {
    /**
     * Both are in milliseconds: MINUTE is 60,000 and DAY is 24 × 60 × 60,000 = 86,400,000.
     */
    private static final long MINUTE = 60000, DAY = 24 * 60 * MINUTE;
    private HomeActivity activity;

    private void addUser(String id, long age) {
        // Stores the user with a time of now minus age, so a negative age gives a time later than
        // the signed-in user's own.
        users().child(id).setValue(user(id, id, System.currentTimeMillis() - age));
    }

    private RecyclerView explore() {
        signIn("me");
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        tapTab(activity, 1);
        return activity.findViewById(R.id.recycler_view);
    }

    private String row(RecyclerView list, int position) {
        // Binding directly gives the row text even for positions that are not on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.public_name)).getText().toString();
    }

    @Test
    public void listsTheLastWeekOldestFirstWithOnlineSwitchAndRefresh() throws Exception {
        addUser("minute", MINUTE);
        addUser("day", DAY);
        addUser("lastMonth", 8 * DAY);
        RecyclerView list = explore();
        // The 8-day-old user falls outside the one-week window, and the list runs oldest first:
        // the day-old user is at 0 and "me", the newest, at 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("alien_day", row(list, 0));
        assertEquals("alien_me", row(list, 2));

        ((Switch) activity.findViewById(R.id.switch_online_select)).setChecked(true);
        idle();
        // Online-only drops the day-old user and leaves the minute-old user and "me".
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("alien_minute", row(list, 0));

        ((Switch) activity.findViewById(R.id.switch_online_select)).setChecked(false);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        addUser("hour", 60 * MINUTE);
        // SwipeRefreshLayout keeps its refresh listener in a private field, so reflection fetches
        // it and calls it as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        for (int i = 0; i < 30; i++) addUser("u" + i, DAY + i * MINUTE);
        RecyclerView list = explore();
        // With 30 users plus "me", only the first 24 show until the list is scrolled.
        assertEquals(24, list.getAdapter().getItemCount());
        list.scrollToPosition(23);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Reaching position 23 loads the rest: 31 is all 30 users plus "me".
        assertEquals(31, list.getAdapter().getItemCount());
    }

    @Test
    public void aShortLastPageIsNotShownTwice() {
        for (int i = 0; i < 25; i++) addUser("old" + i, 8 * DAY);
        addUser("day", DAY);
        RecyclerView list = explore();
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Only the day-old user and "me" fall inside the week, and the extra load at the end must
        // not add them a second time.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void randomPickWidensTheWindowAndOpensAProfile() {
        addUser("day", DAY);
        explore();
        activity.findViewById(R.id.random_select_btn).performClick();
        idle();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("day", profile.getStringExtra("userid"));
    }

    @Test
    public void randomPickEndsWithoutOthersAndReachesTheLastUser() {
        explore();
        ActionProcessButton random = activity.findViewById(R.id.random_select_btn);
        random.performClick();
        // Runs the button's queued tasks one at a time until the search gives up for lack of other
        // users; in the processbutton library a progress of -1 is the error state.
        for (int i = 0; i < 9; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(-1, random.getProgress());
        // A user dated a minute in the future sorts after "me", so the second pick has to reach
        // the very end of the list.
        addUser("later", -MINUTE);
        random.performClick();
        idle();
        assertEquals("later", shadowOf(activity).getNextStartedActivity().getStringExtra("userid"));
    }
}
