/*
 * Puts a back button, a fixed title and three shortcut rows above a container that holds the
 * friend list fragment. onCreate inflates the layout, then looks up the views and then wires them.
 * That order matters because the click setup uses the fields the lookup fills. Last, onCreate
 * attaches the fragment. Each shortcut row starts another screen and leaves this one open, while
 * back just finishes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.AddContactActivity;
import com.obtania.forummaoyt.ui.fragment.FragmentFriendCopy;

/**
 * Description：通讯录 — opened from the chat list's add button (FragmentChatBox).
 * <p>
 * The friend list itself is FragmentFriendCopy (friends by group, new-friend requests, tap →
 * MemberDescActivity), hosted here. The entries above it lead to adding a contact
 * (AddContactActivity), creating a group chat (CreateQunZuActivity) and joining one
 * (AddGroupActivity), as ContactsPopWindow's entries do.
 */
public class ContactsActivity extends ParentActivity {

    /**
     * Tag under which the fragment manager keeps the friend list, so onCreate can find it again.
     */
    private static final String TAG_FRIENDS = "contactsFriends";

    private LinearLayout backLayout;
    private TextView titleTv;
    private RelativeLayout addContactLayout;
    private RelativeLayout createGroupLayout;
    private RelativeLayout addGroupLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        findViews();
        initViews();
        // After a recreation, such as a rotation, the fragment manager has already restored the
        // tagged fragment into the container; adding it again would stack a second friend list on
        // top.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRIENDS) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contacts_container, new FragmentFriendCopy(), TAG_FRIENDS)
                    .commit();
        }
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        addContactLayout = (RelativeLayout) findViewById(R.id.add_contact_layout);
        createGroupLayout = (RelativeLayout) findViewById(R.id.create_group_layout);
        addGroupLayout = (RelativeLayout) findViewById(R.id.add_group_layout);
    }

    private void initViews() {
        titleTv.setText("通讯录");
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without extras; the new screen is stacked above this one, so returning
                // from it lands back on the contacts list.
                startActivity(new Intent(ContactsActivity.this, AddContactActivity.class));
            }
        });
        createGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactsActivity.this, CreateQunZuActivity.class));
            }
        });
        addGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactsActivity.this, AddGroupActivity.class));
            }
        });
    }
}
