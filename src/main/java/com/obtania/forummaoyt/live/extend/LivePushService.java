package com.obtania.forummaoyt.live.extend;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.core.VPushService;

/**
 * Foreground service bound while the live push screen is in the background, so the push and its
 * sockets keep running. Its notification says a live broadcast is in progress.
 */
public class LivePushService extends VPushService {

    @Override
    protected int getIcon() {
        return R.drawable.live_ic_push_service;
    }

    @Override
    protected int getContent() {
        return R.string.live_push_service_content;
    }
}
