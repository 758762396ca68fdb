/*
 * Shows a swipeable preview of the images passed in the "imageLists" extra, lets the user tick or
 * untick each one, and hands the ticked ones back to the caller. The adapter and the activity
 * share one list of models, so the check box writes each choose flag straight into the models that
 * the send button later filters. Each time the adapter builds a page, it points the shared model
 * and display fields at that page and syncs the counter text and check box. Send returns a
 * filtered copy with result code 103.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ImageModel;
import com.obtania.forummaoyt.ui.widget.LazyViewPager;
import com.obtania.forummaoyt.util.ImageLoaderUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图片预览，可以选择图片
 *
 */
public class ImagePagerActivity extends ParentActivity {

	private LazyViewPager mViewPager;
	private ImagePagerAdapter vPadapter;
	private Button mBtSend;
	private CheckBox mCkCancle;
	private LinearLayout mLayoutBack;
	private TextView mTvTitle;
	private LinearLayout mLayoutSend;
	/**
	 * Model of the page the adapter built last, whose choose flag the check box listener writes;
	 * null until the first page is built.
	 */
	private ImageModel model;

	/**
	 * 当前页签数
	 */
	private int count = 0;

	/**
	 * 当前显示
	 */
	private int display = 0;

	private TextView mTvCount;

	/**
	 * Replaced by the intent's list in initGetIntent; the adapter keeps this same object, not a
	 * copy.
	 */
	private List<ImageModel> imageLists = new ArrayList<ImageModel>();
	public static final int IAMGE_RESULT_CODE = 103;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);

		// Views must be found and the list read before initViews, which uses both.
		findViews();
		initGetIntent();
		initViews();

	}

	private void findViews() {

		mViewPager = (LazyViewPager) findViewById(R.id.vp);
		mTvCount = (TextView) findViewById(R.id.back_text_iv);
		mTvCount.setVisibility(View.VISIBLE);

		mBtSend = (Button) findViewById(R.id.commit_bt);
		mCkCancle = (CheckBox) findViewById(R.id.is_choose_cb);

		mLayoutBack = (LinearLayout) findViewById(R.id.title_left_layout);
		mTvTitle = (TextView) findViewById(R.id.title_center_tv);
		mLayoutSend = (LinearLayout) findViewById(R.id.title_right_layout);
		mLayoutSend.setVisibility(View.VISIBLE);

	}

	/**
	 * 获取Intent中的图片列表
	 */
	private void initGetIntent() {

		imageLists = (ArrayList<ImageModel>) getIntent().getSerializableExtra(
				"imageLists");

	}

	/*
	 * 初始化控件
	 */
	private void initViews() {

		// With an empty list no adapter is set, so no page is built and model stays null.
		if (!imageLists.isEmpty()) {
			vPadapter = new ImagePagerAdapter(imageLists);

			mViewPager.setAdapter(vPadapter);
		}

		mBtSend.setOnClickListener(new SendImageOnClick());
		// Checked before the listener is attached, so this default reaches no model.
		mCkCancle.setChecked(true);// 默认选中
		mCkCancle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// 列表为空时没有当前图片
				if (model == null) {
					return;
				}
				if (isChecked) {
					model.setChoose(true);
				} else {
					model.setChoose(false);
				}

			}

		});

		count = imageLists.size();
		// display is still 0 here, so three images show 0/3 until the first page is built and sets
		// it to 1/3.
		String s = display + "/" + count;
		mTvCount.setText(s);
		mViewPager.setCurrentItem(0);
		
		
		mLayoutBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		mTvTitle.setText(getResources().getString(R.string.preview));
	}

	/**
	 * 发送照片
	 *
	 */
	private class SendImageOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Unchosen entries are removed from a copy of the list the adapter holds. If none were
			// chosen the list ends empty and the activity stays open.
			List<ImageModel> chosenLists = removeImage(new ArrayList<ImageModel>(imageLists));
			if (!chosenLists.isEmpty()) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Same key the list arrived under, so the caller reads it the same way.
				bundle.putSerializable("imageLists",
                        (Serializable) chosenLists);
				intent.putExtras(bundle);
				setResult(IAMGE_RESULT_CODE, intent);
				finish();
			} else {
				Toast.makeText(ImagePagerActivity.this, "请选择图片",
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Builds one page per model in the shared list, inflating a fresh view each time; no pager
	 * state is saved or restored.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		private List<ImageModel> list;

		public ImagePagerAdapter(List<ImageModel> list) {

			this.list = list;
			inflater = getLayoutInflater();

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((LazyViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);

			// Each page build makes its model the current one, so later check box changes apply to
			// it. Setting the check box here fires the listener only when its state changes, and
			// the listener then writes back the same flag.
			model = new ImageModel();
			model = list.get(position);
			display = position + 1;
			mTvCount.setText(display + "/" + count);

			if (model.isChoose()) {
				mCkCancle.setChecked(true);
			} else {
				mCkCancle.setChecked(false);
			}

			ImageLoaderUtil.getInstance().displayFromSDCard(model.getUrl(),
					imageView);

			((LazyViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	/**
	 * 去除未选中的
	 */
	private List<ImageModel> removeImage(List<ImageModel> removeList) {

		// The iterator's remove drops entries while walking the list; the passed list itself is
		// changed and returned. Flags true, false, true leave the first and third entries.
		for (Iterator<ImageModel> it = removeList.iterator(); it.hasNext();) {
			ImageModel imageModel = it.next();
			if (!imageModel.isChoose()) {
				it.remove();
			}
		}

		return removeList;
	}

}
