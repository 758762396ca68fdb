package com.obtania.forummaoyt.meet.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obtania.forummaoyt.meet.base.debug.Debug;

/**
 * Fragment base of the meeting panels: inflates getLayoutId() and hands the root to initView,
 * with the same toast, log, post and permission helpers as BaseActivity.
 */
public abstract class BaseFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mRootView;
    private Activity mActivity;
    private float density = 0f;

    public abstract int getLayoutId();

    /**
     * Called once the root view exists; findViewById works from here on.
     */
    public abstract void initView(View rootView);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Tasks still waiting are dropped with the view, so none runs against a dead view.
     */
    @Override
    public void onDestroyView() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public <V extends View> V findViewById(@IdRes int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    /**
     * The activity the fragment was attached to; it stays available after detach.
     */
    public Activity getContextActivity() {
        FragmentActivity activity = getActivity();
        return activity != null ? activity : mActivity;
    }

    public void toast(@StringRes int msgResId) {
        ToastUtils.show(msgResId);
    }

    public void toast(CharSequence msg) {
        ToastUtils.show(msg);
    }

    protected void printe(String msg) {
        Debug.e(TAG, "---[" + msg + "]---");
    }

    public void postDelay(Runnable runnable, int delay) {
        if (runnable != null) {
            mHandler.postDelayed(runnable, delay);
        }
    }

    public void removeRunnable(Runnable runnable) {
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Asks through the hosting activity; a fragment not attached to a FragmentActivity asks
     * nothing and gets no answer. The request is posted, since asking adds a fragment and this
     * fragment may ask while its own add is executing (initView).
     */
    protected void requestPermission(String[] request, PermissionUtils.IPermissionResult result) {
        Activity activity = getContextActivity();
        if (activity instanceof FragmentActivity) {
            mHandler.post(() -> PermissionUtils.request((FragmentActivity) activity, request, result));
        }
    }

    protected int dp2px(int dp) {
        if (density == 0f) {
            density = getResources().getDisplayMetrics().density;
        }
        return (int) (dp * density + 0.5f);
    }
}
