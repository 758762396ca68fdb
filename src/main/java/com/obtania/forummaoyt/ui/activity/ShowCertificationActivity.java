/*
 * Displays a submitted certification: the title choice, code, submit time and image URL come from
 * the launching Intent, and the image is loaded with Glide. Tapping the submit button shows a
 * SimpleDialog; confirming it opens SubmitCertificationActivity with the same four extras under
 * request code 1000. When that activity returns RESULT_OK, this screen passes RESULT_OK on to its
 * own caller and finishes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;

public class ShowCertificationActivity extends ParentActivity {

	private ImageView backIv;
	private TextView titleTv, numberTv, timeTv;
	private String companyorperson = "";
	private String certificationCode, certificationSubmitTime,
			certificationImgUrl;
	private SimpleDraweeView simpleDraweeView;
	private Button submitBt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_certification);
		// findViews must run before initGetIntent, which writes the extras straight into the
		// views.
		findViews();
		initGetIntent();
		initViews();
	}


	private void findViews() {
		backIv = (ImageView) findViewById(R.id.back);
		titleTv = (TextView) findViewById(R.id.titletext);
		numberTv = (TextView) findViewById(R.id.number);
		timeTv = (TextView) findViewById(R.id.time);
		simpleDraweeView = (SimpleDraweeView) findViewById(R.id.simpledraweeview);
		submitBt = (Button) findViewById(R.id.submit_bt);
	}

	private void initGetIntent() {
		Intent intent = getIntent();
		companyorperson = intent.getStringExtra("companyorperson");
		// "1" picks the company title and "2" the personal one; any other value leaves the title
		// text set by the layout.
		if (companyorperson.equals("1")) {
			// 公司
			titleTv.setText("公司资质证明");
		} else if (companyorperson.equals("2")) {
			// 个人
			titleTv.setText("个人资质证明");
		}
		certificationCode = intent.getStringExtra("certificationCode");
		certificationSubmitTime = intent.getStringExtra("certificationSubmitTime");
		certificationImgUrl = intent.getStringExtra("certificationImgUrl");
		numberTv.setText(certificationCode);
		timeTv.setText(certificationSubmitTime);
		// Glide loads the URL into the SimpleDraweeView as an ordinary ImageView target.
		Glide
				.with(this)
				.load(certificationImgUrl)
				.into(simpleDraweeView);
	}

	private void initViews() {
		backIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		submitBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the confirm callback acts; the ignore, close-image and cancel callbacks are
				// empty and do nothing here.
				new SimpleDialog(ShowCertificationActivity.this,
						"修改后，需重新提交认证审核！", "确认", "取消", 8, 0, 0) {

					@Override
					public void dialogsubmitclick() {
						Intent i = new Intent(ShowCertificationActivity.this,
								SubmitCertificationActivity.class);
						// The extras are forwarded under the same keys this activity reads, so the
						// next screen starts from the current values.
						i.putExtra("companyorperson", companyorperson);
						i.putExtra("certificationCode", certificationCode);
						i.putExtra("certificationImgUrl", certificationImgUrl);
						i.putExtra("certificationSubmitTime", certificationSubmitTime);
						ShowCertificationActivity.this.startActivityForResult(i, 1000);
					}

					@Override
					public void dialogignoreclick() {
					}

					@Override
					public void dialogcloseimageclick() {
					}

					@Override
					public void dialogcancelclick() {
					}
				};
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1000 matches the one used when launching SubmitCertificationActivity; any
		// other result, such as a cancel, keeps this screen open.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
