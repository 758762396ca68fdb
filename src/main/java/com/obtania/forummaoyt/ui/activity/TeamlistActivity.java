/*
 * Shows a team's phone, email and QQ contacts, parsed from a JSON string in the "list" intent
 * extra, and opens an app to reach each one. initdata must run before initview, because initview
 * reads the three parsed fields to fill the text views or show a placeholder. Each click checks
 * its field with Util.isNull and then opens a chat URL, a mail composer or the dialer; a toast is
 * shown when the value is empty or no suitable app is present.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamlistActivity extends ParentActivity implements View.OnClickListener {

    private ImageView back;
    private LinearLayout qqLayout;
    private LinearLayout emailLayout;
    private LinearLayout iphoneLayout;
    private TextView qqTv;
    private TextView emailTv;
    private TextView iphoneTv;
    /**
     * Empty defaults mean a missing key or extra shows the "暂无信息" placeholder.
     */
    private String qqNumber = "";
    private String emailAddress = "";
    private String iphoneNumber = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teamlist);
        findView();
        initdata();
        initview();
    }

    private void findView() {
        back = (ImageView) findViewById(R.id.back);
        qqLayout = (LinearLayout) findViewById(R.id.qq_layout);
        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        iphoneLayout = (LinearLayout) findViewById(R.id.iphone_layout);

        qqTv = (TextView) findViewById(R.id.qq_tv);
        emailTv = (TextView) findViewById(R.id.email_tv);
        iphoneTv = (TextView) findViewById(R.id.iphone_tv);
    }

    private void initview() {
        back.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        iphoneLayout.setOnClickListener(this);

        if (TextUtils.isEmpty(iphoneNumber)) {
            iphoneTv.setText("暂无信息");
        }else {
            iphoneTv.setText(iphoneNumber);
        }
        if (TextUtils.isEmpty(emailAddress)) {
            emailTv.setText("暂无信息");
        }else {
            emailTv.setText(emailAddress);
        }
        if (TextUtils.isEmpty(qqNumber)) {
            qqTv.setText("暂无信息");
        }else {
            qqTv.setText(qqNumber);
        }
    }

    private void initdata() {
        // A null extra keeps the defaults; a string that isn't valid JSON throws in the
        // constructor, so all three fields stay empty.
        String listInfo = this.getIntent().getStringExtra("list");
        if (listInfo!=null) {
            try {
                JSONObject jsonObject  = new JSONObject(listInfo);
                if (jsonObject.has("telephone")) {
                    iphoneNumber = jsonObject.getString("telephone");
                }
                if (jsonObject.has("email")) {
                    emailAddress = jsonObject.getString("email");
                }
                if (jsonObject.has("qq")) {
                    qqNumber = jsonObject.getString("qq");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.qq_layout:
                if (!Util.isNull(qqNumber)) {
                    // The chat link is opened only if the package checked here is installed, since
                    // its URL scheme needs that app.
                    if (isAvilible(this, "com.tencent.mobileqq")) {

                        // The number is appended as the uin value, e.g. qqNumber "12345" ends the
                        // link with uin=12345.
                        String url = "mqqwpa://im/chat?chat_type=wpa&uin="+qqNumber;//uin是发送过去的qq号码

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        Toast.makeText(this, "请安装QQ应用程序", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "没有QQ信息", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.email_layout:
                //调用系统发邮件
                if (!Util.isNull(emailAddress)) {
                    // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the
                    // subject and body come from string resources.
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    data.setData(Uri.parse("mailto:" + emailAddress));
                    data.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.EMAILTITLE));
                    data.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.EMAILCONTENT));
                    // resolveActivity returning null means no app can handle the mail intent, so a
                    // warning is shown instead of calling startActivity.
                    if (data.resolveActivity(getPackageManager()) != null) {
                        startActivity(data);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "没有邮箱地址", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.iphone_layout:
                if (!Util.isNull(iphoneNumber)) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + iphoneNumber));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "没有号码，无法拨打电话", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * 监测某包名应用是否已被安装
     *
     * @param context 上下文
     * @param packageName 包名
     * @return 是否已安装
     */
    private boolean isAvilible(Context context, String packageName) {
        // Fetches the full installed-package list and looks for an exact package-name match; a
        // null list gives false.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                packageNames.add(packageInfos.get(i).packageName);
            }
        }
        return packageNames.contains(packageName);
    }
}
