/*
 * Shows a full-screen preview of one image taken from whichever intent extras are present: a
 * shared static bitmap, a cached bitmap keyed by "other" or "uuid", a file path decoded at roughly
 * screen size, or a remote URL that Glide loads while the passed-in bytes fill the gap. The
 * branches in onCreate run in order and each one that matches replaces the image set before it.
 * Tapping the image closes the screen with a scale-out animation. A Handler can later hide the
 * loading ring and swap in bitmap2.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;

public class PicpreActivity extends ParentActivity {
    ImageView imageView;
    ImageView imageView0;
    Bitmap bitmapori, bitmap2;
    String path;
    String uuid;
    byte[] bytes;
    ImageView ring;
    SimpleDraweeView spimage;
    Boolean flag = true;
    String oripath;
    /**
     * Static so that a caller can set it before starting this activity with "static" set to true;
     * it is shown only in that case.
     */
    public static Bitmap bitmapstatic;
    String other;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picpreview);
        ring = (ImageView) findViewById(R.id.round);
        spimage = (SimpleDraweeView) findViewById(R.id.imageface);
        Intent intent = getIntent();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        path = intent.getStringExtra("bitmap");
        uuid = intent.getStringExtra("uuid");
        bytes = intent.getByteArrayExtra("byte");
        oripath = intent.getStringExtra("ourl");
        other = intent.getStringExtra("other");
        imageView = (ImageView) findViewById(R.id.preimage);
        imageView0 = (ImageView) findViewById(R.id.preimage0);
        // Later branches overwrite the image, so a "uuid" extra wins over "bitmap", which wins
        // over "other", which wins over "static".
        Boolean Static = intent.getBooleanExtra("static", false);
        if (Static) {
            imageView.setImageBitmap(bitmapstatic);
        }
        if (other != null) {
            imageView.setImageBitmap(LocalApplication.cache.getAsBitmap(other));
        }
        if (path != null) {
            Log.e("全部都拿到的是path", path);
            // Decoded against the screen size so that a large photo is not loaded at full
            // resolution.
            Bitmap bitmap = getBitmappress(path, width, height);
            imageView.setImageBitmap(bitmap);
        }
        if (uuid != null) {
            Bitmap bitmap1 = LocalApplication.cache.getAsBitmap(uuid);
            imageView.setImageBitmap(bitmap1);
        }

        // The byte array alone shows nothing; it is used only as Glide's placeholder and error
        // image when "ourl" is also given.
        if (bytes != null) {
            if (oripath != null) {
                Log.e("正在加载原图：", "grlide" + oripath);
                Bitmap bitmap1 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                BitmapDrawable drawable = new BitmapDrawable(bitmap1);
                // Glide loads asynchronously, so its result replaces whatever the earlier branches
                // set once the download completes.
                Glide.with(this).load(oripath).fitCenter().thumbnail(0.5f).placeholder(drawable).error(drawable).dontAnimate().into(imageView);
            }
        }


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.scal_out);
            }
        });

    }

    /**
     * Reads only the image bounds first, then decodes again with a sample size taken from the
     * larger of the two integer ratios. For a 4000x3000 file on a 1080x1920 screen, heightScale is
     * 3000/1920 = 1 and widthScale is 4000/1080 = 3, so inSampleSize is 3. An image smaller than
     * the screen gives 0, which BitmapFactory treats as 1.
     */
    public Bitmap getBitmappress(String mPath, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPath, opts);
        int srcHeight = opts.outHeight;
        int srcWidth = opts.outWidth;
        // sample by the larger of the two size ratios
        int heightScale = srcHeight / h;
        int widthScale = srcWidth / w;
        opts.inSampleSize = heightScale <= widthScale ? widthScale : heightScale;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(mPath, opts);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 means bitmap2 is ready: the loading ring is hidden, its animation is
            // stopped and the image is swapped.
            if (msg.what == 1) {
                ring.setVisibility(View.GONE);
                ring.clearAnimation();
                imageView.setImageBitmap(bitmap2);
            }

        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flag = false;
    }
}
