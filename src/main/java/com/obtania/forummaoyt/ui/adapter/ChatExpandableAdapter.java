/*
 * Feeds an ExpandableListView with string group headers and, under each header, rows built from
 * GroupsAndFriends entries kept in a parallel list of lists, so group i's rows are
 * childList.get(i). Each view call inflates a fresh layout and fills it from the entry at that
 * position: the name, a member count or rendered HTML, an online or offline icon outside group 0,
 * and an avatar loaded with Glide. The last row of group 0 is restyled as a centered orange label
 * instead of a contact row. The setters swap the backing lists, and the next view calls read the
 * new ones.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;

public class ChatExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Header texts; its size is the group count, and each index needs a matching inner list in
     * childList.
     */
    private ArrayList<String> groupList = new ArrayList<>();//组列表
    /**
     * Rows per group, indexed in step with groupList; getChildrenCount and getChildView read it
     * with no bounds check, so a missing inner list throws IndexOutOfBoundsException.
     */
    private ArrayList<ArrayList<GroupsAndFriends>> childList = new ArrayList<>();//子列表

    public ChatExpandableAdapter(Context context, ArrayList<String> groupList, ArrayList<ArrayList<GroupsAndFriends>> childList) {
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;

    }

    /**
     * Only the reference is replaced; nothing is copied or notified here, so the list shows new
     * rows when it next asks for views.
     */
    public void setChildList(ArrayList<ArrayList<GroupsAndFriends>> childList) {
        this.childList = childList;
    }

    public void setGroupList(ArrayList<String> groupList) {
        this.groupList = groupList;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // With no inner lists at all this returns the boxed Integer 0, not a GroupsAndFriends;
        // once lists exist, both positions are used unchecked.
        if (childList.size() != 0){
            return childList.get(groupPosition).get(childPosition);
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position alone is the ID; the combined-ID methods below defer to the base
        // class, which merges it with the group ID into one long, so rows at the same position in
        // different groups still differ.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        //得到LayoutInflater
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // A new view is inflated on every call and convertView is not reused, so every field set
        // below starts from the layout's own defaults.
        View view = layoutInflater.inflate(R.layout.item_expandable_group, parent, false);//要求加载组件布局
        GroupHolder groupHolder = new GroupHolder();
        //获取组件
        groupHolder.textView = view.findViewById(R.id.groupname);
        //只有一个组时不显示组名
        if (groupList != null && groupList.size() != 0){
            // With exactly one group the name is left unset, so the header shows whatever the
            // layout gives groupname; with two or more, e.g. ["Groups","Friends"], position 1
            // shows "Friends".
            if (groupList.size() == 1){

            }else {
                groupHolder.textView.setText(groupList.get(groupPosition));
            }
        }


        //获取组件
        groupHolder.num = view.findViewById(R.id.num);
        //获取箭头组件
        groupHolder.groupimage = view.findViewById(R.id.groupimage);
        //判断当前的组是否展开
        if (isExpanded) {
            // The arrow follows the expansion state the list passes in: arrowdddown when open,
            // arrowdd when closed.
            groupHolder.groupimage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrowdddown));
        } else {
            groupHolder.groupimage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrowdd));
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        //得到LayoutInflater
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // As with the header, a fresh row is inflated each time, so visibilities and images set
        // below never carry over from another row.
        View convertview = layoutInflater.inflate(R.layout.item_group_layout, parent, false);//要求加载组件布局
        ChildHolder childHolder = new ChildHolder();
        //获取组件
        childHolder.groupname = convertview.findViewById(R.id.groupname);
        childHolder.member = convertview.findViewById(R.id.member);
        childHolder.membernum = convertview.findViewById(R.id.membernum);
        childHolder.group_image = convertview.findViewById(R.id.group_image);
        childHolder.onoffline = convertview.findViewById(R.id.onoffline);
        childHolder.html = convertview.findViewById(R.id.html);
        childHolder.relativeLayout = convertview.findViewById(R.id.relativeLayout);
        //对组件赋值
        GroupsAndFriends c = childList.get(groupPosition).get(childPosition);

            // A null name becomes empty text.
            if (c.getName() != null) {
                childHolder.groupname.setText(c.getName());
            } else {
                childHolder.groupname.setText("");
            }

            // A null or empty member count hides the member label here; the next block can change
            // that visibility again.
            if (c.getMembernum() != null && !"".equals(c.getMembernum())) {
                childHolder.member.setVisibility(View.VISIBLE);
                childHolder.membernum.setText(c.getMembernum());
            } else {
                childHolder.member.setVisibility(View.GONE);
            }

        // HTML text takes precedence over the member count: when it is present, both member views
        // are hidden and the HTML is rendered; otherwise member follows the same non-empty test as
        // above, membernum is shown, and the HTML line is cleared.
        if (c.getSightml() != null){
            childHolder.member.setVisibility(View.GONE);
            childHolder.membernum.setVisibility(View.GONE);
            childHolder.html.setText(Html.fromHtml(c.getSightml()));
        }else {
            childHolder.member.setVisibility(c.getMembernum() != null && !"".equals(c.getMembernum()) ? View.VISIBLE : View.GONE);
            childHolder.membernum.setVisibility(View.VISIBLE);
            childHolder.html.setText("");
        }

        // Rows in group 0 never show a presence icon; rows in other groups show the online icon
        // only when present is exactly the string "1", and the offline icon for anything else,
        // null included.
        if (groupPosition == 0){
            childHolder.onoffline.setVisibility(View.GONE);
        }else {
            childHolder.onoffline.setVisibility(View.VISIBLE);
            //1在线，其他离线
            if ("1".equals(c.getPresent())){
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.onlineicon);
                childHolder.onoffline.setImageDrawable(icon);
            }else {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.offlineicon);
                childHolder.onoffline.setImageDrawable(icon);
            }
        }

        // The avatar is loaded through Glide with center crop, no disk cache and a placeholder
        // while loading; a null icon leaves the image view as inflated.
        if (c.getIcon() != null) {
            Glide.with(context)
                    .load(c.getIcon())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.imageloadicon)
                    .into(childHolder.group_image);

        }
        //第一组最后一条数据只显示居中的名称
        if (groupPosition == 0 && childPosition == childList.get(0).size()-1){
            // Only the last row of group 0 reaches here, e.g. with 4 rows in group 0,
            // childPosition 3; every view except the name is hidden.
            childHolder.member.setVisibility(View.GONE);
            childHolder.membernum.setVisibility(View.GONE);
            childHolder.group_image.setVisibility(View.GONE);
            childHolder.onoffline.setVisibility(View.GONE);
            childHolder.html.setVisibility(View.GONE);

            // The row height is fixed at 50dp, converted to pixels by Util.dp2px, and the width
            // fills the parent.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dp2px(context, 50));
            childHolder.relativeLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
             // The name fills the row inside 10dp side and 5dp top and bottom margins, and is then
             // centered in white on orange, which sets it apart from the contact rows above.
             layoutParams2.setMargins(Util.dp2px(context, 10),
                                      Util.dp2px(context, 5),
                                      Util.dp2px(context, 10),
                                      Util.dp2px(context, 5));
             childHolder.groupname.setLayoutParams(layoutParams2);

             childHolder.groupname.setGravity(Gravity.CENTER);
             childHolder.groupname.setBackgroundColor(ContextCompat.getColor(context,R.color.orange));
             childHolder.groupname.setTextColor(ContextCompat.getColor(context,R.color.white));
        }
        return convertview;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Registration does nothing: the observer is not kept, so later notify calls on this adapter
     * reach no observer.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    /**
     * This reports that not every item is enabled, while isChildSelectable returns true for every
     * row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // This reports non-empty whatever groupList holds.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return super.getCombinedChildId(groupId, childId);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return super.getCombinedGroupId(groupId);
    }

    /**
     * Holders are created per call and never stored as view tags; they only name the views during
     * setup.
     */
    class GroupHolder {
        private TextView textView;
        private TextView num;
        private ImageView groupimage;
    }

    class ChildHolder {
        private TextView groupname;
        private TextView member;
        private TextView membernum;
        private SimpleDraweeView group_image;
        private ImageView onoffline;
        private TextView html;
        private RelativeLayout relativeLayout;
    }

}
