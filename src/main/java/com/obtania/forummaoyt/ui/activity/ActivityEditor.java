/*
 * An Android screen for writing text with inline images and sending it to a forum server in one of
 * three modes, chosen by the "flag" extra: reply to a thread, post a new thread in a chosen board,
 * or edit an existing post. Launch extras set the ids and the mode, and initViews lays out the
 * views for that mode; in edit mode it fetches the post to prefill the fields. Each picked image
 * is inserted into the body as an ImageSpan whose underlying text is the local file path, and it
 * is uploaded at once; the attachment id the server returns is stored in map, keyed by that path.
 * On send, each span's text becomes an attach tag if its upload succeeded and is dropped
 * otherwise. The result goes out as a request with every parameter in the URL query, and the
 * response decides the result code and whether the screen closes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Forum;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.dialog.BanKuaiPopWindow;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;
import com.obtania.forummaoyt.util.UtilString;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields that both the view setup and the asynchronous Volley callbacks
 * read, so every callback runs against whatever the fields hold when its response arrives.
 */
public class ActivityEditor extends ParentActivity {

	@Bind(R.id.bankaui_tv)
	TextView bankauiTv;
	@Bind(R.id.bankuai_layout)
	RelativeLayout bankuaiLayout;
	@Bind(R.id.subject_et)
	EditText subject;
	@Bind(R.id.edit)
	EditText edit;
	@Bind(R.id.right_tv)
	TextView send;
	@Bind(R.id.right_top_text_layout)
	RelativeLayout righttoptextLayout;
	@Bind(R.id.titext)
	TextView titext;
	@Bind(R.id.back_layout)
	LinearLayout backLayout;
	@Bind(R.id.chooseimage)
	ImageView chooseimage;
	@Bind(R.id.scrollview)
	ScrollView scrollView;

	@Bind(R.id.bankuai_iv)
	ImageView bnankuaiIv;

	/**
	 * Sent as the repquote parameter, only in reply mode.
	 */
	private String requet;
	/**
	 * Thread id; used as the reply target and, in edit mode, to fetch the post being edited.
	 */
	private String tid;
	/**
	 * Board id; it comes from the intent, from the board popup or from the fetched post.
	 * New-thread mode needs it non-empty, and image uploads include it only when it is non-null.
	 */
	private String fid;
	/**
	 * Defaults to reply, so a launch without a "flag" extra opens the reply layout and sends a
	 * reply.
	 */
	private String flag = "reply";
	private String hintext;
	private RequestQueue requestQueue;
	private Dialog dialog;
	/**
	 * Holds the span string built by the most recent appendImage call.
	 */
	private SpannableString msp;
	private ArrayList<String> imagelist;
	/**
	 * Attachment ids of the images still in the body that finished uploading; sendContent rebuilds
	 * it before every send, and initStringRequestReplyGet joins it into the aid parameter.
	 */
	private ArrayList<String> ids;
	private InputMethodManager imm;
	/**
	 * Local image path to server attachment id; entries are added only from upload responses, so
	 * an image whose upload has not answered yet has no entry.
	 */
	private ConcurrentHashMap<String, String> map;//不能存放空
	private BanKuaiPopWindow banKuaiPopWindow;

	/**
	 * Post id that saveThread sends; it stays empty unless the launch supplies a "pid" extra.
	 */
	private String pid = "";

