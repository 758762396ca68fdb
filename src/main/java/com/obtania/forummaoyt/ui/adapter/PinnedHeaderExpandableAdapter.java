/*
 * Drives a two-level expandable list. The first group row is a fixed header with two tappable
 * entries and a count badge. Every later group row shows a name, an online/total count and an
 * expand arrow above its friend rows. groupData and childrenData are read by the same group
 * position. Header taps are throttled through processFlag: a tap clears it and a TimeThread sets
 * it back after one second, so further taps in that window do nothing. Two builders return Volley
 * requests: one parses the joined-group list, and the other, queued from the header, opens
 * NewFsActivity when the server answers with success.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.NewFsActivity;
import com.obtania.forummaoyt.ui.activity.QueryActivity;
import com.obtania.forummaoyt.ui.widget.PinnedHeaderExpandableListView;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups come from groupData and children from childrenData. Both lists are kept by reference, so
 * the caller's lists are what the adapter reads.
 */
public class PinnedHeaderExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Entry 0 stands for the header row, and only its count is used, as the badge number. Entries
     * from index 1 are real groups.
     */
    public ArrayList<FenzuBean> groupData;
    /**
     * Outer index matches groupData. Each group position from 1 up needs an inner list here,
     * because getChildrenCount reads it.
     */
    private ArrayList<ArrayList<GroupsAndFriends>> childrenData;
    private Context context;
    private PinnedHeaderExpandableListView pilistView;
    private LayoutInflater inflater;
    /**
     * Shared between the UI thread, which clears it on a header tap, and TimeThread, which sets it
     * again. It is volatile so the reset made on the other thread is seen by the next click.
     */
    private volatile boolean processFlag = true;
    public PinnedHeaderExpandableAdapter(ArrayList<ArrayList<GroupsAndFriends>> childrenData,
                                             ArrayList<FenzuBean> groupData, Context context,
                                             PinnedHeaderExpandableListView pilistView) {
        this.groupData = groupData;
        this.childrenData=childrenData;
        this.context = context;
        this.pilistView = pilistView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return groupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The header row never has children, so childrenData at index 0 is never counted.
        if(groupPosition==0)
        {
            return 0;
        }else {
            return childrenData.get(groupPosition).size();
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
            return childrenData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child returns id 0. hasStableIds is false, so the list does not rely on
        // these ids.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
    /**
     * Only clears the flag. Setting it back to true is left to TimeThread after its one-second
     * sleep.
     */
    private synchronized void setProcessFlag()
    {
        processFlag=false;
    }
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Position 0 is always rendered as the header.
        if(groupPosition==0)
        {
            // Inflated fresh on every call and convertView is ignored, so settings such as the
            // smaller badge text size never carry over to another binding.
            View view=inflater.inflate(R.layout.fragment_friend_head,null);
            RelativeLayout queryfriend=(RelativeLayout)view.findViewById(R.id.queryfriend);
            queryfriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap only acts while the flag is true. It then clears the flag before
                    // starting the activity, so repeated taps inside one second start nothing
                    // more.
                    if(processFlag)
                    {
                        setProcessFlag();
                        Intent intent = new Intent(context, QueryActivity .class);
                        // The "FRIEND" extra is passed to QueryActivity under the key "flag".
                        intent.putExtra("flag","FRIEND");
                        context.startActivity(intent);
                        // Starts the one-second timer that re-enables both header entries.
                        new TimeThread().start();
                    }

                }
            });
            RelativeLayout renewfs=(RelativeLayout)view.findViewById(R.id.renewfs);
            renewfs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(processFlag)
                    {
                        setProcessFlag();
                        // Builds the request and queues it at once. Its response handler, not this
                        // click, opens NewFsActivity.
                        MyStringObjectRequest request = initStringRequestfsre();
                        HelperVolley.getInstance().getRequestQueue().add(request);
                        new TimeThread().start();
                    }

                }
            });
            TextView fsrenum=(TextView)view.findViewById(R.id.fsrenum) ;
            // Reads the count of group entry 0, which is kept only for this badge.
            int count=groupData.get(0).getCount();

            if(count>0)
            {
                fsrenum.setVisibility(View.VISIBLE);
                // Worked cases: a count of 150 shows "99+" at size 8, a count of 7 shows "7", and
                // a count of 0 or less hides the badge.
                if(count>99)
                {
                    fsrenum.setText("99+");
                    fsrenum.setTextSize(8);
                }else {
                    fsrenum.setText(count+"");
                }
            }else {
                fsrenum.setVisibility(View.GONE);
            }


            // The header is tagged with an Integer, not a ViewHolderG. The instanceof check below
            // therefore never reuses a header as a group row.
            view.setTag(1);
            return view;
        }else {
            ViewHolderG holder;
            // Reuses convertView only when it carries a group holder. Any other view, such as the
            // header, gets a freshly inflated row.
            if (convertView != null && convertView.getTag() instanceof ViewHolderG) {
                holder = (ViewHolderG) convertView.getTag();
            } else {
                holder = new ViewHolderG();
                View view = LayoutInflater.from(context).inflate(R.layout.layout_goupview, null);
                holder.gname = (TextView) view.findViewById(R.id.name);
                holder.onlinenum = (TextView) view.findViewById(R.id.num);
                holder.xz = (ImageView) view.findViewById(R.id.xpy);
                view.setTag(holder);
                convertView = view;
            }

            FenzuBean name = groupData.get(groupPosition);
            holder.gname.setText(name.getName());
            // Shows online count over total count, for example 3 online of 10 gives "3/10".
            holder.onlinenum.setText(name.getOnlinecount()+"/"+name.getCount());
            // The arrow is rotated 90 degrees while the group is open and 0 while it is closed.
            // Both cases are set because recycled rows keep the last rotation.
            if (isExpanded) {
                holder.xz.setRotation(90);
            } else {
                holder.xz.setRotation(0);
            }

            return convertView;
        }


    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ViewHolderC {
        TextView name;
        TextView html;
        SimpleDraweeView icon;
        ImageView online;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
         // Child rows always use item_friends_layout, so any recycled convertView already holds a
         // ViewHolderC tag.
         if(convertView==null)
         {
             ViewHolderC holderC=new ViewHolderC();
             convertView=LayoutInflater.from(context).inflate(R.layout.item_friends_layout,parent,false);
             holderC.name=(TextView)convertView.findViewById(R.id.name);
             holderC.html=(TextView)convertView.findViewById(R.id.html);
             holderC.icon=(SimpleDraweeView) convertView.findViewById(R.id.group_image);
             holderC.online=(ImageView)convertView.findViewById(R.id.onoffline);
             convertView.setTag(holderC);
         }
         ViewHolderC holder=(ViewHolderC)convertView.getTag();
         if(!TextUtils.isEmpty(childrenData.get(groupPosition).get(childPosition).getName())){
             holder.name.setText(childrenData.get(groupPosition).get(childPosition).getName());
         } else{
             holder.name.setText("");
         }
         holder.html.setText(childrenData.get(groupPosition).get(childPosition).getSightml());
        // Only a present value of exactly "2" shows the offline icon. Empty, null or any other
        // value shows the online icon.
        if(!TextUtils.isEmpty(childrenData.get(groupPosition).get(childPosition).getPresent())
                &&"2".equals(childrenData.get(groupPosition).get(childPosition).getPresent()))
        {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.offlineicon);
            holder.online.setImageDrawable(drawable);
        }else {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.onlineicon);
            holder.online.setImageDrawable(drawable);
        }
         // Loads through the application context with no disk cache, and shows imageloadicon both
         // while loading and on failure.
         Glide.with(LocalApplication.appContext).load(childrenData.get(groupPosition).get(childPosition).getIcon())
                 .centerCrop()
                 .thumbnail(0.5f)
                 .diskCacheStrategy(DiskCacheStrategy.NONE)
                 .placeholder(R.drawable.imageloadicon)
                 .error(R.drawable.imageloadicon)
                 .dontAnimate()
                 .into(holder.icon);
        return convertView;
    }


    private class ViewHolderG {
        TextView gname;
        TextView onlinenum;
        ImageView xz;
    }

    /**
     * Builds a GET request for the user's joined groups but does not queue it; the caller must add
     * it to a request queue. The uid and ec_uid parameters both take the same cached user's
     * ec_uid.
     */
    public MyStringObjectRequest initStringRequestGroup() {
        StringBuilder url=new StringBuilder();
        url.append("https://api.forum.example/index.php?");
        url.append("r=UserInfo/userjoingroup");
        url.append("&flag=1");
        // Expects the cache to hold a User object under "USER" and a string under "EC_AUTH3" when
        // this runs.
        url.append("&uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        url.append("&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3"));
        url.append("&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest jsonObjectRequest = new MyStringObjectRequest(url.toString(), new Response.Listener<String>() {
            @Override

            public void onResponse(String response) {
                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    // A body without "result" is ignored entirely, with no message shown.
                    if (jsonObject.has("result")) {
                        ResponseMeg msg = new ResponseMeg();
                        msg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            msg.setMsg(jsonObject.getString("msg"));
                        }
                        // Only a result of "1" is read further. Any other value ends processing
                        // silently.
                        if ("1".equals(msg.getResult())) {
                            //*成功*//
                            if(jsonObject.has("data")){
                                JSONObject jo= jsonObject.getJSONObject("data");
                                // The groups sit under data.list, an array of objects.
                                if(jo.has("list")){
                                    JSONArray ja=jo.getJSONArray("list");
                                    ArrayList<GroupsAndFriends> list=new ArrayList<GroupsAndFriends>();
                                    for(int i=0;i<ja.length();i++){
                                        JSONObject job = new JSONObject(ja.get(i).toString());
                                        GroupsAndFriends g=new GroupsAndFriends();
                                        // Keys missing from an entry leave that field unset on the
                                        // GroupsAndFriends object. The entry is still added.
                                        if(job.has("fid")){
                                            g.setFid(job.getString("fid"));
                                        }
                                        if(job.has("name")){
                                            g.setName(job.getString("name"));
                                        }
                                        if(job.has("icon")){
                                            g.setIcon(job.getString("icon"));
                                        }
                                        if(job.has("membernum")){
                                            g.setMembernum(job.getString("membernum"));
                                        }
                                        list.add(g);

                                    }

                                }


                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged. Entries parsed before the failure are kept no
                    // further.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override

            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout or an error status, shows a short toast.
                Toast.makeText(context, "网络出问题啦。", Toast.LENGTH_SHORT).show();
            }
        });
        // Returned unqueued. Nothing here adds it to a queue.
        return jsonObjectRequest;
    }

    /**
     * Builds the request queued by the header's second entry. It sends only the auth string and
     * ec_uid from the cache.
     */
    public MyStringObjectRequest initStringRequestfsre() {
        StringBuilder url=new StringBuilder();
        url.append("https://api.forum.example/index.php?");
        url.append("r=userProfile/dealfriendlist");
        url.append("&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3"));
        url.append("&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest jsonObjectRequest = new MyStringObjectRequest(url.toString(), new Response.Listener<String>() {
            @Override

            public void onResponse(String response) {
                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        ResponseMeg msg = new ResponseMeg();
                        msg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            msg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(msg.getResult())) {
                            //*成功*//
                            if(jsonObject.has("data")){
                                // Unlike the group request, data here is the array itself rather
                                // than an object holding a list.
                                JSONArray ja=jsonObject.getJSONArray("data");
                               ArrayList<GroupsAndFriends> list=new ArrayList<GroupsAndFriends>();
                                for(int i=0;i<ja.length();i++){
                                    GroupsAndFriends bean=new GroupsAndFriends();
                                    JSONObject jo= ja.getJSONObject(i);
                                    // Server keys map to differently named fields: fusername goes
                                    // to name, note to sightml, and group_name to groupname.
                                    if(jo.has("fuid")){
                                        bean.setFuid(jo.getString("fuid"));
                                    }
                                    if(jo.has("fusername")){
                                        bean.setName(jo.getString("fusername"));
                                    }
                                    if(jo.has("note")){
                                        bean.setSightml(jo.getString("note"));
                                    }
                                    if(jo.has("icon")){
                                        bean.setIcon(jo.getString("icon"));
                                    }
                                    if(jo.has("type")){
                                        bean.setType(jo.getString("type"));
                                    }
                                    if(jo.has("group_name")){
                                        bean.setGroupname(jo.getString("group_name"));
                                    }
                                    if(jo.has("fid")){
                                        bean.setFid(jo.getString("fid"));
                                    }
                                    list.add(bean);
                                }

                                // Starts only after the whole array parsed. A JSONException in any
                                // entry skips the activity, and so does a body without "data".
                                Intent intent = new Intent(context, NewFsActivity.class);
                                context.startActivity(intent);

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override

            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "网络出问题啦！", Toast.LENGTH_SHORT).show();
            }
        });
        return jsonObjectRequest;
    }

    /**
     * Waits one second off the UI thread and then re-enables the header taps.
     */
    private class TimeThread extends Thread {
        @Override
        public void run() {
            try {
                // The one-second window is the length of the throttle. For example, a tap at 0.4 s
                // after the first tap is ignored, and a tap at 1.2 s is handled.
                Thread.sleep(1000L);
                processFlag=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
