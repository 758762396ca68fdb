/*
 * Renders each LishiLogModle record as a row showing a sender line, a relative time, a message
 * preview, the country, a device icon and an attachment marker. getView inflates the lishiadapter
 * layout only when there is no row to recycle and caches its views in a ViewHolder kept as the
 * tag. getDate, dateToString and getGapCount convert between the same date-time text, Date values
 * and whole-day gaps.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LishiLogModle;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LishiAdapter extends BaseAdapter {
	Context context;
	ArrayList<LishiLogModle> nowlist;

	public LishiAdapter(Context context, ArrayList<LishiLogModle> nowlist) {
		this.context = context;
		this.nowlist = nowlist;
	}

	/**
	 * Replaces the list without notifying observers, so the caller must call notifyDataSetChanged
	 * for the rows to redraw.
	 */
	public void setLishiLogModles(ArrayList<LishiLogModle> nowlist) {
		this.nowlist = nowlist;
	}

	/**
	 * Returns the live list itself, so edits to it change what the adapter shows.
	 */
	public ArrayList<LishiLogModle> getLishiLogModles() {
		return nowlist;
	}

	public int getCount() {
		return nowlist.size();
	}

	public Object getItem(int i) {
		return nowlist.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	/** 设置数据 */

	public View getView(int i, View view, ViewGroup viewgroup) {
		if (view == null) {
			view = View.inflate(context, R.layout.lishiadapter, null);
			view.setTag(new ViewHolder(view));
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		LishiLogModle LishiLogModle = nowlist.get(i);
		String sendername = LishiLogModle.getSendername();
		String sendermail = LishiLogModle.getSendermail();
		String content = LishiLogModle.getMessage().getContent();
		String countryname = LishiLogModle.getCountryname();
		// The sender text falls back in this order: the name with the mail in parentheses, the
		// name alone, the mail alone, the country plus a buyer suffix, then a fixed browsed-page
		// notice when there is content, and otherwise empty text. The fixed default mail string
		// counts as no mail in both branches.
		if (!Util.isNull(sendername)) {
			if (!Util.isNull(sendermail)
					&& !sendermail.equals("chat_default@mail.example")) {
				holder.buyeremail.setText(sendername + "(" + sendermail + ")");
			} else {
				holder.buyeremail.setText(sendername);
			}

		} else {
			if (!Util.isNull(sendermail)
					&& !sendermail.equals("chat_default@mail.example")) {
				holder.buyeremail.setText(sendermail);
			} else {
				if (!Util.isNull(countryname)) {
					holder.buyeremail.setText(countryname + "买家");
				} else {
					if (!Util.isNull(content)) {
						holder.buyeremail.setText("买家浏览了你的网页");
					} else {
						holder.buyeremail.setText("");
					}
				}
			}
		}
		String lasttime = LishiLogModle.getLasttime();

		try {
			// lasttime must match this pattern; a parse failure is caught and printed, and
			// createtime keeps whatever text it already had.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(sdf.parse(lasttime));
			long timeInMillis = calendar.getTimeInMillis();
			// Integer division turns milliseconds into whole seconds before they are handed to
			// HelperDate, e.g. 1,699 ms becomes 1 s.
			String GetStringFormat = HelperDate
					.GetStringFormat(Long.valueOf(String.valueOf(timeInMillis)) / 1000);
			String time = HelperDate.setTime(GetStringFormat);


			holder.createtime.setText(time);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Type "4" shows an image label and type "6" a file label in place of the content; any
		// other type shows the raw content.
		if ("4".equals(LishiLogModle.getMessage().getType())) {
			holder.position.setText("[图片]");
		} else if ("6".equals(LishiLogModle.getMessage().getType())) {
			holder.position.setText("[文件]");
		} else {
			holder.position.setText(LishiLogModle.getMessage().getContent());
		}

		// The location icon is shown only when a country name is present.
		if (LishiLogModle.getCountryname().isEmpty()) {
			holder.positionimageview.setVisibility(View.GONE);
		} else {
			holder.positionimageview.setVisibility(View.VISIBLE);
		}
		holder.country.setText(LishiLogModle.getCountryname());

		if (LishiLogModle.getIsmobile().equals("1")) {
			holder.device.setImageResource(R.drawable.phone00);
		} else {
			holder.device.setImageResource(R.drawable.pc1);
		}

		// The attachment icon and its label are shown or hidden together, depending on whether
		// hasattachment is "1".
		if ("1".equals(LishiLogModle.getHasattachment())) {
			holder.anneximageview.setVisibility(View.VISIBLE);
			holder.annextext.setVisibility(View.VISIBLE);
		} else {
			holder.anneximageview.setVisibility(View.GONE);
			holder.annextext.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Parses the same pattern getView uses and returns null instead of throwing on bad or null
	 * input.
	 */
	public Date getDate(String date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.parse(date);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Formats the year, month and day with Chinese separators; a null date makes format throw,
	 * which is caught here and returned as null.
	 */
	public String dateToString(Date date) {
		try {
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd");
			return sdf2.format(date);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Both dates are cut back to local midnight, then the millisecond gap is divided by one day
	 * and rounded. A 23- or 25-hour gap between midnights across a clock change therefore still
	 * counts as 1 day, and an earlier endDate gives a negative count.
	 */
	public static int getGapCount(Date startDate, Date endDate) {
		Calendar fromCalendar = Calendar.getInstance();
		fromCalendar.setTime(startDate);
		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		fromCalendar.set(Calendar.SECOND, 0);
		fromCalendar.set(Calendar.MILLISECOND, 0);

		Calendar toCalendar = Calendar.getInstance();
		toCalendar.setTime(endDate);
		toCalendar.set(Calendar.HOUR_OF_DAY, 0);
		toCalendar.set(Calendar.MINUTE, 0);
		toCalendar.set(Calendar.SECOND, 0);
		toCalendar.set(Calendar.MILLISECOND, 0);

		return (int) Math.round((toCalendar.getTime().getTime() - fromCalendar.getTime()
				.getTime()) / (double) (1000 * 60 * 60 * 24));
	}

	public class ViewHolder {
		public final View root;
		public final TextView buyeremail;
		public final TextView createtime;
		public final RelativeLayout emaillayout;

		public final TextView position;
		public final ImageView device;
		public final LinearLayout productlayout;
		public final ImageView positionimageview;
		public final TextView country;

		public final ImageView anneximageview;
		public final TextView annextext;

		public final LinearLayout countryandip;

		public ViewHolder(View root) {
			buyeremail = (TextView) root.findViewById(R.id.buyeremail);
			createtime = (TextView) root.findViewById(R.id.createtime);
			emaillayout = (RelativeLayout) root.findViewById(R.id.emaillayout);

			position = (TextView) root.findViewById(R.id.position);
			device = (ImageView) root.findViewById(R.id.device);
			productlayout = (LinearLayout) root
					.findViewById(R.id.productlayout);
			positionimageview = (ImageView) root
					.findViewById(R.id.positionimageview);
			country = (TextView) root.findViewById(R.id.country);

			anneximageview = (ImageView) root.findViewById(R.id.anneximageview);
			annextext = (TextView) root.findViewById(R.id.annextext);

			countryandip = (LinearLayout) root.findViewById(R.id.countryandip);
			this.root = root;
		}
	}

}
