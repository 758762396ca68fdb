/*
 * Runs the SMS code step for a phone number, either for registration or for password recovery,
 * depending on the "flag" extra. On open it asks the server for a token (meid and rand), then uses
 * that token to request the SMS. Once a send request returns, a background thread ticks once a
 * second into the main-thread handler, which runs a 60-second countdown on the resend button. Six
 * one-character EditTexts act as one code field: only the first empty box can take focus, and
 * filling the last box sends the code for checking. On success the next screen opens, and its
 * RESULT_OK is passed back up.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;
import com.mogujie.tt.Security;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机快速注册验证码页面
 */

public class VerifyCodeActivity extends ParentActivity implements
		TextWatcher {

	private TextView titleTv;

	private ImageView backIv;

	private Button getcodeBt;

	private TextView telTv;

	private TextView tailTv;

	/**
	 * Phone number from the intent; it is shown in telTv and sent in every request.
	 */
	private String telnumber;

	/**
	 * Filled from the token response and consumed by getVerifyCode.
	 */
	private String meid;

	private String rand;

	/**
	 * "regist" or "findpassword" picks the title and the screen opened after a successful check;
	 * any other value leaves the title unset and opens nothing.
	 */
	private String flag;

	private Logger logger = Logger.getLogger(VerifyCodeActivity.class);

	// 验证码
	private EditText codeEt1, codeEt2, codeEt3, codeEt4, codeEt5, codeEt6;
	private List<EditText> groupEt;
	/**
	 * Index 0..5 of the only box left focusable in touch mode; cursorPosition() recomputes it.
	 */
	public int cursorPosition = 0; // 记录当前光标位置
	private InputMethodManager imm;
	private View.OnKeyListener onKeyListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_code);
		// The extras must be read before initViews, which reads flag and telnumber; getNoteToken
		// comes last so the first SMS is requested as soon as the screen opens.
		initIntent();
		findViews();
		initViews();
		getNoteToken();
	}

	private void initIntent() {
		Intent intent = getIntent();
		flag = intent.getStringExtra("flag");
		telnumber = intent.getStringExtra("telnumber");
	}

	private void findViews() {
		backIv = (ImageView) findViewById(R.id.back);
		titleTv = (TextView) findViewById(R.id.title);
		getcodeBt = (Button) findViewById(R.id.code_bt);
		telTv = (TextView) findViewById(R.id.tel_tv);
		tailTv = (TextView) findViewById(R.id.tail);
		codeEt1 = (EditText) findViewById(R.id.tel_et1);
		codeEt2 = (EditText) findViewById(R.id.tel_et2);
		codeEt3 = (EditText) findViewById(R.id.tel_et3);
		codeEt4 = (EditText) findViewById(R.id.tel_et4);
		codeEt5 = (EditText) findViewById(R.id.tel_et5);
		codeEt6 = (EditText) findViewById(R.id.tel_et6);
	}

	private void initViews() {
		backIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		if (flag.equals("regist")) {
			titleTv.setText("手机快速注册");
		} else if (flag.equals("findpassword")) {
			titleTv.setText("找回登陆密码");
		}


		// The resend button restores the label, requests a fresh token and SMS, and hides the
		// error line.
		getcodeBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = "<font color='" + "#333333" + "'>"
						+ "验证码已发送至： </font>" + "<font color='" + "#66b964"
						+ "'>" + telnumber + "</font>";
				telTv.setText(Html.fromHtml(text));
				getNoteToken();
				tailTv.setVisibility(View.GONE);
			}
		});

		// 拼接带有颜色的字符串，同时在TextView中显示
		String text = "<font color='" + "#333333" + "'>" + "验证码已发送至： </font>"
				+ "<font color='" + "#66b964" + "'>" + telnumber + "</font>";
		telTv.setText(Html.fromHtml(text));

		// The order of this list sets the digit order and the focus order.
		groupEt = new ArrayList<EditText>();
		groupEt.add(codeEt1);
		groupEt.add(codeEt2);
		groupEt.add(codeEt3);
		groupEt.add(codeEt4);
		groupEt.add(codeEt5);
		groupEt.add(codeEt6);

		// 进行监听和调用软键盘
		setListener();

	}

	/**
	 * First step of a two-request chain: on result 1 with "data", meid and rand are stored and
	 * getVerifyCode is called. A key missing from data leaves that field at its previous value. A
	 * result other than 1 shows the server's msg; JSON errors are only printed.
	 */
	private void getNoteToken() {
		String url = UtilString.GET_MOBILE_TOKEN;

		MyStringObjectRequest request = new MyStringObjectRequest(url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String loginResult) {
						try {
							JSONObject jsonObject = new JSONObject(loginResult);
							if (1 == jsonObject.getInt("result")) {
								if (jsonObject.has("data")) {
									JSONObject dataObject = jsonObject
											.getJSONObject("data");
									if (dataObject.has("meid")) {
										meid = dataObject.getString("meid");
									}
									if (dataObject.has("rand")) {
										rand = dataObject.getString("rand");
									}
									getVerifyCode(telnumber, meid, rand);
								}
							} else {
								telTv.setText("短信验证码获取失败，请重新获取验证码");
								Toast.makeText(VerifyCodeActivity.this,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						telTv.setText("短信验证码获取失败，请重新获取验证码");
						Toast.makeText(VerifyCodeActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
					}
				});
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	private void getVerifyCode(String mobile, String meid, String rand) {
		String url = "";

		url = UtilString.NEW_SEND_MOBILE_CODE + "&mobile=" + mobile + "&meid=" + meid
				+ "&rand=" + rand + "&result=";
		// The result parameter is derived by passing meid+rand+mobile+a constant through
		// EncryptPass and keeping characters 11 to 20 (substring(11,21), ten characters).
		String result = meid + rand + mobile + "SALT_PLACEHOLDER";
		String strSrc = new String(
				Security.getInstance().EncryptPass(result));
		strSrc = strSrc.substring(11, 21);
		url += strSrc;

		MyStringObjectRequest request = new MyStringObjectRequest(url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String loginResult) {
						try {
							JSONObject jsonObject = new JSONObject(loginResult);
							if (1 == jsonObject.getInt("result")) {
								Toast.makeText(VerifyCodeActivity.this, "短信已发送",
										Toast.LENGTH_SHORT).show();
								// Both branches start the countdown and disable the button, so
								// resending stays locked for 60 s even when the server refuses;
								// the failure branch also shows msg in tailTv.
								startTime();
								getcodeBt.setEnabled(false);

							} else {
								startTime();
								getcodeBt.setEnabled(false);
								tailTv.setVisibility(View.VISIBLE);
								tailTv.setText(jsonObject.getString("msg"));
								telTv.setText("短信验证码获取失败，请重新获取验证码");

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(VerifyCodeActivity.this, "网络出错",
								Toast.LENGTH_SHORT).show();
					}
				});
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	// 定时器
	private volatile boolean issend = true;
	/**
	 * Ticks elapsed in the current countdown; only the handler on the main thread changes it.
	 */
	private int count = 0;
	private Thread timer;

	/**
	 * Each call starts a new thread that posts a what==1 message about once a second until issend
	 * turns false.
	 */
	public void startTime() {
		issend = true;
		timer = new Thread(new Runnable() {

			@Override
			public void run() {
				while (issend) {
					handler.sendEmptyMessage(1);
					try {
						Thread.currentThread();
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		timer.start();
	}

	/**
	 * Runs on the main thread. Example: tick 1 gives count=1 and "(59s)…"; tick 59 shows "(1s)…";
	 * tick 60 restores the label, enables the button, stops the loop and resets count to 0.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				count++;
				if (count < 60) {
					getcodeBt.setText("(" + (60 - count) + "s)重新获取短信验证码");
				} else {
					getcodeBt.setText("重新获取短信验证码");
					getcodeBt.setEnabled(true);
					issend = false;
					count = 0;

				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Stops the timer loop and drops queued ticks, so the handler no longer updates views
		// after destroy.
		issend = false;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void verifyCode(String mobile) {
		// Empty boxes add nothing, so a code with any blank box comes out shorter than 6 and only
		// triggers the prompt.
		final String code = codeEt1.getText().toString() + codeEt2.getText().toString()
				+ codeEt3.getText().toString() + codeEt4.getText().toString()
				+ codeEt5.getText().toString() + codeEt6.getText().toString();

		if (TextUtils.isEmpty(code) || code.length() != 6) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}

		String url = "https://api.forum.example/index.php?r=user/checkMobileCode&mobile="
				+ mobile + "&mobileCode=" + code;

		MyStringObjectRequest request = new MyStringObjectRequest(url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String loginResult) {
						try {
							JSONObject jsonObject = new JSONObject(loginResult);
							// On failure all six boxes are cleared; each setText goes back through
							// onTextChanged and cursorPosition(), so focus ends on the first box.
							if (1 == jsonObject.getInt("result")) {
								tailTv.setVisibility(View.GONE);
								if (flag.equals("regist")) {
									Intent intent = new Intent(
											VerifyCodeActivity.this,
											RegistInfoActivity.class);
									intent.putExtra("mobileCode", code);
									intent.putExtra("telnumber", telnumber);
									// Request code 2000 is not checked in onActivityResult; only
									// the result code matters.
									startActivityForResult(intent, 2000);
								} else if (flag.equals("findpassword")) {
									Intent intent = new Intent(
											VerifyCodeActivity.this,
											NewPasswordActivity.class);
									intent.putExtra("mobileCode", code);
									intent.putExtra("telnumber", telnumber);
									startActivityForResult(intent, 2000);
								}

							} else {
								tailTv.setVisibility(View.VISIBLE);
								tailTv.setText(jsonObject.getString("msg"));
								codeEt1.setText("");
								codeEt2.setText("");
								codeEt3.setText("");
								codeEt4.setText("");
								codeEt5.setText("");
								codeEt6.setText("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(VerifyCodeActivity.this, "网络出错",
								Toast.LENGTH_SHORT).show();
					}
				});
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	/**
	 * 判断光标位置，使其不能focus已经输入好的EditText
	 */
	public void cursorPosition() {
		// Counts filled boxes from the front up to the first empty one. Example: "1","2","" gives
		// 2, so box index 2 gets focus.
		cursorPosition = 0;
		for (EditText editText : groupEt) { // 首先全部启用
			editText.setFocusableInTouchMode(true);
		}

		for (EditText editText : groupEt) { // 统计前面已经填好了几个
			if (!TextUtils.isEmpty(editText.getText().toString())) {
				this.cursorPosition++;
			} else {
				break;
			}
		}
		// With all six filled the count is 6, which is clamped to 5 so groupEt.get stays in range
		// and focus stays on the last box.
		if (cursorPosition == 6) {
			cursorPosition = 5;
		}

		/*
		 * 第一个空着的EditText获取焦点
		 */
		EditText editText = groupEt.get(cursorPosition);
		editText.requestFocus();

		// 设置字符串尾部的游标的位置
		editText.setSelection(editText.getText().toString().length());
		/*
		 * 剩下的禁用
		 */
		setEditViewEnable();
	}

	/**
	 * 只保留cursorPosition位置的EditText可获取焦点，禁用其余的EditText
	 */
	public void setEditViewEnable() {
		// Only the box at cursorPosition keeps touch focusability; setting it back is left to
		// cursorPosition().
		int i = 0;
		for (EditText editText2 : groupEt) {
			if (i != cursorPosition) {
				editText2.setFocusableInTouchMode(false);
			}
			i++;
		}
	}

	/**
	 * 进行监听和调用软键盘
	 */
	public void setListener() {

		/**
		 * 按删除键时，若当前EditText为空，则清空前一个EditText
		 */
		onKeyListener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 只监听删除键
				if (keyCode == KeyEvent.KEYCODE_DEL
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// After the recount, an empty focused box that is not the first clears the box
					// before it. Example: "1","2" filled, the focused box 2 is empty, so box 1 is
					// cleared. Returning false lets the EditText still handle the delete itself.
					cursorPosition();

					// 如果光标已经为最后一个EditText了
					if (cursorPosition == 6) {
						// 不做任何操作
					} else { // 如果不为最后一个
						if (cursorPosition != 0) {
							if (TextUtils.isEmpty(groupEt.get(cursorPosition)
									.getText().toString())) {
								groupEt.get(cursorPosition - 1).setText("");
							}
						}
					}

				}
				return false;
			}
		};

		for (EditText editText : groupEt) {

			editText.addTextChangedListener(this);
			editText.setOnKeyListener(onKeyListener);
			// Tapping any box moves focus back to the first empty one.
			editText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					cursorPosition();
				}
			}); // 设置点击监听
		}

		// 调用软键盘
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard if an input method is active.
		if (imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// All six boxes share this listener, so cursorPosition identifies the box being edited.
		// Text longer than one character is cut to its first character; that setText re-enters
		// this method with one character.
		EditText editText = groupEt.get(cursorPosition);
		if (s.length() > 1) {
			s = s.toString().subSequence(0, 1);
			editText.setText(s);
			editText.setSelection(s.length());
			return;
		}
		// A character entering the last box (index 5) sends the code for checking; afterwards
		// focus moves on to the next empty box.
		if (5 == cursorPosition) {
			if (!TextUtils.isEmpty(s)) {
				verifyCode(telnumber);
			}
		}
		cursorPosition();

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A completed next screen finishes this one with RESULT_OK too, so the caller sees
		// success.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back reports a cancel, the same as the back icon.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
