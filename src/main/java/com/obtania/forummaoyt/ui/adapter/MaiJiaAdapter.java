/*
 * Renders a list of recent conversations as rows, each showing the other party's avatar, name,
 * online status and a preview of the latest message. For each row, getView looks up the contact by
 * peer id through the IMService database interface. If the contact has an avatar URL, the row
 * shows a circular image loaded by Glide. Otherwise it shows a character avatar built from the
 * displayed name. Row views are reused through a ViewHolder stored in the view's tag.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MaiJiaAdapter extends BaseAdapter {
    private IMService imService;
    private List<RecentInfo> recentInfoList;
    private Context context;

    /**
     * Keeps the caller's list itself, so changes the caller makes to it appear after
     * notifyDataSetChanged.
     */
    public MaiJiaAdapter(List<RecentInfo> recentInfoList, Context context, IMService imService) {
        this.recentInfoList = recentInfoList;
        this.context = context;
        this.imService = imService;
    }

    @Override
    public int getCount() {
        return recentInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return recentInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with an item when the list is reordered.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view, and its child views are
        // cached in the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.maijia_item_lv, null);
            viewHolder = new ViewHolder();
            viewHolder.header = (CharAvatarView) convertView.findViewById(R.id.headpic);
            viewHolder.header1 = (ImageView) convertView.findViewById(R.id.headpic1);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name_tv);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content_tv);
            viewHolder.status = convertView.findViewById(R.id.status_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        RecentInfo recentInfo = recentInfoList.get(position);

        // Name, status and avatar URL are reset on every bind because the row may be recycled and
        // would otherwise keep the previous contact's values.
        String userHeadPic = "";
        viewHolder.name.setText("unkown");
        viewHolder.status.setBackgroundResource(R.drawable.status_offline);
        // Without the service or its open helper, the row keeps the defaults: placeholder name,
        // offline status and an empty avatar URL, which leads to the character avatar.
        if (imService != null && imService.getDbInterface().openHelper != null) {
            UserEntity contact = imService.getDbInterface().getByUserPeerid(recentInfo.getPeerId());
            if (contact != null) {
                userHeadPic = (TextUtils.isEmpty(contact.getAvatar()))
                        ? "" : contact.getAvatar();
                // Only a status value of exactly 1 counts as online, and any other value shows
                // offline.
                if (1 == contact.getOnlineStatus()) {
                    viewHolder.status.setBackgroundResource(R.drawable.status_online);
                } else {
                    viewHolder.status.setBackgroundResource(R.drawable.status_offline);
                }
                // The name comes from the main name first, then the real name, then a placeholder.
                if (!TextUtils.isEmpty(contact.getMainName())) {
                    viewHolder.name.setText(contact.getMainName());
                } else if (!TextUtils.isEmpty(contact.getRealName())) {
                    viewHolder.name.setText(contact.getRealName());
                } else {
                    viewHolder.name.setText("unkown");
                }
            } else {
                viewHolder.name.setText("unkown");
            }
        }
        // Removes every "#buyer" marker from the chosen name, e.g. "Ann#buyer" becomes "Ann".
        String receipercontact = viewHolder.name.getText().toString();
        if (receipercontact.contains("#buyer")) {
            receipercontact = receipercontact.replace("#buyer", "");
            viewHolder.name.setText(receipercontact);
        }
        if (!TextUtils.isEmpty(userHeadPic)) {
            viewHolder.header.setVisibility(View.GONE);
            viewHolder.header1.setVisibility(View.VISIBLE);
            setImage(context, userHeadPic, viewHolder.header1);
        } else {
            viewHolder.header1.setVisibility(View.GONE);
            viewHolder.header.setVisibility(View.VISIBLE);

            // The name can be empty here when it was only the marker, e.g. "#buyer" strips to "",
            // so the avatar shows "unknown".
            if (!TextUtils.isEmpty(viewHolder.name.getText().toString())) {
                viewHolder.header.setText(viewHolder.name.getText().toString());
            } else {
                viewHolder.header.setText("unknown");
            }
        }
        String content = recentInfo.getLatestMsgData();
        // message types 5 and 21 carry a JSON payload with a sub type
        if (5 == recentInfo.getLatestMsgType() || 21 == recentInfo.getLatestMsgType()) {
            try {
                // Parses the message text as JSON. If it fails to parse or has no subType, or the
                // subType is neither 4 nor 2, the raw text is shown unchanged.
                JSONObject jsonObject=new JSONObject(content);
                if (jsonObject.has("subType")) {
                    int atype=jsonObject.getInt("subType");
                    if (atype == 4) { //档案
                        viewHolder.content.setText("[File]");
                    } else if (atype == 2) { //产品
                        viewHolder.content.setText("[Product]");
                    } else {
                        viewHolder.content.setText(content);
                    }
                } else {
                    viewHolder.content.setText(content);
                }
            } catch (JSONException e) {
                viewHolder.content.setText(content);
                String fff=e.getMessage();
            }
        } else
            {
            viewHolder.content.setText(content);
        }
        return convertView;

    }

    public class ViewHolder {
        public CharAvatarView header;
        public ImageView header1;
        public TextView name;
        public TextView content;
        public View status;

    }

    /**
     * Loads the URL as a center-cropped bitmap and overrides setResource so the bitmap is wrapped
     * in a circular RoundedBitmapDrawable before it reaches the ImageView.
     */
    private void setImage(final Context context, final String imageUrl, final ImageView imageView) {
        Glide.with(context).load(imageUrl).asBitmap().centerCrop().into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                imageView.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

}
