package com.obtania.forummaoyt.live.extend;

import android.os.Bundle;

import com.obtania.forummaoyt.live.core.AbsVPushActivity;
import com.obtania.forummaoyt.live.core.VPushService;

import de.greenrobot.event.EventBus;

/**
 * Base of the live push screens. It names the background service and registers the screen with
 * EventBus for its whole life, so requests posted by the history, introduction and product
 * screens (its onEvent methods) reach it while they are in front.
 */
public abstract class BaseLivePushActivity extends AbsVPushActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered even when the base class finishes at once on an invalid push bean;
        // onDestroy unregisters in every case.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected Class<? extends VPushService> getVPushServiceClass() {
        return LivePushService.class;
    }
}
