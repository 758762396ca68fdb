/*
 * Shows friend groups (FenzuBean) with their members (GroupsAndFriends), where childrenData holds
 * one member list per group index. Group 0 is a fixed header view with no children, and later
 * groups show a name, an online/total count and an arrow rotated by expanded state. The type field
 * picks the child mode: 2 shows checkboxes tied to the shared selectList and posts a BbsEvent
 * through EventBus on each toggle, while 1 shows online status backgrounds. Avatars load through
 * Glide and are drawn as circular bitmaps.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.ui.widget.CustomExpandableListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class HaoYouExpandableAdapter extends BaseExpandableListAdapter{
    /**
     * Index-aligned with groupData. Entry 0 is never read for children, because group 0 reports no
     * children, but it must still exist so later indexes line up.
     */
    private ArrayList<ArrayList<GroupsAndFriends>> childrenData;
    public  ArrayList<FenzuBean> groupData;
    private LayoutInflater inflater;
    private CustomExpandableListView pilistView;
    private Context context;
    private boolean processFlag = true;
    /**
     * Only 1 and 2 change child rows; any other value leaves the status view and the checkbox at
     * their inflated visibility.
     */
    private int type;
    /**
     * Held by reference from the constructor or setSelectList: the click handler adds and removes
     * entries in place, and the same list object is handed to each posted event.
     */
    private ArrayList<GroupsAndFriends> selectList;



    public HaoYouExpandableAdapter(ArrayList<ArrayList<GroupsAndFriends>> childrenData, ArrayList<FenzuBean> groupData, Context context, CustomExpandableListView pilistView, int type
            , ArrayList<GroupsAndFriends> selectList){
        this.groupData = groupData;
        this.childrenData = childrenData;
        this.context = context;
        this.pilistView = pilistView;
        this.type = type;
        this.selectList = selectList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    class  ViewHolderC{
        TextView name;
        TextView html;
        CharAvatarView icon;
        View online;
        CheckBox checkBox;
        RelativeLayout relativeLayout;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderC holderC;
        // A view is inflated and its subviews cached only when no recycled view is offered;
        // recycled rows reuse their holder, and every field below is rewritten on each bind.
        if (convertView == null) {
            holderC = new ViewHolderC();
            View cView = LayoutInflater.from(context).inflate(R.layout.haoyou_item_lv, parent, false);
            holderC.name = cView.findViewById(R.id.name);
            holderC.html = cView.findViewById(R.id.html);
            holderC.icon = cView.findViewById(R.id.group_image);
            holderC.online = cView.findViewById(R.id.onoffline);
            holderC.checkBox = cView.findViewById(R.id.checkbox);
            holderC.relativeLayout = cView.findViewById(R.id.relativeLayout);
            cView.setTag(holderC);
            convertView = cView;
        }else{
            holderC = (ViewHolderC) convertView.getTag();
        }
        GroupsAndFriends groupsAndFriends = childrenData.get(groupPosition).get(childPosition);
        // A null or empty name becomes "" so a recycled row does not keep the previous member's
        // text; the sightml line below follows the same rule.
        if (!TextUtils.isEmpty(groupsAndFriends.getName())){
            holderC.name.setText(groupsAndFriends.getName());
        }else {
            holderC.name.setText("");
        }
        if (!TextUtils.isEmpty(groupsAndFriends.getSightml())){
            holderC.html.setText(groupsAndFriends.getSightml());
        }else {
            holderC.html.setText("");
        }
        if (2==type){
            holderC.online.setVisibility(View.INVISIBLE);
            holderC.checkBox.setVisibility(View.VISIBLE);
            // The checked state is rebuilt from selectList on every bind, using the equals of
            // GroupsAndFriends, since a recycled checkbox would otherwise keep the earlier row's
            // state.
            if (selectList.contains(groupsAndFriends)){
                holderC.checkBox.setChecked(true);
            }else {
                holderC.checkBox.setChecked(false);
            }
            // The listener is set again on each bind, replacing the older one, so a recycled row
            // acts on its current member.
            click(holderC.relativeLayout,holderC.checkBox,groupsAndFriends);
        }else if (1==type){
            holderC.online.setVisibility(View.VISIBLE);
            holderC.checkBox.setVisibility(View.GONE);
            // A null or empty present value shows the online background, "2" shows offline, and
            // any other value shows online.
            if (TextUtils.isEmpty(childrenData.get(groupPosition).get(childPosition).getPresent())){
                holderC.online.setBackgroundResource(R.drawable.status_online);
            }else {
                if ("2".equals(childrenData.get(groupPosition).get(childPosition).getPresent())){
                    holderC.online.setBackgroundResource(R.drawable.status_offline);
                }else{
                    holderC.online.setBackgroundResource(R.drawable.status_online);
                }
            }
        }
        setImage(context,childrenData.get(groupPosition).get(childPosition).getIcon(), holderC.icon);

        return convertView;
    }

    /**
     * Toggles by the checkbox's current state rather than by the list. Unchecking removes the
     * member, and checking adds it only if it is absent, so the list holds no duplicates. Then a
     * TYPE_SELECT event carrying selectList is posted. For example, tapping an unchecked row with
     * an empty list leaves size 1, and tapping it again leaves 0.
     */
    private  void  click(RelativeLayout relativeLayout,CheckBox checkBox,GroupsAndFriends groupsAndFriends){
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBox.isChecked()){
                    checkBox.setChecked(false);
                    selectList.remove(groupsAndFriends);
                }else{
                    if (!selectList.contains(groupsAndFriends)){
                        selectList.add(groupsAndFriends);
                    }
                    checkBox.setChecked(true);
                }
                Log.e("MoGuLogger",selectList.size()+"  qq");
                BbsEvent bbsEvent = new BbsEvent(BbsEvent.Event.TYPE_SELECT);
                bbsEvent.setGroupsAndFriends(selectList);
                EventBus.getDefault().post(bbsEvent);
            }
        });
    }

    /**
     * asBitmap makes Glide hand a Bitmap to the target after centerCrop; overriding setResource
     * wraps it in a RoundedBitmapDrawable set to circular before it goes into the view.
     */
    private void setImage(Context context, String url, ImageView imageView){
        Glide.with(context)
                .load(url)
                .asBitmap()
                .centerCrop()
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

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 is the header row, so it never has children even if childrenData[0] holds
        // entries.
        if (0==groupPosition){
            return 0;
        }
        return childrenData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    private synchronized void setProcessFlag(){
        processFlag = false;
    }

    private class  ViewHolderG{
        TextView gname;
        TextView onlinenum;
        ImageView xz;
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The header is inflated fresh each time and tagged with Integer 1 instead of a holder,
        // and that tag is how the instanceof check below tells it apart when the list offers it
        // back as convertView.
        if(0==groupPosition){
            View headView = inflater.inflate(R.layout.friend_head, null);
            headView.setTag((Integer) 1);
            return headView;
        }else{
            ViewHolderG holderG;
            // A recycled view is reused only if its tag is a ViewHolderG; the header view fails
            // this check and causes a new group layout to be inflated.
            if (convertView != null && convertView.getTag() instanceof ViewHolderG) {
                // 从ViewHolder获取缓存
                holderG = (ViewHolderG) convertView.getTag();
            } else {
                holderG = new ViewHolderG();
                View groupView = LayoutInflater.from(context).inflate(R.layout.haoyou_zu_item, null);
                holderG.gname = (TextView) groupView.findViewById(R.id.name);
                holderG.onlinenum=groupView.findViewById(R.id.num);
                holderG.xz = groupView.findViewById(R.id.xpy);
                groupView.setTag(holderG);
                convertView=groupView;
            }
            FenzuBean fenzuBean = groupData.get(groupPosition);
            holderG.gname.setText(fenzuBean.getName());
            // For example, onlinecount 3 and count 10 show "3/10".
            holderG.onlinenum.setText(fenzuBean.getOnlinecount()+"/"+fenzuBean.getCount());
            // The rotation is set in both states because group views are reused; it is 90 degrees
            // when expanded and 0 when collapsed.
            if (isExpanded){
                holderG.xz.setRotation(90);
            }else{
                holderG.xz.setRotation(0);
            }

        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids here are plain positions, so the list is told they may change when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class TimeThread extends Thread{
        @Override
        public void run() {
            try {
                sleep(1000);
                processFlag = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public ArrayList<GroupsAndFriends> getSelectList() {
        return selectList;
    }

    /**
     * Replaces the list that the click handler writes into; each row picks up the new list at its
     * next bind.
     */
    public void setSelectList(ArrayList<GroupsAndFriends> selectList) {
        this.selectList = selectList;
    }
}
