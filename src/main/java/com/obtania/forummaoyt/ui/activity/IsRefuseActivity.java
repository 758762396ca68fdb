/*
 * Asks the user to confirm refusing a purchase intent identified by the iid extra. Cancel just
 * closes the screen. Confirm shows a loading dialog and sends a Volley request whose URL joins a
 * constant, the cached user token, the iid and type 2. On success the caller gets result code 2.
 * The request carries a tag so that pause, stop and destroy can cancel it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONObject;

public class IsRefuseActivity extends ParentActivity {
	private Button cancleBt, confirmBt;
	private RequestQueue requestQueue;
	private Dialog pd;

	private String iid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_is_refuse);
		iid = getIntent().getStringExtra("iid");
		findViews();
		pd = ParentActivity.createLoadingDialog(this, "");
		// Tapping outside hides the loading dialog, but nothing in this code cancels the request
		// when that happens.
		pd.setCanceledOnTouchOutside(true);
		initViews();
	}

	private void findViews() {
		cancleBt = (Button) findViewById(R.id.cancle);
		confirmBt = (Button) findViewById(R.id.confirm);
	}

	private void initViews() {
		// Fetched in onCreate, so the lifecycle methods below find it already set.
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		cancleBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirmBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				pd.show();
				// The token is read from the application cache under the USERTOKEN key, and each
				// parameter is appended after the constant with an & sign.
				String url = StringUtil.SET_XUNPAN_TAG_URL + "&token="
						+ LocalApplication.cache.getAsString(USERTOKEN)
						+ "&iid=" + iid + "&type=2";

				MyJsonObjectRequest mJsonobjectRequest = new MyJsonObjectRequest(
						url, null, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								// Dismissed before parsing, so the dialog closes whatever the
								// result, as it also does in the error listener.
								pd.dismiss();
								try {
									int result = response.getInt("result");
									// Only result 0 finishes the activity, returning result code
									// 2; other results and JSON errors show a warning toast.
									if (result == 0) {
										Toast toast = Toast.makeText(
												IsRefuseActivity.this,
												"你已拒绝该条采购意向!",
												Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();

										Intent intent = new Intent();
										IsRefuseActivity.this.setResult(2,
												intent);
										finish();
									} else {
										Toast.makeText(IsRefuseActivity.this,
												getResources().getString(R.string.WEBWARN),
												Toast.LENGTH_SHORT).show();
									}

								} catch (Exception e) {
									Toast.makeText(IsRefuseActivity.this,
											getResources().getString(R.string.WEBWARN),
											Toast.LENGTH_SHORT).show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								pd.dismiss();
								Toast toast = Toast.makeText(
										IsRefuseActivity.this,
										getResources().getString(
												R.string.WEBWARN),
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
				// The lifecycle methods cancel by this tag.
				mJsonobjectRequest.setTag("yixiangsettag");
				requestQueue.add(mJsonobjectRequest);

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestQueue.cancelAll("yixiangsettag");
	}

	@Override
	protected void onStop() {
		super.onStop();
		requestQueue.cancelAll("yixiangsettag");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Once the request is cancelled, Volley delivers neither its response nor its error. The
		// dialog is then left as it was and no result is set.
		requestQueue.cancelAll("yixiangsettag");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
