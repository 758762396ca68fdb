/*
 * Hosts a single video-call screen: onCreate builds a JanusClient for a fixed socket URL and room,
 * shows the local camera surface full-screen, and lets remote surfaces arrive and leave through
 * the client's render callbacks. Remote surfaces become small thumbnails down the right edge, and
 * tapping a thumbnail swaps it with the view that fills the screen. Each view's tag holds a
 * Boolean that marks the view currently full-screen. Connection events are only logged, and the
 * activity lifecycle (resume, pause, destroy) is forwarded to the client.
 */
package com.obtania.forummaoyt.meet.janus.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.janus.JanusClient;
import com.obtania.forummaoyt.meet.janus.bean.RoomInfoBean;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCSurface;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;

public class MockActivity extends AppCompatActivity {
    /**
     * Created in onCreate; onResume, onPause and onDestroy assume it is already set.
     */
    private JanusClient janusClient;
    /**
     * Container found by R.id.root; views are added to it with FrameLayout.LayoutParams, and
     * swapViewPosition treats child 0 as the full-screen view.
     */
    private ViewGroup mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen show over the lock screen, wake the display and stay lit.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.mock_layout);
        this.getWindow();

        long currentTimeMillis = System.currentTimeMillis();
        MessageHandlerWebSocket msgHandler = new MessageHandlerWebSocket();

        RTCUserInfo rtcUserInfo = new RTCUserInfo();
        rtcUserInfo.nickname = "local(me)";
        this.janusClient = new JanusClient(this, currentTimeMillis, "wss://rtc.example:8989/", msgHandler, rtcUserInfo);

        IMessageDispatcherStateChangeListener listener = new IMessageDispatcherStateChangeListener() {
            @Override
            public void onConnecting() {
                printe("---onConnecting---");
            }

            @Override
            public void onConnectSuccess() {
                printe("---onConnectSuccess---");
            }

            @Override
            public void onConnectFailed() {
                printe("---onConnectFailed---");
            }

            @Override
            public void onDisconnected(boolean userClosed, String msg) {
                printe("---onDisconnected--- byUser: " + userClosed + " msg: " + msg);
            }
        };

        // Remote surfaces are added as thumbnails when ready and removed when leaving;
        // onStartRender and onFrameSizeChanged do nothing here.
        janusClient.setOnRemoteRenderReadyListener(new JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface>() {
            @Override
            public void onRemoteRenderReady(EcerRTCSurface remoteRenderer) {
                addSurfaceView(remoteRenderer);
            }

            @Override
            public void onRemoteRenderLeaving(EcerRTCSurface remoteRenderer) {
                removeSurfaceView(remoteRenderer);
            }

            @Override
            public void onStartRender(EcerRTCSurface localRender) {

            }

            @Override
            public void runOnMainThread(Runnable runnable, int delayMills) {
                // The client hands work back through this; a Handler on the main looper runs it on
                // the UI thread after delayMills milliseconds, which view changes such as
                // addSurfaceView need.
                new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMills);
            }

            @Override
            public void onFrameSizeChanged(EcerRTCSurface RTCSurface, int width, int height, int rotation) {

            }
        });

        // The container must be looked up before the first addSurfaceView call, which reads
        // mRootView.
        mRootView = this.findViewById(R.id.root);
        // Added first and with true, so the local surface gets MATCH_PARENT, a true tag and index
        // 0, which later thumbnail placement and swapping depend on.
        addSurfaceView(janusClient.getLocalSurfaceRender(), true);

        // The state listener is registered before start so it is in place for any connection
        // events that start causes.
        janusClient.setIMStateListener(listener);
        RoomInfoBean info = new RoomInfoBean();
        info.roomId = 2590L;
        info.roomName = "test janus room";
        info.display = "RTC";
        janusClient.start(info);
    }

    private int dp2px(int dp) {
        // Scales by screen density and truncates: at density 2.625, 80dp gives 210px and 120dp
        // gives 315px.
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

    private void addSurfaceView(EcerRTCSurface remoteRenderer) {
        addSurfaceView(remoteRenderer, false);
    }

    /**
     * The local renderer gets MATCH_PARENT (-1) in both directions. Remotes get 80x120dp at the
     * right, and each one sits 140dp below the lowest existing thumbnail (120dp height plus a 20dp
     * gap). The first remote gets topMargin 20dp; the second gets 160dp.
     */
    private void addSurfaceView(EcerRTCSurface remoteRenderer, boolean isLocalRenderer) {
        FrameLayout.LayoutParams params;

        if (isLocalRenderer) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // With no children yet, the size check below is skipped and topMargin keeps its
            // default of 0.
            int size = mRootView.getChildCount();
            params = new FrameLayout.LayoutParams(dp2px(80), dp2px(120));
            params.gravity = Gravity.RIGHT;
            params.rightMargin = dp2px(20);
            if (size > 0) {
                int top = -1;
                for (int i = 0; i < size; i++) {
                    ViewGroup.LayoutParams childLp = mRootView.getChildAt(i).getLayoutParams();
                    // Children with height -1 (MATCH_PARENT) are the full-screen view and are not
                    // counted; after a swap the local surface carries thumbnail params and is
                    // counted.
                    if (childLp instanceof FrameLayout.LayoutParams && childLp.height != -1) {
                        top = Math.max(top, ((FrameLayout.LayoutParams) childLp).topMargin);
                    }
                }
                params.topMargin = top < 0 ? dp2px(20) : top + dp2px(140);
            }
        }
        // The tag is read when the view is clicked, not now, so swaps that rewrite tags change
        // what a later tap does.
        remoteRenderer.setTag(isLocalRenderer);
        remoteRenderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Object tag = clickedView.getTag();
                // A tap on the full-screen view does nothing; only thumbnails trigger a swap.
                if (tag instanceof Boolean && ((boolean) (Boolean) tag)) {
                    return;
                }
                swapViewPosition(clickedView);
            }
        });

        mRootView.addView(remoteRenderer, params);
    }

    /**
     * Exchanges the clicked thumbnail with child 0, giving each the other's layout params and
     * index and flipping their tags. For children [full, A, B] and a tap on B (index 2): removing
     * B and then full leaves [A], B goes to 0 and full to 2, giving [B, A, full]. Index 0 is drawn
     * first, so the new full-screen view sits behind the thumbnails.
     */
    private void swapViewPosition(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int childCount = mRootView.getChildCount();
        int index = 0;

        for (int i = 0; i < childCount; i++) {
            View child = mRootView.getChildAt(i);
            if (view == child) {
                index = i;
                break;
            }
        }
        if (childCount > 0 && lp != null) {
            View child2 = mRootView.getChildAt(0);
            ViewGroup.LayoutParams lp2 = child2.getLayoutParams();

            mRootView.removeView(view);
            mRootView.removeView(child2);
            // index stays valid: after two removals and one add the container holds childCount - 1
            // children, and index is at most childCount - 1.
            mRootView.addView(view, 0, lp2);
            mRootView.addView(child2, index, lp);
            view.setTag(true);
            child2.setTag(false);
        }
    }

    private void removeSurfaceView(RTCSurface remoteRenderer) {
        mRootView.removeView(remoteRenderer);
    }

    @Override
    protected void onResume() {
        janusClient.onResume();
        // Keeps the screen on while resumed; onPause turns this off again.
        findViewById(android.R.id.content).setKeepScreenOn(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        janusClient.onPause();
        findViewById(android.R.id.content).setKeepScreenOn(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the client when the activity is destroyed.
        janusClient.shutdown();
        super.onDestroy();
    }

    private void printe(String msg) {
        // Wraps the text in dashes again, so a caller passing "---onConnecting---" logs
        // "------onConnecting------" under the tag MockActivity.
        Log.e("MockActivity", "---" + msg + "---");
    }
}
