package com.obtania.forummaoyt.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Addresses and keys of the trade ("Maoyt") side of the app, plus a few helpers.
 * <p>
 * Three server families are used, all on UtilString.DOMAINSNEW1 unless noted:
 * "?r=app/..." routes take the trade token (cache USERTOKEN) as "&token=";
 * "?r=account/..." and "?r=inquiry/..." routes authenticate with the UC cookie (cache
 * UC_COOKIE, sent through MyJsonObjectRequest.setCookie); "?r=userInfo/..." is the forum API
 * with ec_auth3/ec_uid. Every address already holds a "?r=" query, so callers append
 * "&name=value".
 */
public class StringUtil {

    private static final String DOMAIN = UtilString.DOMAINSNEW1;

    // ---------------------------------------------------------------- trade API (token)
    /** Dashboard data: userinfo, company, inquiry and traffic summaries. Same route as UtilString.MaoytLoginUrl. */
    public static final String INDEXURL = DOMAIN + "?r=app/index";
    /** Picture centre totals; the same route PictrueActivity calls with pcid/status. */
    public static final String PICTURE_LIST_URL = "https://pictures.example/index.php?r=app/picturelist";
    /** Weekly/monthly report charts. */
    public static final String REPORTURL = DOMAIN + "?r=app/report";
    /** Remaining points (data.leftpoints). */
    public static final String POINT_INFO_URL = DOMAIN + "?r=app/pointinfo";
    /** VoIP phone state (data.telstate); "&isverify=1" asks the server to verify. */
    public static final String TELLINFO = DOMAIN + "?r=app/telinfo";
    /** Registers the user's phone as a VoIP caller. */
    public static final String ADDCALLER = DOMAIN + "?r=app/addcaller";
    /** Changes the user's phone ("&tel="). */
    public static final String PERSONAL_INFOCHANGE_URL = DOMAIN + "?r=app/personalinfochange";
    public static final String VOIP_HISTORY = DOMAIN + "?r=app/voiphistory";
    /** Deletes one call ("&callsid="). */
    public static final String VOIP_HISTORY_DELETE = DOMAIN + "?r=app/deletevoiphistory";
    public static final String NOTICE_LIST_URL = DOMAIN + "?r=app/noticelist";
    public static final String NOTICE_INFO_URL = DOMAIN + "?r=app/noticeinfo";
    public static final String BALANCE_URL = DOMAIN + "?r=app/balance";
    /** Recharge levels and pay types. */
    public static final String FORPAY_LEVEL = DOMAIN + "?r=app/forpaylevel";
    /** Price of one recharge level ("&level="). */
    public static final String GETPAY_PRECE = DOMAIN + "?r=app/getpayprice";
    /** Starts a recharge ("&level&paytype&pay_from"). */
    public static final String GOTO_PAY = DOMAIN + "?r=app/gotopay";
    /** Starts a payment for the points an inquiry needs ("&iid&level&paytype&pay_from"). */
    public static final String GO_PAY_URL = DOMAIN + "?r=app/gopay";
    public static final String PAY_STATUS_URL = DOMAIN + "?r=app/paystatus";
    /**
     * Point levels for buying one inquiry ("&id=", data.point). Not app/pointslist, which is the
     * monthly points statement (UtilString.GETUSERJIFENBALANCE).
     */
    public static final String POINT_LIST_URL = DOMAIN + "?r=app/inquirypoints";
    /** Tags an inquiry ("&iid&type"). */
    public static final String SET_XUNPAN_TAG_URL = DOMAIN + "?r=app/setinquirytag";
    /** Hands an inquiry to a team member ("&iid&uid"). */
    public static final String DELIVERURL = DOMAIN + "?r=app/deliverinquiry";
    /** Online-marketing conversation history list. */
    public static final String LISHI_URL = DOMAIN + "?r=app/historylist";
    /** One conversation of the history ("&id="). */
    public static final String LISHIDIATEL_URL = DOMAIN + "?r=app/historydetail";
    /** Buyer and product of an online-marketing chat ("&pid&sellerid&buyerid"). */
    public static final String BUYERANDPRODUCTINFO = DOMAIN + "?r=app/buyerandproductinfo";

    // ---------------------------------------------------------------- UC account (cookie)
    /** Account details. Same route as UtilString.ACCOUNT_INDEX. */
    public static final String ACCOUNT_INDEX = DOMAIN + "?r=account/index";
    public static final String UPDATE_EMAIL = DOMAIN + "?r=account/updateEmail";
    public static final String UPDATE_WMY_EMAIL = DOMAIN + "?r=account/updateWmyEmail";
    public static final String ALTER_PASSWORD = DOMAIN + "?r=account/alterPassword";
    public static final String ALTER_PASSWORD_MAIL = DOMAIN + "?r=account/alterPasswordByMail";
    public static final String GET_PIC_CODE = DOMAIN + "?r=account/picCode";
    /** SMS code for a password change ("&mobile&area_code"). */
    public static final String GET_CODE_1 = DOMAIN + "?r=account/sendMobileCode";
    /** Inquiry list ("&page&type", optional keyword/history/catecode). */
    public static final String GET_XUNPAN_LIST = DOMAIN + "?r=inquiry/list";
    /** Inquiry categories ("&catecode="). */
    public static final String GET_FENLEI = DOMAIN + "?r=inquiry/category";

