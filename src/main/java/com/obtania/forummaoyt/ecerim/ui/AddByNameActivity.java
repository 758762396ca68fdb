/*
 * Searches for users by nickname over the IM socket and shows the matches in a paged
 * pull-to-refresh list. The search button and the keyboard search action both trim the typed name,
 * hide the soft keyboard and request page 1. Pull-down repeats page 1, and pull-up asks for the
 * page held in the shared page counter, which grows by one after each non-empty reply. Replies are
 * parsed on the UI thread into userInfoList, the list the adapter reads. Tapping a result opens a
 * member profile or, once the bound IM service is connected, a chat with that user.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.adapter.SearchImAdapter;
import com.obtania.forummaoyt.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 按姓名查找
 */
public class AddByNameActivity extends ParentActivity {
    private LinearLayout backiv;
    private EditText emailEt;
    private Button findBt;
    private LinearLayout resultLayout;
    private RelativeLayout noResultlayout;
    /**
     * Last search key. Both pull directions reuse it, so a refresh repeats the search the user
     * last ran rather than whatever is typed now.
     */
    private String name;
    private PullToRefreshListView listView;
    private SearchImAdapter searchImAdapter;
    /**
     * The adapter is built on this same list instance, so changes made here appear after
     * notifyDataSetChanged.
     */
    private List<IMBaseDefine.UserInfo> userInfoList = new ArrayList<>();
    private Dialog dialog;
    private Logger logger = Logger.getLogger(AddByNameActivity.class);
    /**
     * Next page to request. New searches and pull-down reset it to 1, and only a successful
     * non-empty reply advances it.
     */
    private int page = 1;
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    /**
     * Null until onIMServiceConnected runs; openChatWithUser checks for that and does nothing
     * while it is null.
     */
    private IMService imService;
    private UserEntity userEntity;
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("EChatActivity#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set and the views found before initViews wires listeners to them. The
        // service connection is started last.
        this.setContentView(R.layout.activity_add_by_name);
        findViews();
        initViews();
        imServiceConnector.connect(this);
    }

    private void findViews() {
        backiv = (LinearLayout) findViewById(R.id.back_layout);
        emailEt = (EditText) findViewById(R.id.email_et);
        findBt = (Button) findViewById(R.id.find_bt);
        resultLayout = (LinearLayout) findViewById(R.id.result_layout);
        noResultlayout = (RelativeLayout) findViewById(R.id.no_result_layout);
        listView = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
    }

