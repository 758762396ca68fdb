/*
 * Lets the user rename a group: the gcid and gname extras identify it and prefill the field, and
 * confirm sends the trimmed name to the server. onCreate runs getIntents, findViews, initViews in
 * that order because initViews needs both the extras and the views. alterName adds EC_AUTH3 and
 * the cached USER's ec_uid to the URL, shows a loading dialog and queues the request with the tag
 * "alterGroupName". On result 1 it sets result 2001, posts EventPush.ALTER_GROUP_NAME on the
 * default EventBus and finishes; onDestroy cancels the tagged request.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterGroupNameActivity extends ParentActivity {
	private Logger logger = Logger.getLogger(AlterGroupNameActivity.class);
	private String gcid = "";
	private String gname = "";
	private LinearLayout backLayout;
	private TextView titleTv;
	private EditText nameEt;
	private Button confirmBt;
	private RequestQueue requestQueue;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_group_name);
		getIntents();
		findViews();
		initViews();
	}

	private void getIntents() {
		Intent intent = getIntent();
		gcid = intent.getStringExtra("gcid");
		gname = intent.getStringExtra("gname");
	}

	private void findViews() {
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		titleTv = (TextView) findViewById(R.id.title);
		nameEt = (EditText) findViewById(R.id.qunzu_name_et);
		confirmBt = (Button) findViewById(R.id.confirm_bt);
	}

	private void initViews() {
		// One loading dialog is built here and shown and dismissed for each request.
		dialog = Util.creatloaddialog(this, "");

		requestQueue = HelperVolley.getInstance().getRequestQueue();
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleTv.setText("修改名称");
		if (!TextUtils.isEmpty(gname)) {
			nameEt.setText(gname);
		}
		confirmBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String name = nameEt.getText().toString().trim();
				// The input is trimmed first, so text made only of spaces is refused too.
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(AlterGroupNameActivity.this, "请输入群名称",
							Toast.LENGTH_SHORT).show();
					return;
				}
				alterName(name, gcid);
			}
		});
	}

	private void alterName(final String name, final String gcid) {
		if (!isFinishing()) {
			dialog.show();
		}
		// Only the name is passed through Uri.encode; for example "a b" goes out as a%20b, while
		// gcid and the auth values go in as they are.
		String url = UtilString.ALTER_GROUP_NAME
				+ "&ec_auth3="
				+ LocalApplication.cache.getAsString("EC_AUTH3")
				+ "&ec_uid="
				+ ((User) LocalApplication.cache
						.getAsObject("USER")).getEc_uid()
				+ "&gcid=" + gcid + "&name=" + Uri.encode(name);
		StringRequest stringRequest = new MyStringObjectRequest(url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						// The isFinishing checks skip touching the dialog once the window is
						// closing.
						if (!isFinishing()) {
							dialog.dismiss();
						}
						try {
							JSONObject node = new JSONObject(result);
							// A reply without a result key shows nothing; the dialog just closes.
							if (node.has("result")) {
								if (1 == node.getInt("result")) {
									Toast.makeText(AlterGroupNameActivity.this,
											"修改成功", Toast.LENGTH_SHORT).show();
									setResult(2001);
									EventBus.getDefault().post(
											EventPush.ALTER_GROUP_NAME);
									finish();
								} else {
									Toast.makeText(AlterGroupNameActivity.this,
											node.get("msg").toString(),
											Toast.LENGTH_SHORT).show();
								}
							}

						} catch (JSONException e) {
							// A reply that is not JSON, or lacks msg on failure, ends here with
							// the failure toast.
							e.getMessage();
							Toast.makeText(AlterGroupNameActivity.this,
									"修改失败", Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						// A network error only closes the dialog and shows no message.
						if (!isFinishing()) {
							dialog.dismiss();
						}
					}
				});
		stringRequest.setTag("alterGroupName");
		requestQueue.add(stringRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestQueue.cancelAll("alterGroupName");
	}
}
