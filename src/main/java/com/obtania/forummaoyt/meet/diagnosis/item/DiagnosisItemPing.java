/*
 * Runs the system ping command against each configured host and turns each summary into one
 * overall result. doDiagnose calls ping once per host in order, and all raw output goes into one
 * shared builder that becomes fullMessage. Any summary containing "100%" sets code 1 with the
 * timeout message. Any other summary without ", 0%" marks packet loss and a warning. The running
 * process is kept in mRuntimeProcess so that doInterrupt can destroy it while ping is still
 * reading.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiagnosisItemPing extends DiagnosisItem {

    /**
     * Number of echo requests, passed to ping as -c.
     */
    private final int packageCount;

    private Process mRuntimeProcess = null;


    protected final List<String> hosts = new ArrayList<>();
    /**
     * A null hosts array leaves the list empty, and then doDiagnose skips the loop and reports OK
     * with code 2.
     */
    public DiagnosisItemPing(int id, Context context, int packageCount, String ... hosts) {
        super(id, context);
        this.packageCount = packageCount;
        if(hosts != null) {
            this.hosts.addAll(Arrays.asList(hosts));
        }

    }

    @Override
    public String getItemName() {
        return "Ping";
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }

    @Override
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        StringBuilder sb = new StringBuilder();
        int resultCode = 2;
        boolean isLost = false;
        String result;
        for(int index = 0; index < hosts.size(); ++index) {
            result = ping(packageCount, hosts.get(index), sb);
            // Code 1 is sticky across hosts, and isLost may still be set by other hosts, so a
            // result can be both code 1 and a warning; the message prefers the timeout text.
            if(result.contains("100%")) {
                //Error
                resultCode = 1;
            }else if(!result.contains(", 0%")) {
                // Works on the condensed summary, e.g. "3 packets transmitted, 0% packet loss"
                // passes, while "3 packets transmitted, 33% packet loss" counts as loss.
                isLost = true;
            }
        }

        String resultMsg;
        if (resultCode == 1) {
            resultMsg = getString(R.string.str_diagnosis_ping_timeout);
        } else if (isLost) {
            resultMsg = getString(R.string.str_diagnosis_ping_loss_package);
        } else {
            resultMsg = getString(R.string.diagnosis_result_common_ok);
        }
        DiagnosisResult diagnosisResult = new DiagnosisResult(this, resultCode, resultMsg);
        diagnosisResult.fullMessage = sb.toString();
        diagnosisResult.isWarning = isLost;
        return diagnosisResult;
    }

    protected String ping(int pingCount, String host, StringBuilder outputBuilder) throws Exception {
        // -c sets the packet count, -w 3 a 3-second deadline and -t 200 the TTL.
        String cmd = "ping -c " + pingCount + " -w 3 -t 200 " + host;
        Process process = Runtime.getRuntime().exec(cmd);
        // Published so doInterrupt can kill this process from another thread.
        mRuntimeProcess = process;
        InputStreamReader reader = new InputStreamReader(process.getInputStream());
        BufferedReader buffReader = new BufferedReader(reader);

        StringBuilder sb = new StringBuilder();
        // Each raw line is appended to outputBuilder after the body runs, every one preceded by a
        // newline.
        for(String line = null; (line = buffReader.readLine()) != null; outputBuilder.append("\n").append(line)) {
            if(line.contains("packets transmitted")) {
                // E.g. "3 packets transmitted, 3 received, 0% packet loss, time 2003ms" splits
                // into four fields, and the loss field is " 0% packet loss".
                String[] dia = line.split(",");
                // dia[2] is the default, but the loop prefers the field that mentions packet loss,
                // because extra fields such as an error count can shift its position.
                String loss = dia[2];
                for(String field : dia) {
                    if(field.contains("packet loss")) {
                        loss = field;
                    }
                }
                sb.append(dia[0]).append(",").append(loss);
            }else if(sb.length() > 0 && line.contains(" = ")) {
                sb.append("\n").append(line.split(" = ")[1]);
            }
        }
        buffReader.close();

        process.waitFor();
        process.destroy();
        mRuntimeProcess = null;

        // No summary line, e.g. for an unknown host or a killed process, is reported as full loss,
        // which doDiagnose turns into code 1.
        if(sb.length() <= 0) {
            return host + ":" + "\n" + "100% packet loss";
        }

        return host + ":" + "\n" + sb.toString();

    }

    @Override
    protected void doInterrupt() {
        // Local copy, because ping and release may clear the field at the same time.
        Process process = mRuntimeProcess;
        if(process != null) {
            process.destroy();
        }
    }

    @Override
    public void release() {
        super.release();
        mRuntimeProcess = null;
    }
}
