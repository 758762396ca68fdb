/*
 * Searches the inquiry list for a keyword and pages through the results by pulling up. The
 * keyboard's search action stores the trimmed keyword in key and calls getXunPanList, which asks
 * for page 1 and replaces listData. Pulling up calls getMoreXunpanList with the next page number,
 * and that response appends to listData. Both requests share page, maxPage, key and the loading
 * dialog, and both finish in refreshData, which shows either the list or the empty view and
 * redraws the adapter.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.adapter.XunpanAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchXunpanActivity extends ParentActivity {

	private LinearLayout backLayout;
	private PullToRefreshListView pullToRefresh;

	private XunpanAdapter xunpanAdapter;
	private EditText searchEt;
	private RelativeLayout searchLayout;
	private LinearLayout noMessageLayout;
	/**
	 * Text for the last pull time; it stays null until the first pull-down, which decides the
	 * label shown.
	 */
	private String time = null;
	private Dialog dialg;
	private JSONArray inquirylist;
	/**
	 * The adapter is built on this same list instance, so clearing or appending here is what the
	 * adapter draws after notifyDataSetChanged.
	 */
	private List<XunpanModel> listData = new ArrayList<XunpanModel>();
	private RequestQueue requestQueue;
	/**
	 * The page last requested or last reported by the server, starting at 1; pull-up increments it
	 * before asking for the next page.
	 */
	private int page = 1;
	private String key = "";
	/**
	 * Stays 0 until a search response brings max_page, so a pull-up before any search hits the
	 * page >= maxPage check (1 >= 0) and sends nothing.
	 */
	private int maxPage;
	private int unread;
	/**
	 * Selects the type query value: 1 gives all, 2 gives my, 3 gives product_post, and any other
	 * value keeps all.
	 */
	private int lable = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saerch_xunan);
		// Read before the views are set up; it falls back to 1 when the intent has no lable extra.
		lable = getIntent().getIntExtra("lable", 1);
		findViews();
		initViews();
	}

	private ImageView deleteIv;

	private void findViews() {
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		searchEt = (EditText) findViewById(R.id.search_et);
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		noMessageLayout = (LinearLayout) findViewById(R.id.nomessage_layout);
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		deleteIv = (ImageView) findViewById(R.id.delete);
	}

	private void initViews() {
		dialg = Util.creatloaddialog(this, "");
		deleteIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEt.setText("");
			}
		});
		searchEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon is shown only while the field holds text, so clearing it through
				// the icon also hides the icon.
				if (searchEt.getText() != null && !"".equals(searchEt.getText().toString())) {
					deleteIv.setVisibility(View.VISIBLE);
				} else {
					deleteIv.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is handled; returning false for other actions
				// leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					key = searchEt.getText().toString().trim();
					// An empty or all-space entry shows a toast and sends no request, but the
					// keyboard is still hidden below.
					if (TextUtils.isEmpty(key)) {
						Toast.makeText(SearchXunpanActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
					} else {
						getXunPanList(key);
					}
					hideKeyboard(searchEt);
					return true;
				}
				return false;
			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Tapping the search bar area closes the screen, the same as the back button.
		searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		xunpanAdapter = new XunpanAdapter(this, listData);
		// Only pulling from the bottom is enabled, which is what drives paging through
		// onPullUpToRefresh.
		pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		initPullToRefresh();
		pullToRefresh.setAdapter(xunpanAdapter);
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {


			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label shows the previous pull's time before time is overwritten: the first
				// pull shows 初次刷新 and stores, say, 9点5分3秒 for the next one.
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				int minute = Calendar.getInstance().get(Calendar.MINUTE);
				int second = Calendar.getInstance().get(Calendar.SECOND);
				if (time == null) {
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("初次刷新");
				} else {
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + time);
				}
				time = hour + "点" + minute + "分" + second + "秒";
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With page 3 and maxPage 3 this shows the no-more toast and ends the refresh so
				// the footer spinner stops; with page 1 and maxPage 3 it requests page 2.
				if (page >= maxPage) {
					Toast.makeText(SearchXunpanActivity.this, "没有更多询盘了", Toast.LENGTH_SHORT).show();
					refreshView.onRefreshComplete();
				} else {
					getMoreXunpanList(++page, key);
				}
			}

		});
	}

	/**
	 * Hides the soft keyboard using the window token of the given view.
	 */
	public static void hideKeyboard(View v) {
		InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null) {
			im.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * A new search always asks for page 1, and the keyword goes through Uri.encode so spaces and
	 * non-ASCII text are safe in the query string.
	 */
	private void getXunPanList(String key) {
		dialg.show();
		String url = StringUtil.GET_XUNPAN_LIST;
		String type = "all";
		if (1 == lable) {
			type = "all";
		} else if (2 == lable) {
			type = "my";
		} else if (3 == lable) {
			type = "product_post";
		}
		url += "&page=1&keyword=" + Uri.encode(key) + "&type=" + type;
		MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			public void onResponse(JSONObject response) {
				dialg.dismiss();
				try {
					// Each field is optional, and a missing key keeps that field's previous value.
					if (response.has("unread")) {
						unread = response.getInt("unread");
					}
					if (response.has("page")) {
						page = response.getInt("page");
					}
					if (response.has("max_page")) {
						maxPage = response.getInt("max_page");
					}
					// Old rows are cleared only when the response carries a list, so a response
					// without one leaves the earlier results showing.
					if (response.has("list")) {
						listData.clear();
						JSONArray listjson = new JSONArray(response.get("list").toString());
						for (int i = 0; i < listjson.length(); i++) {
							JSONObject itemjson = listjson.getJSONObject(i);
							XunpanModel model = JsonUtil.convertJsonToObj(itemjson, XunpanModel.class);
							listData.add(model);
						}
					}
					refreshData();
				} catch (JSONException e) {
					e.getMessage();
				}
			}
		}, new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				dialg.dismiss();
				pullToRefresh.onRefreshComplete();
				Toast.makeText(SearchXunpanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}
		});
		// Sends the cookie string cached under UC_COOKIE; both request methods use the same tag.
		myJsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
		myJsonObjectRequest.setTag("getXunPanList");
		requestQueue.add(myJsonObjectRequest);
	}

	private void getMoreXunpanList(int page, String key) {
		dialg.show();
		String url = StringUtil.GET_XUNPAN_LIST;
		String type = "all";
		if (1 == lable) {
			type = "all";
		} else if (2 == lable) {
			type = "my";
		} else if (3 == lable) {
			type = "product_post";
		}
		url += "&page=" + page + "&keyword=" + Uri.encode(key) + "&type=" + type;
		MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			public void onResponse(JSONObject response) {
				dialg.dismiss();
				try {
					if (response.has("unread")) {
						unread = response.getInt("unread");
					}
					// The field is named through the outer instance because the page parameter
					// shadows it; maxPage is not read here and keeps the value from the first
					// search.
					if (response.has("page")) {
						SearchXunpanActivity.this.page = response.getInt("page");
					}
					// Rows are appended without clearing, so the next page extends the current
					// results.
					if (response.has("list")) {
						JSONArray listjson = new JSONArray(response.get("list").toString());
						for (int i = 0; i < listjson.length(); i++) {
							JSONObject itemjson = listjson.getJSONObject(i);
							XunpanModel model = JsonUtil.convertJsonToObj(itemjson, XunpanModel.class);
							listData.add(model);
						}
					}
					refreshData();
				} catch (JSONException e) {
					e.getMessage();

				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// A failed next page gives its number back, so the next pull-up asks for it again.
				SearchXunpanActivity.this.page--;
				dialg.dismiss();
				Toast.makeText(SearchXunpanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
				pullToRefresh.onRefreshComplete();
			}
		});
		myJsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
		myJsonObjectRequest.setTag("getXunPanList");
		requestQueue.add(myJsonObjectRequest);
	}

	/**
	 * An empty list hides the list view and shows the no-message layout instead, otherwise the
	 * reverse.
	 */
	private void refreshData() {
		if (listData.size() == 0) {
			noMessageLayout.setVisibility(View.VISIBLE);
			pullToRefresh.setVisibility(View.GONE);
		} else {
			noMessageLayout.setVisibility(View.GONE);
			pullToRefresh.setVisibility(View.VISIBLE);
		}
		// Ends the pull state so the loading footer resets before the adapter redraws.
		pullToRefresh.onRefreshComplete();
		xunpanAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns each element of inquirylist into a XunpanModel through its string form and returns the
	 * new list; a JSONException ends the loop and returns whatever was converted.
	 */
	private List<XunpanModel> getData() {
		List<XunpanModel> listdata = new ArrayList<XunpanModel>();
		XunpanModel bean = null;
		try {
			int length = inquirylist.length();
			for (int i = 0; i < length; i++) {
				bean = JsonUtil.convertJsonToObj(inquirylist.get(i).toString(), XunpanModel.class);
				listdata.add(bean);
			}
		} catch (JSONException e) {
			e.getMessage();
		}
		return listdata;
	}

	private void initPullToRefresh() {
		// This proxy covers both header and footer, so the footer labels set below replace these
		// on the footer only.
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
		startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入中...");// 刷新时
		startLabels.setReleaseLabel("放开刷新信息...");// 下拉达到一定距离时，显示的提示

		// 以下为上拉加载
		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入中...");// 刷新时
		endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
	}
}