	/**
	 * Board name shown in new-thread mode; when it is empty the label prompts the user to choose a
	 * board.
	 */
	private String fname = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layouteditor);
		// Views must be bound before initViews, which reads them, and initGentIntent must run
		// first because initViews branches on flag and uses hintext, fname and tid.
		ButterKnife.bind(this);
		initGentIntent();
		initViews();
	}

	/**
	 * Copies each extra only when it is present, so absent extras leave the field defaults (reply
	 * mode, empty pid and fname) in place.
	 */
	private void initGentIntent() {
		Intent intent = getIntent();

		if(intent.hasExtra("fid")){
			fid=intent.getStringExtra("fid");
		}

		if (intent.hasExtra("tid")) {
			tid = intent.getStringExtra("tid");
		}

		if (intent.hasExtra("requet")) {
			requet = intent.getStringExtra("requet");
		}

		if (intent.hasExtra("flag")) {
			flag = intent.getStringExtra("flag");
		}

		if (intent.hasExtra("hintext")) {
			hintext=intent.getStringExtra("hintext");
		}

		if(intent.hasExtra("pid")){
			pid=intent.getStringExtra("pid");
		}

		if(intent.hasExtra("fname")){
			fname=intent.getStringExtra("fname");
		}



	}



	private void initViews() {
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		// One loading dialog is shared by the fetch, save, reply and new-thread requests; each
		// request shows it and its callbacks dismiss it.
		dialog=Util.creatloaddialog(this, "");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		if(hintext!=null){
			edit.setHint(hintext);
		}

		// A new map per creation, so attachment ids from an earlier instance of this screen are
		// not carried over.
		map = new ConcurrentHashMap<>();

		// Reply mode hides the subject and board rows; the other two modes show them. A flag
		// outside the three values leaves the layout unchanged.
		if ("reply".equals(flag)) {
			subject.setVisibility(View.GONE);
			bankuaiLayout.setVisibility(View.GONE);
			titext.setText("回复");
		} else if ("newnote".equals(flag)) {
			titext.setText("发表新帖");
			subject.setVisibility(View.VISIBLE);
			bankuaiLayout.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(fname)){
				bankauiTv.setText(fname);

			}else {
				bankauiTv.setText("请选择板块");
			}
		} else if ("alternote".equals(flag)) {
			titext.setText("发表新帖");
			subject.setVisibility(View.VISIBLE);
			bankuaiLayout.setVisibility(View.VISIBLE);
			// The board arrow is hidden in edit mode; the board row click below acts only in
			// new-thread mode, so the board cannot be changed while editing.
			bnankuaiIv.setVisibility(View.INVISIBLE);
			// Fills fid, the board label, the subject and the body asynchronously from the
			// existing post.
			getThraed(tid);
		}


		send.setText("发表");
		send.setTextColor(getResources().getColor(R.color.login_bt));
		righttoptextLayout.setVisibility(View.VISIBLE);
		// Touching anywhere in the scroll area focuses the body and opens the keyboard; returning
		// false lets the ScrollView still handle the touch and scroll.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edit.requestFocus();
				imm.showSoftInput(edit, 0);  //强制显示键盘
				return false;
			}
		});
		banKuaiPopWindow=new BanKuaiPopWindow(this);
		// Picking a board overwrites fid, so the new thread and any later image uploads use the
		// chosen board.
		banKuaiPopWindow.setOnClickBack(new BanKuaiPopWindow.OnClickBack() {
			@Override
			public void back(Forum forum) {
				fid=forum.getFid();
				bankauiTv.setText(forum.getName());
			}
		});

		// Toggles the board popup; the arrow is rotated to 0 while the popup is open and back to
		// 180 by the dismiss listener.
		bankuaiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("newnote".equals(flag)) {

					if(banKuaiPopWindow.isShowing()){
						banKuaiPopWindow.dismiss();
					}else {
						banKuaiPopWindow.showAsDropDown(bankuaiLayout);
						bnankuaiIv.setRotation(0);
					}

				}

			}
		});
		banKuaiPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				bnankuaiIv.setRotation(180);
			}
		});
	}



	@OnClick({R.id.back_layout, R.id.chooseimage, R.id.right_tv})
	public void onClick(View view) {
		// Handles back, image picking and send clicks, all bound through ButterKnife.
		switch (view.getId()) {
			case R.id.back_layout:
				finish();
				break;
			case R.id.chooseimage:
				// When a permission request is needed, the picker is not opened here;
				// onRequestPermissionsResult opens it once every permission is granted.
				if (!PermissionUtil.isNeedRequestPermission(this)){
					selectPic();
				}
				break;

			case R.id.right_tv:
				// Hides the keyboard before checking, so the toast or the loading dialog is not
				// covered by it.
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); //强制隐藏键盘
				String ds = edit.getText().toString();
				if (ds != null) {
					// Whitespace-only bodies are rejected here; sendContent and sendAll run
					// further checks after this one.
					if(ds.trim().length()==0){
						Toast.makeText(this, "请输入内容后再发送。", Toast.LENGTH_SHORT).show();
					}else{
						sendContent();
					}

				} else {
					Toast.makeText(this, "请输入内容后再发送。", Toast.LENGTH_SHORT).show();

				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any denied permission closes the whole screen. The picker opens only when every result
		// is granted, which includes an empty result array.
		for(int i = 0; i < permissions.length; i++){
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED){//有权限未被授予
				finish();
				return;
			}
		}
		selectPic();
	}

	/**
	 * Fetches the post to edit using the thread id and the cached auth values. A result other than
	 * "1" is ignored without a message, and a network error only dismisses the dialog.
	 */
	private void getThraed(String tid) {
		if (dialog!=null&&!isFinishing()){
			dialog.show();
		}
		String url = UtilString.GET_MY_THREAD + "&tid=" + tid + "&ec_auth3=" +
				LocalApplication.cache.getAsString("EC_AUTH3") +
				"&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
		MyStringObjectRequest stringObjectRequest = new MyStringObjectRequest(url, new
				Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (dialog!=null&&!isFinishing()){
							dialog.dismiss();
						}
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("result")) {

								// result is compared as a string, so both the number 1 and the
								// string "1" count as success.
								if (jsonObject.get("result").toString().equals("1")) {
									if (jsonObject.has("data")) {
										JSONObject data = jsonObject.getJSONObject("data");
										if (data.has("fid")) {
											fid=data.get("fid").toString();
										}

										if (data.has("forum_name")) {
											bankauiTv.setText(data.get("forum_name").toString());
										}

										if (data.has("subject")) {
											subject.setText(data.get("subject").toString());
										}

										if (data.has("message")) {
											// The message is placed as plain text, so the body
											// holds no image spans until the user picks new
											// images.
											edit.setText(data.get("message").toString());
										}
									}
								}
							}
						} catch (JSONException e) {
							Toast.makeText(ActivityEditor.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (dialog!=null&&!isFinishing()){
					dialog.dismiss();
				}
			}
		});
		stringObjectRequest.setTag("getThraed");
		requestQueue.add(stringObjectRequest);

	}

	/**
	 * Saves an edited post. Message and subject are URL-encoded as UTF-8 so that spaces,
	 * ampersands and non-ASCII text survive in the query string.
	 */
	private void saveThread(String pid, String message, String subject) throws UnsupportedEncodingException {
		if (dialog!=null&&!isFinishing()){
			dialog.show();
		}
		String url = UtilString.POST_EDIT_SAVE + "&pid=" + pid + "&message=" + URLEncoder.encode(message, "utf-8")
				+ "&subject=" + URLEncoder.encode(subject, "utf-8")
				+ "&ec_auth3=" +
				LocalApplication.cache.getAsString("EC_AUTH3") +
				"&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
		MyStringObjectRequest stringObjectRequest = new MyStringObjectRequest(url, new
				Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (dialog!=null&&!isFinishing()){
							dialog.dismiss();
						}
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("result")) {
								if (jsonObject.get("result").toString().equals("1")) {
									setResult(RESULT_OK); // NoteDescActivity reloads the thread on RESULT_OK
									finish();
								} else {
									// On a non-success result the screen stays open and shows the
									// server's msg text.
									Toast.makeText(ActivityEditor.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							Toast.makeText(ActivityEditor.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (dialog!=null&&!isFinishing()){
					dialog.dismiss();
				}
			}
		});
		stringObjectRequest.setTag("saveThread");
		requestQueue.add(stringObjectRequest);

	}

	/**
	 * The picker's result comes back through onActivityResult, which handles only request code 66
	 * and reads the "outputList" extra.
	 */
	private void selectPic() {

		ImageSelectorActivity.start(this, 4, 1, true, true, false);
	}

	/**
	 * The body must be non-empty, and the subject is required only while it is visible, which is
	 * in new-thread and edit modes.
	 */
	private void sendContent() {
		if (edit.getText() != null && !"".equals(edit.getText().toString())) {
			if (subject.getVisibility() == View.VISIBLE && (subject.getText() == null || "".equals(subject.getText().toString()))) {
				Toast.makeText(ActivityEditor.this, "主题为空不能发送噢~", Toast.LENGTH_SHORT).show();
			} else {
				// For each image span, in the order getSpans returns them, the path's attachment
				// id is added when its upload succeeded; images still uploading or whose upload
				// failed add nothing. The same path inserted twice adds its id twice.
				ids = new ArrayList<>();
				imagelist = getImagePath(edit);
				for (String path : imagelist) {
					if (map.containsKey(path)) {
						ids.add(map.get(path));
					}
				}
				sendAll();
			}

		} else {
			Toast.makeText(this, "内容为空不能发送噢~", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 取editext中的所有图片
	 */
	private ArrayList<String> getImagePath(EditText editText) {
		Editable editable = editText.getText();
		ImageSpan[] imageSpans = editable.getSpans(0, editable.length(), ImageSpan.class);
		int start;
		int end;
		String path;
		ArrayList<String> temp = new ArrayList<>();

		for (ImageSpan imageSpan : imageSpans) {
			start = editable.getSpanStart(imageSpan);
			end = editable.getSpanEnd(imageSpan);
			// appendImage makes each span cover exactly its path text, so the spanned substring is
			// the local file path.
			path = editable.toString().substring(start, end);
			temp.add(path.substring(0, path.length()));
		}
		return temp;
	}

	/**
	 * 获取context和image混排的内容
	 */

	public String getEditText(EditText editText, ArrayList<String> path) {
		Editable editable = editText.getText();
		String content = editable.toString();
		String temp;
		int start;
		int end;
		ImageSpan[] imageSpans = editable.getSpans(0, editable.length(), ImageSpan.class);

		for (ImageSpan imageSpan : imageSpans) {
			start = editable.getSpanStart(imageSpan);
			end = editable.getSpanEnd(imageSpan);
			temp = editable.toString().substring(start, end);
			if (map.containsKey(temp)) {
				// String.replace replaces every occurrence, so the same path appearing elsewhere
				// in the text is replaced too.
				content = content.replace(temp, "[attach]" + map.get(temp) + "[/attach]  ");
			} else {
				content = content.replace(temp, "");
			}
		}
		return content;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only picker results are handled; cancelled or other results are ignored.
		if (resultCode == RESULT_OK && requestCode == 66) {
			final ArrayList<String> imagespath = (ArrayList<String>) data.getSerializableExtra
					("outputList");
			for (String path : imagespath) {
				// Each image is inserted and its upload queued right away, and the map entry
				// arrives later in the upload callback; sending before that callback fires drops
				// the image from the message.
				appendImage(edit, path);
				MultipartRequest stringObjectRequest = initMultipartRequestUploadImg(path);
				HelperVolley.getInstance().getRequestQueue().add(stringObjectRequest);
			}
		}
	}

	/**
	 * 添加图片
	 */
	private void appendImage(EditText editText, String path) {
		ImageLoader loader = ImageLoader.getInstance();
		Bitmap bitmap = loader.loadImageSync("file://" + path);
		Resources res = getApplicationContext().getResources();

		Drawable drawable = new BitmapDrawable(res, bitmap);
		msp = new SpannableString(path);
		editText.getWidth();
		// The drawable is fixed at 300 by 450 pixels (300 / 2 * 3 in integer arithmetic), whatever
		// the size of the source image.
		drawable.setBounds(0, 0, 300, 300 / 2 * 3);

		ImageSpan span = new ImageSpan(drawable);

		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the path outside the span,
		// so the span text stays the bare path that getImagePath and getEditText look up.
		msp.setSpan(span, 0, path.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.getEditableText().insert(editText.getSelectionStart(), msp);
		Log.i("图文混排", editText.getText().toString());
	}


	/**
	 * The parameter named url is the local file path; it is both the file that gets uploaded and
	 * the key stored in map.
	 */
	public MultipartRequest initMultipartRequestUploadImg(final String url) {
		MultipartRequest myReq = new MultipartRequest("https://api.forum.example/index" +
				".php?r=forum/uploadImg", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// A response containing "result" is a JSON reply and stores nothing; any other
				// response is read as the attachment id.
				if (response.contains("result")) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						jsonObject.has("result");
						jsonObject.has("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("id", response);
					try {
						// Example: "1523" parses and is above 1000, so map gains path to "1523";
						// "12" or non-numeric text is only logged as a failed upload.
						int id = Integer.valueOf(response);
						if (id > 1000) {
							map.put(url, response);
						} else {
							Log.e("id", "图片上传失败");
						}
					} catch (NumberFormatException e) {
						Log.e("id", "图片上传失败");
					}
				}
				UtilLog.e("response" + ":" + response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ActivityEditor.this, "图片上传失败", Toast.LENGTH_SHORT).show();
			}
		});

		MultipartEntity multiPartEntity = myReq.getMultiPartEntity();

		// add string parameters
		multiPartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
		// fid is sent only when known; in new-thread mode it can still be null if no board has
		// been chosen yet.
		if (fid != null) {
			multiPartEntity.addStringPart("fid", fid);
		}
		multiPartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
		multiPartEntity.addStringPart("version", "2.0");
		//获取文件
		Bitmap bm = ImageLoader.getInstance().loadImageSync("file://" + url);
		// The image is decoded again from the file, compressed with UtilPicture.comp and sent as a
		// binary part with type image/png.
		multiPartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes(UtilPicture
				.comp(bm)), "imagename");
		// 10-second timeout, zero retries and a backoff multiplier of 1.0, so a slow upload fails
		// once without being repeated.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
		return myReq;
	}


	/**
	 * Sends a reply when flag is reply, and a new thread in every other mode that reaches it. ids
	 * must already be filled by sendContent.
	 */
	public void initStringRequestReplyGet(String message) throws UnsupportedEncodingException {
		if (dialog!=null&&!isFinishing()){
			dialog.show();
		}
		MyStringObjectRequest stringRequest = null;

		String id = "";
		// Joins the ids with commas: ["11", "22"] gives "11,22", and an empty list gives an empty
		// aid.
		for (int i = 0; i < ids.size(); i++) {
			String idtemp = ids.get(i);
			if (i > 0) {
				idtemp = "," + idtemp;
			}
			id += idtemp;
		}
		if ("reply".equals(flag)) {

			String url = "https://api.forum.example/index.php?r=forum/postReply&ec_auth3=" +
					LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache
					.getAsObject("USER")).getEc_uid()
					+ "&tid=" + tid + "&repquote=" + requet + "&aid=" + id + "&message=" + URLEncoder
					.encode(message, "utf-8");


			 stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (dialog!=null&&!isFinishing()){
						dialog.dismiss();
					}

					ResponseMeg meg=new ResponseMeg();
					try {
						JSONObject jsonObject=new JSONObject(response);

						if(jsonObject.has("result")){
							meg.setResult(jsonObject.getString("result"));
							if(jsonObject.has("msg")){
								meg.setMsg(jsonObject.getString("msg"));
							}

							// On success the toast reads "回复" plus the server msg, then the credit
							// gains when both extcredits1 and extcredits2 are present.
							if("1".equals(meg.getResult())){//评论成功
								//回复+msg 恭喜您，威望+$extcredits1+,金币+$extcredits2
								StringBuilder msg=new StringBuilder("回复");
								msg.append(meg.getMsg());
								msg.append("  ");

								//成功
								if(jsonObject.has("data")){
									// The server can send data as an empty array instead of an
									// object; this check stops getJSONObject from throwing on it.
									if(!"[]".equals(jsonObject.getString("data"))){
										JSONObject data=jsonObject.getJSONObject("data");
										if(data.has("extcredits1")){//$extcredits1
											String extcredits1=data.getString("extcredits1");
											if(data.has("extcredits2")){//$extcredits2
												String extcredits2=data.getString("extcredits2");
												msg.append("恭喜您，威望+");
												msg.append(extcredits1);
												msg.append(",金币+");
												msg.append(extcredits2);
											}
										}

										//存入组id
										if(data.has("addgroup")){
											// When addgroup is "1", gcid goes back in the result
											// intent; addgroup "1" with no gcid leaves the screen
											// open.
											if(data.get("addgroup").toString().equals("1")){
												//gcid
												if(data.has("gcid")){
													String gcid=data.get("gcid").toString();
													Toast.makeText(ActivityEditor.this,msg.toString(),Toast.LENGTH_SHORT).show();
													Intent intent=new Intent();
													intent.putExtra("gcid",gcid);
													// Result code 123 tells the caller a reply was
													// posted. A successful response with no data key
													// leaves the screen open.
													setResult(123,intent);
													finish();
												}
											}else {
												Toast.makeText(ActivityEditor.this,msg.toString(),Toast.LENGTH_SHORT).show();
												Intent intent=new Intent();
												setResult(123,intent);
												finish();
											}

										}else {
											Toast.makeText(ActivityEditor.this,msg.toString(),Toast.LENGTH_SHORT).show();
											Intent intent=new Intent();

											setResult(123,intent);
											finish();
										}
									}else {
										Toast.makeText(ActivityEditor.this,msg.toString(),Toast.LENGTH_SHORT).show();
										setResult(123,new Intent());
										finish();
									}
								}
							}else {
								Toast.makeText(ActivityEditor.this,meg.getMsg(),Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ActivityEditor.this, "数据解析失败", Toast.LENGTH_SHORT).show();
					}


				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (dialog!=null&&!isFinishing()){
						dialog.dismiss();
					}
				}
			});
		} else {

			String subjects = subject.getText().toString();
			String url = "https://api.forum.example/index.php?r=forum/newthread&ec_auth3=" +
					LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication
					.cache.getAsObject("USER")).getEc_uid() + "&fid=" + fid + "&aid=" + id +
					"&subject="
					+ URLEncoder.encode
					(subjects,
							"utf-8") + "&message=" + URLEncoder.encode(message, "utf-8");


			 stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// On success, credit gains are shown only when both extcredits fields are
					// present; no success toast is shown otherwise.
					ResponseMeg meg=new ResponseMeg();
					if (dialog!=null&&!isFinishing()){
						dialog.dismiss();
					}
					try {
						JSONObject jsonObject=new JSONObject(response);

						if(jsonObject.has("result")){
							meg.setResult(jsonObject.getString("result"));
							if(jsonObject.has("msg")){
								meg.setMsg(jsonObject.getString("msg"));
							}

							if("1".equals(meg.getResult())){//发帖成功
								//恭喜您，威望+extcredits1，金币+extcredits2
								if(jsonObject.has("data")){
									// optJSONObject returns null when data is an empty array, and
									// the empty object put in its place lets the has checks below
									// fall through to result 123.
									JSONObject data=jsonObject.optJSONObject("data");
									if(data==null){//data为空数组
										data=new JSONObject();
									}
									if(data.has("extcredits1")){
										String extcredits1=data.getString("extcredits1");
										if(data.has("extcredits2")){
											StringBuilder msg=new StringBuilder("恭喜您，威望+");
											msg.append(extcredits1);
											msg.append(",金币+");
											msg.append(data.getString("extcredits2"));
											Toast.makeText(ActivityEditor.this,msg.toString(),Toast.LENGTH_SHORT).show();

										}
									}

									//存入组id
									if(data.has("addgroup")){
										if(data.get("addgroup").toString().equals("1")){
											//gcid
											if(data.has("gcid")){
												String gcid=data.get("gcid").toString();
												Intent intent=new Intent();
												intent.putExtra("gcid",gcid);
												setResult(123,intent);
												finish();
											}
										}else {
											Intent intent=new Intent();
											setResult(123,intent);
											finish();
										}

									}else {
										Intent intent=new Intent();
										setResult(123,intent);
										finish();
									}
								}

							}else {
								Toast.makeText(ActivityEditor.this,meg.getMsg(),Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ActivityEditor.this, "数据解析失败", Toast.LENGTH_SHORT).show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (dialog!=null&&!isFinishing()){
						dialog.dismiss();
					}
				}
			});

		}
		// Both branches share one tag, so a reply request and a new-thread request can be
		// cancelled together by that tag.
		stringRequest.setTag("NOTEDESCACTIVITYSTRINGREQUEST");
		requestQueue.add(stringRequest);

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly in every mode, before the key is passed to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityEditor.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The send text is built first, then each mode is checked before sending; in edit mode the
	 * check is on the converted text, so a body holding only images that never uploaded counts as
	 * empty.
	 */
	private void sendAll() {
		String editContent = getEditText(edit, ids);
		try {

			if ("reply".equals(flag)) {
				initStringRequestReplyGet(editContent);
			} else if ("newnote".equals(flag)) {
				// This check reads the raw body, which still holds the path text of any images.
				if (edit.getText().toString().equals("")) {
					Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				if (TextUtils.isEmpty(fid)) {
					Toast.makeText(this, "请选择板块", Toast.LENGTH_SHORT).show();
					return;
				}

				if(TextUtils.isEmpty(subject.getText().toString())){
					Toast.makeText(this, "帖子内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				initStringRequestReplyGet(editContent);
			} else if ("alternote".equals(flag)) {
				String message = editContent;
				if (TextUtils.isEmpty(message)) {
					Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				String subjects = subject.getText().toString();
				if(TextUtils.isEmpty(subjects)){
					Toast.makeText(this, "帖子内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				saveThread(pid, message, subjects);

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
			dialog=null;
		}
	}
}
