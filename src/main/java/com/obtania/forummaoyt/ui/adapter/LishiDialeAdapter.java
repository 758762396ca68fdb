/*
 * Renders a chat history list in which each message becomes one row, chosen by sender and content.
 * getView builds a fresh row on every call. Two fixed notice texts from sender 2 use a tip layout.
 * Every other message uses a sent or received bubble layout whose text, image or file section is
 * picked by message type. Timestamps are parsed from each message date and compared with the
 * previous list entry, so a time label shows on the first row and after gaps of more than five
 * minutes. getName reads cached user info on its own and is not called by getView.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LishiDiaelModle;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.ui.activity.ShowImageActivity;
import com.obtania.forummaoyt.util.ImageLoaderUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list is held by reference, so changes made by its owner show up once the owner calls
 * notifyDataSetChanged.
 */
public class LishiDialeAdapter extends BaseAdapter {
    List<LishiDiaelModle.Message> list;
    private String TAG = "LishiDialeAdapter";
    Context context;
    public LishiDialeAdapter(Context context, List<LishiDiaelModle.Message> list) {
        this.context = context;
        this.list = list;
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
        LishiDiaelModle.Message message = list.get(position);

         // The sender is parsed as an int, so a null or non-numeric sender throws
         // NumberFormatException here and the row cannot be built. Value 2 enables the notice
         // rows, and value 1 selects the own-message bubble.
         int sourse = Integer.valueOf(message.getSender());

        Log.e(TAG,sourse+" ");

        // A new holder is made on every call and never stored as a tag; it only gathers the
        // inflated views for this one bind.
        ViewHolder viewHolder = new ViewHolder();
        final String  fileOrigurl;
        final String  content = message.getContent();
        // content must be non-null for equals. Only sender 2 with one of these exact texts (buyer
        // left, or buyer changed contact info) becomes a tip row; the same text from another
        // sender falls through to a normal bubble.
        if (content.equals("买家已离开")&&sourse==2){
            LayoutInflater inflater = LayoutInflater.from(context);
            // The passed convertView is replaced by a freshly inflated tip view, so no recycled
            // row is reused on this path.
            convertView = inflater.inflate(R.layout.yun_chat_tips, null,false);
            viewHolder.time= (TextView) convertView.findViewById(R.id.text);
            viewHolder.time.setText("买家已离开");
            viewHolder.time.setVisibility(View.VISIBLE);
            return convertView;
        }
        else if (content.equals("买家修改联系信息")&&sourse==2){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.yun_chat_tips, null,false);
            viewHolder.time= (TextView) convertView.findViewById(R.id.text);
            viewHolder.time.setText("买家修改联系信息");
            viewHolder.time.setVisibility(View.VISIBLE);
            return convertView;
        }
        else  {
            // Sender 1 gets the own-message layout; any other value, including 2 with ordinary
            // text, gets the other-party layout. Both layouts must contain every id looked up
            // below, or the setter calls further down fail on null.
            if (1 == sourse) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.chat_listitem_me2, null);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.chatlist_text_me);
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.chat_listitem_other2, null);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.chatlist_text_other);
            }

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.round);
            viewHolder.textLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);
            viewHolder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.user_avator);
            viewHolder. fileLayout = (LinearLayout) convertView.findViewById(R.id.file_layout);
            viewHolder.fileSize = (TextView) convertView.findViewById(R.id.chat_item_filesize);
            viewHolder. fileStatus = (TextView) convertView.findViewById(R.id.chat_item_filestatus);
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.chat_item_filename);
            viewHolder.time= (TextView) convertView.findViewById(R.id.time);

            String data=message.getDate();
            if(!TextUtils.isEmpty(data)) {
                try {
                    // The raw date must match yyyy-MM-dd HH:mm:ss. It is turned into epoch seconds
                    // for HelperDate.GetStringFormat, and data is replaced by that result; on a
                    // parse failure the exception is swallowed and data keeps the raw text.
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf2.parse(data));
                    data = HelperDate.GetStringFormat(Long.valueOf(String.valueOf(calendar.getTimeInMillis())) / 1000);
                } catch (Exception e) {
                    e.getMessage();
                }

                // Whether the label shows depends on the previous entry: the first row always gets
                // one, and so does a row whose predecessor has no date.
                if (position != 0) {

                    String  data2= list.get(position-1).getDate();

                    if(!TextUtils.isEmpty(data2)) {
                        try {
                            SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Calendar calendar1 = Calendar.getInstance();
                            // Both instants are reparsed from the raw dates, not from the
                            // reformatted data, and compared in whole seconds.
                            calendar1.setTime(sdf3.parse(message.getDate()));
                            Long  time1= calendar1.getTimeInMillis()/1000;

                            Calendar calendar2 = Calendar.getInstance();
                            calendar2.setTime(sdf3.parse(data2));
                            Long  time2= calendar2.getTimeInMillis()/1000;

                            // The label shows only for a gap above 300 seconds. If the previous
                            // message is at 10:00:00 and this one at 10:06:00, the gap is 360 and
                            // the label shows; at 10:04:00 the gap is 240 and the label is hidden.
                            // A negative gap hides it too.
                            if (time1-time2>300){
                                viewHolder.time.setText(HelperDate.setTime(data));
                                viewHolder.time.setVisibility(View.VISIBLE);
                            }
                            else {
                                viewHolder.time.setText("");
                                viewHolder.time.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // If either date fails to parse here, the time view keeps whatever
                            // text and visibility the layout gave it.
                            e.getMessage();
                        }
                    }else {
                        viewHolder.time.setText(HelperDate.setTime(data));
                        viewHolder.time.setVisibility(View.VISIBLE);
                    }

                } else {
                    viewHolder.time.setText(HelperDate.setTime(data));
                    viewHolder.time.setVisibility(View.VISIBLE);
                }
            }else {
                viewHolder.time.setText("");
                viewHolder.time.setVisibility(View.GONE);
            }


            // A null date shows the round view and starts the loading animation on it; any
            // non-null date, even an empty one, hides that view.
            if(message.getDate()!=null){
                viewHolder.imageView.setVisibility(View.GONE);
            }else {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
                viewHolder.imageView.startAnimation(operatingAnim);
            }

            // An empty or null type defaults to 0, which lands in the text branch; a non-numeric
            // type throws.
            int type = 0;
            if(!TextUtils.isEmpty(message.getType())) {
                type = Integer.valueOf(message.getType());
            }

            if(4 == type){
                viewHolder.textLayout.setVisibility(View.GONE);
                viewHolder.imageLayout.setVisibility(View.VISIBLE);
                viewHolder.fileLayout.setVisibility(View.GONE);
                // fileOrigurl is final so the click listener below can capture it and pass it to
                // ShowImageActivity with who set to 0.
                fileOrigurl = message.getFileOrigurl();

                ImageLoaderUtil.getInstance().displayFromInternet(fileOrigurl,viewHolder.image);
                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ShowImageActivity.class);
                        intent.putExtra("imageUrl", fileOrigurl);
                        intent.putExtra("who", 0);/*0==表示打开的是聊天界面内的图片*/
                        context.startActivity(intent);
                    }
                });

            }else if (6 == type){
                viewHolder.textLayout.setVisibility(View.GONE);
                viewHolder.imageLayout.setVisibility(View.GONE);
                viewHolder.fileLayout.setVisibility(View.VISIBLE);
                String filename = message.getFilename();

                viewHolder.fileName.setText(filename);
                // filesize must be a numeric string. Above 1048576 bytes it is shown in megabytes,
                // cut (not rounded) to four characters: 3000000 gives 2.86102… and then "2.86M |
                // ". From 1025 to 1048576 it uses integer kilobytes, so 5000 gives "4KB | ". At
                // 1024 or less it shows raw bytes, so 1024 gives "1024B | ".
                long filesize = Long.valueOf(message.getFilesize());
                if(filesize > 1024 * 1024){
                    Log.i(TAG,"filsie1" + (filesize / 1024.00/1024.00));
                    String s = String.valueOf(filesize / 1024.00/1024.00);
                    Log.i(TAG,"filsie2" + s);
                    if(s.length() > 4){
                        s = s.substring(0,4);
                    }
                    viewHolder.fileSize.setText(s + "M | ");
                }else if(filesize > 1024){
                    String s = String.valueOf(filesize / 1024);
                    if(s.length() > 4){
                        s = s.substring(0,4);
                    }
                    viewHolder.fileSize.setText(s + "KB | ");
                }else {
                    viewHolder.fileSize.setText(filesize + "B | ");
                }

                viewHolder.fileStatus.setText("打开");

                viewHolder.fileStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This needs an installed app that handles the URL's scheme, or
                        // nothing is opened and the failure is logged.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The URL is read from this bind's message when tapped; each bind creates
                        // its own listener, so the tap always refers to the row's current message.
                        intent.setData(Uri.parse(message.getFileOrigurl()));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "no app to open file", e);
                        }
                    }
                });

            }else{
                // Every type other than 4 and 6, including the default 0, shows plain text.
                viewHolder.textLayout.setVisibility(View.VISIBLE);
                viewHolder.imageLayout.setVisibility(View.GONE);
                viewHolder.fileLayout.setVisibility(View.GONE);

                viewHolder.textView.setText(content);
            }


            return convertView;
        }

    }

    /**
     * Collects the views found for one bind. Fields the chosen path never sets stay null; on tip
     * rows, for example, only time is filled.
     */
    public class ViewHolder {
        public ImageView imageView = null;
        public TextView textView = null;
        public ImageView image = null;
        public LinearLayout textLayout = null;
        public LinearLayout imageLayout = null;
        public LinearLayout fileLayout = null;

        public TextView fileSize = null;
        public TextView fileStatus = null;
        public TextView fileName = null;
        TextView time;


    }
    /**
     * Returns the username from the USERINFO JSON in the application cache. It returns an empty
     * string when the entry is missing, has no username key or is not valid JSON. The cache is
     * read twice, once for the null test and once for parsing.
     */
    public String getName() {
        JSONObject  jsonObject = null;
        if(LocalApplication.cache.getAsString("USERINFO")!=null){
            try {
                jsonObject = new JSONObject(LocalApplication.cache.getAsString("USERINFO"));
                if(jsonObject.has("username")) {
                    return jsonObject.getString("username");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }
}
