/*
 * Walks the five bottom tabs from last to first. For each tab it checks that the matching fragment
 * is in container_body and that only that tab's icon shows the filled drawable. It then checks
 * that back returns to the map, and that the drawer's profile and support items open their
 * screens, with the bottom bar hidden on the profile screen and shown again on the map.
 */
package com.soltanor.driver.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.soltanor.driver.R;
import com.soltanor.driver.fragment.FragmentChat;
import com.soltanor.driver.fragment.FragmentHistory;
import com.soltanor.driver.fragment.FragmentMap;
import com.soltanor.driver.fragment.FragmentPreference;
import com.soltanor.driver.fragment.FragmentProfile;
import com.soltanor.driver.fragment.FragmentTransactions;

import org.junit.Test;

/** The bottom tabs and the drawer. */
public class MainTabsTest extends MainScreen {

    @Test
    public void tabsAndDrawerOpenTheirScreensAndBackReturnsToTheMap() {
        startMain();
        // icons, filled and screens line up by index: entry i of each belongs to the same tab.
        int[] icons = {R.id.ic_map, R.id.ic_balance, R.id.ic_history, R.id.ic_smooch, R.id.ic_settings};
        int[] filled = {R.drawable.ic_action_maps_place, R.drawable.ic_action_balance_filled,
                R.drawable.ic_action_history_filled, R.drawable.ic_action_action_chat_filled,
                R.drawable.ic_action_action_settings_filled};
        Class<?>[] screens = {FragmentMap.class, FragmentTransactions.class, FragmentHistory.class,
                FragmentChat.class, FragmentPreference.class};
        // Going backwards ends on the map tab, so the map's selection is checked after every other
        // tab has been shown.
        for (int i = icons.length - 1; i >= 0; i--) {
            click(icons[i]);
            assertEquals(screens[i], current().getClass());
            for (int j = 0; j < icons.length; j++) {
                ImageView icon = activity.findViewById(icons[j]);
                // Icon j must be filled exactly when j is the tab just tapped, so a second filled
                // icon fails the test.
                assertEquals("icon " + j + " after tab " + i, j == i,
                        shadowOf(icon.getDrawable()).getCreatedFromResId() == filled[j]);
            }
        }
        click(R.id.ic_history);
        back();
        // Back from any tab returns to the map, here tested from history.
        assertEquals(FragmentMap.class, current().getClass());

        // The drawer slides open only as it is drawn, which Robolectric does not do: its items are tapped directly.
        click(R.id.drawer_profile);
        assertEquals(FragmentProfile.class, current().getClass());
        // The profile screen hides the bottom bar, and back shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_action).getVisibility());
        back();
        assertEquals(FragmentMap.class, current().getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_action).getVisibility());

        click(R.id.drawer_support);
        assertEquals(FragmentChat.class, current().getClass());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling lets the fragment transaction started by the click commit before current() reads
        // the container.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        // container_body holds the fragment of the open tab or drawer item.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }
}
