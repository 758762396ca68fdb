/*
 * Binds GroupChat rows, each showing a circular icon and a name, with the right-hand area set by
 * type: 2 shows an arrow, 1 shows a checkbox, and 3 hides the area. In type 1, selectList is the
 * shared selection state. Each bind reads the checkbox from it, each row tap adds or removes that
 * row's group, and every tap posts a BbsEvent holding the same list through EventBus.
 * setSelectList swaps the list and redraws, so the checks follow the new selection.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ui.event.BbsEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class QunZuAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<GroupChat> list;
    /**
     * Held by reference: taps change the caller's list directly, and getSelectList hands back this
     * same list.
     */
    private ArrayList<GroupChat> selectList;
    /**
     * Chooses the row mode in getView. Values other than 1, 2 and 3 change no visibility in the
     * right-hand area.
     */
    private int type;
    public QunZuAdapter(Context context,ArrayList<GroupChat> list,ArrayList<GroupChat> selectList,int type){
        this.context=context;
        this.list=list;
        this.selectList=selectList;
        this.type=type;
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

        if(convertView==null){

            convertView=View.inflate(context, R.layout.qunzu_item_lv,null);
            // Each inflated row gets its holder once. Later binds of the recycled view reuse the
            // views it found.
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder= (ViewHolder) convertView.getTag();

        GroupChat qunzu=list.get(position);
        if(type==2){
            holder.rightlayout.setVisibility(View.VISIBLE);
            holder.rightimage.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }else if(type==1){//多选
            holder.rightlayout.setVisibility(View.VISIBLE);
            holder.rightimage.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // Recomputed on every bind because a recycled row would otherwise keep the previous
            // row's check state.
            holder.checkBox.setChecked(selectList.contains(qunzu));
            // Rebound on every bind so the listener's captured GroupChat is the one now shown in
            // this row.
            click(holder.itemlayout,holder.checkBox,qunzu);
            // Hides the divider only under the last row. With 5 rows, only position 4 hides it.
            if(position==list.size()-1){
                holder.line.setVisibility(View.INVISIBLE);
            }else{
                holder.line.setVisibility(View.VISIBLE);
            }
        }else if(type==3){

            // INVISIBLE, not GONE, so the area still takes its space and row widths stay the same
            // as in the other modes.
            holder.rightlayout.setVisibility(View.INVISIBLE);

        }

        setImage(context,qunzu.getIcon(),holder.image);
        holder.name.setText(qunzu.getName());


        return convertView;
    }
    /**
     * The listener is attached to the whole row, so a tap anywhere on it toggles the checkbox.
     */
    private void click(final RelativeLayout relativeLayout, final CheckBox checkBox, final GroupChat groupChat){

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows the checkbox's current visible state, which getView last set
                // from selectList.
                if(checkBox.isChecked()){
                    checkBox.setChecked(false);
                    selectList.remove(groupChat);
                }else{
                    // The contains check keeps a group from being added twice if it is already
                    // selected.
                    if(!selectList.contains(groupChat)){
                        selectList.add(groupChat);
                    }
                    checkBox.setChecked(true);

                }
                BbsEvent bbsEvent=new BbsEvent(BbsEvent.Event.TYPE_SELECT_GROUP);
                // The event carries the live list itself, so subscribers see any later changes to
                // it too.
                bbsEvent.setGroupChats(selectList);
                EventBus.getDefault().post(bbsEvent);
            }
        });
    }
    public class ViewHolder{
        public final ImageView image;
        public final TextView name;
        public final LinearLayout rightlayout;
        public final ImageView rightimage;
        public final CheckBox checkBox;
        public final RelativeLayout itemlayout;
        private final View line;
        public final View root;

        /**
         * Looks up each child view once. The line field stays private and is read only inside this
         * adapter.
         */
        public ViewHolder(View root){

            image = (ImageView) root.findViewById(R.id.image);
            name = (TextView) root.findViewById(R.id.name);
            rightlayout = (LinearLayout) root.findViewById(R.id.right_layout);
            rightimage = (ImageView) root.findViewById(R.id.arror_iv);
            checkBox= (CheckBox) root.findViewById(R.id.checkbox);
            itemlayout= (RelativeLayout) root.findViewById(R.id.item_layout);
            line=root.findViewById(R.id.line);

            this.root=root;
        }
    }


    /**
     * Loads the image as a bitmap, center-cropped, and then replaces it with a drawable clipped to
     * a circle.
     */
    private void setImage(final Context context, String url, final ImageView imageview) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(imageview) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Built from the loaded bitmap and the context's resources, then made
                        // circular before being set on the view.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageview.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public List<GroupChat>  getSelectList(){
        return selectList;
    }

    /**
     * Replaces the selection and calls notifyDataSetChanged, so every visible checkbox is read
     * again from the new list.
     */
    public void setSelectList(ArrayList<GroupChat> list){
        this.selectList=list;
        notifyDataSetChanged();
    }
}
