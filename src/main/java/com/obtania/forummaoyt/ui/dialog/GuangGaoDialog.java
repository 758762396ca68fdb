/*
 * Builds a non-cancelable advertisement dialog with an HTML title and an HTML body shown in a
 * WebView. Closing it through the close icon stores today's date under a preference key tied to
 * the current user's ec_uid. On dismissal the host activity's window alpha is reset to fully
 * opaque. Showing and dismissing both do nothing once the activity is finishing.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ui.widget.CoinsDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.Calendar;

public class GuangGaoDialog {
	private Context context;
	private Dialog dialog;
	private String titletext;
	private String contenttext;
	private CoinsDialog.Myclick myclick;
	private Activity activity;

	/**
	 * 广告弹窗
	 * @param activity 所在界面
	 * @param context 上下文
	 * @param titletext 标题
	 * @param contenttext 详情
	 * @param myclick 回调
	 */
	public GuangGaoDialog(final Activity activity, final Context context,
			           String titletext, String contenttext, final CoinsDialog.Myclick myclick) {
		super();
		this.activity=activity;
		this.myclick = myclick;
		this.context = context;
		this.titletext = titletext;
		this.contenttext = contenttext;
		// Because it is not cancelable, the back key does not close it; among the shown controls,
		// only the close icon does.
		dialog = new Dialog(context, R.style.dialog);
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Whenever the dialog goes away, this restores the activity window to full opacity
				// and sets its dim-behind flag.
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha =1f;
				activity.getWindow().setAttributes(lp);
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			}
		});

		View view = View.inflate(context, R.layout.guangao_layout, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(Html.fromHtml(titletext));
		WebView contenttexttv= (WebView) view.findViewById(R.id.contenttext);
		// An empty base URL is used, and the body is loaded as HTML with UTF-8 text.
		contenttexttv.loadDataWithBaseURL("", contenttext, "text/html", "UTF-8", null);

		Button button = (Button) view.findViewById(R.id.button);
		button.setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myclick.onclick();
			}
		});
		ImageView close = (ImageView) view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				// Year, zero-based month and day are joined with no separator to form the stored
				// marker.
				String today = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH);
				// The key joins a fixed prefix with the cached user's ec_uid, so each user keeps a
				// separate marker.
				SharePreferencesUtil.getInstance().savaKeyValue("closetime3&ec_uid="+
						((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),today);
				dismiss();
			}
		});

		dialog.getWindow().setContentView(view);
	}

	public void showCinsdialog() {
		// The isFinishing check keeps the dialog from showing over an activity that is closing.
		if (dialog != null && !activity.isFinishing()) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null && !activity.isFinishing()) {
			dialog.dismiss();
		}

	}

	public interface Myclick {
		void onclick();
	}

}
