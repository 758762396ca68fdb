/*
 * Shows the app's pictures in a grid and lets the user filter them, delete some, or upload one to
 * a server. Pictures come from ImageUtil.doImageSqlite and are split into uploaded and not
 * uploaded by a per-Uri boolean kept in SharedPreferences. The adapter always reads the field
 * list, so the filters work by pointing list at totallist, updatelist or noupdatelist and
 * notifying the adapter. Selection mode is a value copied into each new adapter, so entering or
 * leaving it means building a new adapter. The checked items live in map until a cancel button
 * clears it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.ImageUtil;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ParentActivity, whose showNotice is used for every prompt and failure message here.
 */
public class ApplicationPictrueActivity extends ParentActivity {
	/**
	 * The list the adapter shows. It points at one of the three lists below, or at a fresh read
	 * right after a delete.
	 */
	private ArrayList<Uri> list;
	/**
	 * Every picture from the most recent read.
	 */
	private ArrayList<Uri> totallist;
	/**
	 * Pictures whose Uri string is marked true in preferences, meaning a past upload got result 0.
	 */
	private ArrayList<Uri> updatelist;
	/**
	 * Pictures with no true mark in preferences.
	 */
	private ArrayList<Uri> noupdatelist;
	private GridViewAdapter gridViewAdapter;
	private LinearLayout deletelayout;
	private LinearLayout uploadlayout;
	private CheckBox checkboxquote;
	private CheckBox checkboxquoteyes;
	/**
	 * Selected items: key is a position in the list shown when the box was checked, value is that
	 * item's Uri string. Delete and upload act on the stored Uri strings, whatever list is current.
	 */
	private ConcurrentHashMap<Integer, String> map = new ConcurrentHashMap<Integer, String>();
	/**
	 * View.GONE means browse mode and View.VISIBLE means selection mode. Each adapter keeps its
	 * own copy, so changing this field does nothing until a new adapter is set.
	 */
	private int checkboxOnOff = View.GONE;
	private PullToRefreshGridView mGridView;
	private Button delete;
	private Button upload;
	private Button cancel;
	private Button uploadcancel;
	private RequestQueue queue;
	private LinearLayout originalbar;

	/**
	 * Preferences file where each key is a picture's Uri string and the value is true once that
	 * picture was uploaded.
	 */
	private static final String SHAREDPREFERENCES_NAME = "pictrue";
	private SharedPreferences preferences; // 创建SharedPreferences文件的对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_pictrue);
		totallist = new ArrayList<>();
		updatelist = new ArrayList<>();
		noupdatelist = new ArrayList<>();
		preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		queue = Volley.newRequestQueue(this);
		originalbar = (LinearLayout) findViewById(R.id.originalbar);
		deletelayout = (LinearLayout) findViewById(R.id.deletelayout);
		uploadlayout = (LinearLayout) findViewById(R.id.uploadlayout);
		
