/*
 * Shows the user's saved common phrases as a swipeable list, loaded from a JSON string kept in
 * SharedPreferences. Tapping a row or the add area opens AddTerminologyActivity with request code
 * 1000, and a RESULT_OK reply reloads the list from preferences. Confirming a row's delete removes
 * it from the list, sends a delete request over the IM socket, and on success writes the shortened
 * list back to preferences. The activity and its adapter hold the same list object, so every
 * reload refills that list in place rather than replacing it.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.bean.CommonTerminoloy;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.ui.activity.ParentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用语页
 */

public class CommonTerminologyActivity extends ParentActivity {
    /**
     * 标题栏
     */
    private TextView titleTv;// 标题Tv
    private ImageView backIv;//标题栏左边的Back图标
    private LinearLayout leftTitleLayout;

    /**
     * 其他
     */
    private LinearLayout addLayout;
    /**
     * Item positions reported by this view are shifted by one before indexing the list, so the row
     * at position 1 maps to element 0.
     */
    private PullToRefreshListView pullToRefresh;
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private Logger logger = Logger.getLogger(CommonTerminologyActivity.class);
    /**
     * The same instance is handed to the adapter in initViews, so it must be cleared and refilled
     * rather than reassigned, or the adapter would keep showing the old list.
     */
    private List<CommonTerminoloy> commonTerminoloyList;
    private CommonTerMinoloyAdapter commonTerMinoloyAdapter;
    /**
     * Assigned in getCommMsg; saveCommMsg relies on that having run first, which onCreate ensures
     * through initViews.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_terminology);
        findViews();
        initViews();
    }

    /**
     * 初始化所有的组件
     * 所有的控件变量赋值操作
     */
    private void findViews() {
        /**
         * 标题栏设置
         */
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);// 标题Tv
        backIv = (ImageView) findViewById(R.id.back_iv);//back

