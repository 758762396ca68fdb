/*
 * Collects a mobile number for sign-up, formats it as 3-4-4 digit groups while typing, and asks
 * the server whether the number is already registered. The text watcher enables the get-code
 * button only while exactly 11 digits are present; a click strips the spaces and calls
 * cerifyTelnumber. A free number, or a taken one the user chooses to reuse, opens
 * VerifyCodeActivity with request code 1000. When that screen returns RESULT_OK, this activity
 * passes RESULT_OK on and closes. Back, by button or key, ends it with RESULT_CANCELED.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.RegisDialog;
import com.obtania.forummaoyt.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends ParentActivity{
	private ImageView backIv;//返回按钮
	private EditText telEt;//手机号码编辑框
	private Button getCodeBt;//获取验证码按钮
	private TextView protocolTv;//服务协议textview
	/**
	 * Shown only while the number field has text; clicking it empties the field and disables the
	 * get-code button.
	 */
	private LinearLayout clearLayout;//因为edittext没有默认清空按钮，因此新建这个清空按钮的布局
	/**
	 * 页面创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		findViews();
		initViews();
	}
	/**
	 * 实例化控件
	 */
	private void findViews(){
		backIv=(ImageView) findViewById(R.id.back);
		telEt=(EditText) findViewById(R.id.tel_et);
		getCodeBt=(Button) findViewById(R.id.code_bt);
		protocolTv=(TextView) findViewById(R.id.agreementtext);
		clearLayout=(LinearLayout) findViewById(R.id.clear_layout);
	}
	/**
	 * 为控件设置属性，逻辑
	 */
	private void initViews(){
		//设置后退
		backIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegistActivity.this.setResult(RESULT_CANCELED);
				RegistActivity.this.finish();
			}
		});
		//设置获取验证码按钮默认不可用
		getCodeBt.setEnabled(false);
		//设置手机号码输入框获取焦点
		telEt.setFocusable(true);
	    telEt.setFocusableInTouchMode(true);
	    telEt.requestFocus();
	    //始终显示软键盘
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    //设置监听，输入手机号码时自动在第一个空格和第二个空格出插入空格
	    telEt.addTextChangedListener(new TextWatcher() {
		    @Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Rebuilds the text with separators at indexes 3 and 8, so 13812345678 becomes 138
				// 1234 5678. Setting the rebuilt text fires this watcher again, but that pass
				// finds the text unchanged and skips setText, so the calls do not loop.
				if (s != null && s.length() != 0){
					StringBuilder str=new StringBuilder();
					for(int i=0;i<s.length();i++){
						// Spaces are dropped except at the two separator slots. A character that
						// brings the length to 4 or 9 and is not a space gets a space inserted
						// before it. Typing 1381 keeps 138, then appends 1 at index 3, so str
						// becomes 138 1.
						if(i==3 || i==8 || s.charAt(i)!=' '){
							str.append(s.charAt(i));
							if((str.length()==4 || str.length()==9)&& str.charAt(str.length()-1)!=' '){
								str.insert(str.length()-1,' ');
							}
						}
					}
					if (!str.toString().equals(s.toString())){
						// Puts the cursor after the edited character, stepping over an inserted
						// separator. Trace: typing 1 after 138 gives start 3 and before 0.
						// str.charAt(3) is the new space, so index is 3+1+1=5, the end of 138 1. A
						// deletion (before 1) moves it back one instead.
						int index = start + 1;
				        if (str.charAt(start) == ' ') {
				             if (before == 0) {
				                index++;
				             } else {
				                 index--;
				             }
				         } else {
				            if (before == 1) {
				                index--;
				            }
				         }
						telEt.setText(str.toString());
						telEt.setSelection(index); 
					}
					//当手机号输入框内的 11位数字  变为 获取验证码按钮亮起
					if(telEt.getText().toString().replace(" ", "").length()==11){
						getCodeBt.setEnabled(true);
					}else{
						getCodeBt.setEnabled(false);
					}
			     }
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(!"".equals(telEt.getText().toString())){
					clearLayout.setVisibility(View.VISIBLE);
				}else{
					clearLayout.setVisibility(View.GONE);
				}
			}
		});
	    //注册
	    getCodeBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String telnumber=telEt.getText().toString().replace(" ", "");
				if (!TextUtils.isEmpty(telnumber)) {
					cerifyTelnumber(telnumber);
				} else {
					Toast.makeText(RegistActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
	    //服务协议
	    protocolTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//设置textview下划线
	    protocolTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegistActivity.this,ActivityAgrements.class);
				startActivity(intent);
			}
		});
	    clearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				telEt.setText("");
				getCodeBt.setEnabled(false);
				clearLayout.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * 验证手机号码是否被占用
	 */
	private void cerifyTelnumber(final String telnumber) {
		// The loading dialog is closed on every outcome: a parsed reply, malformed JSON and a
		// network error.
		final Dialog dialog = Util.creatloaddialog(this, "验证手机号码...");
		dialog.show();
		//验证手机号码是否被注册的url
		String url = "https://api.forum.example/index.php?r=user/checkMobile&mobile=" + telnumber;
		MyStringObjectRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					dialog.dismiss();
					JSONObject mobileJb = new JSONObject(response);
					int mobileResult = mobileJb.getInt("result");
					// result 1 means the number is free and 2 means it is already bound to an
					// account; any other value shows the server's msg text.
					if (1 == mobileResult) {
						//result==1  手机号可以注册
						Intent intent = new Intent(RegistActivity.this, VerifyCodeActivity.class);
						intent.putExtra("flag", "regist");
						intent.putExtra("telnumber", telnumber);
						startActivityForResult(intent, 1000);
					} else if (2 == mobileResult) {
						//result==2  手机号已被注册
						final RegisDialog dialog = new RegisDialog();
						dialog.createDialog("该手机号已经注册示例网，继续注册将会使原账号解绑", R.drawable.wain, RegistActivity.this);
						dialog.setListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.getDialog().dismiss();
								Intent intent = new Intent(RegistActivity.this, VerifyCodeActivity.class);
								intent.putExtra("flag", "regist");
								intent.putExtra("telnumber", telnumber);
								startActivityForResult(intent, 1000);
							}
						}, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.getDialog().dismiss();
							}
						});
						dialog.getDialog().setCanceledOnTouchOutside(false);
						dialog.getDialog().show();
					} else {
						Toast.makeText(RegistActivity.this, mobileJb.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					dialog.dismiss();
					e.printStackTrace();
					Toast.makeText(RegistActivity.this, "服务器数据异常", Toast.LENGTH_SHORT).show();
				}

			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(RegistActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		HelperVolley.getInstance().getRequestQueue().add(stringRequest);
	}
	/**
	 * 从输入验证码界面返回，直接结束当前界面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child that returns RESULT_OK, whatever the request code, closes this screen with
		// RESULT_OK so the caller sees that registration finished.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with RESULT_CANCELED before the default back handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
