/*
 * Backs a chat list with an ArrayList of ChatMessageBean and bundles helpers for bitmaps, the
 * clipboard, voice playback and Volley requests to the forum API. getView inflates a new row per
 * position through dynamicCreateView, which picks a layout from getItemViewType. The request
 * builders read the EC_AUTH3 token and the cached USER object from LocalApplication.cache. The
 * avatar lookups write each username's icon URL back into that cache before Glide loads it.
 * initStringRequestUserInfo chains into initStringRequestrelationsheap: its response adds the
 * relation request to HelperVolley's queue, and that response opens MemberDescActivity through the
 * activity given to the constructor.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ChatMessageBean;
import com.obtania.forummaoyt.bean.Image;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater inflater;
    /**
     * Backs getCount, getItem and getView. setTimList swaps only this reference, so the list view
     * shows a new list after notifyDataSetChanged is called.
     */
    private ArrayList<ChatMessageBean> timList;
    /**
     * Holds the newest request built by initSearchMembers, initSearchMembers1 or
     * initStringRequestUserInfo for getStringRequest; the relation request is never stored here.
     */
    private MyStringObjectRequest stringRequest;
    private Activity activity;

    // 聊天消息类型
    public static final int TYPE_TEXT_SEND = 0;
    /**
     * dynamicCreateView matches these codes; FILE_SEND, VIDEO_SEND and VIDEO_RECV have no case
     * there and take its default layout.
     */
    public static final int TYPE_TEXT_RECV = 1;
    public static final int TYPE_IMAGE_SEND = 2;
    public static final int TYPE_IMAGE_RECV = 3;
    public static final int TYPE_FILE_SEND = 4;
    public static final int TYPE_FILE_RECV = 5;
    public static final int TYPE_SOUND_SEND = 6;
    public static final int TYPE_SOUND_RECV = 7;
    public static final int TYPE_GROUP_TIPS = 8;//群聊提示
    public static final int TYPE_VIDEO_SEND = 9;//发送video
    public static final int TYPE_VIDEO_RECV = 10;//接收video
    private static final int TYPE_HONGBAO_SEND = 11;//发送红包
    private static final int TYPE_HONGBAO_RECV = 12;//接收红包

    private String uuidori;
    private String uuidthum;
    private Bitmap thumbitmap;

    public static final int SELLER = 1;
    public static Bitmap bitmapstat;
    private boolean isGroup = false;
    private ArrayList<Image> images;


    private ArrayList<String> imageulists = new ArrayList<String>();
    Bitmap bitmapornal = null;
    ArrayList<android.graphics.Bitmap> bitmaplist = new ArrayList<android.graphics.Bitmap>();
    HashMap<String, android.graphics.Bitmap> orilbitmaps = new HashMap<String, android.graphics.Bitmap>();
    HashMap<String, android.graphics.Bitmap> thumbitmaps = new HashMap<String, android.graphics.Bitmap>();

    /**
     * Static, so one player is shared by every ChatAdapter instance; stopCurrentPttMedia releases
     * it and sets it back to null.
     */
    public static MediaPlayer mPlayer;
    private ImageView currentPalyingIV;
    private boolean mIsVoicePalying = false;
    private int playPos = 0;//正在播放的语音的位置
    private AnimationDrawable currentAnimation;

    /**
     * Leaves images null and isGroup false, so setImageList cannot be used on an adapter built
     * this way.
     */
    public ChatAdapter(Context context, ArrayList<ChatMessageBean> timList, Activity activity) {
        this.context = context;
        this.timList = timList;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The only constructor that creates images, which setImageList relies on.
     */
    public ChatAdapter(Context context, ArrayList<ChatMessageBean> timList, Activity activity, boolean isGroup) {
        this.context = context;
        this.timList = timList;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
        this.isGroup = isGroup;
        images = new ArrayList<Image>();
    }


    public void setTimList(ArrayList<ChatMessageBean> timList) {
        this.timList = timList;
    }

    @Override
    public int getCount() {
        return timList.size();
    }

    @Override
    public Object getItem(int position) {
        return timList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns -1 for every position, which matches none of the TYPE_ codes, so dynamicCreateView
     * takes its default branch.
     */
    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    /**
     * Inflates a new layout for the position's type; with a null parent, the root's layout params
     * from XML are dropped. TYPE_FILE_RECV and the default branch share chat_listitem_other.
     */
    private View dynamicCreateView(int position) {
        int type = getItemViewType(position);
        View convertView;
        switch (type) {
            case TYPE_SOUND_SEND:
                convertView = inflater.inflate(R.layout.chat_listitem_sound_me, null);
                break;

            case TYPE_SOUND_RECV:
                convertView = inflater.inflate(R.layout.chat_listitem_sound_other, null);
                break;

            case TYPE_TEXT_SEND:
                convertView = inflater.inflate(R.layout.chat_listitem_me, null);
                break;

            case TYPE_TEXT_RECV:
                convertView = inflater.inflate(R.layout.chat_listitem_other, null);
                break;

            case TYPE_IMAGE_SEND:
                convertView = inflater.inflate(R.layout.chat_item_pic_right, null);
                break;

            case TYPE_IMAGE_RECV:
                convertView = inflater.inflate(R.layout.chat_item_pic_left, null);
                break;

            case TYPE_FILE_RECV:
                convertView = inflater.inflate(R.layout.chat_listitem_other, null);
                break;
            case TYPE_GROUP_TIPS:
                convertView = inflater.inflate(R.layout.group_tips, null);
                break;
            case TYPE_HONGBAO_SEND:
                convertView = inflater.inflate(R.layout.chat_hongbao_me, null);
                break;
            case TYPE_HONGBAO_RECV:
                convertView = inflater.inflate(R.layout.chat_hongbao_other, null);
                break;
            default:
                convertView = inflater.inflate(R.layout.chat_listitem_other, null);
                break;
        }
        return convertView;
    }

    /**
     * Returns a freshly inflated row on each call and leaves convertView unused; nothing from the
     * message at position is set on the returned view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        timList.get(position).getType();
        ChatMessageBean im = timList.get(position);
        return dynamicCreateView(position);
    }

    /**
     * Replaces the system clipboard with an unlabelled plain-text clip, then confirms with a short
     * toast.
     */
    private void copyText(String contend) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, contend);
        cmb.setPrimaryClip(clipData);
        Toast.makeText(context, "已复制到剪切板", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes bmp as PNG into the fixed camera folder only when no file of that name exists,
     * leaving existing files untouched. The quality of 90 has no effect on lossless PNG. Open and
     * write errors are caught and printed, so callers see no exception from them.
     */
    private void saveBitmap(Bitmap bmp, String filename) throws IOException {
        File file = new File("/sdcard/DCIM/Camera/" + filename);//将要保存图片的路径
        // length() is 0 for an absent file, so this test comes down to the file not existing.
        if (!file.exists() && file.length() == 0) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                if (bmp.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                    out.flush();
                    out.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            System.out.println("图片加载成功,文件长度是：" + file.length());
        }

    }

    /**
     * Saves btp as a JPEG at quality 100 under the fixed ecer folder, overwriting any existing
     * file, and returns its absolute path whatever compress reports. It returns null when btp is
     * null or the file cannot be opened.
     */
    public String saveMyBitmap(Bitmap btp, String bitName) {
        // 保存图片的文件路径

        File file = new File("/sdcard/ecer/" + bitName + ".jpg");
        // A null bitmap only shows a toast here; the method goes on to create and open the file,
        // which leaves an empty file, and returns null below.
        if (btp == null) {
            Toast.makeText(context, "b为空", Toast.LENGTH_LONG).show();
        }
        if (!file.exists()) {
            try {
                // No parent directories are created, so a missing ecer folder makes this throw and
                // the stream open below fail, ending in a null return.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fio;
        try {
            fio = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            fio = null;
            e.printStackTrace();
        }
        // The stream is closed before the early return, so a null bitmap does not leave it open.
        if (fio == null || btp == null) {
            if (fio != null) {
                try {
                    fio.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        btp.compress(Bitmap.CompressFormat.JPEG, 100, fio);
        try {
            fio.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fio.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Scales both sides by 1.5 with filtering into a new bitmap; a 200x100 source becomes 300x150.
     */
    private static Bitmap big(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(1.5f, 1.5f); // 长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    /**
     * Scales both sides by 0.3; a 200x100 source becomes 60x30.
     */
    private static Bitmap small(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(0.3f, 0.3f); // 长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    /**
     * Builds a request for username's avatar URL and keeps it in stringRequest; nothing here adds
     * it to a queue. The cached USER object must exist, since a null from getAsObject makes
     * getEc_uid throw.
     */
    public MyStringObjectRequest initSearchMembers(final String username, final SimpleDraweeView sdview) {

        // The one-argument URLEncoder.encode uses the platform default charset, which is UTF-8 on
        // Android.
        String url = "https://api.forum.example/index.php?r=" + "userInfo/getMemberIcon&username=" + URLEncoder.encode(username) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" +
                ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        //初始化网络请求
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("ChatAdapter", response);
                JSONObject nresult = null;
                try {
                    nresult = new JSONObject(response);
                    // Only a response with result "1", a data object and an icon field changes
                    // anything; other shapes are ignored silently, and malformed JSON is only
                    // printed.
                    if (nresult.has("result")) {
                        if ("1".equals(nresult.getString("result"))) {
                            if (nresult.has("data")) {
                                nresult = nresult.getJSONObject("data");

                                if (nresult.has("icon")) {


                                    // The icon URL is stored in the shared cache under the bare
                                    // username as key, the same cache that holds EC_AUTH3 and
                                    // USER.
                                    String headnetutl = nresult.getString("icon");
                                    //存入缓存
                                    LocalApplication.cache.put(username, headnetutl);

                                    // Loading through the application context ties the request to
                                    // the app's lifecycle rather than an activity's.
                                    // DiskCacheStrategy.NONE fetches the image again once it
                                    // leaves memory, and adminuser is shown if loading fails.
                                    Glide.with(LocalApplication.appContext).load(headnetutl).centerCrop()
                                            .error(R.drawable.adminuser)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .into(sdview);


                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                UtilLog.e("网络错误");

            }
        });

        this.stringRequest = stringRequest;
        return stringRequest;

    }

    /**
     * Same lookup and response handling as initSearchMembers, but for a plain ImageView; only the
     * order of the Glide options differs.
     */
    public MyStringObjectRequest initSearchMembers1(final String username, final ImageView sdview) {


        // The logged URL leaves out the ec_auth3 parameter that the real request carries.
        Log.e("GETUSERPHOTO", "https://api.forum.example/index.php?r=" + "userInfo/getMemberIcon&username=" + URLEncoder.encode(username) + "&ec_uid=" +
                ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        String url = "https://api.forum.example/index.php?r=" + "userInfo/getMemberIcon&username=" + URLEncoder.encode(username) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" +
                ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        //初始化网络请求
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override

            public void onResponse(String response) {

                Log.e("ChatAdapter", response);
                JSONObject nresult = null;
                try {
                    nresult = new JSONObject(response);
                    if (nresult.has("result")) {
                        if ("1".equals(nresult.getString("result"))) {
                            if (nresult.has("data")) {
                                nresult = nresult.getJSONObject("data");

                                if (nresult.has("icon")) {


                                    String headnetutl = nresult.getString("icon");
                                    //存入缓存
                                    LocalApplication.cache.put(username, headnetutl);

                                    Glide.with(LocalApplication.appContext).load(headnetutl).centerCrop()
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .error(R.drawable.adminuser)
                                            .into(sdview);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UtilLog.e("网络错误");


            }
        });

        this.stringRequest = stringRequest;
        return stringRequest;
    }


    /**
     * Decodes twice: first only the bounds, then the pixels with a sample size equal to the larger
     * of width / 60dp and height / 100dp, both in pixels with integer division.
     */
    public Bitmap getBitmappress(String picturePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options); // 只读取尺寸
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        int widthtimes = outWidth / (dip2px(context, 60));
        int heightimes = outHeight / (dip2px(context, 100));

        // At density 2 the boxes are 120 and 200 px, so a 1200x1600 image gives 10 and 8 and uses
        // 10. The decoder rounds that down to the power of two 8. An image smaller than both boxes
        // gives 0, which the decoder treats as 1.
        int sampleSize = widthtimes > heightimes ? widthtimes : heightimes;
        // 设置缩放比例 （取较大的倍数）
        options.inSampleSize = sampleSize;
        // Must be cleared before the second decode, or it would again read only the bounds and
        // return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(picturePath, options);

    }

    /**
     * Multiplies by display density and adds 0.5 before truncating, which rounds positive results
     * to nearest: 25dp at density 1.5 is 37.5, plus 0.5 gives 38.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    class ViewHolder {
        private TextView hongbaodesc;
        public LinearLayout hongbaolayout;
        public SimpleDraweeView imageView = null;//封面
        public ImageView imageViewRing = null;//动画圈

        public TextView textView = null;// content 文本显示
        public TextView name = null;// 显示用户名
        public TextView time = null;// 显示时间
        public LinearLayout voiceLaout = null;// 语音布局
        public ImageView voiceImage = null;

        public TextView voiceLength = null;

        public ImageView callIcon = null;// 呼叫买家图标
        public ImageView callTypeIcon = null;// 呼叫 下载或者来电 图标
        public ImageView imageforsend = null;// 图片发送中图标

    }


    /**
     * Returns whichever avatar or user-info request was built last, or null if none has been built
     * yet.
     */
    public MyStringObjectRequest getStringRequest() {
        return stringRequest;
    }

    /**
     * Stops and releases the shared player, then nulls it so the next playback needs a new one. It
     * also stops the animation and shows the final voice icon frame, white when isBlack is true
     * and green otherwise. currentAnimation and currentPalyingIV are used without null checks, so
     * both must be set first.
     */
    private void stopCurrentPttMedia(boolean isBlack) {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        currentAnimation.stop();
        if (isBlack){
            currentPalyingIV.setImageResource(R.drawable.chat_ico_voice_white_3);
        }else {
            currentPalyingIV.setImageResource(R.drawable.chat_ico_voice_green_3);
        }

        mIsVoicePalying = false;
    }

    /**
     * Builds a request for the current user's relation to uid, authenticated like the avatar
     * requests; it is not stored in stringRequest. Relation 0 maps to flag MEMBER, 1 to DEAL, and
     * 2 and 3 both to FRIEND. Any other relation, or a result other than "1", opens nothing.
     */
    public MyStringObjectRequest initStringRequestrelationsheap(final String uid, final String realname) {
        String url = "https://api.forum.example/index.php?r=" + "userProfile/getrelation&" +
                "ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&" + "touid" + "=" + uid;
        MyStringObjectRequest stringObjectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {


                try {
                    JSONObject jsonObject = new JSONObject(s);

                    if (jsonObject.has("result") && "1".equals(jsonObject.getString("result"))) {

                        if (jsonObject.has("relation")) {
                            String relationtype = jsonObject.getString("relation");
                            if ("0".equals(relationtype)) {
                                Intent intent = new Intent(context, MemberDescActivity.class);
                                intent.putExtra("userorrealname", realname);
                                intent.putExtra("flag", "MEMBER");
                                intent.putExtra("isfromGp",true);
                                // Started through the constructor's activity, so the result
                                // returns to that activity's onActivityResult with request code
                                // 801.
                                activity.startActivityForResult(intent,801);


                            } else if ("1".equals(relationtype)) {
                                Intent intent = new Intent(context, MemberDescActivity.class);
                                intent.putExtra("userorrealname", realname);
                                intent.putExtra("flag", "DEAL");
                                intent.putExtra("isfromGp",true);
                                activity.startActivityForResult(intent,801);
                            } else if ("2".equals(relationtype)) {


                                Intent intent = new Intent(context, MemberDescActivity.class);
                                intent.putExtra("userorrealname", realname);
                                Log.e("传递的参数是：",realname);
                                intent.putExtra("flag", "FRIEND");
                                intent.putExtra("isfromGp",true);
                                activity.startActivityForResult(intent,801);


                            } else if ("3".equals(relationtype)) {

                                Intent intent = new Intent(context, MemberDescActivity.class);
                                intent.putExtra("userorrealname", realname);
                                intent.putExtra("flag", "FRIEND");
                                intent.putExtra("isfromGp",true);
                                activity.startActivityForResult(intent,801);

                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UtilLog.e("网络错误");

            }
        });
        return stringObjectRequest;
    }

    /**
     * First step of the two-request chain: resolves realname to a uid, then queues the relation
     * request whose response opens the member page. The returned request is kept in stringRequest.
     */
    public MyStringObjectRequest initStringRequestUserInfo(final String realname) {

        String url = "https://api.forum.example/index.php?r=" + "userInfo/userInfo&username=" + URLEncoder.encode(realname) + "&" + "ec_uid" + "=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&" +
                "ec_auth3" + "=" + LocalApplication.cache.getAsString("EC_AUTH3");

        //初始化网络请求
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("MemberDesc", response);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);

                    // Both result and data must be present before anything is read; a response
                    // without data is dropped even when result is "1".
                    if (jsonObject.has("result") && jsonObject.has("data")) {

                        // ResponseMeg gathers result and an optional msg, but only result decides
                        // whether the relation lookup follows.
                        ResponseMeg responseMeg = new ResponseMeg();
                        JSONObject data = jsonObject.getJSONObject("data");
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(responseMeg.getResult()) && data.has("uid")) {

                            String realneuid = data.getString("uid");

                                //查询与该用户的关系
                                MyStringObjectRequest stringObjectRequest = initStringRequestrelationsheap(realneuid, realname);
                                // The tag lets a caller cancel this request through the queue's
                                // cancelAll. The policy sets a 5000 ms timeout with 0 retries and
                                // multiplier 1, so a single timeout goes straight to the error
                                // listener.
                                stringObjectRequest.setTag("FRAGMENTFRIENDGSTRINGREQUEST");
                                stringObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
                                HelperVolley.getInstance().getRequestQueue().add(stringObjectRequest);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UtilLog.e("亲，网络不给力哟。。");

            }
        });

        this.stringRequest = stringRequest;
        return stringRequest;

    }


    /**
     * Empties images, which only the isGroup constructor creates; on an adapter from the
     * three-argument constructor this throws NullPointerException.
     */
    private void setImageList() {
        images.clear();
    }

}
