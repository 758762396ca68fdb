/*
 * Shows the current user's friend groups in a list, lets the user pick one, and sends the chosen
 * group id to a server URL supplied by the launching Intent. onCreate reads the preselected row
 * index, builds the views, then queues the group-list request on the shared Volley queue. Its
 * response fills the list and sets gid from that index; tapping a row updates both p and gid. The
 * send button appends gid, and an encoded remark unless isaddfriend is "1", to the Intent URL, and
 * finishes the screen once the reply carries a message.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XuanzuActivity extends ParentActivity {

	ListView listView;
	ArrayList<FenzuBean> list;
	Myadapter adapter;
	/**
	 * p is the list index whose row shows the check icon, and gid is the group id sent by the send
	 * button; the two are kept in step by the group-list response and by row taps.
	 */
	int p = 0, gid = 0;
	Intent intent;
	ImageView back;
	TextView send;
	String touid, note, tag;
	MyStringObjectRequest gstringRequestfs, fasongyanzhen, xuanzu;
	ResponseMeg responseMeg;
	private EditText remarkEt;
	private LinearLayout remarkLayout;
	private TextView title;
	/**
	 * Volley tags used by onDestroy to cancel the group-list and group-choice requests.
	 */
	public static final String TAG_FSRES = "forrequestfenzuname",
			TAG_XUANZU = "forrequestxuahnzu";
	private String nickname = "";
	private String url = "";
	private String isaddfriend = "";
	private String fUserName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xuanzu);
		p = getIntent().getIntExtra("pos", 0);
		initview();
		initdata();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each cancelAll call is skipped unless the matching request was built. Requests built by
		// the send button carry no tag, so they are not cancelled here.
		if (gstringRequestfs != null) {
			HelperVolley.getInstance().getRequestQueue()
					.cancelAll(TAG_FSRES);
		}

		if (xuanzu != null) {
			HelperVolley.getInstance().getRequestQueue()
					.cancelAll(TAG_XUANZU);
		}
	}

	private void initdata() {
		list = new ArrayList<FenzuBean>();
		adapter = new Myadapter();
		listView.setAdapter(adapter);
		gstringRequestfs = initStringRequestfenzu();
		gstringRequestfs.setTag(TAG_FSRES);
		// Five-second timeout, no retries, and a backoff multiplier of 1.0, so a slow server
		// produces one error toast instead of repeated attempts.
		gstringRequestfs.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0,
				1.0f));
		HelperVolley.getInstance().getRequestQueue().add(gstringRequestfs);
	}

	/**
	 * The URL carries the cached auth token and the user id read from the cached User object. The
	 * listener parses the reply into FenzuBean items.
	 */
	private MyStringObjectRequest initStringRequestfenzu() {
		MyStringObjectRequest mStringRequestfs = new MyStringObjectRequest(
				"https://api.board.example/index.php?r=userProfile/GetFriendgroups&flag=1&ec_auth3="
						+ LocalApplication.cache.getAsString("EC_AUTH3")
						+ "&ec_uid="
						+ ((User) LocalApplication.cache.getAsObject("USER"))
								.getEc_uid(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jObject = new JSONObject(response);
							if (jObject.has("result")) {
								responseMeg = new ResponseMeg();
								responseMeg.setResult(jObject
										.getString("result"));
								if (jObject.has("msg")) {
									responseMeg.setMsg(jObject
											.getString("msg"));
								}

								// Only a result of "1" refreshes the list. Any other result shows
								// the server's message, and the previous list stays on screen.
								if ("1".equals(responseMeg.getResult())) {
									if (jObject.has("data")) {
										// A new list replaces the field rather than clearing the
										// old one. This works because every adapter method reads
										// the field on each call.
										list = new ArrayList<FenzuBean>();
										JSONArray jArray = jObject
												.getJSONArray("data");
										for (int i = 0; i < jArray.length(); i++) {
											FenzuBean bean = new FenzuBean();
											JSONObject jObject2 = jArray
													.getJSONObject(i);
											if (jObject2.has("gid")) {
												// The group's gid is stored through setCount and
												// later read back through getCount.
												bean.setCount(jObject2
														.getInt("gid"));
											}
											if (jObject2.has("gname")) {
												bean.setName(jObject2
														.getString("gname"));
											}
											list.add(bean);
										}

										// The bounds check keeps an out-of-range "pos" extra from
										// throwing. For example, with pos 5 and three groups, gid
										// keeps its earlier value (0 at start) and no row shows
										// the icon.
										if (p >= 0 && p < list.size()) {
											gid = list.get(p).getCount();
										}
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(XuanzuActivity.this,
											responseMeg.getMsg(),
											Toast.LENGTH_SHORT).show();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(XuanzuActivity.this, "网络访问失败",
								Toast.LENGTH_SHORT).show();
					}
				});

		return mStringRequestfs;
	}

	private void initview() {
		remarkLayout = (LinearLayout) findViewById(R.id.remark_layout);
		remarkEt = (EditText) findViewById(R.id.remark_et);
		nickname = getIntent().getStringExtra("nickname");
		if (!TextUtils.isEmpty(nickname)) {
			remarkEt.setText(nickname);
			// Places the cursor after the prefilled nickname so typing appends to it.
			remarkEt.setSelection(nickname.length());
		} else {
			remarkEt.setHint("请输入备注");
		}
		title = (TextView) findViewById(R.id.title);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		send = (TextView) findViewById(R.id.send);
		title.setText(getIntent().getStringExtra("title"));
		send.setText(getIntent().getStringExtra("button"));
		url = getIntent().getStringExtra("url");
		fUserName = getIntent().getStringExtra("fUserName");
		isaddfriend = getIntent().getStringExtra("isaddfriend");
		// When isaddfriend is "1", the remark box is hidden and no note parameter is sent.
		if (!TextUtils.isEmpty(isaddfriend) && isaddfriend.equals("1")) {
			remarkLayout.setVisibility(View.GONE);
		} else {
			remarkLayout.setVisibility(View.VISIBLE);
		}

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newNickName = remarkEt.getText().toString();
				try {
					// Encoding keeps spaces and non-ASCII text valid in the query. For example, "a
					// b" becomes "a+b". If encoding fails, the raw text is used.
					newNickName = URLEncoder.encode(newNickName, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Built per click so repeated clicks don't keep appending to the base url
				final String requestUrl;
				if (!TextUtils.isEmpty(isaddfriend) && isaddfriend.equals("1")) {
					requestUrl = url + gid;
				} else {
					// The Intent URL is expected to end where the gid value goes. For example,
					// with gid 3 and the remark "Tom", the result is url + "3&note=Tom".
					requestUrl = url + gid + "&note=" + newNickName;
				}
				MyStringObjectRequest stringRequest = new MyStringObjectRequest(
						requestUrl, new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {

								try {
									JSONObject jObject = new JSONObject(response);
									// getString throws when "result" is missing, so such a reply
									// ends in the catch block with no toast.
									if ("1".equals(jObject.getString("result"))) {
										if (requestUrl.contains("dealaddfriends")) {
										}
									}

									// The screen closes whenever a message is present, whatever
									// the result. A reply without "msg" leaves the screen open.
									if (jObject.has("msg")) {
										ResponseMeg meg = new ResponseMeg();
										meg.setMsg(jObject
												.getString("msg"));
										Toast.makeText(XuanzuActivity.this,
												meg.getMsg(),
												Toast.LENGTH_SHORT).show();
										finish();
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(XuanzuActivity.this, "网络访问失败",
										Toast.LENGTH_SHORT).show();
							}
						});
				HelperVolley.getInstance().getRequestQueue()
						.add(stringRequest);
			}
		});

		listView = (ListView) this.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Updating p and gid together keeps the icon and the value sent in agreement.
				// notifyDataSetChanged redraws the rows so only the tapped row shows the icon.
				p = position;
				gid = list.get(position).getCount();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Adapter over the list field. It marks the row at index p with the check icon.
	 */
	class Myadapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view. Its views are cached in a
			// ViewHolder kept in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(XuanzuActivity.this).inflate(
						R.layout.layout_xuanzu, null);
				holder.chose = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			holder.name.setText(list.get(position).getName());
			// Both branches set visibility, because a recycled row can still show the icon from
			// its earlier position.
			if (position == p) {
				holder.chose.setVisibility(View.VISIBLE);
			} else {
				holder.chose.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView name;
			public ImageView chose;
		}
	}

	/**
	 * Appends "&gid=" and the given gid to the given URL. On result "1", tag "newfs" returns
	 * result code 501 and "newfs1" returns 502, and either one closes the screen. tag must be set
	 * before a success reply arrives, since equals is called on it. Network errors are only
	 * logged.
	 */
	private MyStringObjectRequest initStringRequestxuanzu(String url, int gid) {
		MyStringObjectRequest mstringRequestxuanzu = new MyStringObjectRequest(
				url + "&gid=" + gid, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						try {
							JSONObject jObject = new JSONObject(response);
							if (jObject.has("msg")) {
								responseMeg = new ResponseMeg();
								responseMeg.setMsg(jObject.getString("msg"));
							}
							if (jObject.has("result")) {
								if ("1".equals(jObject.getString("result"))) {
									if (tag.equals("newfs")) {
										Intent intent = new Intent();
										setResult(501, intent);
										finish();

									}
									if (tag.equals("newfs1")) {
										Intent intent = new Intent();
										setResult(502, intent);
										finish();
									}
								} else {
									Toast.makeText(XuanzuActivity.this,
											responseMeg.getMsg(),
											Toast.LENGTH_SHORT).show();
								}

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						UtilLog.e("网络错误");
					}

				});
		return mstringRequestxuanzu;
	}

	/**
	 * Builds an add-friend request from touid, the cached auth token and user id, the URL-encoded
	 * note, and the current gid. note must be non-null, because URLEncoder.encode rejects null. On
	 * result "1" it sets result code 101, shows a confirmation toast and finishes. Otherwise it
	 * shows the server's message.
	 */
	public MyStringObjectRequest initStringRequestApplyFriend()
			throws UnsupportedEncodingException {
		MyStringObjectRequest mStringRequestApplyFriend = new MyStringObjectRequest(
				"https://api.board.example/index.php?r=userProfile/AddFriends&touid="
						+ touid
						+ "&ec_auth3="
						+ LocalApplication.cache.getAsString("EC_AUTH3")
						+ "&ec_uid="
						+ ((User) LocalApplication.cache.getAsObject("USER"))
								.getEc_uid() + "&note="
						+ URLEncoder.encode(note, "utf-8") + "&gid=" + gid,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						try {
							JSONObject jObject = new JSONObject(response);
							if (jObject.has("msg")) {
								responseMeg = new ResponseMeg();
								responseMeg.setMsg(jObject.getString("msg"));
							}
							if (jObject.has("result")) {
								if ("1".equals(jObject.getString("result"))) {
									Intent intent = new Intent();
									setResult(101, intent);
									Toast.makeText(XuanzuActivity.this,
											"发送好友验证成功", Toast.LENGTH_SHORT).show();
									finish();
								} else {
									Toast.makeText(XuanzuActivity.this,
											responseMeg.getMsg(),
											Toast.LENGTH_SHORT).show();
								}

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(XuanzuActivity.this, "网络访问失败",
								Toast.LENGTH_SHORT).show();

					}
				});
		return mStringRequestApplyFriend;
	}
}
