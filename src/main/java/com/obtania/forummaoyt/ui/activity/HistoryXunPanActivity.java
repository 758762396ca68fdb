/*
 * Shows a paged list of past inquiries fetched with Volley, and lets the user reload it or load
 * further pages by pulling the list. onCreate sets page to 1, wires the views and loads page 1
 * through getXunPanList, which replaces the contents of listData. Pulling up calls
 * getMoreXunpanList with the next page number, and that request appends to the same listData. Both
 * requests share one loading dialog, the cached cookie and the request tag. Both end in
 * refreshData, which toggles the empty-state view, ends the pull animation and notifies the
 * adapter that reads listData.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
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

/**
 * 历史询盘
 * 
 */
public class HistoryXunPanActivity extends ParentActivity {
	/**
	 * noMessageLayout is shown in place of the list whenever listData is empty.
	 */
	private LinearLayout backLayout, noMessageLayout;
	private PullToRefreshListView pullToRefresh;
	private XunpanAdapter xunpanAdapter;
	private Dialog dialog;
	/**
	 * unread and page are overwritten by each response that carries them. maxPage is set only by
	 * the page-1 load, so it stays 0 until that response arrives.
	 */
	private int unread, page, maxPage;
	/**
	 * Holds the clock time of the previous pull-down as text, which becomes the last-updated label
	 * on the next pull; null means no pull-down has happened yet.
	 */
	private String time = null;
	private RequestQueue requestQueue;
	/**
	 * The adapter and both loaders share this list, so it is changed in place with clear and add
	 * and never reassigned.
	 */
	private List<XunpanModel> listData = new ArrayList<XunpanModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_xunpan);
		// Starting at 1 means a pull-up before the first response asks for page 2.
		page = 1;
		findViews();
		initViews();
		getXunPanList();
	}

	private void findViews() {
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		noMessageLayout = (LinearLayout) findViewById(R.id.nomessage_layout);
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
	}

	private void initViews() {
		dialog = Util.creatloaddialog(this, "");
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		xunpanAdapter = new XunpanAdapter(HistoryXunPanActivity.this, listData);

		// BOTH enables pull-down, which reloads page 1, and pull-up, which fetches the next page,
		// through one listener.
		pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
		initPullToRefresh();
		pullToRefresh.setAdapter(xunpanAdapter);
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				int minu = Calendar.getInstance().get(Calendar.MINUTE);
				int miao = Calendar.getInstance().get(Calendar.SECOND);
				// 更新显示的label
				if (time == null) {
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							"初次刷新");
				} else {
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							"最后更新时间:" + time);
				}

				// For example, 9:05:07 gives "9点5分7秒"; minutes and seconds are not zero-padded.
				time = hour + "点" + minu + "分" + miao + "秒";
				getXunPanList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// page holds the last page number the server reported, or 1 before any response,
				// and is incremented before either call. For example, page 3 with maxPage 3
				// requests page 4 and appends its list. Page 4 with maxPage 3 shows the no-more
				// toast and still requests page 5 with ismore false, so nothing is appended.
				if (page > maxPage) {
					Toast.makeText(HistoryXunPanActivity.this, "没有更多询盘了",
							Toast.LENGTH_SHORT).show();
					getMoreXunpanList(++page, false);
				} else {
					getMoreXunpanList(++page, true);
				}
			}
		});

	}

	/**
	 * 
	 * 获取询盘列表
	 * 
	 * 
	 */
	private void getXunPanList() {
		// Always asks for page 1 of the history list, whatever page currently holds.
		String url = StringUtil.GET_XUNPAN_LIST
				+ "&page=1"
				+ "&type=all&history=1";
			// The dialog stays up until one of the two listeners dismisses it.
			dialog.show();
			MyJsonObjectRequest jsonRequest = new MyJsonObjectRequest(url,
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							dialog.dismiss();
							try {
								// Each field is read only if present, so a response without
								// max_page keeps the previous maxPage.
								if (response.has("unread")) {
									unread = response.getInt("unread");
								}
								if (response.has("page")) {
									page = response.getInt("page");
								}
								if (response.has("max_page")) {
									maxPage = response.getInt("max_page");
								}
								if (response.has("list")) {
									// The list is cleared only when the response has a list key;
									// otherwise the existing rows remain and refreshData still
									// runs.
									listData.clear();
									JSONArray jsonArray;
									// The list value is turned back into text and parsed again as
									// a JSONArray. A JSONException skips refreshData, so the pull
									// animation is left running.
									jsonArray = new JSONArray(response.get(
											"list").toString());
									for (int i = 0; i < jsonArray.length(); i++) {
										XunpanModel xunpanModel = JsonUtil
												.convertJsonToObj(
														jsonArray.getJSONObject(i),
														XunpanModel.class);
										listData.add(xunpanModel);
									}
								}
								refreshData();
							} catch (JSONException e) {
								e.getMessage();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							dialog.dismiss();
							// refreshData is not reached on failure, so the pull animation has to
							// be ended here.
							pullToRefresh.onRefreshComplete();
							Toast.makeText(HistoryXunPanActivity.this, "网络错误",
									Toast.LENGTH_SHORT).show();
						}
					});
			// Attaches the cookie string cached under UC_COOKIE to the request.
			jsonRequest.setCookie(LocalApplication.cache
					.getAsString("UC_COOKIE"));
			// Both loaders use the same tag, so cancelling by this tag would stop either one.
			jsonRequest.setTag("getXunPanList");
			requestQueue.add(jsonRequest);
	}

	/**
	 * 上拉加载,获取更多询盘
	 */
	private void getMoreXunpanList(int pageNum, final boolean ismore) {
		String url = StringUtil.GET_XUNPAN_LIST
				+ "&page=" + pageNum
				+ "&type=all&history=1";
			dialog.show();
			MyJsonObjectRequest jsonRequest = new MyJsonObjectRequest(url,
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							dialog.dismiss();
							try {
								if (response.has("unread")) {
									unread = response.getInt("unread");
								}
								if (response.has("page")) {
									page = response.getInt("page");
								}
								// With ismore false the list is neither cleared nor extended; only
								// unread and page are updated before the view is re-rendered.
								if (ismore) {
									if (response.has("list")) {
										JSONArray jsonArray;
										jsonArray = new JSONArray(response.get(
												"list").toString());
										for (int i = 0; i < jsonArray.length(); i++) {
											XunpanModel xunpanModel = JsonUtil
													.convertJsonToObj(
															jsonArray.getJSONObject(i),
															XunpanModel.class);
											listData.add(xunpanModel);
										}
									}
								}
								refreshData();
							} catch (JSONException e) {
								e.getMessage();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							dialog.dismiss();
							Toast.makeText(HistoryXunPanActivity.this, "网络错误",
									Toast.LENGTH_SHORT).show();
							pullToRefresh.onRefreshComplete();
						}
					});
			jsonRequest.setCookie(LocalApplication.cache
					.getAsString("UC_COOKIE"));
			jsonRequest.setTag("getXunPanList");
			requestQueue.add(jsonRequest);
	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		// An empty list hides the pull view and shows only the empty-state layout.
		if (listData.size() == 0) {
			noMessageLayout.setVisibility(View.VISIBLE);
			pullToRefresh.setVisibility(View.GONE);
		} else {
			noMessageLayout.setVisibility(View.GONE);
			pullToRefresh.setVisibility(View.VISIBLE);
		}
		// Runs after every successful parse so that a pending pull indicator is released.
		pullToRefresh.onRefreshComplete();
		xunpanAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化下拉ListView
	 */
	private void initPullToRefresh() {
		// Label的初始化
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true,
				true);
		// The proxy from (true, true) covers both header and footer, so these three labels first
		// go to both ends. The footer labels are then replaced through the end-only proxy below.
		startLabels.setPullLabel("下拉刷新信息...");// 开始下拉刷新显示的字
		startLabels.setRefreshingLabel("正在载入中...");// 刷新时显示的字
		startLabels.setReleaseLabel("放开刷新信息...");// 拉过最大范围显示的提示字

		// (false, true) selects only the footer, which is used for pull-up loading.
		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉加载信息...");// 开始上拉加载显示的字
		endLabels.setRefreshingLabel("正在载入中...");// 刷新时显示的字
		endLabels.setReleaseLabel("放开刷新信息...");// 拉过最大范围显示的提示字
	}
}
