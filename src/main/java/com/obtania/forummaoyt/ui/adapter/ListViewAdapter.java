/*
 * Lists groups the user can join, showing each group's icon, name and member count plus an add
 * button. getView recycles rows through a Holder kept in the view tag. A tap on an enabled button
 * goes to the AddGroups callback with the group's fid and name. initStringRequestAddGroup
 * separately builds a request that asks the server to add the current user to a group; it then
 * toasts the reply's msg or result, or a fixed network-error text.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ui.widget.RoundTransformation;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<GroupsAndFriends> list;
    /**
     * One ResponseMeg is reused by every reply to requests built by this adapter.
     */
    private ResponseMeg responseMeg;
    private AddGroups addGroups;

    /**
     * Swaps only the list reference; the view updates once notifyDataSetChanged is called.
     */
    public void setList(ArrayList<GroupsAndFriends> list) {
        this.list = list;
    }


    public ListViewAdapter(Context context, ArrayList<GroupsAndFriends> list, AddGroups addGroups) {
        this.context = context;
        this.list = list;
        responseMeg = new ResponseMeg();
        this.addGroups = addGroups;
    }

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
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A row is inflated and its views looked up only when no recycled view is given; otherwise
        // the Holder is taken back from the tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.goups_items, null, false);
            holder.sdv = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.groupnum = (TextView) convertView.findViewById(R.id.nums);
            holder.button = (Button) convertView.findViewById(R.id.add);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The icon string is parsed as a Uri and loaded by Glide with RoundTransformation(context,
        // 4); loading into the same recycled view replaces its earlier load.
        Glide.with(context).load(Uri.parse(list.get(position).getIcon())).transform(new BitmapTransformation[]{new RoundTransformation(context, 4)}).into(holder.sdv);
        holder.name.setText(list.get(position).getName());
        holder.groupnum.setText("群组成员：" + list.get(position).getMembernum());

        // A getIn of 0 enables the button and binds a new listener; any other value disables it. A
        // recycled row keeps its old listener in that case, but a disabled button delivers no
        // clicks.
        if (list.get(position).getIn() == 0) {
            holder.button.setEnabled(true);
            holder.button.setText("添加");
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is fixed when the listener is made; each rebind sets a new
                    // listener, so a recycled row reports its current item.
                    addGroups.add(list.get(position).getFid(), list.get(position).getName());
                }
            });
        } else {
            holder.button.setEnabled(false);
            holder.button.setText("已添加");
        }
        return convertView;
    }

    class Holder {
        private ImageView sdv;
        private TextView name;
        private TextView groupnum;
        private Button button;

    }

    public MyStringObjectRequest initStringRequestAddGroup(String fid) {

        // The URL carries fid plus the cached USER's ec_uid and the EC_AUTH3 value, both read from
        // the cache when the request is built. The request is only built and returned here;
        // nothing in this method sends it.
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userInfo/AddGroup&fid=" + fid + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        UtilLog.e(s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.has("result")) {
                                // responseMeg is shared across replies, so each reply sets its own
                                // msg, and the result is shown when no msg is given. A reply
                                // without result shows nothing.
                                responseMeg.setResult(jsonObject.getString("result"));
                                responseMeg.setMsg(jsonObject.optString("msg", jsonObject.getString("result")));
                                Toast.makeText(context, responseMeg.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        // Any failure reported to the error listener gives the same fixed
                        // network-error toast, without detail.
                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();


                    }
                });
        return myStringObjectRequest;
    }

    /**
     * Implemented by the host to act on a tap of an enabled add button.
     */
    public interface AddGroups {
        void add(String fid, String name);
    }


}
