/*
 * Lets the user pick up to MAX_SELECT photos from the device albums and hand them to the chat
 * screen. One layout holds two views, switched by visibility: the folder ListView and the picture
 * GridView with its bottom bar. onCreate reads the session key, wires the views, loads the folders
 * and then shows the folder list. Both adapters read the activity's fields each time they are
 * called, so after a list changes only notifyDataSetChanged is needed. The ticks live in two
 * places that toggle keeps in step: each ImageItem's selected flag, which the grid draws, and the
 * selected list, which send posts.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.imservice.event.SelectEvent;
import com.bradanex.protobuf.ui.adapter.album.AlbumHelper;
import com.bradanex.protobuf.ui.adapter.album.ImageBucket;
import com.bradanex.protobuf.ui.adapter.album.ImageItem;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Album picker of the chat screens (EChatActivity, MaoytConversationActivity2, meet ChatFragment),
 * started for result 5 with extra "chat_session_key".
 * <p>
 * First the album folders (AlbumHelper) are listed; a folder opens its pictures in a grid where up
 * to MAX_SELECT are ticked, and "原图" asks for full-size sending. Sending posts
 * SelectEvent(pictures, original) on EventBus — the chat screens send the pictures from their
 * onEventMainThread(SelectEvent) — and ends with RESULT_OK and an intent holding the same
 * "chat_session_key", because the callers make that intent their own (setIntent). Back from the
 * grid returns to the folders; back or cancel there ends with RESULT_CANCELED.
 */
public class PickPhotoActivity extends ParentActivity {

    /**
     * Caps the selected list in toggle; it is also the denominator in the send label, e.g.
     * "发送(4/9)".
     */
    public static final int MAX_SELECT = 9;

    private ImageView backIv;
    private TextView titleTv, cancelTv, sendTv;
    private ListView albumLv;
    private GridView imageGv;
    private View bottomLayout;
    private CheckBox originCb;

