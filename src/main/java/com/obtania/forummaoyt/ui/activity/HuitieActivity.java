/*
 * Hosts a user's list of posts or of replies, chosen by the intent's "tag" extra. onCreate reads
 * "uid" and "flag" from the intent and binds the title and back button. initViews then sets the
 * title and adds one fragment into R.id.liner, passing uid and flag as its arguments. A flag of 1
 * selects the "我的" titles, and anything else selects "TA的".
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.FragmentTReply;
import com.obtania.forummaoyt.ui.fragment.FragmentTSubject;

/**
 * 发帖/回帖列表
 */
public class HuitieActivity extends ParentActivity {
    private ImageView back;
    private TextView title;
    private String uid;
    /**
     * Stays 0 when the intent has no "flag", which selects the "TA的" titles.
     */
    private int flag =0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huitie);
        // Intent extras are read first because uid and flag go into the fragment arguments;
        // findViews must precede initViews, which uses the title and back views.
        initGetIntents();
        findViews();
        initViews();
    }

    private void initGetIntents() {
            Intent intent = getIntent();
            if (intent.hasExtra("uid")) {
                //得到用户的uid
                uid = getIntent().getStringExtra("uid");
            }
            if (intent.hasExtra("flag")) {
                //1表示是自己
                flag = intent.getIntExtra("flag",0);
            }
    }

    private void initViews() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        FragmentTransaction trasaction=getSupportFragmentManager().beginTransaction();
        String tag=getIntent().getStringExtra("tag");
        // Only the exact tag "fatie" shows posts; any other tag, or none at all, falls through to
        // the reply list.
        if ("fatie".equals(tag)) {
            if (1 == flag) {
                title.setText("我的发帖");
            } else {
                title.setText("TA的发帖");
            }
            //点击个人发帖数进入的界面
            FragmentTSubject fragmentFaTie = new FragmentTSubject();
            Bundle bundle = new Bundle();
            bundle.putString("uid",uid);
            bundle.putInt("flag",flag);
            fragmentFaTie.setArguments(bundle);
            // The fragment is added rather than replaced, and uid is passed as null when the
            // intent lacked it.
            trasaction.add(R.id.liner,fragmentFaTie);
            trasaction.commit();
        }else {
            if (1 == flag) {
                title.setText("我的回帖");
            } else {
                title.setText("TA的回帖");
            }
            //点击个人回帖数进入的界面
            FragmentTReply fragmentReply=new FragmentTReply();
            Bundle bundle=new Bundle();
            bundle.putString("uid",uid);
            bundle.putInt("flag",flag);
            fragmentReply.setArguments(bundle);
            trasaction.add(R.id.liner,fragmentReply);
            trasaction.commit();

        }
    }

    private void findViews() {
        title = findViewById(R.id.title);
        back = findViewById(R.id.back);
    }
}
