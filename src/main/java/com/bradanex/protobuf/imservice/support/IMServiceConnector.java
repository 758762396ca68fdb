package com.bradanex.protobuf.imservice.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.utils.Logger;

/**
 * @desc 绑定IMService：界面在onCreate里connect，onDestroy里disconnect
 * Binding creates the service when it is not running. onIMServiceConnected runs on the main
 * thread once getIMService() is usable; onServiceDisconnected runs when the service went away
 * unexpectedly (not after disconnect()).
 */
public abstract class IMServiceConnector {
    private static Logger logger = Logger.getLogger(IMServiceConnector.class);

    private IMService imService;
    private boolean bound = false;

    private final ServiceConnection imServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.d("im#onServiceConnected");
            if (!(service instanceof IMService.IMServiceBinder)) {
                logger.e("im#unexpected binder %s", String.valueOf(service));
                return;
            }
            imService = ((IMService.IMServiceBinder) service).getService();
            onIMServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.d("im#onServiceDisconnected");
            imService = null;
            IMServiceConnector.this.onServiceDisconnected();
        }
    };

    public IMService getIMService() {
        return imService;
    }

    /**
     * @return false when the service could not be bound
     */
    public boolean connect(Context ctx) {
        if (ctx == null) {
            return false;
        }
        Intent intent = new Intent(ctx, IMService.class);
        bound = ctx.bindService(intent, imServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            logger.e("im#bindService failed");
        }
        return bound;
    }

    public void disconnect(Context ctx) {
        if (ctx == null || !bound) {
            return;
        }
        bound = false;
        try {
            ctx.unbindService(imServiceConnection);
        } catch (IllegalArgumentException e) {
            logger.e("im#unbindService: %s", e.toString());
        }
        imService = null;
    }

    public abstract void onIMServiceConnected();

    public abstract void onServiceDisconnected();
}
