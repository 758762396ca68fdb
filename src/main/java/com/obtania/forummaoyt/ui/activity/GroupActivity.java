/*
 * Presents a dialog-style screen for moving pictures into another picture group. It reads the
 * picture id and count from intent extras and builds the choice list from the cached
 * "PICTRUECENTER" array. Tapping a row records the chosen group's id and name in activity fields;
 * submit reads them and sends a change request on the activity's own Volley queue. A result of 0
 * opens a SimpleDialog built from the count and group name; other results, parse errors and
 * network errors all show the same failure notice. The queue is stopped in onDestroy.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends ParentActivity {
	private RequestQueue requestQueue;
	private LinearLayout outsiderlayout;
	private String num;
    //存放选定组id跟组名称,用来向服务器发送请求的
	private String groupid="";
	private String groupname="";
	/**
	 * Stays empty when the GROUPPICTURE extra is missing, and the request is still sent with that
	 * empty value.
	 */
	private String grouppictureid="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is added, so this
		// must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		outsiderlayout=(LinearLayout) findViewById(R.id.fragmentlinearlayout);
		// This queue belongs to this activity alone and is stopped in onDestroy.
		requestQueue =Volley.newRequestQueue(this);
		//设置触摸其他区域不退出
		setFinishOnTouchOutside(false);
		//设置关闭图片
		ImageView imageview=(ImageView) findViewById(R.id.closeimage);
		imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ListView listview = (ListView) findViewById(R.id.allotstaffeslistview);
		Intent intent=getIntent();
		if(intent.getStringExtra("GROUPPICTURE")!=null){
			grouppictureid=intent.getStringExtra("GROUPPICTURE");
		}
		if(intent.getStringExtra("NUM")!=null){
			num=intent.getStringExtra("NUM");
		}
        // When the cache lacks the array no adapter is set, no row can be tapped, and submit only
        // keeps showing the prompt.
        if(LocalApplication.cache.getAsJSONArray("PICTRUECENTER")!=null){
			listview.setAdapter(new GroupBaseAdapter(LocalApplication.cache.getAsJSONArray("PICTRUECENTER")));
		}
		//设置取消按钮
		Button cancelbutton=(Button) findViewById(R.id.cancelbutton);
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		Button submitbutton=(Button) findViewById(R.id.submitbutton);
		submitbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if("".equals(groupid)){
					Toast.makeText(GroupActivity.this, "请选择组别名称", Toast.LENGTH_SHORT).show();
				}else{
					//向服务器发送请求,将选中的图片调换到所选分组
					MyJsonObjectRequest grouprequest = new MyJsonObjectRequest("https://pic.vendor.example/index.php?r=app/changepicturecenter&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&picids[]=" + grouppictureid + "&pcid=" + groupid,
							null,new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									// A response without "result" does nothing: no dialog and no
									// notice.
									if(response.has("result")) {
										try {
											int result = response.getInt("result");
											if(result==0){
												// num is null when the NUM extra was missing, and
												// string concatenation then writes "null" into the
												// message.
												String messagestr = "您已成功将"+num+"张图片调换分组到"+groupname;
												// The cancel and close-image callbacks finish the
												// activity; the submit and ignore callbacks do
												// nothing.
												SimpleDialog groupsimpledialog=new SimpleDialog(GroupActivity.this, "调换分组成功", messagestr, "", "关闭", 8, 8, 0, true, false) {
													@Override
													public void dialogsubmitclick() {

													}

													@Override
													public void dialogcancelclick() {
														finish();
													}

													@Override
													public void dialogcloseimageclick() {
														finish();
													}

													@Override
													public void dialogignoreclick() {

													}
												};
												// Hides the selection layout after success so the
												// list and buttons are no longer shown.
												outsiderlayout.setVisibility(View.GONE);
											}else{
												showGroupFailed();
											}
										} catch (JSONException e) {
											showGroupFailed();
											e.printStackTrace();
										}
									}
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showGroupFailed();
						}
					});
					//向请求队列中添加请求
					requestQueue.add(grouprequest);
				}
			}
		});
	}

	/**
	 * The single failure path for a nonzero result, an unreadable result and a network error.
	 */
	private void showGroupFailed() {
		showNotice("分组失败", "分组失败,请重试");
	}

	@Override
	protected void onDestroy() {
		if(requestQueue!=null){
			requestQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * states maps a row position, as a string, to its checked flag; clicks and getView together
	 * keep at most one entry true.
	 */
	private class GroupBaseAdapter extends BaseAdapter{
		HashMap<String, Boolean> states=new HashMap<String, Boolean>();
		ViewHolder vh;
		private JSONArray list;
		private LayoutInflater inflater;
		public GroupBaseAdapter(JSONArray list){
			this.list=list;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return list.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_group_listview, null);
			vh.groupname = (TextView) convertView.findViewById(R.id.groupname);
			vh.radiobutton = (RadioButton) convertView.findViewById(R.id.radiobutton);
			vh.itemlinearlayout = (LinearLayout) convertView.findViewById(R.id.totalitemlinearlayout);
			try {
				JSONObject jsonobject = list.getJSONObject(position);
				// A row without "name" keeps the default text of the inflated layout.
				vh.groupname.setText(jsonobject.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//设置每个分组的点击事件
			vh.itemlinearlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears every recorded position, marks this one, then redraws the list. Rows
					// that getView has not yet recorded default to unchecked anyway.
					for (String key : states.keySet()) {
						states.put(key, false);
					}
					states.put(String.valueOf(position), true);
					GroupBaseAdapter.this.notifyDataSetChanged();
					try {
						JSONObject jsonobjectinside = list.getJSONObject(position);
						// If "id" is missing, getString throws before groupname is set, and
						// groupid keeps its previous value.
						groupid = jsonobjectinside.getString("id");
						groupname=jsonobjectinside.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			// 重置，确保最多只有一项被选中
			boolean res=false;
			// Null or false both mean unchecked, and the position is recorded as false. Example:
			// after rows 0 to 2 are drawn and row 2 is tapped, states is
			// {"0":false,"1":false,"2":true}, and the redraw checks only row 2.
			if(states.get(String.valueOf(position)) == null||states.get(String.valueOf(position)) == false){
				res=false;
				states.put(String.valueOf(position), false);
			}
			else
				res = true;
			vh.radiobutton.setChecked(res);
			return convertView;
		}

	}
	private class ViewHolder {
		TextView groupname;
		RadioButton radiobutton;
		LinearLayout itemlinearlayout;
	}
}
