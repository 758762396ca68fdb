/*
 * Feeds an ExpandableListView with string headers and, under each header, Block rows kept in a
 * parallel list of lists, so group i shows childList.get(i). Every header and row is freshly
 * inflated, using the stored context or, when that is null, LocalApplication.appContext. A row
 * shows the trimmed title, name, author, views and replies of its Block. The setters swap the
 * backing lists, and the next view request reads the new ones.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Block;

import java.util.ArrayList;

public class EaListViewAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<String> groupList = new ArrayList<>();//组列表
    /**
     * Needs an inner list for every index of groupList; counts and rows are read with no bounds
     * check.
     */
    private ArrayList<ArrayList<Block>> childList = new ArrayList<>();//子列表
    public EaListViewAdapter(Context context, ArrayList<String> groupList, ArrayList<ArrayList<Block>> childList) {
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;
    }

    /**
     * Only the reference is replaced, with no copy and no notification.
     */
    public void setChildList(ArrayList<ArrayList<Block>> childList) {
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
        // There is no empty check here; positions outside the lists throw
        // IndexOutOfBoundsException.
        return childList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position alone is the ID; the base class combines it with the group ID, so
        // equal positions in different groups still get distinct combined IDs.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        //得到LayoutInflater
        LayoutInflater layoutInflater = null;
        View view = null;
        // A null context falls back to the application context so inflation still works;
        // convertView is never reused, so each header starts from the layout defaults.
        if (context != null){
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.expandable_group_item, parent, false);//要求加载组件布局
        }else {
            layoutInflater = LayoutInflater.from(LocalApplication.appContext);
            view = layoutInflater.inflate(R.layout.expandable_group_item, parent, false);//要求加载组件布局
        }
        GroupHolder groupHolder = new GroupHolder();
        //获取组件
        groupHolder.textView = view.findViewById(R.id.groupname);
        // Every header shows its text, even when there is only one group.
        groupHolder.textView.setText(groupList.get(groupPosition));

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View convertview = null;
        //得到LayoutInflater
        LayoutInflater layoutInflater =null;
        // The row uses the same null-context fallback as the header, inflating
        // expandable_child_item fresh on each call.
        if (context != null){
            layoutInflater = LayoutInflater.from( context );
            convertview = layoutInflater.inflate( R.layout.expandable_child_item , parent, false );//要求加载组件布局
        }else {
            layoutInflater = LayoutInflater.from( LocalApplication.appContext );

            convertview = layoutInflater.inflate( R.layout.expandable_child_item , parent, false );//要求加载组件布局
        }

        ChildHolder childHolder = new ChildHolder();

        //获取组件
        childHolder.v_r_text = convertview.findViewById(R.id.v_r_text);
        childHolder.blockname_tv = convertview.findViewById(R.id.block_name_tv);
        childHolder.author_tv = convertview.findViewById(R.id.author_tv);
        childHolder.views_tv = convertview.findViewById(R.id.views_tv);
        childHolder.replies_tv = convertview.findViewById(R.id.replies_tv);
        //对组件赋值
        Block b = childList.get(groupPosition).get(childPosition);
        // The title is trimmed, so it must be non-null; the other fields go straight to setText.
        childHolder.v_r_text.setText(b.getTitle().trim());
        childHolder.blockname_tv.setText(b.getName());
        childHolder.author_tv.setText(b.getAuthor());
        childHolder.views_tv.setText(b.getViews());
        childHolder.replies_tv.setText(b.getReplies());
        return convertview;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The observer is not kept, so notify calls on this adapter reach no observer.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public boolean areAllItemsEnabled() {
        // This reports that not all items are enabled, although isChildSelectable returns true for
        // every child.
        return false;
    }

    @Override
    public boolean isEmpty() {
        // This reports non-empty regardless of how many groups or rows exist.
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

    private class GroupHolder {
        private TextView textView;
    }

    /**
     * Created fresh per call and never stored, the holder only groups the row's views while they
     * are filled.
     */
    private class ChildHolder {
        private TextView v_r_text;
        private TextView blockname_tv;
        private TextView author_tv;
        private TextView views_tv;
        private TextView replies_tv;

    }

}
