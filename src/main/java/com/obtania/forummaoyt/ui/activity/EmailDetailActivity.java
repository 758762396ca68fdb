/*
 * Shows one inquiry message passed in through Intent extras: subject, sender, recipient, time and
 * HTML body fill the header views and a WebView. An optional JSON array of attachments fills a
 * list sized to its content. Each attachment row offers download or open, depending on whether a
 * file of that name already sits in the external storage root. A download runs through OkHttp off
 * the main thread, writes into a path confined to that root by resolveInsideFolder, and reports
 * back through mHandler. Its success message refreshes the list, so the row's label turns to open.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.bean.AttachmentFile;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailDetailActivity extends ParentActivity {
	private ListView fujianLv;
	/**
	 * Backing list shared with attachmentAdapter by reference; onCreate fills it once, and changes
	 * reach the screen only after notifyDataSetChanged.
	 */
	private List<AttachmentFile> attachmentFiles = new ArrayList<AttachmentFile>();
	private RelativeLayout fujianLayout;
	private AttachmentAdapter attachmentAdapter;
	/**
	 * Loading dialog covering one download; downloadFile shows it and every outcome of the request
	 * dismisses it.
	 */
	private Dialog pd;
	private String attachments;
	private String respusername;
	/**
	 * Built during construction on the main thread, so the OkHttp callback thread can post here to
	 * reach the UI. Message 100 means a file was saved: refreshing the adapter reruns getView,
	 * which now finds the file and shows the open label. Message 200 means the request or the
	 * write failed.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 100) {
				attachmentAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(EmailDetailActivity.this, "下载完成", Toast.LENGTH_SHORT);
				toast.setText("下载完成");
				toast.show();
			} else if (msg.what == 200) {
				Toast toast = Toast.makeText(EmailDetailActivity.this, "下载失败", Toast.LENGTH_SHORT);
				toast.setText("下载失败");
				toast.show();
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_detail);
		TextView titletext = (TextView) findViewById(R.id.titletext);
		TextView topic = (TextView) findViewById(R.id.topic);
		TextView sendermail = (TextView) findViewById(R.id.sendermail);
		TextView time = (TextView) findViewById(R.id.sendtime);
		TextView perp = (TextView) findViewById(R.id.sendperp);
		WebView message = (WebView) findViewById(R.id.message);
		pd = Util.creatloaddialog(EmailDetailActivity.this, "");
		fujianLayout = (RelativeLayout) findViewById(R.id.fujian_layout);
		fujianLv = (ListView) findViewById(R.id.fujian_lv);
		attachmentAdapter = new AttachmentAdapter(EmailDetailActivity.this, attachmentFiles);
		fujianLv.setAdapter(attachmentAdapter);
		Intent intent = getIntent();
		// Each header field is set only when its extra is present; a missing or empty subject
		// leaves the layout's default text.
		if (intent.getStringExtra("subject") != null && !"".equals(intent.getStringExtra("subject"))) {
			topic.setText(intent.getStringExtra("subject"));
		}
		if (intent.getStringExtra("respusername") != null) {
			respusername = intent.getStringExtra("respusername");
		}
		if (intent.getStringExtra("frommail") != null && !"".equals(intent.getStringExtra("frommail"))) {
			if (intent.getStringExtra("fromname") != null && !"".equals(intent.getStringExtra("fromname"))) {
				sendermail.setText(intent.getStringExtra("fromname") + "(" + intent.getStringExtra("frommail") + ")");
			} else {
				sendermail.setText(intent.getStringExtra("frommail"));
			}
		}
		if (intent.getStringExtra("tomail") != null && !"".equals(intent.getStringExtra("tomail"))) {
			if (intent.getStringExtra("toname") != null && !"".equals(intent.getStringExtra("toname"))) {
				perp.setText(intent.getStringExtra("toname") + "(" + intent.getStringExtra("tomail") + ")");
			} else {
				perp.setText(intent.getStringExtra("tomail"));
			}
		}
		// type decides the direction: for "0" respusername replaces the sender line, otherwise it
		// replaces the recipient line, overriding the name and address set just above.
		if (intent.getStringExtra("type") != null) {
			if ("0".equals(intent.getStringExtra("type"))) {
				sendermail.setText(intent.getStringExtra("respusername"));
			} else {
				perp.setText(intent.getStringExtra("respusername"));
			}
		}
		if (intent.getStringExtra("sendtime") != null) {
			time.setText(intent.getStringExtra("sendtime"));
		}
		if (intent.getStringExtra("message") != null) {
			// The HTML body is rendered with an empty base URL and UTF-8 encoding.
			message.loadDataWithBaseURL("", intent.getStringExtra("message"), "text/html", "UTF-8", null);
		}
		if (intent.getStringExtra("type") != null) {
			if ("0".equals(intent.getStringExtra("type"))) {
				titletext.setText("查看询盘-卖家");
			} else {
				titletext.setText("查看询盘-买家");
			}
		}
		if (intent.getStringExtra("attachments") != null) {
			attachments = intent.getStringExtra("attachments");
			Log.e("wwwww  ", attachments.toString());
			try {
				// Both an empty string and the literal text "null" mean no attachments and hide
				// the list. Each array element becomes one AttachmentFile, and absent keys leave
				// that field unset. If parsing throws, the list stays visible with any items added
				// before the bad element, and neither the height nor the adapter is refreshed.
				if (!TextUtils.isEmpty(attachments) && !attachments.equals("null")) {
					fujianLayout.setVisibility(View.VISIBLE);
					JSONArray jsonArray = new JSONArray(attachments);
					for (int i = 0; i < jsonArray.length(); i++) {
						AttachmentFile attachmentFile = new AttachmentFile();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						if (jsonObject.has("file_name")) {
							attachmentFile.setFileName(jsonObject.getString("file_name"));
						}
						if (jsonObject.has("file_size")) {
							attachmentFile.setFimeSize(jsonObject.getString("file_size"));
						}
						if (jsonObject.has("file_path")) {
							attachmentFile.setFilePath(jsonObject.getString("file_path"));
						}
						if (jsonObject.has("file_type")) {
							attachmentFile.setFileType(jsonObject.getString("file_type"));
						}
						attachmentFiles.add(attachmentFile);
					}
					// The list sits inside the page layout, so its height is fixed to the sum of
					// its rows before the adapter is notified.
					setListViewHeight(fujianLv);
					attachmentAdapter.notifyDataSetChanged();
				} else {
					fujianLayout.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.getMessage();
			}
		} else {
			fujianLayout.setVisibility(View.GONE);
		}

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EmailDetailActivity.this.finish();
			}
		});
	}

	/**
	 * Measures every row with unspecified size constraints and sets the ListView height to their
	 * sum plus one divider between each pair of rows, so the list never scrolls by itself. For
	 * example, three rows of 60 px with a 2 px divider give 3 × 60 + 2 × 2 = 184 px. An empty
	 * adapter gives height 0; no adapter leaves the height unchanged.
	 */
	public void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {

			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Adapter over the activity's attachment list; each row shows name and size and one action
	 * label that either downloads or opens the file.
	 */
	public class AttachmentAdapter extends BaseAdapter {
		Context context;
		List<AttachmentFile> list;

		public AttachmentAdapter(Context context, List<AttachmentFile> list) {
			this.context = context;
			this.list = list;
		}

		public void nofiry() {
			if (list != null) {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the holder stored in the view tag; a fresh row gets its
			// holder before the shared getTag lookup below.
			MyHodler hodler = null;
			if (convertView == null) {
				hodler = new MyHodler();
				convertView = LayoutInflater.from(context).inflate(R.layout.fujian_child_item, null);
				hodler.name = (TextView) convertView.findViewById(R.id.fujian_name_tv);
				hodler.size = (TextView) convertView.findViewById(R.id.fujian_size_tv);
				hodler.downloade = (TextView) convertView.findViewById(R.id.fujian_download_tv);
				convertView.setTag(hodler);
			}
			hodler = (MyHodler) convertView.getTag();

			final AttachmentFile attachmentFile = list.get(position);
			hodler.name.setText(attachmentFile.getFileName());
			hodler.size.setText(attachmentFile.getFimeSize());
			// The target is the external storage root joined with the attachment's file name, the
			// same path downloadFile writes to, which is how the row knows whether the file is
			// already present.
			final String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			try {
				final File dest = resolveInsideFolder(storagePath, attachmentFile.getFileName());
				if (dest.exists()) {
					hodler.downloade.setText("打开");
				} else {
					hodler.downloade.setText("下载");
				}
				// The listener checks existence again at click time, so a file saved after the row
				// was drawn is opened rather than fetched again.
				hodler.downloade.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!dest.exists()) {
							Log.e("wwwwwww", attachmentFile.getFilePath() + "     llll");
							downloadFile(attachmentFile.getFilePath(), attachmentFile.getFileName());
						} else {
							if (dest.exists()) {
								StringUtil.openFile(attachmentFile.getFileName(), dest.getAbsolutePath(), context);
							}
						}
					}
				});
			} catch (NullPointerException e) {
				// A null file name makes the File constructor throw, and the row is returned
				// without a label or listener set here.
				e.getMessage();
			} catch (IOException e) {
				// A name that resolves outside the storage root gets no click action, so it can be
				// neither downloaded nor opened.
				hodler.downloade.setText("下载");
				hodler.downloade.setOnClickListener(null);
				e.getMessage();
			}

			return convertView;
		}

		class MyHodler {
			TextView name;
			TextView size;
			TextView downloade;
		}
	}


	/**
	 * Each check is forwarded to the first X509TrustManager that the platform's default
	 * TrustManagerFactory yields for the system key store; a factory error or a missing manager
	 * surfaces as CertificateException.
	 */
	private static class TrustAllCerts implements X509TrustManager {
		// Delegates certificate checks to the platform's default trust manager
		private X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager");
		}

		@Override
		public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String authType) throws CertificateException {
			defaultTrustManager().checkClientTrusted(x509Certificates, authType);
		}

		@Override
		public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String authType) throws CertificateException {
			defaultTrustManager().checkServerTrusted(x509Certificates, authType);
		}

		@Override
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return new java.security.cert.X509Certificate[]{};
		}
	}

	/**
	 * Hostname checks go to HttpsURLConnection's default verifier.
	 */
	private static class TrustAllHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String s, SSLSession sslSession) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
		}
	}

	/**
	 * Builds a TLS context around TrustAllCerts; if setup throws, the exception is swallowed and
	 * null is returned.
	 */
	private static SSLSocketFactory createSSLSocketFactory() {

		SSLSocketFactory ssfFactory = null;

		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[]{new TrustAllCerts()}, new SecureRandom());
			ssfFactory = sc.getSocketFactory();
		} catch (Exception e) {
			e.getMessage();
		}

		return ssfFactory;
	}

	/**
	 * Canonicalizes both the base folder and the joined path, which resolves ".." segments and
	 * symbolic links, then requires the result to start with the base path plus one separator.
	 * With base /sdcard, a name of a.pdf gives /sdcard/a.pdf and passes, while ../a.pdf gives
	 * /a.pdf and throws IOException. Adding the separator also rejects ../sdcard2/a.pdf, whose
	 * path /sdcard2/a.pdf shares the bare prefix.
	 */
	private static File resolveInsideFolder(String basePath, String name) throws IOException {
		File baseDir = new File(basePath).getCanonicalFile();
		File file = new File(baseDir, name).getCanonicalFile();
		String prefix = baseDir.getPath().endsWith(File.separator) ? baseDir.getPath() : baseDir.getPath() + File.separator;
		if (!file.getPath().startsWith(prefix)) {
			throw new IOException("Invalid attachment file name: " + name);
		}
		return file;
	}

	/**
	 * Fetches url asynchronously and saves the body under filename in the external storage root.
	 * The callbacks run on an OkHttp worker thread, so UI feedback goes through mHandler.
	 */
	private void downloadFile(String url, final String filename) {
		Log.e("wwwwwwww ", "url= " + url);
		pd.show();
		try {

			// OkHttp's builder throws IllegalArgumentException for a URL it cannot parse, which
			// the final catch turns into an immediate toast; no request is made.
			Request request = new Request.Builder().url(url).build();
			final OkHttpClient okHttpClient = new OkHttpClient();
			Call call = okHttpClient.newCall(request);
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(200);
					pd.dismiss();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					BufferedSink sink = null;
					File dest = null;
					try {
						final String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
						// A non-2xx status becomes an exception, so it follows the same failure
						// path as a network error instead of saving an error page as the
						// attachment.
						if (!response.isSuccessful()) {
							throw new IOException("Unexpected response code: " + response.code());
						}
						// Same confinement as in getView; a rejected name fails here before any
						// file is created.
						dest = resolveInsideFolder(storagePath, filename);
						sink = Okio.buffer(Okio.sink(dest));
						sink.writeAll(response.body().source());
						sink.close();
						new Thread(new Runnable() {
							@Override
							public void run() {
								mHandler.sendEmptyMessage(100);
								pd.dismiss();
							}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(200);
						pd.dismiss();
						// A partly written file is removed; otherwise getView would find it and
						// offer to open it.
						if (dest != null) {
							dest.delete();
						}
					} finally {
						response.close();
						if (sink != null) {
							sink.close();
						}
					}
				}
			});
		} catch (IllegalArgumentException e) {
			pd.dismiss();
			Toast.makeText(EmailDetailActivity.this, "附件地址异常,下载失败", Toast.LENGTH_SHORT).show();
			e.getMessage();
		}
	}
}
