/*
 * Shows a running diagnosis as a growing list. It owns a DiagnosisTool whose callback forwards
 * every event through View.post, so the _on handlers run on the UI thread. Each visible item adds
 * a DiagnosisContentView when it starts, and the last child receives that item's result. The
 * start/stop and submit buttons follow the run state, and a DiagnosisListener hears each stage.
 * Subclasses can change the layout, pacing, item views and event handling by overriding the
 * protected methods.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

import java.util.List;

public class DiagnosisView extends FrameLayout {

    /**
     * Set by the start event and cleared by the finish event or by release; the start/stop button
     * reads it to decide whether to stop or start.
     */
    protected boolean isRunning = false;

    /**
     * The result list from the last finished run, which is passed to the submit handler; it is
     * null while a run is in progress and after release.
     */
    private List<DiagnosisResult> diagnosisResultListHolder = null;

    /**
     * Built once and reused so that removeCallbacks can cancel pending scrolls.
     */
    private Runnable scrollRunnable;

    private float density = 0;
    private DiagnosisListener mDiagnosisListener;

    //诊断工具
    protected final DiagnosisTool mDiagnosisTool = new DiagnosisTool(getRunIntervalMs(), createDiagnosisCallback());

    protected final ScrollView scrollView;
    protected final ViewGroup diagnosisContentRoot;
    protected final View diagnosisMask;

    protected final ViewGroup buttonArea;
    protected final TextView startStopView;
    protected final TextView submitView;

    public DiagnosisView(Context context) {
        this(context, null);
    }

    public DiagnosisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiagnosisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inflated layout must contain each id looked up below.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);

        scrollView = findViewById(R.id.scroll_view);

        diagnosisContentRoot = findViewById(R.id.diagnosis_content_root);
        diagnosisContentRoot.setLayoutTransition(createDiagnosisContentRootTransition(diagnosisContentRoot));

        diagnosisMask = findViewById(R.id.diagnosis_mask);

        buttonArea = findViewById(R.id.button_area);
        startStopView = buttonArea.findViewById(R.id.start_stop_diagnosis);
        submitView = buttonArea.findViewById(R.id.submit_result);

        diagnosisMask.setOnClickListener(this::onDiagnosisMaskClick);
        startStopView.setOnClickListener((v) -> onStartStopClick(isRunning));
        submitView.setOnClickListener((v) -> onSubmitClick(diagnosisResultListHolder));

        // Subclass hook, called after every view field is set.
        init(context);
    }

    protected LayoutTransition createDiagnosisContentRootTransition(ViewGroup contentRootView) {
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(200);

        // Added children fade in from transparent and rise from 30 dp below their place over 200
        // ms.
        layoutTransition.setAnimator(LayoutTransition.APPEARING,
                ObjectAnimator.ofPropertyValuesHolder(contentRootView,
                        PropertyValuesHolder.ofFloat("alpha", 0, 1),
                        PropertyValuesHolder.ofFloat("translationY", dp2px(30), 0)
                ));

        return layoutTransition;
    }

    protected DiagnosisContentView createDiagnosisItemView(Context context, DiagnosisItem item) {
        return item.createDiagnosisContentView(context);
    }

    protected void onDiagnosisMaskClick(View v) {
        // The mask works as a one-time start trigger: it hides itself and starts a run.
        v.setVisibility(View.GONE);

        onStartStopClick(false);
    }

    protected void onStartStopClick(boolean isRunning) {
        if (isRunning) {
            //停止
            startStopView.setEnabled(false);
            stop();
            updateStartStopView(false);
        } else {
            clearDiagnosisResultView();
            updateStartStopView(true);

            //这里决定是否需要动画
            diagnosisContentRoot.setLayoutTransition(createDiagnosisContentRootTransition(diagnosisContentRoot));

            //开始
            boolean result=mDiagnosisTool.start();
            // false after shutdown, which disables the button for good, or while an earlier run is
            // still ending, whose onFinally enables it again.
            if (!result) {
                startStopView.setText("Powered offed");
                startStopView.setEnabled(false);
            }
        }
    }

    protected void clearDiagnosisResultView() {
        diagnosisContentRoot.removeAllViews();
    }

    protected void onSubmitClick(List<DiagnosisResult> resultList) {
        if (null != mDiagnosisListener) {
            mDiagnosisListener.onSubmitClick(resultList);
        }
    }

    public void onSubmitSuccess() {
        submitView.setVisibility(View.GONE);
    }

    public void setDiagnosisListener(DiagnosisListener diagnosisListener) {
        this.mDiagnosisListener = diagnosisListener;
    }

    protected void updateStartStopView(boolean isRunning) {
        startStopView.setText(isRunning ? R.string.str_diagnosis_btn_stop : R.string.str_diagnosis_btn_again);
    }

    protected void _onDiagnosisStart() {
        isRunning = true;

        if (null != diagnosisResultListHolder) {
            // The previous list is emptied as well as dropped, so a listener that kept it from
            // onCompleted sees it cleared.
            diagnosisResultListHolder.clear();
        }
        diagnosisResultListHolder = null;

        updateStartStopView(true);
        submitView.setVisibility(View.GONE);

        if (null != mDiagnosisListener) {
            mDiagnosisListener.onStart();
        }
    }

    protected void _onDiagnosisFinally(List<DiagnosisResult> diagnosisResults) {
        isRunning = false;

        diagnosisResultListHolder = diagnosisResults;
        startStopView.setEnabled(true);
        updateStartStopView(false);
        // Submit becomes available only once a run has finished, and its click hands over this
        // list.
        submitView.setVisibility(View.VISIBLE);

        if (null != mDiagnosisListener) {
            mDiagnosisListener.onCompleted(diagnosisResults);
        }
    }

    protected void _onDiagnose(DiagnosisItem item) {
        final DiagnosisContentView contentView = createDiagnosisItemView(getContext(), item);
        diagnosisContentRoot.addView(contentView);

        if (null != mDiagnosisListener) {
            mDiagnosisListener.onDiagnose(item.index, item.getItemName());
        }

        scroll2Bottom(1);
    }

    protected void _onDiagnoseItemResult(DiagnosisResult result) {
        // The newest child is taken as this item's row: onDiagnose and its result are posted in
        // order for the same visible item, and hidden items post neither.
        View contentView = diagnosisContentRoot.getChildAt(diagnosisContentRoot.getChildCount() - 1);
        if (contentView instanceof DiagnosisContentView) {
            ((DiagnosisContentView) contentView).setDiagnosisResult(result);
        }

        if (null != mDiagnosisListener) {
            mDiagnosisListener.onDiagnosisResult(result);
        }

        // The cancel runs now, before the 3 ms scroll below is posted, so it drops only scroll posts
        // queued earlier.
        removeCallbacks(scrollRunnable);
        scroll2Bottom(3);
    }

    protected void _post(Runnable runnable) {
        post(runnable);
    }

    protected void scroll2Bottom(int delay) {
        // Scrolls only when the content is taller than the scroll view, and then to the offset
        // that shows the bottom: 1200 px of content in an 800 px view scrolls to 400.
        int max = scrollView.getHeight();
        if (diagnosisContentRoot.getHeight() > max) {
            if (null == scrollRunnable) {
                // Created once, so it keeps the scroll-view height from its first use but reads
                // the content height each time it runs.
                scrollRunnable = () -> scrollView.smoothScrollTo(0, diagnosisContentRoot.getHeight() - max);
            }

            // With the transition removed, later rows are added without animation until the next
            // start installs a new transition.
            diagnosisContentRoot.setLayoutTransition(null);
            postDelayed(scrollRunnable, delay);
        }
    }

    protected IDiagnosisCallback createDiagnosisCallback() {
        return new IDiagnosisCallback() {
            @Override
            public void post(Runnable runnable) {
                _post(runnable);
            }

            @Override
            public void onStart() {
                _onDiagnosisStart();
            }

            @Override
            public void onFinally(List<DiagnosisResult> diagnosisResultList) {
                _onDiagnosisFinally(diagnosisResultList);
            }

            @Override
            public void onDiagnose(DiagnosisItem diagnosisItem) {
                _onDiagnose(diagnosisItem);
            }

            @Override
            public void onDiagnoseItemResult(DiagnosisResult diagnosisResult) {
                _onDiagnoseItemResult(diagnosisResult);
            }
        };
    }


    public DiagnosisView addDiagnosisItem(DiagnosisItem item) {
        mDiagnosisTool.addDiagnosisItem(item);
        return this;
    }

    public void start() {
        // Stopping first ends a run already in progress; if that run is still winding down, the
        // start below is refused.
        stop();

        diagnosisMask.setVisibility(View.GONE);
        onStartStopClick(false);
    }

    public void stop() {
        mDiagnosisTool.stop();
    }

    public void release() {
        // Cleared here because after shutdown no finish event is posted to clear it.
        isRunning = false;

        // Shutdown is final, so after release a start only disables the button.
        mDiagnosisTool.shutdown();

        removeCallbacks(scrollRunnable);

        if (null != diagnosisResultListHolder) {
            diagnosisResultListHolder.clear();
        }
        diagnosisResultListHolder = null;

        mDiagnosisListener = null;
    }

    protected final int dp2px(int dp) {
        if (0 == density) {
            density = getResources().getDisplayMetrics().density;
        }

        // Rounds to the nearest pixel: at density 2.75, 30 dp gives 82.5 + 0.5 = 83 px.
        return (int) (density * dp + 0.5f);
    }

    protected int getLayoutId() {
        return R.layout.layout_view_diagnosis;
    }

    /**
     * 设置两项执行时间间隔
     */
    protected int getRunIntervalMs() {
        // Read once when the tool field is initialised, before the constructor body runs; it
        // replaces the tool's 300 ms default.
        return 500;
    }

    protected void init(Context context) {

    }

    /**
     * Receives a notification for each stage of a run, on the UI thread, plus the submit click.
     */
    public interface DiagnosisListener {

        void onStart();

        void onDiagnose(int itemIndex, String diagnosisItemName);

        void onDiagnosisResult(DiagnosisResult result);

        void onCompleted(List<DiagnosisResult> diagnosisResultList);

        void onSubmitClick(List<DiagnosisResult> diagnosisResultList);
    }
}
