/*
 * Supplies an ExpandableListView with string group headers and, under each header, rows of
 * ForumGroups entries. childList holds one inner list per group index, so a row at (group, child)
 * is read as childList[group][child]. Every call to getGroupView and getChildView inflates a new
 * layout and never uses convertView, and the holders are filled but never stored as tags. Child
 * rows load the entry's icon through Glide and show its name and today-post count. The two setters
 * only swap list references and do not refresh the list themselves.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumGroups;

import java.util.ArrayList;

public class ExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<String> groupList = new ArrayList<>();
    /**
     * Must stay index-aligned with groupList, because getChildrenCount and getChild index it by
     * group position; for example three group names need three inner lists, or getChildrenCount(2)
     * throws IndexOutOfBoundsException.
     */
    private ArrayList<ArrayList<ForumGroups>>  childList = new ArrayList<>();

    public ExpandableAdapter(Context context, ArrayList<String> groupList, ArrayList<ArrayList<ForumGroups>> childList){
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;
    }

    public void setChildList(ArrayList<ArrayList<ForumGroups>>  childList){
        this.childList = childList;
    }

    public void  setGroupList(ArrayList<String> groupList){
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
        return childList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are simply positions, so group 2 always gets id 2.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions inside their own group, so the first child of every group gets
        // id 0; getCombinedChildId mixes in the group id to tell them apart.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    class  GroupHolder{
        private TextView textView;
        private ImageView groupimage;
        private View xian;
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflating against parent with attachToRoot false gives the row layout params from the
        // list while leaving the list to attach the view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_expandable_group, parent, false);
        GroupHolder groupHolder = new GroupHolder();
        groupHolder.textView = v.findViewById(R.id.groupname);

        groupHolder.textView.setText(groupList.get(groupPosition));
        groupHolder.groupimage=v.findViewById(R.id.groupimage);
        // The group image is hidden for every group this adapter draws.
        groupHolder.groupimage.setVisibility(View.GONE);
        groupHolder.xian=v.findViewById(R.id.xian);
        // The view with id xian is hidden only for the first group and shown for every later one,
        // so only the top header lacks it.
        if (groupPosition==0){
            groupHolder.xian.setVisibility(View.GONE);
        }else{
            groupHolder.xian.setVisibility(View.VISIBLE);
        }
        // 将自定义视图返回给ListView控件
        return v;

    }
    class  ChildHolder{
       private SimpleDraweeView sdv;
       private TextView v_r_text;
        private TextView newcount;
    }
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        // 同样的，利用布局填充器
        // 将一个表示子项的XML布局文件转成一个View视图

        View cView = LayoutInflater.from(context).inflate(R.layout.item_expandable_child, parent, false);
        // 得到布局中的各个子控件
        ChildHolder childHolder = new ChildHolder();
        // Each of the three reads below goes back to childList[group][child], so all of them bind
        // the same entry.
        childHolder.sdv = cView.findViewById(R.id.forum_v_image);
        childHolder.v_r_text = cView.findViewById(R.id.v_r_text);
        childHolder.newcount=cView.findViewById(R.id.newcount);
        // The icon string is parsed into a Uri, and fitCenter scales the loaded image to fit
        // inside the view without cropping.
        Glide
                .with(context)
                .load(Uri.parse(childList.get(groupPosition).get(childPosition).getIcon()))
                .fitCenter()
                .dontAnimate()//去除动画
                .into(childHolder.sdv);
        childHolder. v_r_text.setText(childList.get(groupPosition).get(childPosition).getName());
        childHolder.newcount.setText(childList.get(groupPosition).get(childPosition).getTodayposts());
        return cView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is reported selectable, so taps on children reach the list's child click
        // handling.
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Defers to the base class, which packs the group id and child id into one long.
        return super.getCombinedChildId(groupId, childId);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // Defers to the base class, which marks the group id so it cannot collide with a combined
        // child id.
        return super.getCombinedGroupId(groupId);
    }
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reports the adapter as non-empty whatever the size of groupList, so an empty view set on
        // the list is not shown for this adapter.
        return false;
    }
}
