/*
 * Fills one list row per UserInfo: the name chosen by shownName, the country (hidden when empty),
 * a badge for the "bbs" or "website" domain, and a circular avatar loaded by Glide. Rows reuse
 * their views through ViewHolder, so each bind sets every field and visibility again, and a
 * recycled row keeps no earlier user's country, badge or avatar.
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

import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.forummaoyt.R;

import java.util.List;

/**
 * Users found by the IM name search (IMBuddy.IMSearchUserRsp): the avatar, the shown name (nick
 * name, else real name, else login name, else the id), the country, and a mark of where the user
 * comes from: "bbs" the forum, "website" a company website. The screen opens a forum member's
 * profile or a website user's chat from the row.
 */
public class SearchImAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept as given; a null list counts as empty in getCount.
     */
    private List<IMBaseDefine.UserInfo> userInfoList;

    public SearchImAdapter(Context context, List<IMBaseDefine.UserInfo> userInfoList) {
        this.context = context;
        this.userInfoList = userInfoList;
    }

    @Override
    public int getCount() {
        return userInfoList == null ? 0 : userInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return userInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user id serves as the row id, so it follows the user rather than the position.
        return userInfoList.get(position).getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_im, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.country = (TextView) convertView.findViewById(R.id.user_country);
            holder.domain = (ImageView) convertView.findViewById(R.id.user_domain);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IMBaseDefine.UserInfo userInfo = userInfoList.get(position);
        holder.name.setText(shownName(userInfo));
        String country = userInfo.getCountry();
        holder.country.setText(country);
        // Both the text and the visibility are set on each bind because the view may be recycled.
        holder.country.setVisibility(TextUtils.isEmpty(country) ? View.GONE : View.VISIBLE);
        String domain = userInfo.getUserDomain();
        // The constant is the receiver, so a null domain falls through to the last branch.
        if ("bbs".equals(domain)) {
            holder.domain.setImageResource(R.mipmap.sign_bbs);
            holder.domain.setVisibility(View.VISIBLE);
        } else if ("website".equals(domain)) {
            holder.domain.setImageResource(R.mipmap.sign_website);
            holder.domain.setVisibility(View.VISIBLE);
        } else {
            // Any other domain, including null or empty, hides the badge.
            holder.domain.setVisibility(View.GONE);
        }
        setImage(userInfo.getAvatarUrl(), holder.avatar);
        return convertView;
    }

    /**
     * Takes the first non-empty of nick name, real name and login name; e.g. nick "" and real ""
     * with login "abc" gives "abc", and all three empty with id 42 gives "42".
     */
    private static String shownName(IMBaseDefine.UserInfo userInfo) {
        if (!TextUtils.isEmpty(userInfo.getNickName())) {
            return userInfo.getNickName();
        }
        if (!TextUtils.isEmpty(userInfo.getRealName())) {
            return userInfo.getRealName();
        }
        if (!TextUtils.isEmpty(userInfo.getUserName())) {
            return userInfo.getUserName();
        }
        return String.valueOf(userInfo.getUserId());
    }

    private void setImage(String url, final ImageView imageView) {
        // An empty address cancels any Glide load still pending for this view, so an earlier row's
        // avatar cannot land on it later, and then shows the default picture.
        if (TextUtils.isEmpty(url)) {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.head_pic);
            return;
        }
        // The bitmap is center-cropped, then drawn as a circular RoundedBitmapDrawable; head_pic
        // shows while it loads.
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
        ImageView avatar;
        TextView name;
        TextView country;
        ImageView domain;
    }
}
