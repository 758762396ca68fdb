package com.obtania.forummaoyt.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ForumStandIn;

/** Friends and group chats as a user reaches them: the contacts, friend requests, search, group chats, red packets. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    /** The chat tab's add button opens the contacts: the friend groups, and a group opened lists its friends. */
    private Activity contacts() throws Exception {
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.friendpage).performClick();
        AppRun.waitFor(() -> home.findViewById(R.id.add_echat) != null);
        home.findViewById(R.id.add_echat).performClick();
        Activity contacts = app.follow(home);
        AppRun.waitForText("我的好友");
        return contacts;
    }

    /** A saved sign-in (WelcomeActivity renews one it holds) of an account the stand-in knows. */
    private ForumStandIn.Account signedIn(String username) throws Exception {
        LocalApplication.cache.put("EC_AUTH3", "expired");
        app.signedIn(username, "secret");
        return app.standIns.forum.account(username);
    }

    /** Taps the list row that shows this text (a list takes the tap on its row, not on the text). */
    static void tapRow(String text) throws Exception {
        View row = Screens.withText(text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    @Test
    public void contactsListFriendsByGroup() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmeimei", "secret2");
        app.standIns.friends.befriend(lilei, hanmei);
        contacts();
        AppRun.waitForText("1/1");
        tapRow("我的好友");
        AppRun.waitForText("hanmeimei");
    }
}