    private void initViews() {
        // Created once here and shown or dismissed by every searchIm call.
        dialog = Util.creatloaddialog(AddByNameActivity.this, "");
        backiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a name made only of spaces count as empty, so it is rejected with
                // a toast instead of being sent.
                name = emailEt.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(AddByNameActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The keyboard is hidden through the decor view's window token so the result list
                // is not covered.
                InputMethodManager systemService = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (systemService != null) {
                    systemService.hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(), 0
                    );
                }
                // A new search always starts from page 1; the page-1 branch of the reply then
                // replaces the old results.
                page = 1;
                searchIm(name, page);
            }
        });
        emailEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning true consumes the search action. Any other action returns false, so the
            // default editor handling still runs.
            @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    name = emailEt.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(AddByNameActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    InputMethodManager systemService = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (systemService != null) {
                        systemService.hideSoftInputFromWindow(
                                getWindow().getDecorView().getWindowToken(), 0
                        );
                    }
                    page = 1;
                    searchIm(name, page);
                    return true;
                }
                return false;
            }
        });
        // BOTH turns on pull-down, which reloads page 1, and pull-up, which loads the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        searchImAdapter = new SearchImAdapter(this, userInfoList);
        listView.setAdapter(searchImAdapter);
        initPullToRefresh();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                searchIm(name, page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // No reset here: page already points one past the last page loaded. After pages 1
                // and 2 have loaded, it is 3.
                searchIm(name, page);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (userInfoList != null) {
                    // The list position is reduced by one before indexing, so a tap at position 1
                    // reads the first entry of userInfoList.
                    IMBaseDefine.UserInfo userInfo = userInfoList.get(position - 1);
                    logger.e("qqq   " + userInfo.getUserDomain() + "    ");
                    // Only the two domain values lead anywhere. A result with any other domain is
                    // logged and ignored.
                    if (userInfo.getUserDomain().equals("bbs")) {
                        Intent intent = new Intent(AddByNameActivity.this, MemberDescActivity.class);
                        intent.putExtra("uid", String.valueOf(userInfo.getUserId()));
                        startActivity(intent);
                    } else if (userInfo.getUserDomain().equals("website")) {
                        openChatWithUser(String.valueOf(userInfo.getUserId()));
                    }
                }

            }
        });
    }

    private void initPullToRefresh() {
        // The first proxy covers both the start and end loading layouts. The end-only proxy below
        // then overwrites the end labels, so only the start keeps this first set.
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");
        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
    }

    /**
     * pageIndex is final and captured by the listener, so each reply is judged by the page it
     * asked for, not by the current value of page.
     */
    private void searchIm(String searchKey, final int pageIndex) {
        dialog.show();
        int userId = IMLoginManager.instance().getLoginId();
        // Builds a non-exact nickname search for the logged-in user's id and the requested page
        // index.
        IMBuddy.IMSearchUserReq imSearchUserReq = IMBuddy.IMSearchUserReq.newBuilder()
                .setUserId(userId)
                .setExactMatch(false)
                .setKeyType(IMBaseDefine.SearchKeyType.NICK_NAME)
                .setSearchKey(searchKey)
                .setPageIndex(pageIndex)
                .build();
        imSocketManager.sendRequest(imSearchUserReq, 2, 534, 10007,
                new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {

                        // Views and the adapter are only changed inside this runnable on the UI
                        // thread.
                        AddByNameActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The dialog is only dismissed while the activity is not
                                    // finishing.
                                    if (!AddByNameActivity.this.isFinishing())
                                        dialog.dismiss();
                                    // The response is read as a CodedInputStream. A parse failure
                                    // on page 1 shows the no-result layout; on every page it ends
                                    // the refresh.
                                    IMBuddy.IMSearchUserRsp imSearchUserRsp = IMBuddy.IMSearchUserRsp.parseFrom((CodedInputStream) response);
                                    List<IMBaseDefine.UserInfo> userListList = imSearchUserRsp.getUserListList();
                                    if (1 == pageIndex) {
                                        // An empty first page shows the no-result layout and only
                                        // hides the result layout. userInfoList keeps whatever it
                                        // held before.
                                        if (userListList.size() == 0) {
                                            listView.onRefreshComplete();
                                            noResultlayout.setVisibility(View.VISIBLE);
                                            resultLayout.setVisibility(View.GONE);
                                        } else {
                                            // Clearing before addAll makes a new search replace
                                            // the shown results rather than append to them.
                                            if (userInfoList != null)
                                                userInfoList.clear();
                                            noResultlayout.setVisibility(View.GONE);
                                            resultLayout.setVisibility(View.VISIBLE);
                                            userInfoList.addAll(userListList);
                                            searchImAdapter.notifyDataSetChanged();
                                            listView.onRefreshComplete();
                                            // Once page 1 loads, page becomes 2, ready for the
                                            // next pull-up.
                                            page++;
                                        }
                                    } else {
                                        // Later pages append to the list. An empty page shows a
                                        // toast and leaves page unchanged, so if page 3 comes back
                                        // empty the next pull-up asks for page 3 again.
                                        if (userListList.size() != 0) {
                                            userInfoList.addAll(userListList);
                                            searchImAdapter.notifyDataSetChanged();
                                            listView.onRefreshComplete();
                                            page++;
                                        } else {
                                            Toast.makeText(AddByNameActivity.this, "没有更多内容了", Toast.LENGTH_SHORT).show();
                                            listView.onRefreshComplete();
                                        }
                                    }
                                } catch (IOException e) {
                                    // Any refresh in progress is ended so the pull view does not
                                    // stay stuck in its loading state.
                                    listView.onRefreshComplete();
                                    if (1 == pageIndex) {
                                        noResultlayout.setVisibility(View.VISIBLE);
                                        resultLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFaild() {
                        // May come on the socket's timer thread; the pull view is touched on the UI thread.
                        runOnUiThread(listView::onRefreshComplete);
                        if (!AddByNameActivity.this.isFinishing())
                            dialog.dismiss();
                        Toast.makeText(AddByNameActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onTimeout() {
                        // May come on the socket's timer thread; the pull view is touched on the UI thread.
                        runOnUiThread(listView::onRefreshComplete);
                        if (!AddByNameActivity.this.isFinishing())
                            dialog.dismiss();
                        Toast.makeText(AddByNameActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();

                    }
                });


    }

    private void openChatWithUser(String peerId) {
        // Returns without any message if the service has not connected yet or gives no database
        // interface.
        if (this.imService == null || this.imService.getDbInterface() == null) {
            return;
        }
        // The user id was turned into a string by the caller and is parsed back into an int here
        // to look up the stored user entity by peer id.
        userEntity = this.imService.getDbInterface().getByUserPeerid(Integer.valueOf(peerId));
        if (userEntity != null) {
            Intent intent = new Intent(this, ChatPersonActivity.class);
            // The session key joins 1, the peer id and the flag with underscores. Peer 42 with
            // flag 0 gives 1_42_0.
            intent.putExtra("chat_session_key", "1_"+userEntity.getPeerId()+"_"+userEntity.getFlag());
            intent.putExtra("uid", Integer.valueOf(userEntity.getPeerId()));
            intent.putExtra("flag", userEntity.getFlag());
            intent.putExtra("from", "tongxunlu");
            startActivity(intent);
            // The search screen is closed after the chat starts, so going back from the chat skips
            // it.
            finish();
        } else {
            logger.e("userEntity=null");
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects the connector that onCreate connected, before the base class tears the
        // activity down.
        imServiceConnector.disconnect(this);
        super.onDestroy();
    }
}
