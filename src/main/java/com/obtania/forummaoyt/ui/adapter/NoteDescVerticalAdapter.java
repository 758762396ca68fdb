/*
 * Binds the posts of one thread into a RecyclerView, with position 0 treated as the opening post
 * and every later position as a reply. Each row gets a Fresco avatar, the author name, a time, an
 * optional quoted line and a floor number. It also gets an HTML body in a WebView whose link
 * clicks are turned into activity launches. The author id of position 0 is saved in a field when
 * that row is bound, and later rows compare against it to show the thread-starter badge. The badge
 * is therefore correct only after position 0 has been bound. Profile and reply actions check
 * Util.isLoinged and open ActivityLogin when it returns false. The reply button is controlled by
 * the stop_reply string.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ViewThread;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.meet.other.WebActivity;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class  NoteDescVerticalAdapter extends RecyclerView.Adapter<NoteDescVerticalAdapter.VerticalViewHolder> {

    /**
     * Held by reference and read at bind and click time, so its contents must match what was last
     * notified to the RecyclerView.
     */
    private ArrayList<ViewThread> mdata;
    private Context context;
    private Repalyinterface repalyinterface;
    /**
     * Author id of the post at position 0, filled in by onBindViewHolder. It stays empty until
     * that row is bound, and while empty no reply gets the badge.
     */
    private String uid = "";
    /**
     * "1" hides the reply button and blocks replying, and any other value enables it. Replies
     * start out disabled.
     */
    private String stop_reply = "1";


    /**
     * Only swaps the reference and makes no notify call, so the caller must refresh the adapter.
     */
    public void setMdata(ArrayList<ViewThread> mdata) {
        this.mdata = mdata;
    }

    public NoteDescVerticalAdapter(Context context, ArrayList<ViewThread> mdata, Repalyinterface repalyinterface) {
        this.context = context;
        this.mdata = mdata;
        this.repalyinterface = repalyinterface;
    }

    public interface Repalyinterface {
        void huiFu(ViewThread viewThread, int position);
    }

    /**
     * Passes the post at this position to the reply callback when logged in, otherwise opens the
     * login screen instead.
     */
    public void onNDAReplyClick(int position){
        if (Util.isLoinged()) {
            repalyinterface.huiFu(mdata.get(position), position);
        } else {
            Intent intent = new Intent(context, ActivityLogin.class);
            context.startActivity(intent);
        }
    }

    @Override
    public VerticalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout params from the item's root are not applied against
        // the RecyclerView.
        VerticalViewHolder holder = new VerticalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_replycopy, null));

        return holder;
    }

    @Override
    public void onBindViewHolder(VerticalViewHolder holder, final int position) {

        holder.setIsRecyclable(true);
        // Progressive rendering is off, so the avatar appears only once fully decoded. Passing the
        // old controller lets Fresco reuse it for a recycled holder.
        Uri uri = Uri.parse(mdata.get(position).getMember_icon());
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(false)
                .build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(holder.photo.getController())
                .setImageRequest(imageRequest).build();

        // A fresh hierarchy is built on every bind, with a 350 ms fade, focus-crop scaling and a
        // placeholder shown until the image loads.
        GenericDraweeHierarchy hierachy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(350)
                .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                .setPlaceholderImage(ContextCompat.getDrawable(context, R.drawable.imageloadicon))
                .build();
        holder.photo.setController(controller);
        holder.photo.setHierarchy(hierachy);

        // Opens the author's member page with the author's name and id when logged in. Unlike the
        // name click below, it opens login when logged out.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isLoinged()) {
                    String userorrealname = mdata.get(position).getAuthor();
                    String uid = mdata.get(position).getAuthorid();
                    Intent intent = new Intent(context, MemberDescActivity.class);
                    intent.putExtra("userorrealname", userorrealname);
                    intent.putExtra("uid", uid);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ActivityLogin.class);
                    context.startActivity(intent);
                }
            }
        });
        holder.name.setText(mdata.get(position).getAuthor());
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isLoinged()) {
                    String userorrealname = mdata.get(position).getAuthor();
                    String uid = mdata.get(position).getAuthorid();
                    Intent intent = new Intent(context, MemberDescActivity.class);
                    intent.putExtra("userorrealname", userorrealname);
                    intent.putExtra("uid", uid);
                    context.startActivity(intent);
                }
            }
        });
        // Visibility follows stop_reply at bind time. The click handler reads the field again at
        // click time, so disabling replies later shows the toast even on rows that were not
        // rebound.
        if (stop_reply.equals("1")) {
            holder.reply.setVisibility(View.GONE);
        } else {
            holder.reply.setVisibility(View.VISIBLE);
        }
        holder.reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isLoinged()) {
                    if (stop_reply.equals("1")){
                        Toast.makeText(context,"该帖不允许回复",Toast.LENGTH_SHORT).show();
                    }else {
                        onNDAReplyClick(position);
                    }
                } else {
                    Intent intent = new Intent(context, ActivityLogin.class);
                    context.startActivity(intent);
                }
            }
        });


        // The opening post uses the time view and replies use time1. Both pass the dateline
        // through Html.fromHtml, so any markup in it is rendered rather than shown literally.
        String time = mdata.get(position).getDateline();
        if (position == 0) {
            holder.time.setText(Html.fromHtml(time));
            holder.time.setVisibility(View.VISIBLE);
            holder.time1.setVisibility(View.GONE);
            holder.yingyong.setVisibility(View.GONE);

        } else {

            holder.yingyong.setVisibility(View.VISIBLE);
            holder.time1.setText(Html.fromHtml(time));
            holder.time1.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.GONE);

            // Only an exact empty string hides the quoted line, and otherwise its HTML-rendered
            // text is shown after an "@" prefix.
            if("".equals(mdata.get(position).getYingyong())){
                holder.yingyong.setVisibility(View.GONE);
            }else{
                holder.yingyong.setVisibility(View.VISIBLE);
                holder.yingyong.setText("@"+Html.fromHtml(mdata.get(position).getYingyong()));
            }
        }
        if (position == 0) {
            uid = mdata.get(position).getAuthorid();
        }
        if (position != 0) {
            // The floor label is the post's position value with a fixed suffix appended, e.g.
            // position 3 gives "3" followed by that suffix.
            String floortext = mdata.get(position).getPosition() + "楼";
            holder.floor.setText(floortext);
            holder.floor.setVisibility(View.VISIBLE);
            // A reply by the same author as the opening post shows the badge image. The master
            // text label appears only on position 0.
            if (uid.equals(mdata.get(position).getAuthorid())) {
                holder.masterimage.setVisibility(View.VISIBLE);
                holder.master.setVisibility(View.GONE);
            } else {
                holder.masterimage.setVisibility(View.GONE);
                holder.master.setVisibility(View.GONE);
            }
        } else {
            holder.masterimage.setVisibility(View.GONE);
            holder.master.setVisibility(View.VISIBLE);
            holder.floor.setVisibility(View.GONE);
        }
        holder.content.setHorizontalScrollBarEnabled(false);
        holder.content.setVerticalScrollBarEnabled(false);


        //网页取消<a>的默认跳转，改成activity的跳转
        holder.content.setWebViewClient(new WebViewClient() {

            // Always returns true, so the WebView never navigates itself. Links containing the
            // forum host open NoteDescActivity, and every other link opens WebActivity with the
            // URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url) && url.contains("http://bbs.forum.example/")) {

                    // TID is the last "-word-" group found. In "thread-123-1-1.html" the match
                    // "-123-" consumes its closing dash, so no further match follows and TID is
                    // "123". If nothing matches, TID is "".
                    Pattern p = Pattern.compile("-(\\w+)-");
                    Matcher m = p.matcher(url);
                    String temp = "";

                    while (m.find()) {
                        temp = m.group(1);
                    }

                    Intent intent = new Intent(context, NoteDescActivity.class);
                    intent.putExtra("TID", temp);
                    context.startActivity(intent);

                } else {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("URL", url);
                    Log.e("gopay", url);
                    context.startActivity(intent);
                }


                return true;
            }
        });

        // A null message loads an empty page, which also clears content left from a recycled row.
        // The body itself comes from getOrinalString, wrapped in a justified 17px paragraph.
        if (mdata.get(position).getMessage() != null) {
            holder.content.getSettings().setLoadsImagesAutomatically(true);
            WebSettings webSettings = holder.content.getSettings();
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setJavaScriptEnabled(true); //开启javascript
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBlockNetworkImage(false);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            String htmltext = "<p style=text-align:justify;font-size:17px;>"
                    + mdata.get(position).getOrinalString() + "</p>";


            if (position == 0) {

                holder.content.loadDataWithBaseURL(null, htmltext, "text/html", "utf-8", null);

            } else {
                holder.content.loadDataWithBaseURL(null, htmltext, "text/html", "utf-8", null);
            }


        } else {
            holder.content.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }

        // Click listeners are attached only if a listener was set before this bind. They read
        // getLayoutPosition at click time rather than the bound position. The long click returns
        // false, so the event is not consumed.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView, pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mdata.size();
    }


    public String getStop_reply() {
        return stop_reply;
    }

    public void setStop_reply(String stop_reply) {
        this.stop_reply = stop_reply;
    }

    private OnItemClickLitener mOnItemClickLitener;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Holds the row's child views. reply is the LinearLayout whose visibility and click handling
     * follow stop_reply.
     */
    class VerticalViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView photo;
        private TextView name;
        private TextView time1;
        private TextView time;
        private TextView floor;
        private WebView content;
        private ImageView masterimage;
        private TextView master;
        private TextView yingyong; //引用
        private LinearLayout reply;


        public VerticalViewHolder(View itemView) {
            super(itemView);
            photo = (SimpleDraweeView) itemView.findViewById(R.id.photo);
            time1 = (TextView) itemView.findViewById(R.id.time1);
            name = (TextView) itemView.findViewById(R.id.nametext);
            time = (TextView) itemView.findViewById(R.id.time);
            floor = (TextView) itemView.findViewById(R.id.floor);
            content = (WebView) itemView.findViewById(R.id.content);
            yingyong = (TextView)itemView.findViewById(R.id.yingyong);
            masterimage = (ImageView) itemView.findViewById(R.id.masterimage);
            master = (TextView) itemView.findViewById(R.id.master);
            reply = (LinearLayout) itemView.findViewById(R.id.replyimage);
        }
    }
}
