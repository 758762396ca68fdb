/*
 * Offers the environment switcher a development and a release environment, reports the current
 * one's name from Protocol, and on a switch makes the chosen one current.
 */
package com.obtania.forummaoyt.meet.other;

import android.app.Activity;

import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.obtania.forummaoyt.meet.protocol.AbsEnv;
import com.obtania.forummaoyt.meet.protocol.DevEnv;
import com.obtania.forummaoyt.meet.protocol.EnvTool;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.protocol.ReleaseEnv;

import java.util.ArrayList;

public class MeetEnvTool extends EnvTool {

    public MeetEnvTool(Activity activity) {
        super(activity);
    }

    @Override
    protected ArrayList<AbsEnv> getEnvs() {
        ArrayList<AbsEnv> envs = new ArrayList<>();
        envs.add(new DevEnv());
        envs.add(new ReleaseEnv());
        return envs;
    }

    @Override
    protected CharSequence getCurrentEnvName() {
        return Protocol.getEnv().getEnvName();
    }

    @Override
    protected void onEnvChanged(AbsEnv newEnv) {
        // Protocol must hold the new environment first, because getIMUrl on the next line reads
        // from it. A failed config write is only logged, so the switch still stands.
        Protocol.setEnv(newEnv);
        try {//重设登录服务地址
            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Protocol.getIMUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
