package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obtania.forummaoyt.meet.other.WebActivity;

/**
 * 服务协议: the user agreement shown from the registration screens, which start it without extras.
 * The page is the agreement address the welcome dialog also links to, shown by the common web
 * screen (meet.other.WebActivity).
 */
public class ActivityAgrements extends WebActivity {

    public static final String AGREEMENT_URL = "http://uc.vendor.example/index.php?r=uc/agreement";
    public static final String AGREEMENT_TITLE = "服务协议";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The web screen reads its address and title from the intent in onCreate, so they are
        // put there first (unless a caller already chose them).
        Intent intent = getIntent();
        if (!intent.hasExtra("address")) {
            intent.putExtra("address", AGREEMENT_URL);
        }
        if (!intent.hasExtra("lable")) {
            intent.putExtra("lable", AGREEMENT_TITLE);
        }
        super.onCreate(savedInstanceState);
    }
}
