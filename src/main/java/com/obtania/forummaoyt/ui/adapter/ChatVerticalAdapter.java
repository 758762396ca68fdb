package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ChatBean;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatVerticalAdapter extends RecyclerView.Adapter<ChatVerticalAdapter.VerticalViewHolder> {
    private ArrayList<ChatBean> mDatas;
    private Context context;
    private OnItemClickLitener mOnItemClickLitener;
    private MyStringObjectRequest stringRequest;

    public void setmDatas(ArrayList<ChatBean> mDatas) {
        this.mDatas = mDatas;
    }

    class VerticalViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView sdv;
        private TextView sendername;
        private TextView sendertime;
        private TextView newcount;
        private TextView message;
        private RelativeLayout totalnum;

        public VerticalViewHolder(View itemView) {
            super(itemView);
            sdv = itemView.findViewById(R.id.forum_v_image);
            sendername = itemView.findViewById(R.id.sendername);
            sendertime = itemView.findViewById(R.id.sendertime);
            message = itemView.findViewById(R.id.message);
            newcount = itemView.findViewById(R.id.newcount);
            totalnum = itemView.findViewById(R.id.totalnum);
        }
    }

    //define interface
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    //构造方法
    public ChatVerticalAdapter(Context context, ArrayList<ChatBean> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public VerticalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //找到item,传给viewholder
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_layout, parent, false);
        return new VerticalViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final VerticalViewHolder holder, int position) {
        holder.setIsRecyclable(false);
        holder.message.setText(mDatas.get(position).getMessage());
        holder.sendertime.setText(mDatas.get(position).getSendertime());
        holder.sendername.setText(mDatas.get(position).getSendername());

        if (Integer.valueOf(mDatas.get(position).getUnreadmessagenum()) != 0) {
            holder.totalnum.setVisibility(View.VISIBLE);
            if (Integer.valueOf(mDatas.get(position).getUnreadmessagenum()) < 99) {
                holder.newcount.setText(mDatas.get(position).getUnreadmessagenum());
            } else {
                holder.newcount.setText("99+");
            }
        } else {
            holder.totalnum.setVisibility(View.GONE);
        }
        String username = mDatas.get(position).getSendername();
        if (username != null) {
            //获取头像地址
            String usericon = "";

            if (LocalApplication.cache.getAsString(username) != null && !"".equals(LocalApplication.cache.getAsString(username))) {
                usericon = LocalApplication.cache.getAsString(username);
            }

            if (usericon != null && !"".equals(usericon)) {
                Glide.with(context).load(usericon).centerCrop().placeholder(R.drawable.imageloadicon).into(holder.sdv);
            } else {
                stringRequest = initSearchMembers(username, holder.sdv);
                stringRequest.setTag("FRAGMENTCHATSTRINGREQUEST");
                HelperVolley.getInstance().getRequestQueue().add(stringRequest);
            }
        }

        if (mOnItemClickLitener != null) {
            //点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView, pos);
                }
            });
            // 长按点击事件
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    return false;
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public MyStringObjectRequest getStringRequest() {
        return stringRequest;
    }

    //向服务器请求头像
    public MyStringObjectRequest initSearchMembers(final String name, final SimpleDraweeView sdview) {
        String url = "https://api.bbs.forum.example/index.php?r=userInfo/getMemberIcon&username=" + URLEncoder.encode(name)
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject rootObject = new JSONObject(response);
                            if (rootObject.has("result") && "1".equals(rootObject.getString("result"))) {
                                if (rootObject.has("data")) {
                                    JSONObject dataObject = rootObject.getJSONObject("data");
                                    if (dataObject.has("icon")) {
                                        String urlIcon = dataObject.getString("icon");
                                        Glide.with(context).load(urlIcon).centerCrop().placeholder(R.drawable.imageloadicon).into(sdview);
                                        LocalApplication.cache.put(name, urlIcon);
                                        ChatVerticalAdapter.this.notifyDataSetChanged();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        UtilLog.e("网络错误");
                    }
                }
        );
        return stringRequest;
    }
}
