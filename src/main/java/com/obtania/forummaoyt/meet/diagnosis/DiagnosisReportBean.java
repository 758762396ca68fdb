/*
 * Builds the diagnosis report that is sent as JSON. It stamps the creation time, copies the
 * logged-in user's id, account and nickname, and turns each DiagnosisResult into a flat
 * DiagnosisItemResult, keeping the same order. getCmd names the report type, and toJson serializes
 * the bean's fields with Gson.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.google.gson.Gson;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.BaseReportBean;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 诊断结果报告Bean
 */
public class DiagnosisReportBean extends BaseReportBean {

    public long uid;                    //用户ID
    public String nickName;             //昵称
    public String accountName;          //账号
    public final String timestamp;      //诊断时间

    public final List<DiagnosisItemResult> diagnosisDetails;

    /**
     * Left null here; Gson omits null fields by default, so this appears in the JSON only once it
     * is set.
     */
    public String fullDiagnosis = null; //完整诊断信息

    public DiagnosisReportBean(List<DiagnosisResult> diagnosisResultList) {

        timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(System.currentTimeMillis()));

        IMLoginManager im = IMLoginManager.instance();
        // With no login manager instance, uid stays 0 and the account name and nickname stay null.
        if (null != im) {
            this.uid = im.getLoginId();
            this.accountName = im.getLoginInfo().getMainName();
            // The nickname is read from shared preferences under a key made of the protocol prefix
            // plus "_meetNickname".
            this.nickName=SharePreferencesUtil.getInstance().getStringValue(Protocol.getSPPrefix() + "_meetNickname");
        }

        this.diagnosisDetails = convert(diagnosisResultList);
    }

    @Override
    protected String getCmd() {
        return "diagnosis";
    }

    private List<DiagnosisItemResult> convert(List<DiagnosisResult> diagnosisResultList) {
        List<DiagnosisItemResult> items = new ArrayList<>();
        DiagnosisItemResult itemResult;
        for (DiagnosisResult result : diagnosisResultList) {
            itemResult = new DiagnosisItemResult();
            itemResult.update(result);

            items.add(itemResult);
        }

        return items;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static class DiagnosisItemResult {
        public String name = "";        //诊断项名字
        public String result = "";      //诊断结果 OK  tip  error
        public String message = "";     //结果描述。
        public long costTime = 0;       //耗时

        public void update(DiagnosisResult result) {
            this.name = result.diagnosisItem.getItemName();
            // Only a normal result counts as success: normal with a warning gives "tip", normal
            // without one gives "OK", and any other state, including the not-run state, gives
            // "error".
            this.result = result.isResultNormal() ? (result.isWarning ? "tip" : "OK") : "error";
            this.message = result.getMessageForReport();
            this.costTime = result.costTime;
        }
    }
}
