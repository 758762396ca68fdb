/*
 * Reports whether an HTTP proxy is set in the JVM system properties and, if asked, whether that
 * proxy accepts a TCP connection. doDiagnose gets a "host:port" string from getProxyInfo and
 * builds a code-2 result that is a warning with advice when a proxy exists. When checkProxyValid
 * is true it then opens a Telnet connection with 3-second timeouts. If that connection fails, the
 * result becomes code 1 with the unreachable message.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * 网络代理诊断（HTTP代理）
 *
 */
public class DiagnosisItemNetProxy extends DiagnosisItem {

    /**
     * When false, only the presence of a proxy is reported and no connection is attempted.
     */
    private final boolean checkProxyValid;

    public DiagnosisItemNetProxy(int id, Context context) {
        // Defaults to also testing that the proxy is reachable.
        this(id, context, true);
    }

    /**
     *
     * @param id
     * @param context
     * @param checkProxyValid 检查代理服务器是否有效，不可达的情况下应使用诊断结果错误
     */
    public DiagnosisItemNetProxy(int id, Context context, boolean checkProxyValid) {
        super(id, context);
        this.checkProxyValid = checkProxyValid;
    }

    @Override
    public String getItemName() {
        // With no context, returns a fixed English name instead of looking up the string resource.
        if (mContext == null) {
            return "Net proxy";

        }
        return getString(R.string.str_diagnosis_item_name_net_proxy);
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }

    @Override
    protected void doInterrupt() {
    }

    @Override
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        String proxy = getProxyInfo();
        // getProxyInfo returns null when the host or port is missing or the port is not an
        // integer, so all of these count as "no proxy".
        boolean hasProxy = proxy != null && proxy.length() > 0;
        DiagnosisResult result = new DiagnosisResult(this,
                2,
                getString(hasProxy ? R.string.str_diagnosis_proxy_on : R.string.str_diagnosis_proxy_off));

        result.advice = hasProxy ? getString(R.string.str_diagnosis_proxy_tip) : "";
        result.isWarning = hasProxy;
        // fullMessage is set only on this path; otherwise it keeps whatever DiagnosisResult starts
        // with.
        if(hasProxy && checkProxyValid) {

            result.fullMessage =
                    result.message
                            + ": " + proxy;

            String[] params = {proxy.substring(0, proxy.lastIndexOf(':')), proxy.substring(proxy.lastIndexOf(':') + 1)};
            TelnetClient telnetClient = new TelnetClient();
            telnetClient.setConnectTimeout(3000);
            telnetClient.setDefaultTimeout(3000);

            try{

                // Success means only that the TCP connect completed; no data is exchanged with the
                // proxy.
                telnetClient.connect(params[0], Integer.parseInt(params[1]));
            }catch(Exception e) {
                e.printStackTrace();

                /**
                 * 当作诊断错误
                 */
                result.diagnosisResult = 1;
                // Any exception from connect lands here; message and advice are replaced, while
                // fullMessage is extended.
                result.message = getString(R.string.str_diagnosis_proxy_unreachable) +  ": " + proxy;
                result.advice = getString(R.string.str_diagnosis_proxy_unreachable_tip);
                result.fullMessage = result.fullMessage + ", 但无法连接到代理服务器";

            }finally {
                try{
                    // Runs whether or not connect succeeded; a failure here is only appended to
                    // fullMessage and does not change the result code.
                    telnetClient.disconnect();
                }catch(Exception e) {
                    e.printStackTrace();
                    result.fullMessage = result.fullMessage + ", telnet disconnect error: " + e.getMessage();
                }
            }

        }
        return result;
    }

    private String getProxyInfo() {
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        String proxyInfo = null;
        if(proxyHost != null && proxyHost.length() > 0) {
            if(proxyPort != null && proxyPort.length() > 0) {
                try{

                    // The port is re-rendered through parseInt, so "080" becomes "80"; a
                    // non-numeric port throws, is caught, and leaves proxyInfo null.
                    proxyInfo = proxyHost + ":" + Integer.parseInt(proxyPort);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return proxyInfo;


    }


}
