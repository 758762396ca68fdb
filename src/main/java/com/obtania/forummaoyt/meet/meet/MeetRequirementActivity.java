/*
 * Shows a buyer requirement in six text views, taken from a JSON string stored in a static field
 * of MeetRoomActivity2. If there is no data or it cannot be parsed, the screen shows a failure
 * toast and closes right after it is created.
 */
package com.obtania.forummaoyt.meet.meet;

import android.os.Bundle;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;

import org.json.JSONObject;

public class MeetRequirementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_meet_requirement);

        init();

        // Runs after setContentView and init, because the text views it fills must already exist.
        if (!showRequirement()) {
            toast(R.string.op_failed);
            finish();
        }
    }

    private void init() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }

    private boolean showRequirement() {
        try {
            final String content = MeetRoomActivity2.requirementData;

            // A null or empty string counts as a failure, as does a parse error.
            if (null == content || content.length() <= 0) {
                return false;
            }

            final JSONObject jsonObject = new JSONObject(content);

            TextView textView;

            textView = (TextView) findViewById(R.id.req_0);
            // Missing keys leave a view empty rather than failing.
            textView.setText(jsonObject.optString("product_cn", ""));

            textView = (TextView) findViewById(R.id.req_1);
            // Results in a form like "Name(Country)", and keeps the parentheses even when both
            // values are missing.
            textView.setText(jsonObject.optString("buyer_name", ""));
            textView.append("(");
            textView.append(jsonObject.optString("buyer_country", ""));
            textView.append(")");

            textView = (TextView) findViewById(R.id.req_2);
            textView.setText(jsonObject.optString("order_type", ""));

            textView = (TextView) findViewById(R.id.req_3);
            textView.setText(jsonObject.optString("describe", ""));

            textView = (TextView) findViewById(R.id.req_4);
            textView.setText(jsonObject.optString("company_type", ""));

            textView = (TextView) findViewById(R.id.req_5);
            textView.setText(jsonObject.optString("company_profile", ""));

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
}