        /**
         * 其他
         */
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        addLayout = (LinearLayout) findViewById(R.id.add_layouts);
    }

    /**
     * 初始化控件
     */
    private void initViews() {

        /**
         * 标题栏设置
         */
        leftTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTv.setText("常用语");
        backIv.setBackgroundResource(R.mipmap.icon_back);

        //顶端刷新关闭
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        // The list must exist before getCommMsg adds to it and before the adapter is built around
        // it.
        commonTerminoloyList = new ArrayList<>();
        getCommMsg();
        if (commonTerMinoloyAdapter == null) {
            commonTerMinoloyAdapter = new CommonTerMinoloyAdapter(commonTerminoloyList, CommonTerminologyActivity.this);
        }
        // Passes the same list the constructor received; the only effect is an extra data-changed
        // notification.
        commonTerMinoloyAdapter.setData(commonTerminoloyList);
        pullToRefresh.setAdapter(commonTerMinoloyAdapter);
        pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shifts the reported position down by one; the same shifted index is sent as the
                // "position" extra below.
                CommonTerminoloy commonTerminoloy = commonTerminoloyList.get(position - 1);
                Intent intent = new Intent(CommonTerminologyActivity.this, AddTerminologyActivity.class);
                // The "lable" extra tells the editor which mode to use: "modify" here with the
                // entry's id, content and type, and "add" with only a type in the add handler.
                intent.putExtra("lable", "modify");
                intent.putExtra("id", commonTerminoloy.getId());
                intent.putExtra("content", commonTerminoloy.getContent());
                intent.putExtra("type", commonTerminoloy.getType());
                intent.putExtra("position", position - 1);
                // Request code 1000 is the only one onActivityResult reacts to.
                startActivityForResult(intent, 1000);
            }
        });
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonTerminologyActivity.this, AddTerminologyActivity.class);
                intent.putExtra("lable", "add");
                // New entries are always requested with type 1.
                intent.putExtra("type", 1);
                startActivityForResult(intent, 1000);
            }
        });
    }

    /**
     * Clearing first matters because getCommMsg only appends; without it every entry would appear
     * twice after a reload.
     */
    private void update() {
        commonTerminoloyList.clear();
        this.getCommMsg();
    }

    /**
     * Rebuilds the list from the "CommonTerminoloyList" preference, for example
     * {"CommonTerminoloyList":[{"content":"hi","id":3,"type":1}]} yields one entry. A missing
     * preference gives the empty string, which the JSONObject constructor rejects, so the list
     * simply stays empty. Fields absent from an object are left at the bean's defaults.
     */
    private void getCommMsg() {
        sp = getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE);
        String commonterminoloys = sp.getString("CommonTerminoloyList", "");
        try {
            JSONObject jsonObject = new JSONObject(commonterminoloys);
            JSONArray jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");
            for (int position = 0; position < jsonArray.length(); position++) {
                JSONObject commonObject = jsonArray.getJSONObject(position);
                CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
                if (commonObject.has("content")) {
                    commonTerminoloy.setContent(commonObject.getString("content"));
                }
                if (commonObject.has("id")) {
                    commonTerminoloy.setId(commonObject.getInt("id"));
                }
                if (commonObject.has("type")) {
                    commonTerminoloy.setType(commonObject.getInt("type"));
                }
                commonTerminoloyList.add(commonTerminoloy);
            }
        } catch (JSONException e) {
            // The exception is swallowed: any entries parsed before a malformed element stay in
            // the list, and nothing is shown to the user.
            e.getMessage();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed edit leaves the list untouched; only RESULT_OK on request 1000
        // triggers a reload.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            update();
            // The notification is needed because update changes the list in place, which the
            // adapter cannot detect.
            commonTerMinoloyAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Asks the server to delete one phrase identified by its type and id for the logged-in user.
     * The int type is mapped to the protobuf CommonMsgType enum by its number.
     */
    private void removeCommonMsg(int type, int id) {

        IMLogin.IMDeleteCommonMsgReq imDeleteCommonMsgReq = IMLogin.IMDeleteCommonMsgReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())//需要登录用户的id
                .setAppId(10007)
                .setType(IMBaseDefine.CommonMsgType.valueOf(type))
                .setMsgId(id)
                .build();

        // The reply arrives through the listener. Only a REFUSE_REASON_NONE result persists the
        // list; any other result code or a parse error is logged, and the stored JSON keeps the
        // entry.
        imSocketManager.sendRequest(imDeleteCommonMsgReq, 1, 278, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMDeleteCommonMsgRes imDeleteCommonMsgRes = IMLogin.IMDeleteCommonMsgRes.parseFrom((CodedInputStream) response);
                    if (imDeleteCommonMsgRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        saveCommMsg();
                    } else {
                        logger.e("imDeleteCommonMsgRes failed,cause by " + imDeleteCommonMsgRes.getResultCode());
                    }
                } catch (IOException e) {
                    logger.e("failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFaild() {
                logger.e("onFaild imDeleteCommonMsgRes");
                Toast.makeText(CommonTerminologyActivity.this, "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                // A failure or timeout shows a toast and closes this screen with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                CommonTerminologyActivity.this.finish();
            }

            @Override
            public void onTimeout() {
                logger.e("onTimeout  imDeleteCommonMsgRes");
                Toast.makeText(CommonTerminologyActivity.this, "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                CommonTerminologyActivity.this.finish();
            }
        });

    }

    /**
     * Serialises the current in-memory list into the same {"CommonTerminoloyList":[...]} shape
     * that getCommMsg parses, so the two stay compatible. Because the deleted entry was already
     * removed from the list, the saved JSON omits it. apply() writes to disk in the background.
     */
    private void saveCommMsg() {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < commonTerminoloyList.size(); i++) {
                CommonTerminoloy commonTerminoloy = commonTerminoloyList.get(i);
                JSONObject commterminoloy = new JSONObject();
                commterminoloy.put("content", commonTerminoloy.getContent());
                commterminoloy.put("id", commonTerminoloy.getId());
                commterminoloy.put("type", commonTerminoloy.getType());
                jsonArray.put(commterminoloy);
            }
            jsonObject.put("CommonTerminoloyList", jsonArray);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("CommonTerminoloyList", jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Builds swipeable rows from the activity's phrase list; each row's swipe area holds a delete
     * button that asks for confirmation.
     */
    private class CommonTerMinoloyAdapter extends BaseSwipeAdapter {
        private List<CommonTerminoloy> commonTerminoloyList;
        private Context context;

        private CommonTerMinoloyAdapter(List<CommonTerminoloy> commonTerminoloyList, Context context) {
            this.commonTerminoloyList = commonTerminoloyList;
            this.context = context;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // The same view id serves every row; generateView and fillValues both look the swipe
            // layout up through it.
            return R.id.swipelayout;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflates a fresh row layout on each call; fillValues later binds the text and delete
            // handler to it.
            View convertView = View.inflate(context, R.layout.item_common_terminoloy, null);
            SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so the list view shows no rows instead of failing.
            return commonTerminoloyList == null ? 0 : commonTerminoloyList.size();
        }

        @Override
        public Object getItem(int position) {
            return commonTerminoloyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they change when earlier rows are deleted.
            return position;
        }

        @Override
        public void fillValues(final int position, View convertView) {
            // The entry is captured here so the delete dialog acts on the item this row was bound
            // to, even if positions shift before the button is pressed.
            final CommonTerminoloy commonTerminoloy = commonTerminoloyList.get(position);
            final TextView tv_common_terminology = (TextView) convertView.findViewById(R.id.common_content);
            LinearLayout deleteLayout = (LinearLayout) convertView.findViewById(R.id.Delete);
            final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            tv_common_terminology.setText(commonTerminoloy.getContent());
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CustomDialog customDialog = new CustomDialog(context, R.style.DialogTheme, "确定要删除该常用语?", "取消", "确定");
                    customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            customDialog.dismiss();
                            // Cancelling collapses every open row, including this one, and leaves
                            // the data unchanged.
                            closeAllItems();
                            swipeLayout.close();
                        }
                    });
                    customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                        @Override
                        public void onYesOnclick() {
                            // The entry is removed locally before the request is sent, so the
                            // success callback's saveCommMsg writes a list that already lacks it.
                            // This adapter's list is the activity's list, so both see the removal.
                            commonTerminoloyList.remove(commonTerminoloy);
                            removeCommonMsg(commonTerminoloy.getType(), commonTerminoloy.getId());
                            customDialog.dismiss();
                            closeAllItems();
                            notifyDataSetChanged();
                            swipeLayout.close();
                        }
                    });
                    customDialog.show();
                }
            });
        }

        /**
         * Replaces the adapter's list reference and redraws; callers that pass a different list
         * must keep the activity's field in step.
         */
        public void setData(List<CommonTerminoloy> commonTerminoloyList) {
            this.commonTerminoloyList = commonTerminoloyList;
            notifyDataSetChanged();
        }
    }
}
