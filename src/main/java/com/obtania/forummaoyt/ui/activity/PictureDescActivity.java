/*
 * Dialog-like screen that shows the details of one picture from the "PICTUREOBJ" bundle extra: its
 * name, group, time added, a quote and whether it is in use. It fills the labels once in onCreate,
 * and only the close icon dismisses it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class PictureDescActivity extends ParentActivity {
    private Bundle bundleobj;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_desc);
        Intent intent=getIntent();
        // Taps outside the window are ignored, so the close icon is the only way out besides Back.
        setFinishOnTouchOutside(false);
        ImageView closeimage=(ImageView) findViewById(R.id.closeimage);
        closeimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The code below reads bundleobj without a check, so callers are expected to always pass
        // this bundle.
        if(intent.getBundleExtra("PICTUREOBJ")!=null) {
            bundleobj = intent.getBundleExtra("PICTUREOBJ");
        }
        TextView picName=(TextView) findViewById(R.id.picname);
        TextView pcId=(TextView) findViewById(R.id.pcid);
        TextView addTime=(TextView) findViewById(R.id.addtime);
        TextView isUsedY1=(TextView) findViewById(R.id.isusedyesimag);
        TextView isUsedY2=(TextView) findViewById(R.id.isusedyes);
        TextView isUsedN=(TextView) findViewById(R.id.isusedno);
        TextView Quote=(TextView) findViewById(R.id.quote);
        picName.setText(bundleobj.getString("picname"));
        // An empty group id is shown as an "ungrouped" label instead of a blank field.
        if("".equals(bundleobj.getString("pcid"))){
            pcId.setText("未分组");
        }else{
            pcId.setText(bundleobj.getString("pcid"));
        }
        addTime.setText(bundleobj.getString("addtime"));
        Quote.setText(bundleobj.getString("quote"));
        // Only the exact string "0" counts as unused; any other value, including a missing key,
        // shows the two "in use" views.
        if("0".equals(bundleobj.getString("isused"))){
            isUsedY1.setVisibility(View.GONE);
            isUsedY2.setVisibility(View.GONE);
            isUsedN.setVisibility(View.VISIBLE);
        }else{
            isUsedY1.setVisibility(View.VISIBLE);
            isUsedY2.setVisibility(View.VISIBLE);
            isUsedN.setVisibility(View.GONE);
        }
    }
}
