package com.obtania.forummaoyt.meet.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests through a headless fragment added to the activity, so the result
 * comes back to the caller's callback instead of the activity's onRequestPermissionsResult.
 * Permissions already granted are answered at once without a system dialog.
 */
public class PermissionUtils {
    private static final String FRAGMENT_TAG = "meet_permission_fragment";

    private PermissionUtils() {
    }

    public interface IPermissionResult {
        /**
         * @param isGranted true only when every requested permission is granted
         */
        void onResult(boolean isGranted);
    }

    public interface IPermissionResultEach {
        void onGranted(String permission);

        void onDenied(String permission);

        /**
         * Denied and the system will not ask again; only the settings screen can grant it.
         */
        void onDeniedWithNeverAsk(String permission);
    }

    public static void request(FragmentActivity activity, String[] permissions, IPermissionResult result) {
        requestEach(activity, permissions, new IPermissionResultEach() {
            private int rest = permissions == null ? 0 : permissions.length;
            private boolean allGranted = true;

            @Override
            public void onGranted(String permission) {
                onOne(true);
            }

            @Override
            public void onDenied(String permission) {
                onOne(false);
            }

            @Override
            public void onDeniedWithNeverAsk(String permission) {
                onOne(false);
            }

            private void onOne(boolean granted) {
                allGranted &= granted;
                if (--rest == 0 && result != null) {
                    result.onResult(allGranted);
                }
            }
        });
        // An empty request counts as granted.
        if ((permissions == null || permissions.length == 0) && result != null) {
            result.onResult(true);
        }
    }

    /**
     * Every permission gets exactly one callback. A finishing or destroyed activity gets none.
     */
    public static void requestEach(FragmentActivity activity, String[] permissions, IPermissionResultEach result) {
        if (activity == null || permissions == null || permissions.length == 0 || result == null) {
            return;
        }
        List<String> pending = new ArrayList<>();
        for (String permission : permissions) {
            if (isGranted(activity, permission)) {
                result.onGranted(permission);
            } else {
                pending.add(permission);
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        PermissionFragment fragment = (PermissionFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        fragment.request(pending.toArray(new String[0]), result);
    }

    /**
     * Permissions unknown to older systems (e.g. BLUETOOTH_CONNECT before API 31) count as granted
     * there, since nothing has to be asked.
     */
    private static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && ("android.permission.BLUETOOTH_CONNECT".equals(permission)
                || "android.permission.BLUETOOTH_SCAN".equals(permission))) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && "android.permission.READ_MEDIA_IMAGES".equals(permission)) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static void goIntentSetting(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as goIntentSetting.
     */
    public static void jump2Setting(Context context) {
        goIntentSetting(context);
    }

    /**
     * Tells the user the named permission is missing and offers the settings screen. The dismiss
     * listener runs whichever way the dialog closes.
     */
    public static void tipPermissionDenied(Activity activity, String permissionName, DialogInterface.OnDismissListener onDismissListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new MeetDialog(activity)
                .setTitle(R.string.tip)
                .setMessage(activity.getResources().getString(R.string.tip_permission_denied, permissionName, permissionName))
                .setCancelable(false)
                .setOnDismissListener(onDismissListener)
                .setPositiveButton(R.string.confirm, (dialog, which) -> dialog.dismiss())
                .setNeutralButton(R.string.tip_float_permission_to_grant, (dialog, which) -> {
                    goIntentSetting(activity);
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Holds the callbacks of the requests in flight, keyed by request code.
     */
    public static class PermissionFragment extends Fragment {
        private final SparseArray<IPermissionResultEach> mCallbacks = new SparseArray<>();
        private final SparseArray<String[]> mRequested = new SparseArray<>();
        private int mNextCode = 1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        void request(String[] permissions, IPermissionResultEach result) {
            int code = mNextCode;
            // Request codes must fit in the lower 16 bits.
            mNextCode = mNextCode >= 0xff ? 1 : mNextCode + 1;
            mCallbacks.put(code, result);
            mRequested.put(code, permissions);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            IPermissionResultEach result = mCallbacks.get(requestCode);
            String[] requested = mRequested.get(requestCode);
            mCallbacks.remove(requestCode);
            mRequested.remove(requestCode);
            if (result == null) {
                return;
            }
            // An interrupted request comes back empty; every permission asked for is then denied.
            if (permissions.length == 0 && requested != null) {
                for (String permission : requested) {
                    result.onDenied(permission);
                }
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    result.onGranted(permission);
                } else if (shouldShowRequestPermissionRationale(permission)) {
                    result.onDenied(permission);
                } else {
                    result.onDeniedWithNeverAsk(permission);
                }
            }
        }
    }
}
