package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.FragmentMainNext;

/**
 * 版块帖子列表: the thread list of one forum board, opened from the home page, the board list
 * (MoredotsActivity) and a board push. Extras: "fid" (the board, required) and "fname" (its name,
 * the title; a push carries none). The list itself is FragmentMainNext, which reads fid and fname
 * from this activity.
 */
public class MainNextActivity extends ParentActivity {

    public String fid, fname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_next);
        // Read before the fragment is created, because its onCreateView already uses them.
        fid = getIntent().getStringExtra("fid");
        fname = getIntent().getStringExtra("fname");

        TextView titleTv = (TextView) findViewById(R.id.main_next_title);
        if (!TextUtils.isEmpty(fname)) {
            titleTv.setText(fname);
        }
        findViewById(R.id.main_next_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_next_container, new FragmentMainNext())
                    .commit();
        }
    }
}
