/*
 * Resolves the host given at construction on a separate thread and waits up to TIMEOUT_MS for the
 * answer. A timeout or an unknown host gives an exception result with the DNS tip, and an
 * interruption gives a cannot-execute result. A success lists every resolved address with the time
 * taken, and is flagged as a warning past SLOW_MS. mTask is shared with doInterrupt so the wait
 * can be cancelled.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves the meeting service's host name. Failure or a lookup slower than the timeout is an
 * error; a slow but successful lookup is a warning.
 */
public class DiagnosisItemDNS extends DiagnosisItem {

    private static final int TIMEOUT_MS = 5000;
    private static final int SLOW_MS = 1000;

    private final String host;
    /**
     * Set only while doDiagnose waits. It is volatile so that a cancel from another thread sees
     * the current task.
     */
    private volatile FutureTask<InetAddress[]> mTask;

    public DiagnosisItemDNS(int id, Context context, String host) {
        super(id, context);
        this.host = host;
    }

    @Override
    public String getItemName() {
        if (mContext == null) {
            return "DNS";
        }
        return getString(R.string.str_diagnosis_item_name_dns);
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }

    @Override
    protected void doInterrupt() {
        // The field is read once into a local, since doDiagnose may clear it at any moment.
        FutureTask<InetAddress[]> task = mTask;
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        // Without a host there is nothing to resolve, so the item cannot run.
        if (host == null || host.length() <= 0) {
            return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_CANNOT_EXE, "No host");
        }
        // The lookup itself cannot be given a timeout, so it runs on its own thread.
        FutureTask<InetAddress[]> task = new FutureTask<>((Callable<InetAddress[]>) () -> InetAddress.getAllByName(host));
        mTask = task;
        // Timing starts before the thread starts, so the measured cost includes thread startup.
        long start = System.currentTimeMillis();
        new Thread(task, "diagnosis-dns").start();
        InetAddress[] addresses;
        try {
            addresses = task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the lookup thread, and any late answer is discarded.
            task.cancel(true);
            return error(getString(R.string.str_diagnosis_dns_timeout), host + ": timeout " + TIMEOUT_MS + "ms");
        } catch (Exception e) {
            // A cancel from doInterrupt makes get throw. That case is reported as an interruption,
            // not as a DNS error.
            if (task.isCancelled()) {
                return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_CANNOT_EXE,
                        getString(R.string.str_diagnosis_be_interrupted));
            }
            // get wraps the lookup's own failure in an ExecutionException, so the cause is
            // unwrapped to find UnknownHostException. Any other failure is rethrown.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof UnknownHostException) {
                return error(getString(R.string.str_diagnosis_dns_failed), host + ": " + cause.getMessage());
            }
            throw e;
        } finally {
            // The field is cleared on every path so that a later doInterrupt cannot reach a
            // finished task.
            mTask = null;
        }
        long cost = System.currentTimeMillis() - start;

        StringBuilder ips = new StringBuilder();
        for (InetAddress address : addresses) {
            if (ips.length() > 0) ips.append(", ");
            ips.append(address.getHostAddress());
        }
        // With SLOW_MS 1000, a lookup taking 1200 ms succeeds as a warning, and one taking 900 ms
        // is plain OK.
        boolean slow = cost > SLOW_MS;
        DiagnosisResult result = new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_NORMAL,
                getString(slow ? R.string.str_diagnosis_dns_slow : R.string.diagnosis_result_common_ok));
        result.isWarning = slow;
        result.advice = slow ? getString(R.string.str_diagnosis_dns_tip) : "";
        result.fullMessage = host + " -> " + ips + " (" + cost + "ms)";
        return result;
    }

    private DiagnosisResult error(String message, String full) {
        DiagnosisResult result = new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION, message);
        result.advice = getString(R.string.str_diagnosis_dns_tip);
        result.fullMessage = full;
        return result;
    }
}