		// 所有照片
		Button photo = (Button) findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ApplicationPictrueActivity.this, LocalPictrueCenterActivity.class);
				startActivity(intent);
			}
		});
		// 返回按钮
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Leaving selection mode sets checkboxOnOff to GONE first. The two cancel clicks
				// that follow then clear map and rebuild the adapter with hidden checkboxes. If
				// the order were swapped, the rebuilt adapter would still show checkboxes.
				if (checkboxOnOff == View.VISIBLE) {
					checkboxOnOff = View.GONE;
					cancel.performClick();
					uploadcancel.performClick();
					originalbar.setVisibility(View.VISIBLE);
					deletelayout.setVisibility(View.GONE);
					uploadlayout.setVisibility(View.GONE);
				} else {
					finish();
				}
			}
		});
		// 运行时权限处理
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request code 1. Without the permission the grid starts with an empty list and is
			// filled in onRequestPermissionsResult once the permission is granted.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
			Toast toast = Toast.makeText(this, "请在设置中允许应用存储权限", Toast.LENGTH_SHORT);
			toast.setText("请在设置中允许应用存储权限");
			toast.show();
			list = new ArrayList<>();
		} else {
			list = ImageUtil.doImageSqlite("Maoyt",this);
		}
		// 按是否已上传分组
		totallist = list;
		for (int i = 0; i < list.size(); i++) {
			if (preferences.getBoolean(list.get(i).toString(), false)) {
				updatelist.add(list.get(i));
			}else {
				noupdatelist.add(list.get(i));
			}
		}
		list= totallist;
		mGridView = (PullToRefreshGridView) findViewById(R.id.gridview);
		checkboxOnOff = View.GONE;
		gridViewAdapter = new GridViewAdapter(checkboxOnOff);
		mGridView.setAdapter(gridViewAdapter);
		// Pull-to-refresh is turned off, so the grid is only refreshed by the code paths in this
		// class.
		mGridView.setMode(Mode.DISABLED);

		LinearLayout quote = (LinearLayout) findViewById(R.id.quote);
		// checkboxquote is assigned a few lines below. It is only read when this listener runs on
		// a click, after onCreate has finished.
		quote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (checkboxquote.isChecked()) {
					checkboxquote.setChecked(false);
				}else {
					checkboxquote.setChecked(true);
				}
			}
		});
		checkboxquote = (CheckBox) findViewById(R.id.checkboxquote);
		// The two filter boxes exclude each other. Checking this one first unchecks the other,
		// whose listener sets list to totallist, and then list becomes noupdatelist. Unchecking it
		// shows the full list.
		checkboxquote.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkboxquoteyes.setChecked(false);
					list= noupdatelist;
					gridViewAdapter.notifyDataSetChanged();
				}else {
					list= totallist;
					gridViewAdapter.notifyDataSetChanged();
				}
			}
		});

		LinearLayout quoteyes = (LinearLayout) findViewById(R.id.quoteyes);
		quoteyes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (checkboxquoteyes.isChecked()) {
					checkboxquoteyes.setChecked(false);
				}else {
					checkboxquoteyes.setChecked(true);
				}
			}
		});
		checkboxquoteyes = (CheckBox) findViewById(R.id.checkboxquoteyes);
		// Mirrors checkboxquote's listener but shows updatelist. Checking it unchecks
		// checkboxquote first, so only one filter is in effect.
		checkboxquoteyes.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkboxquote.setChecked(false);
					list= updatelist;
					gridViewAdapter.notifyDataSetChanged();
				}else {
					list= totallist;
					gridViewAdapter.notifyDataSetChanged();
				}
			}
		});
		// 删除
		delete = (Button) findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Selection mode for delete. A new adapter is required because the old one holds
				// the GONE value it was built with.
				checkboxOnOff = View.VISIBLE;
				gridViewAdapter = new GridViewAdapter(checkboxOnOff);
				mGridView.setAdapter(gridViewAdapter);
				originalbar.setVisibility(View.GONE);
				deletelayout.setVisibility(View.VISIBLE);
				delete.setTextColor(getResources().getColor(R.color.mainlinecolor));
				upload.setTextColor(getResources().getColor(R.color.textgray));

			}
		});
		// 上传
		upload = (Button) findViewById(R.id.upload);
		upload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxOnOff = View.VISIBLE;
				gridViewAdapter = new GridViewAdapter(checkboxOnOff);
				mGridView.setAdapter(gridViewAdapter);
				originalbar.setVisibility(View.GONE);
				uploadlayout.setVisibility(View.VISIBLE);
				// Checking the not-uploaded filter makes selection for upload start from pictures
				// without an upload mark.
				checkboxquote.setChecked(true);
				upload.setTextColor(getResources().getColor(R.color.mainlinecolor));
				delete.setTextColor(getResources().getColor(R.color.textgray));
			}
		});
		// 删除隐藏取消
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the selection and rebuilds the adapter with the current checkboxOnOff.
				// The grid therefore stays in selection mode unless the caller has set the field
				// to GONE beforehand.
				map.clear();
				gridViewAdapter = new GridViewAdapter(checkboxOnOff);
				mGridView.setAdapter(gridViewAdapter);
			}
		});
		// 删除隐藏确认
		Button hidedelete = (Button) findViewById(R.id.hidedelete);
		hidedelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.size() != 0) {
					String str = "您已选择" + map.size() + "张图片，确认删除这些图片吗？";
					new SimpleDialog(ApplicationPictrueActivity.this, "删除照片", str, "删除", "取消", View.GONE, View.VISIBLE, 0, true, false) {

						@Override
						public void dialogsubmitclick() {
							// flag records whether any delete removed exactly one row. The
							// refresh below runs only then.
							boolean flag = false;
							Iterator<Integer> keys = map.keySet().iterator();
							while (keys.hasNext()) {
								int key = keys.next();
								Uri url = Uri.parse(map.get(key));
								// Each delete goes through the content resolver using the Uri
								// string stored in map, and returns how many rows it removed.
								int result = getContentResolver().delete(url, null, null);
								if (result == 1 || flag) {
									flag = true;
								} else {
									flag = false;
								}
							}
							// Example: deletes returning 1 and then 0 leave flag true, because
							// once set it stays set.
							if (flag == true) {
								list=ImageUtil.doImageSqlite("Maoyt",ApplicationPictrueActivity.this);
								checkboxOnOff = View.VISIBLE;
								gridViewAdapter = new GridViewAdapter(checkboxOnOff);
								mGridView.setAdapter(gridViewAdapter);

								// map still holds the selection at this point, so its size is the
								// number of pictures selected, not a count of rows actually
								// removed.
								String str = "您已成功删除" + map.size() + "张图片！";
								new SimpleDialog(ApplicationPictrueActivity.this, "删除成功", str, "", "关闭", View.GONE, View.GONE, 0, true, false) {
									@Override
										public void dialogignoreclick() {
											// Each way of closing the success dialog unchecks both
											// filters. Their listeners then put list back on
											// totallist.
											checkboxquoteyes.setChecked(false);
											checkboxquote.setChecked(false);
									}
									@Override
									public void dialogsubmitclick() {
										checkboxquoteyes.setChecked(false);
										checkboxquote.setChecked(false);
									}
									@Override
									public void dialogcancelclick() {
										checkboxquoteyes.setChecked(false);
										checkboxquote.setChecked(false);
									}
									@Override
									public void dialogcloseimageclick() {
										checkboxquoteyes.setChecked(false);
										checkboxquote.setChecked(false);
									}
								};
								// reloadPictures reads the pictures again and rebuilds the
								// uploaded and not-uploaded splits. After that the selection is
								// cleared and cancel rebuilds the adapter, still in selection
								// mode.
								reloadPictures();
								map.clear();
								cancel.performClick();
							}
						}

						@Override
						public void dialogignoreclick() {

						}

						@Override
						public void dialogcancelclick() {

						}

						@Override
						public void dialogcloseimageclick() {

						}
					};
				} else {
					showNotice("提示", "请选择图片后再删除图片");
				}
			}
		});
		// 上传取消
		uploadcancel = (Button) findViewById(R.id.uploadcancel);
		uploadcancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.clear();
				gridViewAdapter = new GridViewAdapter(checkboxOnOff);
				mGridView.setAdapter(gridViewAdapter);
			}
		});
		// 上传确认
		Button uploadconfirm = (Button) findViewById(R.id.uploadconfirm);
		uploadconfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.size() != 0) {
					String str = "您已选择" + map.size() + "图片，确认上传这些图片吗？";
					new SimpleDialog(ApplicationPictrueActivity.this, "上传照片", str, "上传", "", View.GONE, View.VISIBLE, View.GONE, true, false) {
						@Override
						public void dialogsubmitclick() {
							// 上传到服务器
							if (map.size() == 1) {
								String url ="";
								String urlup = "";
								Iterator<Integer> keys = map.keySet().iterator();
								while (keys.hasNext()) {
									int key = keys.next();
									urlup = map.get(key);
								}
								// Captured for the response callback. With one entry in map, this
								// is that entry's Uri string.
								final String finalUrlup = urlup;
								MultipartRequest multipartRequest = new MultipartRequest("https://upload.example/index.php?r=app/uploadpicture", new Response.Listener<String>() {
									public void onResponse(String response) {
										try {
											JSONObject jsonObject = new JSONObject(response);
											if (jsonObject.has("result")) {
												// Only a result of 0 marks the picture as uploaded
												// and shows the success dialog. Any other value
												// leaves preferences unchanged.
												if (jsonObject.getInt("result") == 0) {
													SharedPreferences.Editor edit = preferences.edit();
													if (finalUrlup != null) {
														// The key is the Uri's string form, the same form
														// getView and the splitting loops read.
														edit.putBoolean(Uri.parse(finalUrlup).toString(), true);
														edit.apply();
													}
													// reloadPictures moves the picture into updatelist,
													// and the notify redraws the grid so its uploaded
													// badge appears.
													reloadPictures();
													gridViewAdapter.notifyDataSetChanged();
													new SimpleDialog(ApplicationPictrueActivity.this, "上传成功", "上传图片成功！", "", "关闭", View.GONE, View.GONE, 0, true, false) {

														@Override
														public void dialogignoreclick() {
															checkboxquoteyes.setChecked(false);
															checkboxquote.setChecked(false);
														}

														@Override
														public void dialogsubmitclick() {
															checkboxquoteyes.setChecked(false);
															checkboxquote.setChecked(false);
														}

														@Override
														public void dialogcancelclick() {
															checkboxquoteyes.setChecked(false);
															checkboxquote.setChecked(false);
														}

														@Override
														public void dialogcloseimageclick() {
															checkboxquoteyes.setChecked(false);
															checkboxquote.setChecked(false);
														}
													};
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
											showUploadFailed();
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError volleyError) {
										showUploadFailed();
									}
								});

								MultipartEntity mpEntity = multipartRequest.getMultiPartEntity();
								// The user token is read from LocalApplication.cache under
								// ParentActivity.USERTOKEN and sent as a form field.
								mpEntity.addStringPart("token", LocalApplication.cache.getAsString(ParentActivity.USERTOKEN));
								Iterator<Integer> keys2 = map.keySet().iterator();
								while (keys2.hasNext()) {
									int key = keys2.next();
									// Here the Uri is the value stored in map, not the current
									// list at the selected position.
									url = map.get(key);
								}
								try { 
									// If the picture cannot be read or decoded, nothing is queued,
									// the selection stays as it was and the failure is shown.
									Bitmap bitmap = MediaStore.Images.Media.getBitmap(ApplicationPictrueActivity.this.getContentResolver(), Uri.parse(url));
									if (bitmap == null) {
										throw new IOException("cannot decode " + url);
									}
									// The picture is sent as PNG bytes. A random UUID suffix gives
									// each upload a distinct file name.
									mpEntity.addBinaryPart("Filedata", "image/png",Bitmap2Bytes(bitmap) , "MaoytPhonePictrue" + UUID.randomUUID());
									queue.add(multipartRequest);
									// Clears map once the request is queued. The response callback
									// uses finalUrlup, captured earlier, so clearing the selection
									// does not affect it.
									uploadcancel.performClick();
								} catch (IOException e) {
									e.printStackTrace();
									showUploadFailed();
								}
							} else {
								showNotice("提示", "只能选择1张图片");
							}
						}

						@Override
						public void dialogignoreclick() {

						}

						@Override
						public void dialogcancelclick() {

						}

						@Override
						public void dialogcloseimageclick() {

						}
					};
				} else {
					showNotice("提示", "请选择图片后再上传图片");
				}
			}
		});
	}
	// Bitmap转Bytes
	public byte[] Bitmap2Bytes(Bitmap bitmap){  
        // PNG is lossless, so the quality value 50 is ignored and the bytes hold the full decoded
        // bitmap.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);  
        return baos.toByteArray();  
    }  

	/**
	 * Neither override calls super, so the base class puts no view state into the bundle and
	 * restores none from it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatching when the activity goes away.
		queue.stop();
		super.onDestroy();
	}

	/** Reads the app's pictures again and splits them into uploaded and not uploaded. */
	private void reloadPictures() {
		// Both splits get new list objects. list and totallist again share one object, and any
		// filter currently in effect is lost.
		list = ImageUtil.doImageSqlite("Maoyt",ApplicationPictrueActivity.this);
		totallist = list;
		updatelist = new ArrayList<>();
		noupdatelist = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			if (preferences.getBoolean(list.get(i).toString(), false)) {
				updatelist.add(list.get(i));
			}else {
				noupdatelist.add(list.get(i));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 matches the permission request in onCreate. grantResults can be empty if the
		// request was interrupted, which the length check covers.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			reloadPictures();
			gridViewAdapter.notifyDataSetChanged();
		}
	}

	private void showUploadFailed() {
		showNotice("提示", "上传图片失败，请重新上传！");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the viewer started from getView. list is reset to the full list
		// whatever the filter boxes show.
		if (requestCode == 1 && resultCode == RESULT_CANCELED) {
			// 所有照片
			reloadPictures();
			gridViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the outer field list on every call, so reassigning list and calling
	 * notifyDataSetChanged switches what the grid shows.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private int checkboxOnOff;

		public GridViewAdapter(int checkboxOnOff) {
			this.checkboxOnOff = checkboxOnOff;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			// Every call inflates a fresh item view, so the recycled view passed in is not reused
			// and no earlier state carries over.
			ViewHolder vh = new ViewHolder();
			view = LayoutInflater.from(ApplicationPictrueActivity.this).inflate(R.layout.item_gridview, null);
			vh.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			vh.checkBox.setVisibility(checkboxOnOff);

			// The listener is removed before the box is set from map, so restoring the checked
			// state does not write back into map.
			vh.checkBox.setOnCheckedChangeListener(null);
			if (map.get(position) != null) {
				vh.checkBox.setChecked(true);
			} else {
				vh.checkBox.setChecked(false);
			}
			vh.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Key is the position in the list shown now; value is that picture's Uri
						// string, which delete and upload act on later.
						map.put(position, list.get(position).toString());
					} else {
						map.remove((Integer) position);
					}
				}
			});
			Uri uri = Uri.parse(getItem(position).toString());
			vh.uploaded = (TextView) view.findViewById(R.id.uploaded);
			
			// The badge is only ever made visible here. Fresh views start hidden, so unmarked
			// pictures show no badge.
			Boolean booUpload = preferences.getBoolean(uri.toString(), false);
			if (booUpload) {
				vh.uploaded.setVisibility(View.VISIBLE);
			}

			SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.user_avator);
			// 不可编辑状态
			if (checkboxOnOff == View.GONE) {
				draweeView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ApplicationPictrueActivity.this, PhotoAndPictureActivity.class);
						intent.putExtra("url", list.get(position).toString());
						intent.putExtra("MAOYTFLAG", "MAOYTFLAG");
						startActivityForResult(intent, 1);
					}

				});
			} else {
				draweeView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// In selection mode a tap on the image toggles the box, which updates map
						// through the listener above.
						if (vh.checkBox.isChecked()) {
							vh.checkBox.setChecked(false);
						} else {
							vh.checkBox.setChecked(true);
						}
					}

				});
			}

			// Decoding is resized to 200 by 200 for the thumbnail, so full-size images are not
			// held in memory.
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(200, 200))
					.setProgressiveRenderingEnabled(false).build();
			// The view's old controller is passed in so Fresco can reuse it.
			PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setOldController(draweeView.getController())
					.setImageRequest(imageRequest).build();
			GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).setFadeDuration(350).setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
					.setProgressBarImage(new ProgressBarDrawable()).build();
			draweeView.setController(controller);
			draweeView.setHierarchy(hierarchy);
			return view;
		}
	}

	/**
	 * Holds an item's checkbox and uploaded badge, filled in getView for each inflated view.
	 */
	private class ViewHolder {
		CheckBox checkBox;
		TextView uploaded;
	}


}
