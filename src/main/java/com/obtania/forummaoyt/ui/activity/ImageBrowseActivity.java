/*
 * Full-screen pager over the images passed in as "imageinfo", reversed so the last entry comes
 * first, and opened at the image whose uuid matches the "uuid" extra. Each page loads a remote URL
 * through Glide, or decodes a local file downsampled by decodeFile. A page offers a save button
 * that writes the displayed bitmap to the system gallery, and a tap on the image closes the
 * activity.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Image;
import com.obtania.forummaoyt.ui.widget.LazyViewPager;
import com.obtania.forummaoyt.ui.widget.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片查看大图显示的界面
 */
public class ImageBrowseActivity extends ParentActivity{
	/**
	 * This initial list is replaced in onCreate by the intent's list.
	 */
	private List<Image> imagePath = new ArrayList<>();    //图片的集合
	private LazyViewPager mViewPager;
	private String uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_images_view);
		imagePath = (ArrayList<Image>)getIntent().getSerializableExtra("imageinfo");
		//最后一个是第一张
		Collections.reverse(imagePath);
		uuid = getIntent().getStringExtra("uuid");
		findViews();
		initViews();
	}

	private void findViews() {
		mViewPager = (LazyViewPager) findViewById(R.id.images_view);
	}

	private void initViews() {
		// Keeps two pages on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(2);
		ImageBrowseAdapter adapter=new ImageBrowseAdapter(this);
		mViewPager.setAdapter(adapter);

		// The first matching uuid wins; with an empty uuid or no match the pager stays at page 0.
		for (int i = 0; i < imagePath.size(); i++){
			if (!TextUtils.isEmpty(uuid)){
				if (imagePath.get(i).getUuid().equals(uuid)){
					mViewPager.setCurrentItem(i);
					break;
				}
			}
		}
	}

	/**
	 * 保存图片到系统的相册
	 */
	private void saveImage(ImageView imageView, String uuid){
		// With the drawing cache on, getDrawingCache returns the view's rendered bitmap; it is
		// switched off again after the insert.
		imageView.setDrawingCacheEnabled(true);
		Bitmap bitmap = imageView.getDrawingCache();
		// The uuid serves as both the title and the description of the gallery entry.
		MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, uuid, uuid);
		Toast.makeText(this,"已保存到系统相册",Toast.LENGTH_SHORT).show();
		imageView.setDrawingCacheEnabled(false);
	}

	/**
	 * 解决大图显示造成的OOM(内存溢出)
	 */
	public static Bitmap decodeFile(File f) throws IOException {
		final int IMAGE_MAX_SIZE = 600;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		opts.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(f);
		BitmapFactory.decodeStream(fis, null, opts);
		fis.close();

		int size = 1;
		// Example: a 2400x1200 image gives scale 0.25, log(0.25)/log(0.5) = 2, so size 4 and about
		// 600x300. A 1000-pixel side gives scale 0.6, ratio 0.74, rounded to 1, so size 2. Images
		// of at most 600 in both sides decode at full size.
		if (opts.outHeight > IMAGE_MAX_SIZE || opts.outWidth > IMAGE_MAX_SIZE) {
			double scale = IMAGE_MAX_SIZE / (double) Math.max(opts.outHeight, opts.outWidth);
			// 缩放倍数取最接近的2的n次方
			size = (int) Math.pow(2, (double) Math.round(Math.log(scale) / Math.log(0.5)));
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = size;
		// The first stream was consumed by the bounds pass, so a new one is opened for the real
		// decode.
		FileInputStream fis2 = new FileInputStream(f);
		Bitmap bitmap = BitmapFactory.decodeStream(fis2, null, o2);
		fis2.close();
		return bitmap;
	}

	private class ImageBrowseAdapter extends PagerAdapter {

		private Context context;
		private LayoutInflater inflater=getLayoutInflater();

		private ImageBrowseAdapter(Context context) {
			this.context=context;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key is the inflated layout itself, which instantiateItem returns.
			return view.equals(object);
		}

		@Override
		public int getCount() {
			return imagePath.size();
		}

		/**
		 * Removes the page layout that instantiateItem added to the pager.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((LazyViewPager)container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final View imageLayout = inflater.inflate(R.layout.item_vp_image, container, false);
			final TouchImageView imageView = (TouchImageView) imageLayout
					.findViewById(R.id.image);
			final ImageView save = (ImageView)imageLayout
					.findViewById(R.id.save);
			final Image image = imagePath.get(position);
			// A non-empty URL takes precedence, and the local path is used only without one.
			if (!TextUtils.isEmpty(image.getUrl())){
				//从网络加载uri
				Glide.with(context).load(image.getUrl()).fitCenter().thumbnail(0.5f)
						.placeholder(R.drawable.image_placeholder)
						.error(R.drawable.image_placeholder)
						.dontAnimate()
						.into(imageView);
			}else {
				//从本地加载图
				File file = new File(image.getPath());
				// A missing file hides the save button and shows a toast, leaving the page without
				// a bitmap.
				if (file.exists()){
					try {
						Bitmap bitmap = decodeFile(file);
						imageView.setImageBitmap(bitmap);
					} catch (IOException e) {
						// On IOException the placeholder is shown and the save button is
						// hidden.
						e.printStackTrace();
						imageView.setImageResource(R.drawable.image_placeholder);
						save.setVisibility(View.GONE);
					}
				}else {
					//图片不存在时隐藏保存按钮并提示
					save.setVisibility(View.GONE);
					Toast.makeText(context,"该图片不存在",Toast.LENGTH_SHORT).show();
				}
			}
			((LazyViewPager) container).addView(imageLayout, 0);
			// 点击保存图片
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves what the image view currently renders, under the image's uuid.
					saveImage(imageView, image.getUuid());
				}
			});
			//点击退出当前Activity
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			return imageLayout;
		}

		/**
		 * With an empty restore and a null save, the adapter keeps no pager state across
		 * recreation.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

}
