/*
 * Runs a VoIP dial pad: the number lives only in a text view, built from key presses or filled
 * from sticky EventBus string events, the host MainActivity's pending number, or a pick from the
 * call-history screen, while a country screen sets a separate country code. On creation, and
 * whenever the fragment becomes visible again, it fetches the user's remaining points with a
 * Volley POST and stores them in private SharedPreferences. The call button checks, in order, the
 * login token, a non-empty number, a positive stored point count and an activation flag. It then
 * checks a permission off the main thread and opens the calling screen. initView must bind the
 * views before initListener attaches handlers to them.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.event.StringEvent;
import com.obtania.forummaoyt.ecerim.event.StringEvent2;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.DialstateActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.PermissionDenyDialogActivity;
import com.obtania.forummaoyt.ui.activity.SetVoipPhoneActivity;
import com.obtania.forummaoyt.ui.activity.VoipActiveActivity;
import com.obtania.forummaoyt.ui.activity.VoipHistoryActivity;
import com.obtania.forummaoyt.ui.activity.VoipNoPointDialogActivity;
import com.obtania.forummaoyt.ui.contry.CountryActivity;
import com.obtania.forummaoyt.util.CheckPermissionUtils;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Must be hosted by MainActivity, because onAttach casts the activity and onResume reads its
 * pending number.
 */
public class FragmentVoip extends Fragment {

	private View mRootView;
	private TextView num, Code;
	private TextView dial0, dial1, dial2, dial3, dial4, dial5, dial6, dial7, dial8, dial9;
	private TextView dialjing, dialxinhao;
	private MainActivity activity;
	/**
	 * Last number received from an event or the host activity; dialing reads the text view, not
	 * this field.
	 */
	public String phoneNumber = "";
	private SharedPreferences preferences;
	/**
	 * Both this fragment's preferences field and the call button's point check open the same
	 * private file by this name.
	 */
	private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";


	/**
	 * An empty contryCode means no country prefix; toName is only set by a launch intent carrying
	 * the "voip" extra.
	 */
	private String contryCode, toName, toPhone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// preferences must be set before queryPoint runs below, because the response handler
		// writes through it.
		preferences = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
		mRootView = inflater.inflate(R.layout.fragment_voip, container, false);
		initView();
		initListener();
		queryPoint();
		// Sticky registration delivers the last posted sticky event at once, so a number posted
		// before this view existed still fills the pad; the guard avoids registering twice when
		// the view is recreated.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}
		return mRootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host is not a MainActivity.
		activity = (MainActivity) getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Handles only TEL_PHONE_NUMBER and removes '+', '-' and spaces, so "+86 138-0000" is shown as
	 * "861380000".
	 */
	public void onEventMainThread(StringEvent event) {
		Log.e("wwwww2", "   " + event.getEvent() + "   " + event.getString());
		switch (event.getEvent()) {
			case TEL_PHONE_NUMBER:
				phoneNumber = event.getString();
				num.setText(event.getString().replace("+", "").replace("-", "").replace(" ", ""));
				break;
			default:
				break;
		}
	}

