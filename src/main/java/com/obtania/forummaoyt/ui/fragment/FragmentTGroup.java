/*
 * Loads the list of groups for the uid supplied by the host MemberDescActivity and shows it in a
 * ListView. onCreateView shows a loading dialog and queues one Volley request built by
 * initStringRequestGroup. The request's URL adds the cached EC_AUTH3 string and the ec_uid of the
 * cached User. Its listener dismisses the dialog, turns each element of data.list into a
 * GroupsAndFriends and hands the new list to listViewAdapter. The request carries a tag and is
 * cancelled when the fragment pauses or is hidden; showing the fragment again does not reload.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.adapter.ListViewAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTGroup extends Fragment implements IViews {
    private View view;

    private ListView listView;
    private ListViewAdapter listViewAdapter;
    private ArrayList<GroupsAndFriends> groupsAndFriendsArrayList;

    private ResponseMeg responseMeg;
    private ManagerToast managerToast;
    private ManagerLodingDialog managerLodingDialog;
    private MyStringObjectRequest stringRequest;
    /**
     * Taken from the host activity in onCreateView, after the views and data objects are set up.
     */
    private String uid;
    /**
     * Shown before the request is queued and dismissed by both the success and the error listener.
     */
    private Dialog dialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tgroup, container, false);

        initView();
        initDataObject();
        initData();

        dialog=managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // The cast requires the host activity to be MemberDescActivity.
        uid=((MemberDescActivity)getActivity()).getUid();

        // The request is queued last, so the dialog and uid are ready before any response can
        // arrive.
        stringRequest = initStringRequestGroup(uid);
        stringRequest.setTag("FRAGMENTTGROUPSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);

        return view;
    }

    @Override
    public void initView() {
        listView = view.findViewById(R.id.listview);
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(getActivity());
        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        groupsAndFriendsArrayList=new ArrayList<>();
        listView.setAdapter(listViewAdapter);
    }

    /**
     * Reads the cached EC_AUTH3 string and the cached User when the URL is built, so both must be
     * in the cache before this runs.
     */
    public MyStringObjectRequest initStringRequestGroup(String uids) {
        String url = "https://api.forum.example/index.php?r=UserInfo/userjoingroup&uid=" + uids + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // Dismissed before parsing, so the dialog closes even when the JSON is
                    // malformed.
                    dialog.dismiss();

                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }

                        // Result "1" means success; any other value shows the server's msg as a
                        // toast.
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                if (jsonObject1.has("list")) {
                                    JSONArray jsonArray = jsonObject1.getJSONArray("list");
                                    // Each successful response starts a new list, replacing the
                                    // groups shown before.
                                    groupsAndFriendsArrayList=new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Each element is turned back into a string and parsed
                                        // again as its own JSONObject.
                                        JSONObject jsonObject2=new JSONObject(jsonArray.get(i).toString());
                                        GroupsAndFriends groupsAndFriends=new GroupsAndFriends();

                                        // A missing key leaves that field of the GroupsAndFriends
                                        // unset.
                                        if(jsonObject2.has("fid")){
                                            groupsAndFriends.setFid(jsonObject2.getString("fid"));
                                        }
                                        if(jsonObject2.has("icon")){
                                            groupsAndFriends.setIcon(jsonObject2.getString("icon"));
                                        }
                                        if(jsonObject2.has("membernum")){
                                            groupsAndFriends.setMembernum(jsonObject2.getString("membernum"));
                                        }
                                        if(jsonObject2.has("name")){
                                            groupsAndFriends.setName(jsonObject2.getString("name"));
                                        }

                                        groupsAndFriendsArrayList.add(groupsAndFriends);
                                    }

                                    // The adapter receives the same list reference kept in the
                                    // field, then redraws in full.
                                    listViewAdapter.setList(groupsAndFriendsArrayList);
                                    listViewAdapter.notifyDataSetChanged();
                                }

                            }
                        } else {
                            managerToast.getCustomToast(responseMeg.getMsg()).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error the dialog closes, the error is logged and a fixed toast
                // appears; the list is left unchanged.
                dialog.dismiss();
                UtilLog.e("网络错误");
                managerToast.getCustomToast("网络错误").show();
            }
        });

        return myStringObjectRequest;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (stringRequest != null) {
            // Pausing cancels the request if it is still queued under this tag.
            HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTTGROUPSTRINGREQUEST");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding cancels; showing the fragment again starts no new request.
        if (hidden) {
            if (stringRequest != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTTGROUPSTRINGREQUEST");
            }
        }
    }
}
