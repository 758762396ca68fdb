package com.obtania.forummaoyt.meet;

import android.app.Application;
import android.content.Context;

import com.obtania.forummaoyt.meet.protocol.AbsEnv;
import com.obtania.forummaoyt.meet.protocol.DevEnv;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.protocol.ReleaseEnv;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

/**
 * Process start of the meeting module, called from the host application's onCreate.
 */
public class AppEcer {

    /**
     * Picks the server environment before any meeting screen reads Protocol: the one last saved
     * by Protocol.setEnv (key "env"), Release when none was saved. A node-based RecommendEnv is
     * saved under the name of the environment it was built from, so it comes back as that plain
     * environment; the login screen picks a node again.
     */
    public void onCreate(Application application) {
        String savedEnvName = SharePreferencesUtil.getInstance().getStringValue("env");
        AbsEnv dev = new DevEnv();
        Protocol.init(dev.getEnvName().equals(savedEnvName) ? dev : new ReleaseEnv());
    }

    /**
     * Called once the user has accepted the privacy policy. The analytics SDK is not part of this
     * build (MobclickAgent is a no-op stand-in), so there is nothing to start.
     */
    public static void initUmeng(Context context) {
    }
}
