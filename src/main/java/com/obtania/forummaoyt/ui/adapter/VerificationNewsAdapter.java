/*
 * Binds VerificationNews items to list rows: the requester's name, the note placed in a format
 * string, a status label taken from one of three string resources, and a circular avatar. getView
 * reuses rows through ViewHolder and sets every field on each bind, so a recycled row never shows
 * an earlier request's text or picture.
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
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.VerificationNews;

import java.util.List;

/**
 * Friend requests received (userProfile/FriendVerifyList): the requester's avatar and name (the
 * uid when the reply has no name), the note sent with the request and its state. Status "0" waits
 * for an answer (the member page then offers accept and refuse), "3" has expired; any other value
 * has been answered.
 */
public class VerificationNewsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept as given; a null list counts as empty in getCount.
     */
    private List<VerificationNews> verificationNews;

    public VerificationNewsAdapter(Context context, List<VerificationNews> verificationNews) {
        this.context = context;
        this.verificationNews = verificationNews;
    }

    @Override
    public int getCount() {
        return verificationNews == null ? 0 : verificationNews.size();
    }

    @Override
    public Object getItem(int position) {
        return verificationNews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so it follows the row's place and not the request.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_verification_news, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.verify_icon);
            holder.name = (TextView) convertView.findViewById(R.id.verify_name);
            holder.note = (TextView) convertView.findViewById(R.id.verify_note);
            holder.status = (TextView) convertView.findViewById(R.id.verify_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VerificationNews news = verificationNews.get(position);
        String name = news.getUsername();
        // Falls back to the fuid, then to ""; e.g. an empty username with fuid "123" shows "123",
        // and both null show nothing.
        holder.name.setText(TextUtils.isEmpty(name) ? (news.getFuid() == null ? "" : news.getFuid()) : name);
        String note = news.getNote();
        // An empty note is set to "" rather than skipped, so a recycled row does not keep an
        // earlier note; otherwise the note is the argument of verify_note_format.
        holder.note.setText(TextUtils.isEmpty(note) ? "" : context.getString(R.string.verify_note_format, note));
        // The status is compared as text with the constant as the receiver, so a null status falls
        // through to the answered label.
        if ("0".equals(news.getStatus())) {
            holder.status.setText(R.string.verify_status_waiting);
        } else if ("3".equals(news.getStatus())) {
            holder.status.setText(R.string.verify_status_expired);
        } else {
            holder.status.setText(R.string.verify_status_done);
        }
        // A missing icon address shows head_pic; see setImage.
        setImage(news.getMember_icon(), holder.icon);
        return convertView;
    }

    private void setImage(String url, final ImageView imageView) {
        // Cancels any Glide load still pending for this view before setting the default picture,
        // so a late reply for an earlier row cannot replace it.
        if (TextUtils.isEmpty(url)) {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.head_pic);
            return;
        }
        // The bitmap is center-cropped, then drawn as a circular RoundedBitmapDrawable; head_pic
        // shows until it arrives.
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
        ImageView icon;
        TextView name;
        TextView note;
        TextView status;
    }
}
