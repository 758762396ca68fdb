/*
 * Builds the app's home dashboard from two server calls. One call fetches picture counts and the
 * other fetches an index object that carries the company, summary figures, chart reports, support
 * team and notices. The view is set up in onCreateView, and the index call is first sent from
 * FinishRefreshStart after an 800 ms delay. It is sent again with no delay each time
 * onHiddenChanged reports the fragment shown. doObjectPage turns each response into text, cache
 * entries under LocalApplication.cache, chart arrays, typeList and the two list adapters, and the
 * radio group later redraws charts from those stored arrays. On a failed index call, the copy
 * cached under "MAINPAGEOBJECT" by the last success is rendered instead.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.NoticeModel;
import com.obtania.forummaoyt.bean.NoticeTypeModel;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ApplicationPictrueActivity;
import com.obtania.forummaoyt.ui.activity.LocalPictrueCenterActivity;
import com.obtania.forummaoyt.ui.activity.MaoytActivity;
import com.obtania.forummaoyt.ui.activity.NoticeInfoActivity;
import com.obtania.forummaoyt.ui.activity.NoticeTypeActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.PictrueActivity;
import com.obtania.forummaoyt.meet.other.WebActivity;
import com.obtania.forummaoyt.util.ChartUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMaoytMain extends Fragment implements OnClickListener{
	private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
	private SharedPreferences preferences;
	private SharedPreferences preferences0;
	private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";
	private static String WARN00="亲，网络不给力，请重新加载！";
	private LineChart mLineChart;
	private LineChart fLineChart;
	/**
	 * The "message" array from the last parsed index response; NoticeAdapter reads this field
	 * directly for its count and rows, so replacing it must be followed by notifyDataSetChanged or
	 * a new adapter, as doObjectPage does.
	 */
	private JSONArray noticeArray;
	private RequestQueue requestQueue;
	//请求数据
	private MyJsonObjectRequest JsonObjectRequest;
	//用来显示公司信息
	private LinearLayout logoLinearLayout,visitlayoutmage,enquriylayoutmage;
	/**
	 * Last "company" object parsed; the logo click listener reads mobile_url and domain from this
	 * field when clicked, so a later response changes what an existing listener opens.
	 */
	private  JSONObject companyObject;
	private TextView optiontext;
	//询盘统计
	private LinearLayout enquirylayout;
	private RadioButton radioenquiry;
	//流量统计
	private LinearLayout visitlayout;
	private RadioButton radiovisit;
	private LinearLayout im;
	NetworkImageView networkImageView;
	private TextView companydomaintextview,unreadtextview,unreadtext,
	todaytextview,todaytext01,todaytext02,totaltextview,yesterday00textview,
	yesterday00text,yesterday000textview,enquiryweektextview,yesterday01textview,
	yesterday01text01,yesterday01text02,totalvisittextview,totalvisittext01,totalvisittext02,
	totaltext01,totaltext02,startmonth,startday,startyear,endmonth,endday,endyear,ptotalnum,pquotenum,
	startmonthenquriy,startdayenquriy,startyearenquriy,endmonthenquriy,enddayenquriy,endyearenquriy;

	private LinearLayout myteamLayout;
	private ListView teamlistview;

	private ListView noticeListView;
	private LinearLayout noticeLayout;
	private int usercount=0;

	//设置标签背景
	private Drawable layoutdarkborder,layoutbordergreen;


	/**
	 * Index-aligned key/value arrays built by analyzeJsonToArray from the report data; keys are
	 * split on "-" into month and day, and all four stay null until a response with a report has
	 * been parsed, which the chart code checks before drawing.
	 */
	private String [] inquiryvalue,inquriykey,trafficvalue,traffickey;
	private NoticeAdapter noticeAdapter;

	/**
	 * Notice type names built from "message_type"; null until a response with a non-empty array
	 * arrives, and used both to title opened notices and as the extra for NoticeTypeActivity.
	 */
	private ArrayList<NoticeTypeModel> typeList;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_maoyt_main, container, false);

		preferences=getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME,getActivity().MODE_PRIVATE);
		preferences0=getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME0,getActivity().MODE_PRIVATE);

		ptotalnum=(TextView) v.findViewById(R.id.ptotalnum);
		pquotenum=(TextView) v.findViewById(R.id.pquotenum);

		// One shared queue from the HelperVolley singleton; every request here is tagged so
		// onDestroy can cancel it by tag.
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		// Picture-count request sent at view creation; the user token from LocalApplication.cache
		// is appended as a query parameter, data.total fills ptotalnum and data.total_unused fills
		// pquotenum, a missing key leaves its text unchanged and errors are ignored.
		MyJsonObjectRequest request1 = new MyJsonObjectRequest(StringUtil.PICTURE_LIST_URL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), null, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
				if(response.has("data")){
					try {
						JSONObject data = response.getJSONObject("data");
						if(data.has("total")){
							ptotalnum.setText(data.getString("total"));
						}
						if(data.has("total_unused")){
							pquotenum.setText(data.getString("total_unused"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
		// All three picture-count requests share this tag, so one cancelAll in onDestroy drops
		// whichever is still pending.
		request1.setTag("jsonObjectRequestpictrue");
		requestQueue.add(request1);

		LinearLayout pictrue= (LinearLayout) v.findViewById(R.id.pictrue);
		pictrue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// From API 23 on, storage read access is checked at runtime; when it is missing
				// the permission is requested and the click returns without opening the screen, so
				// the user taps again after granting.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int REQUEST_CODE_PERMISSION = 1;
					String[] permissions = {
							Manifest.permission.READ_EXTERNAL_STORAGE};
					//验证是否许可权限
					for (String str : permissions) {
						if (ContextCompat.checkSelfPermission(getActivity(),str) != PackageManager.PERMISSION_GRANTED) {
							//申请权限
							ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CODE_PERMISSION);
							Toast.makeText(getActivity(), "请在设置中开启该应用使用存储的权限", Toast.LENGTH_SHORT).show();
							return ;
						}
					}
				}
				Intent pictrue = new Intent(getActivity(), PictrueActivity.class);
				startActivity(pictrue);
			}
		});

		// Same permission gate as the picture button, but it opens LocalPictrueCenterActivity.
		LinearLayout photo= (LinearLayout) v.findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int REQUEST_CODE_PERMISSION = 1;
					String[] permissions = {
							Manifest.permission.READ_EXTERNAL_STORAGE};
					//验证是否许可权限
					for (String str : permissions) {
						if (ContextCompat.checkSelfPermission(getActivity(),str) != PackageManager.PERMISSION_GRANTED) {
							//申请权限
							ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CODE_PERMISSION);
							Toast.makeText(getActivity(), "请在设置中开启该应用使用存储的权限", Toast.LENGTH_SHORT).show();
							return ;
						}
					}
				}
				Intent pictrueCenter = new Intent(getActivity(), LocalPictrueCenterActivity.class);
				startActivity(pictrueCenter);
			}
		});

		// This button opens its screen with no permission check.
		LinearLayout maoytalbum= (LinearLayout) v.findViewById(R.id.maoytalbum);
		maoytalbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent maoytalbum = new Intent(getActivity(), ApplicationPictrueActivity.class);
				startActivity(maoytalbum);
			}
		});

		//客户
		teamlistview=(ListView) v.findViewById(R.id.teamlistview);
		//通知
		noticeListView = (ListView)v.findViewById(R.id.noticelistview);

		companydomaintextview=(TextView)v.findViewById(R.id.companydomain);
		logoLinearLayout=(LinearLayout)v.findViewById(R.id.LogoLinearLayout);
		visitlayoutmage=(LinearLayout)v.findViewById(R.id.visitlayoutmage);
		enquriylayoutmage=(LinearLayout)v.findViewById(R.id.enquriylayoutmage);


		networkImageView = (NetworkImageView) v.findViewById(R.id.NetworkImageView);

		unreadtextview=(TextView)v.findViewById(R.id.unread);
		unreadtext=(TextView)v.findViewById(R.id.unreadtext);
		todaytextview=(TextView)v.findViewById(R.id.today);
		todaytext01=(TextView)v.findViewById(R.id.todaytext01);
		todaytext02=(TextView)v.findViewById(R.id.todaytext02);
		totaltextview=(TextView)v.findViewById(R.id.total);
		totaltext01=(TextView)v.findViewById(R.id.totaltext01);
		totaltext02=(TextView)v.findViewById(R.id.totaltext02);
		yesterday00textview=(TextView)v.findViewById(R.id.yesterday00);
		yesterday000textview=(TextView)v.findViewById(R.id.yesterday000);
		enquiryweektextview=(TextView)v.findViewById(R.id.enquiryweek);
		yesterday00text=(TextView)v.findViewById(R.id.yesterday00text);
		yesterday01textview=(TextView)v.findViewById(R.id.yesterday01);
		yesterday01text01=(TextView)v.findViewById(R.id.yesterday01text01);
		yesterday01text02=(TextView)v.findViewById(R.id.yesterday01text02);
		totalvisittextview=(TextView)v.findViewById(R.id.totalvisit);
		totalvisittext01=(TextView)v.findViewById(R.id.totalvisittext01);
		totalvisittext02=(TextView)v.findViewById(R.id.totalvisittext02);


		startyear=(TextView)v.findViewById(R.id.startyear);
		startyearenquriy=(TextView)v.findViewById(R.id.startyearenquriy);
		startmonth=(TextView)v.findViewById(R.id.startmonth);
		startmonthenquriy=(TextView)v.findViewById(R.id.startmonthenquriy);
		startday=(TextView)v.findViewById(R.id.startday);
		startdayenquriy=(TextView)v.findViewById(R.id.startdayenquriy);

		// The "more" link is routed to the fragment's own onClick, which opens the notice type
		// list.
		v.findViewById(R.id.fragment_main_more).setOnClickListener(this);

		endyear=(TextView)v.findViewById(R.id.endyear);
		endyearenquriy=(TextView)v.findViewById(R.id.endyearenquriy);
		endmonth=(TextView)v.findViewById(R.id.endmonth);
		endmonthenquriy=(TextView)v.findViewById(R.id.endmonthenquriy);
		endday=(TextView)v.findViewById(R.id.endday);
		enddayenquriy=(TextView)v.findViewById(R.id.enddayenquriy);

		myteamLayout=(LinearLayout)v.findViewById(R.id.myteam_layout);

		noticeLayout=(LinearLayout)v.findViewById(R.id.notice_layout);




		// Year labels come from the device calendar and are set only here; the chart keys supply
		// just month and day, so the year never changes with the data.
		startyear.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		startyearenquriy.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		endyear.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		endyearenquriy.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

		enquirylayout=(LinearLayout)v.findViewById(R.id.textclick);
		enquirylayout.setFocusable(true);
		enquirylayout.setFocusableInTouchMode(true);
		enquirylayout.requestFocus();

		layoutdarkborder=ContextCompat.getDrawable(this.getActivity().getApplicationContext(),R.drawable.layoutdarkborder);
		layoutbordergreen=ContextCompat.getDrawable(this.getActivity().getApplicationContext(),R.drawable.layoutbordergreen);


		optiontext=(TextView)v.findViewById(R.id.optiontext);

		// These clicks cast the host to MaoytActivity, so the fragment must live in that activity;
		// inquiry goes to page 1 and visits to page 3.
		enquirylayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MaoytActivity) getActivity()).setCurrentPage(1);
			}
		});

		visitlayout=(LinearLayout)v.findViewById(R.id.visit);
		visitlayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MaoytActivity) getActivity()).setCurrentPage(3);
			}
		});

		im=(LinearLayout)v.findViewById(R.id.im);

		im.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// ACTION_DIAL only opens the dialer with StringUtil.TEL filled in, so no call permission
		// is needed; a device with no dialer raises ActivityNotFoundException, which becomes a
		// toast.
		LinearLayout unifycustomtel= (LinearLayout) v.findViewById(R.id.unifycustomtel);
		unifycustomtel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent startphone = new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtil.TEL));
					startphone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(startphone);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
				}
			}
		});


		//延时后加载首页数据
		FinishRefreshStart startrefresh = new FinishRefreshStart();
		// onPostExecute runs later on the main thread, after onCreateView has returned, so the
		// chart views looked up below are already assigned when the index response is rendered.
		startrefresh.execute();


		//显示询盘词
		mLineChart=(LineChart)v.findViewById(R.id.spread_line_chart);
		//显示流量词
		fLineChart=(LineChart)v.findViewById(R.id.spread_line_chart01);

		radioenquiry=(RadioButton)v.findViewById(R.id.radioenquiry);
		radiovisit=(RadioButton)v.findViewById(R.id.radiovisit);

		RadioGroup chartradiogroup=(RadioGroup)v.findViewById(R.id.chartradiogroup);
		// Shows one chart and its date panel and redraws it from the arrays stored by
		// doObjectPage; the traffic chart is also drawn on each parse, while the inquiry chart is
		// drawn only here when its button is checked.
		chartradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == radioenquiry.getId()) {
					radioenquiry.setTextColor(getResources().getColor(R.color.mainlinecolor));
					radioenquiry.setBackgroundResource(R.drawable.layoutbottombordergreen01);

					mLineChart.setVisibility(View.VISIBLE);
					fLineChart.setVisibility(View.GONE);

					visitlayoutmage.setVisibility(View.GONE);
					enquriylayoutmage.setVisibility(View.VISIBLE);

					// Keys and values come from the same text in doObjectPage, so when both are
					// set they have equal length, for example keys [03-01, 03-02] with values [5,
					// 7].
					if(inquriykey!=null&&inquiryvalue!=null){
						LineData lineData=ChartUtil.getLineDataForStringX(inquriykey,inquiryvalue,
								StringUtil.INQUIRY,getResources().getColor(R.color.chartgreencolor),getResources().getColor(R.color.mainlinecolor),
								getResources().getColor(R.color.mainlinecolor),getResources().getColor(R.color.mainlinecolor));
						ChartUtil.showLineChart(mLineChart,lineData,-1,"");
					}
					// The first and last keys give the range ends because doObjectPage sorts
					// entries first; for example "03-01" splits into month "03" and day "01". A
					// key with no "-" would make index 1 throw.
					if(inquriykey!=null&&inquriykey.length>0){
						String startmonth1=inquriykey[0].split("-")[0];
						String startday1=inquriykey[0].split("-")[1];
						startmonthenquriy.setText(startmonth1);
						startdayenquriy.setText(startday1);

						String endmonth1= inquriykey[inquriykey.length-1].split("-")[0];
						String endday1=inquriykey[inquriykey.length-1].split("-")[1];
						endmonthenquriy.setText(endmonth1);
						enddayenquriy.setText(endday1);

					}

				} else {
					radioenquiry.setTextColor(getResources().getColor(R.color.textblack));
					radioenquiry.setBackgroundResource(R.drawable.layoutbottomborder);
				}
				// A separate if rather than else-if, so on every change each button gets either
				// the highlighted or the plain style.
				if (checkedId == radiovisit.getId()) {
					radiovisit.setTextColor(getResources().getColor(R.color.mainlinecolor));
					radiovisit.setBackgroundResource(R.drawable.layoutbottombordergreen01);

					mLineChart.setVisibility(View.GONE);
					fLineChart.setVisibility(View.VISIBLE);

					visitlayoutmage.setVisibility(View.VISIBLE);
					enquriylayoutmage.setVisibility(View.GONE);

					if (traffickey != null && trafficvalue != null) {

						LineData lineData = ChartUtil.getLineDataForStringX(traffickey, trafficvalue,
								StringUtil.VISIT, getResources().getColor(R.color.chartorangecolor), getResources().getColor(R.color.textorange),
								getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));
						ChartUtil.showLineChart(fLineChart, lineData, -1, "");
					}

					if(traffickey!=null&&traffickey.length>0){
						String startmonth1=traffickey[0].split("-")[0];
						String startday1=traffickey[0].split("-")[1];
						startmonth.setText(startmonth1);
						startday.setText(startday1);

						String endmonth1= traffickey[traffickey.length-1].split("-")[0];
						String endday1=traffickey[traffickey.length-1].split("-")[1];
						endmonth.setText(endmonth1);
						endday.setText(endday1);


					}
				} else {
					radiovisit.setTextColor(getResources().getColor(R.color.textblack));
					radiovisit.setBackgroundResource(R.drawable.layoutbottomborder);

				}
			}
		});

		return v;
	}
	/**
	 * Strips braces and double quotes from a flat object text, splits on commas into key:value
	 * pairs, and returns the text before the first colon ("key") or after it ("value") for each
	 * pair in order; any other type gives null. Example: {"03-01":5,"03-02":7} becomes
	 * 03-01:5,03-02:7, giving keys [03-01, 03-02] and values [5, 7]. A comma or colon inside a key
	 * or value shifts the pairs, and a pair with no colon throws in the value branch.
	 */
	private String[] analyzeJsonToArray(String jsonValue,String type){
		String [] arr=null;
		jsonValue=jsonValue.replace("}","").replace("{","").replace("\"","");
		// An empty object has no pairs, so it gives empty arrays.
		arr=jsonValue.isEmpty()?new String[0]:jsonValue.split(",");
		switch (type){
			case "key":
				// Only the length of the first split is kept; pair i is taken by splitting
				// jsonValue again inside the loop.
				arr=new String[arr.length];
				for(int i=0;i<arr.length;i++){
					String pair=jsonValue.split(",")[i];
					arr[i]=pair.split(":")[0];
				}
				break;
			case "value":
				arr=new String[arr.length];
				for(int i=0;i<arr.length;i++){
					String pair=jsonValue.split(",")[i];
					arr[i]=pair.split(":")[1];
				}
				break;
			default:
				return null;
		}
		return arr;
	}

	/**
	 * Delays the first index load by 800 ms on a background thread, then sends both requests from
	 * the main thread.
	 */
	private class FinishRefreshStart extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void...voids) {
			try {
				// An interrupt only ends the wait early; the load still runs in onPostExecute.
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {//重新请求数据，刷新页面
			// A page left within the delay has no activity to load into.
			if (!isAdded()) {
				return;
			}
			//页面加载动画
			final Dialog dialog=ParentActivity.createLoadingDialog(FragmentMaoytMain.this.getActivity(),"");
			// The dialog may be closed by touching outside it; otherwise the index response or
			// error closes it.
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			// A second picture-count request, so on first display the counts are fetched once at
			// view creation and again here.
			MyJsonObjectRequest request1 = new MyJsonObjectRequest(StringUtil.PICTURE_LIST_URL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), null, new com.android.volley.Response.Listener<JSONObject>() {

				@Override

				public void onResponse(JSONObject response) {
					if(response.has("data")){
						try {
							JSONObject data = response.getJSONObject("data");
							if(data.has("total")){
								ptotalnum.setText(data.getString("total"));
							}
							if(data.has("total_unused")){
								pquotenum.setText(data.getString("total_unused"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}, new com.android.volley.Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			request1.setTag("jsonObjectRequestpictrue");
			requestQueue.add(request1);

			// The index request is kept in a field whose non-null value is what onDestroy checks
			// before cancelling. On success the whole response is cached under "MAINPAGEOBJECT"
			// before rendering. On error a centred toast shows and the last cached copy, if any,
			// is rendered, so the page keeps its previous data without a network.
			JsonObjectRequest =new MyJsonObjectRequest(StringUtil.INDEXURL+"&token="+LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), null, new com.android.volley.Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					dialog.dismiss();
					LocalApplication.cache.put("MAINPAGEOBJECT", jsonObject);
					doObjectPage(jsonObject);
				}
				//请求异常
			}, new com.android.volley.Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					dialog.dismiss();
					Toast toast= Toast.makeText(getActivity(), getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					if(LocalApplication.cache.getAsJSONObject("MAINPAGEOBJECT")!=null) {
						final JSONObject jsonObject = LocalApplication.cache.getAsJSONObject("MAINPAGEOBJECT");
						doObjectPage(jsonObject);
					}
				}
			});
			JsonObjectRequest.setTag("Main");
			requestQueue.add(JsonObjectRequest);
		}
	}
	//处理返回的json
	private void doObjectPage(JSONObject jsonObject){
		// Team entries from the "service" block; the list is handed to a new adapter at the end
		// even when empty, which clears rows shown by an earlier response.
		ArrayList<Map<String, Object>> roleList=new ArrayList<Map<String, Object>>();
		try{
			// Only result 0 is parsed; any other result skips to the team list reset, and a
			// missing "result" throws JSONException, which skips the whole method.
			if(jsonObject.getInt("result")==0){
				if (jsonObject.has("data")) {
					// Nested values are reparsed from their string form; one that is not object
					// text throws and, through the single catch at the end, skips everything after
					// it, including the team list.
					JSONObject pageData=new JSONObject(jsonObject.get("data").toString());
					if(pageData.has("user")){
						JSONObject usermsg=new JSONObject(pageData.get("user").toString());
						// User fields are cached for other screens; a missing uid or webim throws
						// here and stops the rest of the parse.
						LocalApplication.cache.put("USERINFO",usermsg);
						LocalApplication.cache.put("ALIASUID",usermsg.get("uid").toString());
						LocalApplication.cache.put("WEBIM",usermsg.get("webim").toString());
					}


					if (pageData.has("company")){
						companyObject=new JSONObject(pageData.get("company").toString());
						LocalApplication.cache.put("COMPANYINFO", companyObject);

						if(companyObject.has("domain")){
							companydomaintextview.setText(companyObject.getString("domain"));
							LocalApplication.cache.put(StringUtil.CACHECOMPANYDOMAIN, companyObject.getString("domain"));
						}
						// The shop link listener is set only when mobile_url is present; otherwise
						// any listener from an earlier response stays in place.
						if(companyObject.has("mobile_url")){


							LocalApplication.cache.put(StringUtil.CACHEMOBILEURL,companyObject.get("mobile_url").toString());

							//点击跳转到店铺
							logoLinearLayout.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {

										Intent web1 = new Intent(getActivity(), WebActivity.class);
										web1.putExtra("URL",companyObject.get("mobile_url").toString());
										web1.putExtra("COMPANYDOMAIN",companyObject.getString("domain"));
										startActivity(web1);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							});
						}

						//解析logo并加载
						if(companyObject.has("logo_url")){
							LocalApplication.cache.put("LOGOURL",companyObject.get("logo_url").toString());
							// A new ImageLoader with a cache that stores nothing and always
							// misses, so the logo goes through requestQueue on each parse.
							ImageLoader imageLoader=new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
								@Override
								public void putBitmap(String key, Bitmap value) {
								}
								@Override
								public Bitmap getBitmap(String url) {
									return null;
								}
							});
							networkImageView.setImageUrl(companyObject.get("logo_url").toString(), imageLoader);
						}
					}
					// Inquiry figures are shown and cached for other screens; traffic yesterday
					// and total are only shown, and the traffic week value fills two text views.
					if (pageData.has("summary")){
						JSONObject summary=new JSONObject(pageData.get("summary").toString());
						if(summary.has("inquiry_summary")){
							JSONObject inquiry_summary=new JSONObject(summary.get("inquiry_summary").toString());
							if(inquiry_summary.has("unread")){
								unreadtextview.setText(inquiry_summary.getString("unread"));
								LocalApplication.cache.put("INQUIRYUNREAD",inquiry_summary.getString("unread"));
							}
							if(inquiry_summary.has("today")){
								todaytextview.setText(inquiry_summary.getString("today"));
								LocalApplication.cache.put("INQUIRYTODAY", inquiry_summary.getString("today"));
							}
							if(inquiry_summary.has("total")){
								totaltextview.setText(inquiry_summary.getString("total"));
								LocalApplication.cache.put("INQUIRYTOTAL",inquiry_summary.getString("total"));
							}
							if(inquiry_summary.has("week")){
								enquiryweektextview.setText(inquiry_summary.getString("week"));
								LocalApplication.cache.put(StringUtil.CACHEWEEK,inquiry_summary.get("week").toString());
							}
						}
						if(summary.has("traffic_summary")){
							JSONObject traffic_summary=new JSONObject(summary.get("traffic_summary").toString());
							if(traffic_summary.has("yesterday")){
								yesterday00textview.setText(traffic_summary.getString("yesterday"));
							}
							if(traffic_summary.has("week")){
								yesterday01textview.setText(traffic_summary.getString("week"));
								yesterday000textview.setText(traffic_summary.getString("week"));
								LocalApplication.cache.put(StringUtil.CACHEWEEKTRAFFIC,traffic_summary.getString("week"));
							}
							if(traffic_summary.has("total")){
								totalvisittextview.setText(traffic_summary.getString("total"));
							}
						}
					}
					if (pageData.has("report")){
						JSONObject report=new JSONObject(pageData.get("report").toString());
						// Rebuilds the object text with its entries sorted: braces are dropped,
						// the text is split on commas, the entries are sorted as strings, for
						// example "03-01":5 before "03-02":7, and then rejoined. substring(1)
						// drops the comma that the join loop puts in front. An empty object gives
						// "{}" again, and analyzeJsonToArray turns that into empty arrays.
						if(report.has("inquiry")){
							JSONObject inquiry=new JSONObject(report.getString("inquiry"));
							String inquiryText=inquiry.toString().replace("}","").replace("{","");
							String[] inquiryEntries =inquiryText.split(",");
							Arrays.sort(inquiryEntries);
							inquiryText="";
							for(String entry : inquiryEntries){
								inquiryText=inquiryText+","+entry;
							}
							inquiryText="{"+inquiryText.substring(1)+"}";
							inquiryvalue=analyzeJsonToArray(inquiryText,"value");
							inquriykey=analyzeJsonToArray(inquiryText,"key");
						}
						// Same sort-and-split steps for traffic; these arrays are charted just
						// below.
						if(report.has("traffic")){
							JSONObject traffic=new JSONObject(report.getString("traffic"));
							String trafficText=traffic.toString().replace("}","").replace("{","");
							String[] trafficEntries = trafficText.split(",");
							Arrays.sort(trafficEntries);
							trafficText="";
							for(String entry : trafficEntries){
								trafficText=trafficText+","+entry;
							}
							trafficText="{"+trafficText.substring(1)+"}";

							trafficvalue=analyzeJsonToArray(trafficText,"value");
							traffickey=analyzeJsonToArray(trafficText,"key");
						}
					}
					// The team block is shown only when "service" exists and is neither empty nor
					// the text "null". Roles are added as manager, service and business, each as a
					// one-entry map keyed by its role, which TeamListBaseAdapter reads back to
					// choose the role label.
					if (pageData.has("service")&&!TextUtils.isEmpty(pageData.getString("service"))&&!pageData.getString("service").equals("null")) {
						myteamLayout.setVisibility(View.VISIBLE);

						JSONObject listitem = pageData.getJSONObject("service");
						if(listitem.has("manager")){
							Map<String, Object> managerMap=new HashMap<String, Object>();
							JSONObject manager=new JSONObject(listitem.get("manager").toString());
							managerMap.put("manager",manager);
							roleList.add(managerMap);
						}
						if(listitem.has("service")){
							Map<String, Object> serviceMap=new HashMap<String, Object>();
							JSONObject service=new JSONObject(listitem.get("service").toString());
							serviceMap.put("service",service);
							roleList.add(serviceMap);
						}
						if(listitem.has("business")){
							Map<String, Object> customerMap=new HashMap<String, Object>();
							JSONObject customer=new JSONObject(listitem.get("business").toString());
							customerMap.put("business",customer);
							roleList.add(customerMap);
						}

					}else{
						myteamLayout.setVisibility(View.GONE);
					}
					// The first parse creates the adapter and later ones notify it, since it reads
					// the replaced noticeArray field. The list is sized to fit every row so it
					// does not scroll inside the page. For example, if Util.dp2px gives 78 for 39,
					// then 3 notices give (78+1)*3 = 237 px.
					if(pageData.has("message")){
						noticeArray = pageData.getJSONArray("message");
						if (noticeAdapter==null){
							noticeAdapter = new NoticeAdapter();
							noticeListView.setAdapter(noticeAdapter);
						}else {
							noticeAdapter.notifyDataSetChanged();
						}
						if (noticeArray!=null&&noticeArray.length()>0){
							noticeLayout.setVisibility(View.VISIBLE);

							int duration= Util.dp2px(getActivity(),39)+1;
							ViewGroup.LayoutParams  params= noticeListView.getLayoutParams();
							params.height = duration * noticeArray.length();
							noticeListView.setLayoutParams(params);
						}else{
							noticeLayout.setVisibility(View.GONE);
						}
					}else{
						noticeLayout.setVisibility(View.GONE);
					}

					// typeList is replaced only by a non-empty array; a missing or empty array
					// keeps the previous list; each entry needs name and type or the parse stops.
					if (pageData.has("message_type")){
						JSONArray array = pageData.getJSONArray("message_type");
						if (array!=null&&array.length()>0){
							typeList = new ArrayList<>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.getJSONObject(i);
								NoticeTypeModel model = new NoticeTypeModel();
								model.setName(json.getString("name"));
								model.setType(json.getInt("type"));
								typeList.add(model);
							}
						}
					}

				}
				// The traffic chart is drawn on every result 0 response, using whatever arrays are
				// current, which can be those kept from an earlier response when this one has no
				// traffic report.
				LineData lineData=ChartUtil.getLineDataForStringX(traffickey,trafficvalue,
						StringUtil.VISIT,getResources().getColor(R.color.chartorangecolor),getResources().getColor(R.color.textorange),
						getResources().getColor(R.color.textorange),getResources().getColor(R.color.textorange));
				ChartUtil.showLineChart(fLineChart,lineData, -1, "");
				if(traffickey!=null&&traffickey.length>0){
					String startmonth1=traffickey[0].split("-")[0];
					String startday1=traffickey[0].split("-")[1];
					startmonth.setText(startmonth1);
					startday.setText(startday1);

					String endmonth1= traffickey[traffickey.length-1].split("-")[0];
					String endday1=traffickey[traffickey.length-1].split("-")[1];
					endmonth.setText(endmonth1);
					endday.setText(endday1);
				}

			}
			//传递数据到客户
			TeamListBaseAdapter listadapter =new TeamListBaseAdapter(getActivity(), roleList);
			// Each row is built through getView and measured with unspecified size, the heights
			// are summed, and a divider is added between rows so the list fits the page. For
			// example, 3 rows of 120 px with 2 px dividers give 360 + 4 = 364; with no rows,
			// max(0, -1) leaves 0.
			teamlistview.setAdapter(listadapter);
			int totalHeight = 0;
			for (int i = 0, len = listadapter.getCount(); i < len; i++) {  // listAdapter.getCount()返回数据项的数目
				View listItem = listadapter.getView(i, null, teamlistview);
				listItem.measure(0, 0);  // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度
			}
			ViewGroup.LayoutParams params = teamlistview.getLayoutParams();
			params.height = totalHeight + (teamlistview.getDividerHeight() * Math.max(0, listadapter.getCount() - 1));
			teamlistview.setLayoutParams(params);

		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both tags are cancelled only once an index request has been created; the picture request
		// from onCreateView shares the second tag.
		if(JsonObjectRequest!=null){
			requestQueue.cancelAll("Main");
			requestQueue.cancelAll("jsonObjectRequestpictrue");
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On being shown again, repeats the same two requests as FinishRefreshStart without its
		// delay, including the cached-copy fallback on error.
		if (!hidden) {
			final Dialog dialog=ParentActivity.createLoadingDialog(getActivity(),"");
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();


			MyJsonObjectRequest request1 = new MyJsonObjectRequest(StringUtil.PICTURE_LIST_URL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), null, new com.android.volley.Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if(response.has("data")){
						try {
							JSONObject data = response.getJSONObject("data");
							if(data.has("total")){
								ptotalnum.setText(data.getString("total"));
							}
							if(data.has("total_unused")){
								pquotenum.setText(data.getString("total_unused"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}, new com.android.volley.Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			request1.setTag("jsonObjectRequestpictrue");
			requestQueue.add(request1);
			JsonObjectRequest =new MyJsonObjectRequest(StringUtil.INDEXURL+"&token="+LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), null, new com.android.volley.Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					dialog.dismiss();
					LocalApplication.cache.put("MAINPAGEOBJECT", jsonObject);
					doObjectPage(jsonObject);
				}
				//请求异常
			}, new com.android.volley.Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					dialog.dismiss();
					Toast toast= Toast.makeText(getActivity(), getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					if(LocalApplication.cache.getAsJSONObject("MAINPAGEOBJECT")!=null) {
						final JSONObject jsonObject = LocalApplication.cache.getAsJSONObject("MAINPAGEOBJECT");
						doObjectPage(jsonObject);
					}
				}

			});

			JsonObjectRequest.setTag("Main");
			requestQueue.add(JsonObjectRequest);
		}
	}

	@Override
	public void onResume() {
		super.onResume();



	}

	@Override
	public void onClick(View v) {
		// typeList can still be null here if no response with message types has been parsed.
		if (v.getId() == R.id.fragment_main_more) {
			Intent intent = new Intent(getActivity(), NoticeTypeActivity.class);
			intent.putExtra("typelist",typeList);
			startActivity(intent);
		}
	}

	//权限批准接收回调
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the request code used for both the storage and call permissions; nothing is
		// run on grant, so the user repeats the tap.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				}
				break;
		}
	}

	/**
	 * Renders team members from doObjectPage's role list, where each item is a one-entry map from
	 * role name to an object with name, email and telephone.
	 */
	private class TeamListBaseAdapter extends BaseAdapter {
		Context context;
		List list;
		LayoutInflater inflater;
		ViewHolder vh;
		Drawable emailpic=null,phonepic=null;
		public TeamListBaseAdapter(Context context, List list) {
			this.context = context;
			this.list = list;
			inflater = FragmentMaoytMain.this.getActivity().getLayoutInflater();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			vh = null;
			emailpic=ContextCompat.getDrawable(FragmentMaoytMain.this.getActivity().getApplicationContext(),R.drawable.email);
			phonepic=ContextCompat.getDrawable(FragmentMaoytMain.this.getActivity().getApplicationContext(),R.drawable.phone);

			// Rows are inflated and their views cached in a ViewHolder once, then reused through
			// the view tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_myteam_listview, null);
				vh = new ViewHolder();
				vh.myteamername = (TextView) convertView.findViewById(R.id.myteamername);
				vh.myteamerrole = (TextView) convertView.findViewById(R.id.myteamerrole);
				vh.myteameremail = (TextView) convertView.findViewById(R.id.myteameremail);
				vh.myteameremailImage = (ImageView) convertView.findViewById(R.id.myteamer_email_image);
				vh.myteamerphoneImage = (ImageView) convertView.findViewById(R.id.myteamer_phone_image);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			try {
				Map<String, Object> map=(Map<String, Object>) list.get(position);
				Set<String> keySetRole= map.keySet();

				// The loop keeps the last key; the maps built in doObjectPage hold one key, so
				// that is the role.
				Iterator<String> itRole=keySetRole.iterator();
				String role="";
				while (itRole.hasNext()) {
					role=itRole.next().toString();
				}
				if ("manager".equals(role)) {
					vh.myteamerrole.setText(getResources().getString(R.string.MANAGER));
				}
				if ("service".equals(role)) {
					vh.myteamerrole.setText(getResources().getString(R.string.SERVICE));
				}
				if ("business".equals(role)) {
					vh.myteamerrole.setText(getResources().getString(R.string.BUSINESS));
				}
				// A missing name or email throws JSONException, which is caught, leaving the row
				// partly filled.
				JSONObject teamjsonObject =(JSONObject) map.get(role);
				vh.myteamername.setText(teamjsonObject.get("name").toString());
				vh.myteameremail.setText("(" + teamjsonObject.get("email").toString()+")");

				final String email=teamjsonObject.get("email").toString();
				// The email and phone listeners are attached only when the email text is
				// non-empty.
				if (!"".equals(email)&&email!=null){

					vh.myteameremailImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_SENDTO);
							intent.setData(Uri.parse("mailto:"+email));
							//主题
							intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.EMAILTITLE));
							//正文
							intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.EMAILCONTENT));
							if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
								startActivity(intent);
							} else {
								Toast.makeText(getActivity(), getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
							}

						}
					});
					// An empty telephone or the text "null" shows the no-phone icon, and the tap
					// then shows a toast instead of calling.
					final String telNumber=teamjsonObject.get("telephone").toString();
					if(TextUtils.isEmpty(telNumber)||"null".equals(telNumber)){
						vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone_none);

					}else{
						vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone);
					}
					vh.myteamerphoneImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
								if (TextUtils.isEmpty(telNumber) || "null".equals(telNumber)) {
									Toast.makeText(getActivity(), "该用户暂未设置手机号码", Toast.LENGTH_SHORT).show();
								} else {
									// From API 23 on, the call permission is checked first; when
									// missing it is requested and the tap ends, before any dialog.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										int REQUEST_CODE_PERMISSION = 1;
										String[] permissions = {
												Manifest.permission.CALL_PHONE};
										//验证是否许可权限
										for (String str : permissions) {
											if (ContextCompat.checkSelfPermission(getActivity(),str) != PackageManager.PERMISSION_GRANTED) {
												//申请权限
												ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CODE_PERMISSION);
												Toast.makeText(getActivity(), "请在设置中开启该应用拨打电话的权限", Toast.LENGTH_SHORT).show();
												return ;
											}
										}
									}
									new AlertDialog.Builder(getActivity())
											.setTitle("确认拨打该号码？")
											.setMessage(telNumber)
											.setNegativeButton(R.string.activity_dialog_buttonquit,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {

														}
													}
											)
											.setPositiveButton(R.string.activity_dialog_buttonsubmit,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															// ACTION_CALL dials at once rather than opening the
															// dialer, so it runs only after the user confirms in
															// the dialog.
															Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber));
															startActivity(callIntent);
														}
													}
											)
											.show();
								}
							} catch(Exception e){
								e.printStackTrace();
							}
						}
					});

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Caches one team row's views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView myteamername, myteamerrole,myteameremail;
		ImageView myteameremailImage,myteamerphoneImage;
	}


	/**
	 * Notice row views: teameremail is bound to the title view and teamername to the separator
	 * line view.
	 */
	private class ViewHolder1 {
		TextView teameremail, teamername;
	}

	/**
	 * Reads noticeArray live, so its count follows whichever array doObjectPage stored last, and
	 * is 0 while it is null.
	 */
	class NoticeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if (noticeArray==null||noticeArray.length()==0){
				return 0;
			}else {
				return noticeArray.length();
			}

		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder = null;
			if (convertView==null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.main_noticelist_item,null);
				holder = new ViewHolder1();
				holder.teameremail = (TextView) convertView.findViewById(R.id.noticelist_item_title);
				holder.teamername = (TextView) convertView.findViewById(R.id.noticelist_item_line);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder1) convertView.getTag();
			}

			try {
				// Each notice needs id, type and subject; any missing field ends the binding for
				// that row without notice, and a reused view then keeps its earlier text and
				// listener.
				JSONObject obj = (JSONObject) noticeArray.get(position);
				final int id = obj.getInt("id");
				final int typeId = obj.getInt("type");
				holder.teameremail.setText(obj.getString("subject"));
				// The separator line is hidden only under the last row.
				if (position==noticeArray.length()-1){
					holder.teamername.setVisibility(View.GONE);
				}else {
					holder.teamername.setVisibility(View.VISIBLE);
				}
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The type name is looked up by type id in typeList when clicked; it stays
						// null when typeList is null or has no match, and that null becomes the
						// NoticeModel title.
						String type = null;
						if (typeList!=null) {
							for (int i = 0; i < typeList.size(); i++) {
								if (typeList.get(i).getType() == typeId) {
									type = typeList.get(i).getName();
									break;
								}
							}
						}

						NoticeModel model = new NoticeModel();
						model.setId(id);
						model.setTitle(type);
						Intent intent = new Intent(getActivity(), NoticeInfoActivity.class);
						intent.putExtra("model",model);
						startActivity(intent);
					}
				});
			} catch (Exception e) {
			}


			return convertView;
		}
	}

}
