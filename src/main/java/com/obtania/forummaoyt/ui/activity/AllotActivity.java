/*
 * Shows a bottom-anchored list of staff taken from a JSON array in the intent, lets the user pick
 * one, and either hands that pick back to the caller or submits it to the server. The "lable"
 * extra picks the title and success toast (1 for inquiry assignment, anything else for purchase
 * intention), "current" preselects a row by username, and "IID" is the record id sent on submit.
 * Selection lives in the shared states map: the row click handler writes it and the adapter reads
 * it to draw the check icon and green text. The submit request carries the tag "Allot", which
 * onPause and onStop cancel.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllotActivity extends ParentActivity {

	private static String WARN00 = "请选择分配人员！";
	private static String WARN01 = "询盘分配成功";
	private static String WARN02 = "分配失败";
	private static String WARN03 = "亲，网络不给力，分配失败！";
	private ListView allotstaffeslistview;
	/**
	 * Maps a row position written as a decimal string ("0", "1", ...) to whether that row is
	 * selected; onCreate may seed the preselected row, getView stores false for each row it draws,
	 * and the click handler keeps at most one entry true.
	 */
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();
	/**
	 * Parsed from the USERLIST extra; each element is read for "username" and "uid", and the
	 * adapter draws from this same array.
	 */
	private JSONArray userlist;
	private RequestQueue requestQueue;
	private AllotBaseAdapter adapter;
	private Button submitbutton;
	/**
	 * uid and name come from the last row tapped while unselected; both submit and the row click
	 * refuse to go on while uid is null, empty or the text "null".
	 */
	private String uid;
	private String name;

	private String currentPerson;
	private String iid;
	private TextView title;
	/* 询盘分配 表示1 采购意向表示0 */
	private int lable;

	/**
	 * requestWindowFeature has to run before setContentView, or the window feature cannot be
	 * changed any more.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_allot);
		// Full width plus bottom gravity makes the activity sit as a sheet along the bottom edge
		// over the caller.
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取窗口当前的参数值
		p.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度设置
		p.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(p); // 设置生效
		// Touching outside does not close it, so the ways out are cancel, Back, a row choice or a
		// successful submit.
		this.setFinishOnTouchOutside(false);
		title = (TextView) findViewById(R.id.allot_title);
		Button canclebutton = (Button) findViewById(R.id.canclebutton);
		canclebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result code 1 tells the caller nothing was chosen; the Back key returns the same
				// code.
				setResult(1);
				finish();
			}
		});

		Intent intent = getIntent();
		// A missing extra falls back to 0, so only an explicit 1 gives the inquiry title.
		lable = intent.getIntExtra("lable", 0); // 用来判断是询盘分配，还是采购意向分配
		if (lable == 1) {
			title.setText("询盘分配");
		} else {
			title.setText("采购意向分配");
		}
		currentPerson = intent.getStringExtra("current");
		if (null != intent) {
			if (null != intent.getExtras()) {
				Bundle bundle = intent.getExtras();
				String data = bundle.getString("USERLIST");
				try {
					userlist = new JSONArray(data);
					// 如果用户已经指定了人，将选中他
					if (!TextUtils.isEmpty(currentPerson)) {
						// Only the first row whose username equals current is marked, then the
						// loop stops. Example: current "li" with rows [zhang, li] gives states
						// {"1": true}. This sets no uid or name, so submit still warns until a row
						// is tapped.
						for (int i = 0; i < userlist.length(); i++) {
							JSONObject obj = userlist.getJSONObject(i);
							String username = obj.getString("username");
							if (username.equals(currentPerson)) {
								states.put(String.valueOf(i), true);
								break;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 询盘/采购订单ID
			if (null != intent.getStringExtra("IID")) {
				iid = intent.getStringExtra("IID");
			}
		}

		// The adapter gets the same array the click handler reads by position, so row positions
		// and array indexes line up.
		adapter = new AllotBaseAdapter(userlist);
		allotstaffeslistview = (ListView) findViewById(R.id.allotstaffeslistview);
		allotstaffeslistview.setAdapter(adapter);
		allotstaffeslistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Unboxing relies on getView having stored an entry for the tapped row before it
				// could be clicked.
				boolean state = states.get(String.valueOf(position));
				// Tapping the already selected row only clears its flag; uid and name keep that
				// row's values, so the check below still lets it finish.
				if (state) {
					states.put(String.valueOf(position), false);
				} else {
					try {
						JSONObject obj = userlist.getJSONObject(position);
						uid = obj.getString("uid");
						name = obj.getString("username");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Every flag is cleared before the tapped one is set, so at most one row is
					// marked. Example: {"0": true, "2": false}, tap 2 gives {"0": false, "2":
					// true}.
					Iterator<String> keys = states.keySet().iterator();
					while (keys.hasNext()) {
						String key = keys.next();
						states.put(key, false);
					}
					states.put(String.valueOf(position), true);
				}

				// Redraws the rows so icons and colours follow the new states.
				adapter.notifyDataSetChanged();
				// Also catches a row whose uid is JSON null, which getString returns as the text
				// "null".
				if (null == uid || "".equals(uid) || "null".equals(uid)) {
					Toast.makeText(AllotActivity.this, WARN00,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("NAME", name);
				intent.putExtra("UID", uid);
				// Result 0 with NAME and UID hands the choice to the caller; this path closes
				// without any server call.
				setResult(0, intent);
				finish();
			}
		});

		// 获取请求对象
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		// 分配提交
		submitbutton = (Button) findViewById(R.id.submitbutton);
		submitbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (null == uid || "".equals(uid) || "null".equals(uid)) {
					Toast.makeText(AllotActivity.this, WARN00,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The URL is DELIVERURL followed by the cached token, iid and uid, appended as
				// they are.
				MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
						StringUtil.DELIVERURL
								+ "&token="
								+ LocalApplication.cache
										.getAsString(ParentActivity.USERTOKEN)
								+ "&iid=" + iid
								+ "&uid=" + uid, null,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(final JSONObject response) {
								// result is compared as text, so both {"result": 0} and {"result":
								// "0"} count as success.
								if (response.has("result")) {
									try {
										String result = response.get("result")
												.toString();
										if ("0".equals(result)) {
											if (1 == lable) {
												Toast.makeText(AllotActivity.this, WARN01, Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(AllotActivity.this, "采购意向分配成功", Toast.LENGTH_SHORT).show();
											}
											// On a successful submit only NAME goes back, whereas
											// the row click also sends UID.
											Intent intent = new Intent();
											intent.putExtra("NAME", name);
											setResult(0, intent);
											finish();
                            							return;
										} else if (response.has("message")
												&& !TextUtils
														.isEmpty(response
																.getString("message"))) {
											// A non-empty server message is shown instead of the
											// generic failure text.
											Toast.makeText(AllotActivity.this,
													response.getString("message"), Toast.LENGTH_SHORT).show();
											return;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// Reached when result is missing, a JSON read throws, or result is
								// not "0" and no message came back.
								Toast.makeText(AllotActivity.this, WARN02,
										Toast.LENGTH_SHORT).show();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Network and HTTP errors from Volley end here and only show a
								// toast; the screen stays open.
								Toast.makeText(AllotActivity.this, WARN03,
										Toast.LENGTH_SHORT).show();
							}
						});
				// 添加请求对象
				requestQueue.add(jsonObjectRequest);
				// 请求添加tag
				jsonObjectRequest.setTag("Allot");
			}
		});
	}

	// 停止时 撤销此请求
	@Override
	public void onStop() {
		super.onStop();
		// Cancelling the tagged request stops its listeners from toasting or finishing after the
		// screen leaves; onPause already does the same earlier.
		requestQueue.cancelAll("Allot");
	}

	@Override
	public void onPause() {
		super.onPause();
		requestQueue.cancelAll("Allot");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 重写手机按钮返回方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back gives result 1 just like the cancel button.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			setResult(1);
			finish();
			break;
		}
		default:
			break;
		}
		// The key event is still passed on to the base class after finishing.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 分配listview adapter
	 */
	private class AllotBaseAdapter extends BaseAdapter {
		/**
		 * Holds the same array as userlist; getCount returns its length.
		 */
		private JSONArray list;
		private LayoutInflater inflater;

		public AllotBaseAdapter(JSONArray li) {
			this.list = li;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				obj = list.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, matching the string keys used in states.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in the view tag, so findViewById runs only
			// when a row is inflated.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.enquiry_tag_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.qnquiry_tag_item_name);
				holder.tagIcon = (ImageView) convertView
						.findViewById(R.id.select_status_status);
				holder.itemlinearlayout = (LinearLayout) convertView
						.findViewById(R.id.totalitemlinearlayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A missing entry counts as not selected, and false is then stored for it so the click
			// handler can unbox the value.
			boolean r = false;
			if (null == states.get(String.valueOf(position))) {
				r = false;
			} else {
				r = states.get(String.valueOf(position));
			}
			if (null == states.get(String.valueOf(position))) {
				states.put(String.valueOf(position), false);
			}
			try {
				// Reads userlist rather than list; both refer to the same array.
				JSONObject object = userlist.getJSONObject(position);
				holder.name.setText(object.get("username").toString());
				if (r) {
					holder.tagIcon.setVisibility(View.VISIBLE);
					holder.name
							.setTextColor(getResources().getColor(
									R.color.chartgreencolor));
				} else {
					holder.tagIcon.setVisibility(View.GONE);
					holder.name.setTextColor(getResources().getColor(
							R.color.dialgtextblack));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * viewholder
	 */
	private class ViewHolder {
		/**
		 * Views of one row; itemlinearlayout is looked up but not used in getView.
		 */
		TextView name;
		ImageView tagIcon;
		LinearLayout itemlinearlayout;
	}
}
