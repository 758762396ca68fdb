/*
 * Inspects the active network through ConnectivityManager and fails when none is connected;
 * otherwise it names the network type. When checkRealAvailable is set, it then starts
 * NetUtils.isRealAvailable and blocks on a CountDownLatch until the callback, the timeout or
 * doInterrupt releases it. An unreachable Internet turns the normal result into an exception with
 * advice.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;
import com.obtania.forummaoyt.meet.other.NetUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Network type of the active connection and, when asked, whether the Internet is really
 * reachable through it (NetUtils.isRealAvailable).
 */
public class DiagnosisItemNetConnection extends DiagnosisItem {

    private static final int CHECK_TIMEOUT_MS = 3000;

    private final boolean checkRealAvailable;
    /**
     * Set only while doDiagnose waits, so doInterrupt can count it down and end the wait early.
     */
    private volatile CountDownLatch mLatch;

    public DiagnosisItemNetConnection(int id, Context context) {
        // The short constructor always includes the reachability check.
        this(id, context, true);
    }

    /**
     * @param checkRealAvailable also request a web page to tell a connected network from one
     *                           without Internet access
     */
    public DiagnosisItemNetConnection(int id, Context context, boolean checkRealAvailable) {
        super(id, context);
        this.checkRealAvailable = checkRealAvailable;
    }

    @Override
    public String getItemName() {
        if (mContext == null) {
            return "Network";
        }
        return getString(R.string.str_diagnosis_item_name_net_connection);
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }

    @Override
    protected void doInterrupt() {
        CountDownLatch latch = mLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(service instanceof ConnectivityManager)) {
            return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION, "Connectivity service is null");
        }
        NetworkInfo info = ((ConnectivityManager) service).getActiveNetworkInfo();
        // Covers both the case of no active network and a network that is not yet connected.
        if (info == null || !info.isConnected()) {
            DiagnosisResult result = new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION,
                    getString(R.string.str_diagnosis_net_disconnected));
            result.advice = getString(R.string.str_diagnosis_net_disconnected_tip);
            return result;
        }

        String type = info.getTypeName();
        String subtype = info.getSubtypeName();
        // The subtype is added only when present, e.g. "MOBILE (LTE)"; an empty subtype leaves
        // just the type name.
        String typeText = (subtype == null || subtype.length() <= 0) ? type : type + " (" + subtype + ")";
        DiagnosisResult result = new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_NORMAL,
                getString(R.string.str_diagnosis_net_connected) + typeText);
        result.fullMessage = result.message;
        // Without the reachability check, being connected is enough for a normal result.
        if (!checkRealAvailable) {
            return result;
        }

        // Single-element arrays let the callback lambda store values that the waiting thread
        // reads. detail starts as "timeout", so a callback that never comes is reported that way.
        final boolean[] reachable = {false};
        final String[] detail = {"timeout"};
        CountDownLatch latch = new CountDownLatch(1);
        mLatch = latch;
        NetUtils.isRealAvailable(CHECK_TIMEOUT_MS, (isOk, msg) -> {
            reachable[0] = isOk;
            detail[0] = msg;
            latch.countDown();
        });
        // Connect and read may each take the whole timeout.
        latch.await(CHECK_TIMEOUT_MS * 2 + 500, TimeUnit.MILLISECONDS);
        mLatch = null;
        // This check must follow the wait, because doInterrupt releases the latch just as the
        // callback does; without it an interruption would be reported as no Internet.
        if (isInterrupted) {
            return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_CANNOT_EXE,
                    getString(R.string.str_diagnosis_be_interrupted));
        }
        result.fullMessage = result.message + ", Internet: " + (reachable[0] ? "OK" : "unreachable (" + detail[0] + ")");
        if (!reachable[0]) {
            // The existing result is downgraded to an exception rather than rebuilt, so it keeps
            // its connected-type message.
            result.diagnosisResult = DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION;
            result.message = result.message + "\n" + getString(R.string.str_diagnosis_net_no_internet);
            result.advice = getString(R.string.str_diagnosis_net_no_internet_tip);
        }
        return result;
    }
}