    private String sessionKey;
    /**
     * Replaced as a whole by loadAlbums; AlbumAdapter reads this field on each call, so it sees
     * the new list.
     */
    private List<ImageBucket> buckets = new ArrayList<>();
    /**
     * Copy of the open folder's pictures; grid positions index into this list.
     */
    private final List<ImageItem> shownImages = new ArrayList<>();
    /**
     * Ticked items in tick order; it is not cleared when switching folders, so picks from several
     * folders add up toward MAX_SELECT.
     */
    private final ArrayList<ImageItem> selected = new ArrayList<>();
    private AlbumAdapter albumAdapter;
    private ImageAdapter imageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_photo);
        // May be null; it is only echoed back in the result intent by send.
        sessionKey = getIntent().getStringExtra("chat_session_key");
        findViews();
        initViews();
        // The adapters are already attached by initViews; loadAlbums must run before showAlbums so
        // that its notifyDataSetChanged draws the loaded folders.
        loadAlbums();
        showAlbums();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.title);
        cancelTv = (TextView) findViewById(R.id.cancel_tv);
        albumLv = (ListView) findViewById(R.id.album_lv);
        imageGv = (GridView) findViewById(R.id.image_gv);
        bottomLayout = findViewById(R.id.bottom_layout);
        originCb = (CheckBox) findViewById(R.id.origin_cb);
        sendTv = (TextView) findViewById(R.id.send_tv);
    }

    private void initViews() {
        albumAdapter = new AlbumAdapter();
        albumLv.setAdapter(albumAdapter);
        albumLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes buckets, the same list AlbumAdapter draws.
                showImages(buckets.get(position));
            }
        });
        imageAdapter = new ImageAdapter();
        imageGv.setAdapter(imageAdapter);
        imageGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(shownImages.get(position));
            }
        });
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        sendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Starts disabled with the plain label, because nothing is ticked yet.
        updateSendText();
    }

    /**
     * Reads the folders again (pictures may have been taken since) and clears ticks left on the
     * shared items by an earlier pick.
     */
    private void loadAlbums() {
        buckets = AlbumHelper.getHelper(getApplicationContext()).getImagesBucketList(true);
        for (ImageBucket bucket : buckets) {
            for (ImageItem item : bucket.getImageList()) {
                item.setSelected(false);
            }
        }
        // With no folders the toast shows, but the empty folder screen stays open; back or cancel
        // still ends with RESULT_CANCELED.
        if (buckets.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.not_found_album), Toast.LENGTH_LONG).show();
        }
    }

    private void showAlbums() {
        titleTv.setText("相册");
        albumLv.setVisibility(View.VISIBLE);
        imageGv.setVisibility(View.GONE);
        // The origin checkbox and send button sit in this bar, so they only show with a folder's
        // grid.
        bottomLayout.setVisibility(View.GONE);
        albumAdapter.notifyDataSetChanged();
    }

    private void showImages(ImageBucket bucket) {
        titleTv.setText(bucket.getBucketName());
        // Clear before copying so the previous folder's pictures do not stay in the grid.
        shownImages.clear();
        shownImages.addAll(bucket.getImageList());
        imageAdapter.notifyDataSetChanged();
        // The grid is reused for every folder, so it is scrolled back to the top for the new one.
        imageGv.setSelection(0);
        albumLv.setVisibility(View.GONE);
        imageGv.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void toggle(ImageItem item) {
        // Unticking is always allowed, even when the limit has been reached.
        if (item.isSelected()) {
            item.setSelected(false);
            selected.remove(item);
        } else {
            // Example: with 9 already ticked, a tap on a 10th picture shows the toast and returns,
            // leaving its flag and the list unchanged.
            if (selected.size() >= MAX_SELECT) {
                Toast.makeText(this, "最多选择" + MAX_SELECT + "张图片", Toast.LENGTH_SHORT).show();
                return;
            }
            item.setSelected(true);
            selected.add(item);
        }
        // Redraws the grid so the check marks follow the flags.
        imageAdapter.notifyDataSetChanged();
        updateSendText();
    }

    private void updateSendText() {
        // Example: 3 ticked gives an enabled "发送(3/9)"; 0 ticked gives a disabled "发送".
        sendTv.setEnabled(!selected.isEmpty());
        sendTv.setText(selected.isEmpty() ? "发送" : "发送(" + selected.size() + "/" + MAX_SELECT + ")");
    }

    private void send() {
        if (selected.isEmpty()) {
            return;
        }
        // The posted list is a new copy, so subscribers hold their own list rather than this
        // activity's field.
        EventBus.getDefault().post(new SelectEvent(new ArrayList<>(selected), originCb.isChecked()));
        Intent data = new Intent();
        data.putExtra("chat_session_key", sessionKey);
        // The result is set before finish so the caller receives RESULT_OK with the session key.
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A visible grid means a folder is open; going back to the folders keeps every tick and
        // the send count.
        if (imageGv.getVisibility() == View.VISIBLE) {
            showAlbums();
        } else {
            cancel();
        }
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused; only a new one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(PickPhotoActivity.this).inflate(R.layout.item_pick_photo_album, parent, false);
            }
            ImageBucket bucket = buckets.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(bucket.getBucketName());
            ((TextView) convertView.findViewById(R.id.count)).setText("(" + bucket.getCount() + ")");
            ImageView cover = (ImageView) convertView.findViewById(R.id.image);
            // An empty folder clears the cover so a recycled row does not keep another folder's
            // picture.
            if (bucket.getImageList().isEmpty()) {
                cover.setImageDrawable(null);
            } else {
                // The folder's first picture is used as its cover.
                loadThumbnail(bucket.getImageList().get(0), cover);
            }
            return convertView;
        }
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownImages.size();
        }

        @Override
        public Object getItem(int position) {
            return shownImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PickPhotoActivity.this).inflate(R.layout.item_pick_photo_image, parent, false);
            }
            ImageItem item = shownImages.get(position);
            loadThumbnail(item, (ImageView) convertView.findViewById(R.id.image));
            // INVISIBLE rather than GONE keeps the check mark's space, so a cell does not change
            // its layout when ticked.
            convertView.findViewById(R.id.check).setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }

    /**
     * The system thumbnail when there is one, else the picture itself.
     */
    private void loadThumbnail(ImageItem item, ImageView view) {
        String path = item.getThumbnailPath() != null ? item.getThumbnailPath() : item.getImagePath();
        // centerCrop fills each grid cell, whatever the picture's proportions.
        Glide.with(this).load(new File(path)).centerCrop().into(view);
    }
}
