/*
 * Measures download and then upload speed through one OkHttp client and folds both rates into a
 * single DiagnosisResult. doDiagnose calls measureDownload and then measureUpload. Each stores its
 * Call in mCall while it runs, so doInterrupt on another thread can cancel it. isInterrupted is
 * checked after each step. A failing direction is kept as -1 with its exception message and does
 * not stop the other measurement.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Measures download speed (reading a large file for a few seconds) and upload speed (posting a
 * block of random bytes). A rate below what a video meeting needs is a warning; an error only
 * when neither direction works.
 */
public class DiagnosisItemBandwidth extends DiagnosisItem {

    /**
     * The download stops at whichever limit it reaches first, 5 seconds or 4 MB.
     */
    private static final int DOWNLOAD_MAX_MS = 5000;
    private static final int DOWNLOAD_MAX_BYTES = 4 * 1024 * 1024;
    private static final int UPLOAD_BYTES = 512 * 1024;
    /**
     * About 1 Mbit/s down and 0.5 Mbit/s up, in KB/s.
     */
    private static final int MIN_DOWN_KBPS = 128;
    private static final int MIN_UP_KBPS = 64;

    private final String downloadUrl;
    private final String uploadUrl;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();
    /**
     * Volatile because doInterrupt reads it from another thread; it is null whenever no transfer
     * is running.
     */
    private volatile Call mCall;

    public DiagnosisItemBandwidth(int id, Context context, String downloadUrl, String uploadUrl) {
        super(id, context);
        this.downloadUrl = downloadUrl;
        this.uploadUrl = uploadUrl;
    }

    @Override
    public String getItemName() {
        if (mContext == null) {
            return "Bandwidth";
        }
        return getString(R.string.str_diagnosis_item_name_bandwidth);
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }

    @Override
    protected void doInterrupt() {
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        // -1 marks a failed direction. 0 is a real result, e.g. a download that ends before any
        // byte is read.
        long down = -1;
        long up = -1;
        String downError = "";
        String upError = "";
        try {
            down = measureDownload();
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            downError = String.valueOf(e.getMessage());
        }
        // An interrupted run returns the cannot-execute result and drops any rate already
        // measured.
        if (isInterrupted) {
            return interrupted();
        }
        try {
            up = measureUpload();
        } catch (Exception e) {
            upError = String.valueOf(e.getMessage());
        }
        if (isInterrupted) {
            return interrupted();
        }

        String downText = down >= 0 ? formatRate(down) : getString(R.string.str_diagnosis_bandwidth_failed);
        String upText = up >= 0 ? formatRate(up) : getString(R.string.str_diagnosis_bandwidth_failed);
        // Status and warning are worked out separately. Both failed gives EXCEPTION with no
        // warning. One failed gives NORMAL with a warning and advice. Both measured with down 100
        // KB/s, below 128, also gives NORMAL with a warning and advice.
        boolean bothFailed = down < 0 && up < 0;
        boolean weak = (down >= 0 && down < MIN_DOWN_KBPS) || (up >= 0 && up < MIN_UP_KBPS);

        DiagnosisResult result = new DiagnosisResult(this,
                bothFailed ? DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION : DiagnosisResult.DIAGNOSIS_RESULT_NORMAL,
                getString(R.string.str_diagnosis_bandwidth_down) + downText + "\n"
                        + getString(R.string.str_diagnosis_bandwidth_up) + upText);
        result.isWarning = !bothFailed && (weak || down < 0 || up < 0);
        if (weak || down < 0 || up < 0) {
            result.advice = getString(R.string.str_diagnosis_bandwidth_tip);
        }
        // fullMessage uses fixed English text and the raw KB/s numbers instead of string
        // resources.
        result.fullMessage = "Down: " + (down >= 0 ? down + "KB/s" : "error " + downError)
                + ", Up: " + (up >= 0 ? up + "KB/s" : "error " + upError);
        return result;
    }

    /**
     * Reads until the time or size limit; KB/s over what was read.
     */
    private long measureDownload() throws Exception {
        Request request = new Request.Builder().url(downloadUrl).build();
        Call call = client.newCall(request);
        mCall = call;
        // The clock starts before execute, so connection setup and the wait for headers count as
        // transfer time.
        long start = System.currentTimeMillis();
        long total = 0;
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            byte[] buffer = new byte[16 * 1024];
            InputStream in = body.byteStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // The limits are checked only after each read, so the total can go past 4 MB by up
                // to one 16 KB buffer.
                if (total >= DOWNLOAD_MAX_BYTES || System.currentTimeMillis() - start >= DOWNLOAD_MAX_MS
                        || isInterrupted) {
                    break;
                }
            }
        } finally {
            // mCall is cleared even on failure, so a later doInterrupt does not cancel a finished
            // call.
            mCall = null;
        }
        return rate(total, System.currentTimeMillis() - start);
    }

    /**
     * Time from sending the first byte to the server's answer. Any HTTP answer counts: only the
     * transfer is measured, not whether the server keeps the file.
     */
    private long measureUpload() throws Exception {
        // The whole 512 KB payload is built in memory before the request starts.
        byte[] data = new byte[UPLOAD_BYTES];
        new Random().nextBytes(data);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "diagnosis.bin",
                        RequestBody.create(MediaType.parse("application/octet-stream"), data))
                .build();
        Request request = new Request.Builder().url(uploadUrl).post(body).build();
        Call call = client.newCall(request);
        mCall = call;
        long start = System.currentTimeMillis();
        try (Response ignored = call.execute()) {
            // The rate is taken as soon as the response arrives; its body is never read.
            return rate(UPLOAD_BYTES, System.currentTimeMillis() - start);
        } finally {
            mCall = null;
        }
    }

    private static long rate(long bytes, long ms) {
        // Bytes are turned into KB/s, and a floor of 1 ms prevents division by zero. Example:
        // 4194304 bytes in 2000 ms gives 4194304000 / 1024 / 2000 = 2048.
        return bytes * 1000 / 1024 / Math.max(ms, 1);
    }

    private static String formatRate(long kbps) {
        // 2048 becomes "2.0MB/s" and 900 stays "900KB/s". Locale.US keeps a dot as the decimal
        // separator.
        return kbps >= 1024 ? String.format(java.util.Locale.US, "%.1fMB/s", kbps / 1024f) : kbps + "KB/s";
    }

    private DiagnosisResult interrupted() {
        return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_CANNOT_EXE,
                getString(R.string.str_diagnosis_be_interrupted));
    }
}
