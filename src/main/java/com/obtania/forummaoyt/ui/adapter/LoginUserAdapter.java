/*
 * Lists saved login accounts, each with its login name, a round avatar and a delete control.
 * getView recycles rows through a ViewHolder in the view tag and rebinds the delete listener every
 * time. Delete taps go to the DeleteUser callback with the row position. The avatar URL is built
 * from the account uid and loaded through ImageLoaderUtil, with a placeholder for loading, failure
 * and empty URLs.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class LoginUserAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LoginUser> loginUserArrayList;
    private DeleteUser deleteUser;

    /**
     * Must be called before any delete tap, because the click handler calls deleteUser with no
     * null check.
     */
    public void setDeleteUser(DeleteUser deleteUser) {
        this.deleteUser = deleteUser;
    }

    public LoginUserAdapter(Context context, ArrayList<LoginUser> loginUserArrayList) {
        this.context = context;
        this.loginUserArrayList = loginUserArrayList;
    }

    @Override
    public int getCount() {
        return loginUserArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return loginUserArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_login_lv, null);
            viewHolder.login = (TextView) convertView.findViewById(R.id.loginname_tv);
            viewHolder.del = (LinearLayout) convertView.findViewById(R.id.del_iv);
            viewHolder.avator = (SimpleDraweeView) convertView.findViewById(R.id.user_avator);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        LoginUser loginUser = loginUserArrayList.get(position);
        viewHolder.login.setText(loginUser.getLoginname());
        // A new listener is bound on every call, so a recycled row reports the position of the
        // account it now shows.
        viewHolder.del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteUser.deleteUserClick(v, position);
            }
        });
        // The URL depends only on uid, with a fixed size and random parameter, so the same uid
        // always yields the same URL.
        String url2 = "http://uc.avatar.example/uc/avatar.php?uid=" + loginUser.getUid() + "&size=middle&random=300";

        // The options are rebuilt on every bind. head_pic covers an empty URL, a failure and
        // loading; memory and disk caching are both on; RoundedBitmapDisplayer(90) rounds the
        // corners with radius 90.
        DisplayImageOptions options2 = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.head_pic)
                .showImageOnFail(R.drawable.head_pic)
                .showImageOnLoading(R.drawable.head_pic)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .build();
        ImageLoaderUtil.getInstance().displayFromInternetCircle(url2, viewHolder.avator, options2);

        return convertView;
    }

    class ViewHolder {
        TextView login;
        LinearLayout del;
        SimpleDraweeView avator;
    }

    /**
     * Implemented by the host, which receives the tapped view and the row position and decides how
     * to remove the account.
     */
    public interface DeleteUser {
        void deleteUserClick(View view, int position);
    }
}