	/**
	 * Same stripping as the StringEvent handler, for TEL_PHONE_NUMBER_SENDENT.
	 */
	public void onEventMainThread(StringEvent2 event) {
		Log.e("wwwww3", "   " + event.getEvent() + "   " + event.getString());
		switch (event.getEvent()) {
			case TEL_PHONE_NUMBER_SENDENT:
				phoneNumber = event.getString();

				num.setText(event.getString().replace("+", "").replace("-", "").replace(" ", ""));
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();//是否已触发好友详情界面跳转拨号界面
		if (getActivity().getIntent().getBooleanExtra("voip", false)) {
			toName = getActivity().getIntent().getStringExtra("name");
			toPhone = getActivity().getIntent().getStringExtra("tocall");
			// A launch from a contact detail clears any chosen country code and hides its label.
			contryCode = "";
			Code.setVisibility(View.GONE);
			// Resetting the extra makes the launch intent take effect only once; otherwise every
			// resume would clear the country code again.
			getActivity().getIntent().putExtra("voip", false);
		}
		// Reads and then clears the host's pending number, so it is applied to the pad only once.
		if (!TextUtils.isEmpty(activity.getPhoneNumber())) {
			phoneNumber = activity.getPhoneNumber();
			activity.setPhoneNumber("");
			num.setText(phoneNumber.replace("-", "").replace("+", "").replace(" ", ""));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the name means it goes with a call only if dialing happens within the same
		// resumed session as the launch intent.
		toName = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Refreshes the point balance each time the fragment is shown again after being hidden.
		if (!hidden) {
			queryPoint();
		}
	}

	private void queryPoint() {
		// Without a token no request is sent, and the stored point count keeps its previous value.
		if (TextUtils.isEmpty(LocalApplication.cache.getAsString(ParentActivity.USERTOKEN))) {
			return;
		}
		String url = StringUtil.POINT_INFO_URL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN);
		MyJsonObjectRequest payRrequest = new MyJsonObjectRequest(
				Request.Method.POST, url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// Only result 0 updates the store. leftpoints arrives as a string and is
					// parsed, so "120" becomes 120; a non-numeric value throws, is caught, and
					// leaves the stored count unchanged.
					if (response.has("result") && response.getInt("result") == 0) {
						String point = response.getJSONObject("data").getString("leftpoints");
						preferences.edit().putInt(StringUtil.SP_Point, Integer.valueOf(point)).commit();

					}
				} catch (Exception e) {

				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		HelperVolley.getInstance().getRequestQueue().add(payRrequest);
		// The tag "companyPoint" lets the queue cancel this request by tag.
		payRrequest.setTag("companyPoint");
	}

	private void initView() {
		Code = (TextView) mRootView.findViewById(R.id.contry_code);
		num = (TextView) mRootView.findViewById(R.id.num);
		dial1 = (TextView) mRootView.findViewById(R.id.dial1);
		dial2 = (TextView) mRootView.findViewById(R.id.dial2);
		dial3 = (TextView) mRootView.findViewById(R.id.dial3);
		dial4 = (TextView) mRootView.findViewById(R.id.dial4);
		dial5 = (TextView) mRootView.findViewById(R.id.dial5);
		dial6 = (TextView) mRootView.findViewById(R.id.dial6);
		dial7 = (TextView) mRootView.findViewById(R.id.dial7);
		dial8 = (TextView) mRootView.findViewById(R.id.dial8);
		dial9 = (TextView) mRootView.findViewById(R.id.dial9);
		dialxinhao = (TextView) mRootView.findViewById(R.id.dialxinhao);
		dial0 = (TextView) mRootView.findViewById(R.id.dial0);
		dialjing = (TextView) mRootView.findViewById(R.id.dialjing);
		dialbo = (ImageView) mRootView.findViewById(R.id.dial_bo);
		dialdel = (ImageView) mRootView.findViewById(R.id.dialdel);

		// Opening the history needs a token; without one an information dialog opens whose two
		// buttons only dismiss it. A pick comes back under request code 2.
		mRootView.findViewById(R.id.voip_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(LocalApplication.cache.getAsString(ParentActivity.USERTOKEN))) {
					final CustomDialog customDialog = new CustomDialog(getActivity(), R.style.DialogTheme,
							"升级宜选通或旺站后可获取积分。", "", "确定");
					customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
						@Override
						public void onNoClick() {
							customDialog.dismiss();
						}
					});
					customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
						@Override
						public void onYesOnclick() {
							customDialog.dismiss();

						}
					});
					customDialog.show();
				} else {
					startActivityForResult(new Intent(getActivity(), VoipHistoryActivity.class), 2);
				}
			}
		});

		mRootView.findViewById(R.id.voip_contry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CountryActivity.class);
				// The selected country code comes back in onActivityResult under request code 1.
				startActivityForResult(intent, 1);
			}
		});
	}

	private ImageView dialbo, dialdel;


	private void initListener() {
		// Each key appends its character to the current text, with no length limit.
		dial0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "0");
				} else {
					num.setText("0");
				}
			}
		});
		// Long-pressing 0 appends '+'. Returning true consumes the press, so no '0' is added as
		// well.
		dial0.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "+");
				} else {
					num.setText("+");
				}
				return true;
			}
		});
		dial1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "1");
				} else {
					num.setText("1");
				}
			}
		});
		dial2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "2");
				} else {
					num.setText("2");
				}
			}
		});
		dial3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "3");
				} else {
					num.setText("3");
				}
			}
		});
		dial4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "4");
				} else {
					num.setText("4");
				}
			}
		});
		dial5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "5");
				} else {
					num.setText("5");
				}
			}
		});
		dial6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "6");
				} else {
					num.setText("6");
				}
			}
		});
		dial7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "7");
				} else {
					num.setText("7");
				}
			}
		});
		dial8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "8");
				} else {
					num.setText("8");
				}
			}
		});
		dial9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "9");
				} else {
					num.setText("9");
				}
			}
		});
		// Without a token the same information dialog is shown; otherwise the number, points and
		// activation checks below run in that order.
		dialbo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(LocalApplication.cache.getAsString(ParentActivity.USERTOKEN))) {
					final CustomDialog customDialog = new CustomDialog(getActivity(), R.style.DialogTheme,
							"升级宜选通或旺站后可获取积分。", "", "确定");
					customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
						@Override
						public void onNoClick() {
							customDialog.dismiss();
						}
					});
					customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
						@Override
						public void onYesOnclick() {
							customDialog.dismiss();

						}
					});
					customDialog.show();
				} else {

					Intent intent = new Intent(getActivity(), DialstateActivity.class);
					if (num.getText() == null || "".equals(num.getText().toString())) {
						Toast.makeText(getActivity(), "请输入电话号码", Toast.LENGTH_LONG).show();
					} else {
						// The default is -1 when no balance was ever stored, so a missing balance
						// leads to the no-points screen just as 0 does.
						if (getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME,
								Activity.MODE_PRIVATE).getInt(StringUtil.SP_Point, -1) <= 0) {
							startActivity(new Intent(getActivity(), VoipNoPointDialogActivity.class));
						} else if (!"2".equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone))) {
							// telstate the activation screens store: "2" activated; else activate first, setting a phone if none
							String tel = LocalApplication.cache.getAsJSONObject("USERINFO") == null ? "" : LocalApplication.cache.getAsJSONObject("USERINFO").optString("tel");
							startActivity(new Intent(getActivity(), TextUtils.isEmpty(tel) ? SetVoipPhoneActivity.class : VoipActiveActivity.class));
						} else {

							// The permission check runs on a background thread; onPostExecute acts
							// on its result on the main thread.
							new AudioRecordTask().execute();

						}
					}
				}
			}
		});
		dialdel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the number is already empty, delete removes the country code instead;
				// otherwise it drops the last character, so "1380" becomes "138".
				if (TextUtils.isEmpty(num.getText().toString())) {
					if (!TextUtils.isEmpty(contryCode)) {
						contryCode = "";
						Code.setVisibility(View.GONE);
					}
				} else {
					String s = num.getText().toString();
					String s1 = s.substring(0, s.length() - 1);
					num.setText(s1);
				}
			}
		});
		// Returning false means the normal click also fires on release. That click then sees an
		// empty number and also clears the country code.
		dialdel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				num.setText("");
				return false;
			}
		});
		// The '*' and '#' keys append their symbols in the same way as the digit keys.
		dialxinhao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "*");
				} else {
					num.setText("*");
				}
			}
		});
		dialjing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = num.getText().toString();
				if (s != null) {
					num.setText(s + "#");
				} else {
					num.setText("#");
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stores the chosen code and shows it in full-width parentheses, so "86" is shown as
		// "（86）".
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) { //是否选择，没选择就不会继续
			contryCode = data.getStringExtra("countryNumber");
			Code.setText("（" + contryCode + "）");
			Code.setVisibility(View.VISIBLE);
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) { //是否选择，没选择就不会继续
			// The history screen returns the number under "tocall"; it is stripped of '-', '+' and
			// spaces like the event numbers.
			final String toCall = data.getStringExtra("tocall");
			Log.e("wwwwww", toCall);
			// onActivityResult already runs on the main thread, so runOnUiThread runs this block
			// immediately.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					num.setText(toCall.replace("-", "").replace("+", "").replace(" ", ""));
				}
			});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Inner class, so it reads the fragment's views and fields when it finishes.
	 */
	class AudioRecordTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			if (aBoolean) {
				Intent intent = new Intent(getActivity(), DialstateActivity.class);
				// Sends the trimmed pad text as "num". The country code goes separately under
				// "code", and a name is added only when one is set.
				intent.putExtra("num", num.getText().toString().trim());
				if (!TextUtils.isEmpty(toName)) {
					intent.putExtra("name", toName);
				}
				if (!TextUtils.isEmpty(contryCode)) {
					intent.putExtra("code", contryCode);
				}
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), PermissionDenyDialogActivity.class));
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// A false result sends the user to the permission-denied screen instead of the call
			// screen.
			return CheckPermissionUtils.getinstance().isHasPermission();

		}
	}
}
