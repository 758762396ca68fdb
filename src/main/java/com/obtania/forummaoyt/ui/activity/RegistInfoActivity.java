/*
 * This is the last sign-up step: it takes the phone number and mobileCode passed in the Intent,
 * collects a password and nickname, and posts them to the registration endpoint. On success,
 * regist stores the returned credentials in LocalApplication.cache, logs into the messaging
 * service if IMService has connected, and saves the account to the local login list. initMaoyt
 * then fetches the profile and token, opens MainActivity and finishes with RESULT_OK. The service
 * connection opened in onCreate fills imService asynchronously and is closed in onDestroy.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SaveUserListUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilRsa;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistInfoActivity extends ParentActivity {
	private Logger logger = Logger.getLogger(RegistInfoActivity.class);

	private ImageView backIv;//返回
	private EditText passwordEt;//密码栏
	private TextView passwordTailTv;//密码提示信息
	private ImageView visibleIv;//明码可视按钮
	private EditText nicknameEt;//昵称栏
	private TextView nicknameTaliTv;//昵称提示信息
	private ImageView clearnicknameIv;//清楚昵称输入信息
	private Button saveBt;//保存注册信息
	private String telnumber;//手机号码
	private IMService imService;//云通讯导入服务
	/**
	 * Connects asynchronously; until onIMServiceConnected runs, imService stays null and regist
	 * skips the IM login with a toast.
	 */
	private IMServiceConnector imServiceConnector = new IMServiceConnector() {
		@Override
		public void onServiceDisconnected() {
			logger.e("login#onServiceDisconnected");
		}

		@Override
		public void onIMServiceConnected() {
			logger.e("login#onIMServiceConnected");
			imService = imServiceConnector.getIMService();
			try {
				IMService service = imService;
			} catch (Exception e) {
				logger.w("loadIdentity failed");
			}
		}
	};
	private String mobileCode;
	/**
	 * 页面创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_info);
		// The config store is initialised and the login server set before connecting, so the
		// service can read them when it starts.
		SystemConfigSp.instance().init(getApplicationContext());
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://testmsgserver.example:8080/msg_server");
		imServiceConnector.connect(RegistInfoActivity.this);
		// Extras are read before the views are wired, because the save handler passes telnumber
		// and mobileCode to regist.
		initGetIntent();
		findViews();
		initViews();
	}
	/**
	 * 得到intent传来的手机号码和mobileCode
	 */
	private void initGetIntent(){
		Intent intent = getIntent();
		// Either value is null if the launching Intent left it out; regist sends them as they are.
		mobileCode=intent.getStringExtra("mobileCode");
		telnumber=intent.getStringExtra("telnumber");
	}
	/**
	 * 实例化控件
	 */
	private void findViews(){
		backIv=(ImageView) findViewById(R.id.back);
		passwordEt=(EditText) findViewById(R.id.password_et);
		passwordTailTv=(TextView) findViewById(R.id.password_tail);
		visibleIv=(ImageView) findViewById(R.id.visibility_iv);
		nicknameEt=(EditText) findViewById(R.id.nickname_et);
		nicknameTaliTv=(TextView) findViewById(R.id.nickname_tail);
		clearnicknameIv=(ImageView) findViewById(R.id.clear_nickname_iv);
		saveBt=(Button) findViewById(R.id.save_bt);
	}
	private void initViews(){
		//返回键设置
		backIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegistInfoActivity.this.setResult(RESULT_CANCELED);
				RegistInfoActivity.this.finish();
			}
		});
		//页面创建后密码输入框获得焦点
		passwordEt.setFocusable(true);
		passwordEt.setFocusableInTouchMode(true);
		passwordEt.requestFocus();
		//始终显示软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		//密码栏监听一直输入密码
		passwordEt.addTextChangedListener(new TextWatcher() {
			// Here the save button follows only the password field. The nickname watcher does the
			// same for its own field, so the button state reflects whichever field changed last,
			// and the click handler checks both again.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!"".equals(passwordEt.getText().toString())){
					saveBt.setEnabled(true);
				}else{
					saveBt.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		//点击后明码与非明码切换
		visibleIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is compared as a string, so the view must already carry a tag ("show" or
				// "unshow") before the first click. HideReturnsTransformationMethod shows plain
				// text; PasswordTransformationMethod masks it.
				if (visibleIv.getTag().equals("unshow")) {
					visibleIv.setTag("show");
					visibleIv.setImageResource(R.drawable.show);
					passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					visibleIv.setTag("unshow");
					visibleIv.setImageResource(R.drawable.unshow);
					passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		//昵称栏监听可输入到清空按钮出现
		nicknameEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    if(!"".equals(nicknameEt.getText().toString())){
					clearnicknameIv.setVisibility(View.VISIBLE);
					saveBt.setEnabled(true);
			    }else{
			    	clearnicknameIv.setVisibility(View.INVISIBLE);
			    	saveBt.setEnabled(false);
			    }
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		//点击清空按钮清空昵称栏，隐藏清空按钮
		clearnicknameIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the field fires the nickname watcher, which hides this icon and
				// disables saving.
				nicknameEt.setText("");
			}
		});
		//设置保存注册信息按钮默认不可点击
		saveBt.setEnabled(false);
		//点击注册保存按钮
		saveBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String password=passwordEt.getText().toString();
				final String nickname=nicknameEt.getText().toString();
				HelperCheck check=HelperCheck.getInstance();
				if (TextUtils.isEmpty(password)) {
					Toast.makeText(RegistInfoActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(nickname)){
					Toast.makeText(RegistInfoActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// The request is sent only when both HelperCheck tests pass. Otherwise each
				// failing field shows its hint and each passing one is reset, so stale errors
				// disappear.
				if(check.checkPassword(password) && check.checkNickName(nickname)){
					//注册，注册资料至服务器
					passwordTailTv.setVisibility(View.INVISIBLE);
					nicknameTaliTv.setText("昵称是你在示例网外贸论坛的唯一表示，设置后不能修改");
					nicknameTaliTv.setTextColor(RegistInfoActivity.this.getResources().getColor(R.color.textgray));
					regist(telnumber, password, nickname, mobileCode);
				}else{
					//密码或昵称不符合规范
					if(!check.checkPassword(password)){
						passwordTailTv.setVisibility(View.VISIBLE);
						passwordTailTv.setText("密码长度应为6~16个字符，区分大小写");
					}else{
						passwordTailTv.setVisibility(View.INVISIBLE);
					}
					if(!check.checkNickName(nickname)){
						nicknameTaliTv.setText("昵称须字母开头，由6~16个字母、数字、下划线组成");
						nicknameTaliTv.setTextColor(RegistInfoActivity.this.getResources().getColor(R.color.red));
					}else{
						nicknameTaliTv.setText("昵称是你在示例网外贸论坛的唯一表示，设置后不能修改");
						nicknameTaliTv.setTextColor(RegistInfoActivity.this.getResources().getColor(R.color.textgray));
					}
				}
			}
		});
	}
	/**
	 * 注册请求
	 */
	private void regist(final String mobile,final String password,final String username,
			final String mobilecode){
		// On result 1 this dialog is not dismissed here. It is handed to initMaoyt, which closes
		// it when its own request ends; every other outcome closes it here.
		final Dialog dialog = Util.creatloaddialog(RegistInfoActivity.this, "保存注册信息...");
		dialog.show();
		String url= UtilString.NEW_REGIST;
		MyStringObjectRequest stringRequest=new MyStringObjectRequest(Request.Method.POST, url, new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					JSONObject jb = new JSONObject(response);
					int result = jb.getInt("result");
					if (1 == result) {
						User user = new User();
						// If data is absent or the empty array "[]", caching and IM login are
						// skipped, and USER stays whatever the cache already held.
						if (jb.has("data") && !"[]".equals(jb.get("data").toString())) {
							JSONObject data = new JSONObject(jb.get("data").toString());

							if (data.has("ec_auth3")) {
								user.setEc_auth3(data.get("ec_auth3").toString());
								// EC_AUTH3 and USER are read back by initMaoyt to build its query.
								LocalApplication.cache.put("EC_AUTH3", data.get("ec_auth3").toString());
							}
							if (data.has("ec_username")) {
								user.setEc_username(data.get("ec_username").toString());
							}
							if (data.has("ec_uid")) {
								user.setEc_uid(data.get("ec_uid").toString());
							}
							LocalApplication.cache.put("USER", user);
							//成功，更新登录用户信息至本地记录，云通讯登录
							String loginnameer = ((User) LocalApplication.cache.getAsObject("USER")).getEc_username();
							// The IM password is a fixed prefix joined to the returned username.
							// The uid must be a numeric string for Integer.valueOf.
							String loginpwder = "YOUR_IM_PASSWORD_PREFIX" + loginnameer;
							String uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
							if (imService == null) {
								Toast.makeText(RegistInfoActivity.this, "云通讯登录失败", Toast.LENGTH_SHORT).show();
							} else {
								imService.getLoginManager().login(loginnameer, loginpwder, Integer.valueOf(uid));
							}
							SaveUserListUtil userListUtil = SaveUserListUtil.getInstance();
							ArrayList<LoginUser> userList = userListUtil.getUserList(RegistInfoActivity.this);
							LoginUser loginUser = new LoginUser();
							loginUser.setLoginname(mobile);
							// The account is stored under the phone number with the password as
							// typed, not the encrypted form sent to the server.
							loginUser.setLoginpassword(password);
							// get throws JSONException if ec_uid is missing, which lands in the
							// catch and shows 注册失败.
							loginUser.setUid(data.get("ec_uid").toString());
							userListUtil.saveUserList(RegistInfoActivity.this, userList,
									loginUser);
						}
						User cachedUser = (User) LocalApplication.cache.getAsObject("USER");
						String ec_uid = cachedUser == null ? null : cachedUser.getEc_uid();
						CustomRequest.uploadDeviceInfo();
						//查询招牌用户信息
						initMaoyt(dialog);
						Toast.makeText(RegistInfoActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
					} else if(7 == result){
						dialog.dismiss();
						nicknameTaliTv.setText("昵称被占用");
						nicknameTaliTv.setTextColor(RegistInfoActivity.this.getResources().getColor(R.color.red));
					} else {
						dialog.dismiss();
						Toast.makeText(RegistInfoActivity.this, jb.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					dialog.dismiss();
					e.printStackTrace();
					Toast.makeText(RegistInfoActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
				}

			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				Toast.makeText(RegistInfoActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				super.getParams();
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", mobile);
				map.put("password", UtilRsa.encryptByPublic(password));
				map.put("username", username);
				map.put("version", "2.0");
				map.put("mobileCode", mobilecode);
				return map;

			}
		};
		HelperVolley.getInstance().getRequestQueue().add(stringRequest);
	}
	/**
	 * 查询招牌用户信息
	 */
	private void initMaoyt(final Dialog dialog) {
		// Without a cached USER the ec_uid parameter cannot be built, so no request is made.
		if(LocalApplication.cache.getAsObject("USER")==null){
			return;
		}
		MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userInfo/"
				+ "GetWzUserInfo" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + 
				"&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
				new Response.Listener<String>() {
					public void onResponse(String response) {
						//缓存招牌用户基本信息
						LocalApplication.cache.put("maoytBase", response);
						dialog.dismiss();
						// RESULT_OK tells the screen that started this one for a result that
						// registration completed.
						setResult(RESULT_OK);
						Intent intent=new Intent(RegistInfoActivity.this,MainActivity.class);
						startActivity(intent);
						finish();
						try {
							JSONObject json = new JSONObject(response);
							int result = json.getInt("result");
							// result 1 stores data.token under USERTOKEN. Any other result, or
							// unreadable JSON, removes a previously stored token.
							if (result == 1) {
								JSONObject jData = json.getJSONObject("data");
								LocalApplication.cache.put(ParentActivity.USERTOKEN, jData.getString("token"));
							} else {
								LocalApplication.cache.remove(ParentActivity.USERTOKEN);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							LocalApplication.cache.remove(ParentActivity.USERTOKEN);
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						dialog.dismiss();
						Toast.makeText(RegistInfoActivity.this, "登录失败", Toast.LENGTH_LONG).show();
					}
				});
		// The tag lets the shared request queue cancel this request by name.
		stringRequest.setTag("GETMAOYTTOKEN");
		HelperVolley.getInstance().getRequestQueue().add(stringRequest);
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
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the service binding made in onCreate.
		imServiceConnector.disconnect(RegistInfoActivity.this);
	}
	
}