    // ---------------------------------------------------------------- forum API
    /** Push token upload ("&ec_auth3&ec_uid&devicebrand&devicetoken"). */
    public static final String DEVICE_INFO_URL = DOMAIN + "?r=userInfo/uploadDeviceInfo";

    // ---------------------------------------------------------------- other constants
    public static final String TEL = UtilString.TEL;
    public static final String USERTOKEN = UtilString.USERTOKEN;
    /** Chart legends, as in FragmentMaoytReport. */
    public static final String INQUIRY = "每周询盘量";
    public static final String VISIT = "每周访问量";
    /** SharePreferencesUtil key of the VoIP phone state (telstate). */
    public static final String canipphone = "canipphone";
    /** Key of the remaining points in the "FULLQUIT" preferences (int). */
    public static final String SP_Point = "point";

    // ACache keys.
    public static final String CACHECOMPANYDOMAIN = "COMPANYDOMAIN";
    public static final String CACHEWEEK = "WEEK";
    public static final String CACHEWEEKTRAFFIC = "WEEKTRAFFIC";
    public static final String CACHEMOBILEURL = "MOBILEURL";
    public static final String CACHEREPORTOBJECT = "REPORTOBJECT";
    public static final String CACHEINPUTUSERNAME = "INPUTUSERNAME";
    public static final String CACHEEXPIRETIME = "EXPIRETIME";

    // ---------------------------------------------------------------- push
    /** Values of getPushChannel; ints, so callers may compare them with ==. */
    public static final int PUSH_CHANNEL_HUAWEI = 1;
    public static final int PUSH_CHANNEL_XIAOMI = 2;
    private static final int PUSH_CHANNEL_OTHER = 0;

    /**
     * The push service this device would use, judged from its maker: Huawei/Honor devices use
     * Huawei push, Xiaomi/Redmi devices MiPush, any other device neither.
     */
    public static int getPushChannel() {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (maker.contains("huawei") || maker.contains("honor")) {
            return PUSH_CHANNEL_HUAWEI;
        }
        if (maker.contains("xiaomi") || maker.contains("redmi")) {
            return PUSH_CHANNEL_XIAOMI;
        }
        return PUSH_CHANNEL_OTHER;
    }

    /**
     * The push registration token of this device, or "" when there is none. No push SDK in the
     * app registers the device (the receivers in the receiver package are empty), so there is
     * never one yet; MainActivity then falls back to "android:" plus the IM login id.
     */
    public static String getDeviceToken() {
        return "";
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Whether local is at least as new as remote. Versions compare by their dot-separated numbers
     * ("1.10" is newer than "1.9"; a missing part counts as 0). An empty remote counts as nothing
     * newer; an empty local, when remote is set, as older.
     */
    public static boolean isNewestVerson(String local, String remote) {
        if (TextUtils.isEmpty(remote)) {
            return true;
        }
        if (TextUtils.isEmpty(local)) {
            return false;
        }
        String[] localParts = local.trim().split("\\.");
        String[] remoteParts = remote.trim().split("\\.");
        int length = Math.max(localParts.length, remoteParts.length);
        for (int i = 0; i < length; i++) {
            long l = i < localParts.length ? leadingNumber(localParts[i]) : 0;
            long r = i < remoteParts.length ? leadingNumber(remoteParts[i]) : 0;
            if (l != r) {
                return l > r;
            }
        }
        return true;
    }

    /**
     * The digits a version part starts with ("3-beta" gives 3, "rc" gives 0).
     */
    private static long leadingNumber(String part) {
        long value = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)) && i < 18; i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }

    /**
     * Parses a "yyyy-MM-dd" date (text after the date, such as a time, is ignored). Returns null
     * when the text is not such a date.
     */
    public static Date parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Full years from birth until today.
     *
     * @throws IllegalArgumentException when birth is null or in the future
     */
    public static int getAgeFromBirthTime(Date birth) {
        if (birth == null) {
            throw new IllegalArgumentException("no birth date");
        }
        Calendar now = Calendar.getInstance();
        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        if (born.after(now)) {
            throw new IllegalArgumentException("birth date is in the future");
        }
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int bornMonth = born.get(Calendar.MONTH);
        if (nowMonth < bornMonth
                || (nowMonth == bornMonth && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Opens a downloaded file in an app that can view it. The type comes from the extension of
     * fileName (falling back to filePath, then to any type). From Android 7 the file is shared
     * through the FileProvider with authority "<package>.fileProvider", which the manifest must
     * declare for the file's folder. Shows a toast when no app can open it.
     */
    public static void openFile(String fileName, String filePath, Context context) {
        File file = new File(filePath);
        String mimeType = mimeTypeOf(fileName);
        if (mimeType == null) {
            mimeType = mimeTypeOf(file.getName());
        }
        if (mimeType == null) {
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, mimeType);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private static String mimeTypeOf(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
