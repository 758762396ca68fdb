package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.ui.event.BbsEvent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Users to pick from (e.g. the members of a group, to invite or to start a new group with): the
 * avatar, the name (the note when there is one), the signature and a check box. A tap on a row
 * adds the user to the selection or takes them out, and posts the whole selection as a
 * BbsEvent TYPE_SELECT. Users are matched by uid (GroupsAndFriends.equals), so users picked on an
 * earlier screen show as checked.
 */
public class UserAdapter extends BaseAdapter {

    private Context context;
    private List<GroupsAndFriends> users;
    private ArrayList<GroupsAndFriends> select;

    public UserAdapter(Context context, List<GroupsAndFriends> users, ArrayList<GroupsAndFriends> select) {
        this.context = context;
        this.users = users;
        this.select = select == null ? new ArrayList<GroupsAndFriends>() : select;
    }

    /**
     * Takes the selection the screen now holds (a TYPE_SELECT event may have replaced it) and
     * redraws the rows.
     */
    public void setSelect(ArrayList<GroupsAndFriends> select) {
        this.select = select == null ? new ArrayList<GroupsAndFriends>() : select;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.haoyou_item_lv, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.html = (TextView) convertView.findViewById(R.id.html);
            holder.icon = (ImageView) convertView.findViewById(R.id.group_image);
            holder.online = convertView.findViewById(R.id.onoffline);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.relativeLayout = convertView.findViewById(R.id.relativeLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupsAndFriends user = users.get(position);
        String note = user.getNote();
        String name = TextUtils.isEmpty(note) ? user.getName() : note;
        holder.name.setText(name == null ? "" : name);
        holder.html.setText(TextUtils.isEmpty(user.getSightml()) ? "" : user.getSightml());
        holder.online.setVisibility(View.INVISIBLE);
        holder.checkBox.setVisibility(View.VISIBLE);
        // the row takes the taps, the box only shows the state
        holder.checkBox.setClickable(false);
        holder.checkBox.setChecked(select.contains(user));
        setImage(user.getIcon(), holder.icon);

        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (select.contains(user)) {
                    select.remove(user);
                    holder.checkBox.setChecked(false);
                } else {
                    select.add(user);
                    holder.checkBox.setChecked(true);
                }
                BbsEvent bbsEvent = new BbsEvent(BbsEvent.Event.TYPE_SELECT);
                bbsEvent.setGroupsAndFriends(select);
                EventBus.getDefault().post(bbsEvent);
            }
        };
        convertView.setOnClickListener(toggle);
        holder.relativeLayout.setOnClickListener(toggle);
        return convertView;
    }

    /**
     * Loads the avatar center-cropped and draws it as a circle.
     */
    private void setImage(String url, final ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.head_pic);
            return;
        }
        Glide.with(context).load(url).asBitmap().centerCrop().placeholder(R.drawable.head_pic)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    class ViewHolder {
        TextView name;
        TextView html;
        ImageView icon;
        View online;
        CheckBox checkBox;
        View relativeLayout;
    }
}
