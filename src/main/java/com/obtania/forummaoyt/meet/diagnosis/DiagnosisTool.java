/*
 * Runs a list of DiagnosisItem checks one after another on a background thread, reporting progress
 * through IDiagnosisCallback and delivering all results at the end. start launches the thread,
 * stop asks the current item and the rest of the run to halt, and shutdown does the same but also
 * frees the items and makes the tool unusable. mRunState and mRunActive are guarded by lock, while
 * lockForItem guards the item now running so that stop and shutdown, called from another thread,
 * can interrupt it.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 诊断工具类
 * 支持预设多个诊断项，按顺序执行诊断并通过回调返回实时结果。
 *
 */

public class DiagnosisTool {

    private static final int RUN_STATE_RUNNING = 0;    //正在运行中
    private static final int RUN_STATE_STOP = 1;       //停止
    private static final int RUN_STATE_EXIT = 2;       //退出

    private final List<DiagnosisItem> mDiagnosisItems = new ArrayList<>();
    private final List<DiagnosisResult> mDiagnosisResults = new ArrayList<>();
    private final IDiagnosisCallback mDiagnosisCallback;
    private DiagnosisItem mCurrentDiagnosisItem = null;

    private final Object lock = new Object();
    private final Object lockForItem = new Object();
    /**
     * RUNNING lets the loop go on, STOP ends the current run but allows another start, and EXIT is
     * final because start refuses from then on.
     */
    private int mRunState = RUN_STATE_RUNNING;
    /**
     * True from a successful start until the run thread finishes, even after stop, so a second
     * start cannot overlap a run that is still ending.
     */
    private boolean mRunActive = false;

    private final int runInterval;


    /**
     * @param runInterval       每一条诊断执行时间间隔
     * @param diagnosisCallback 诊断回调
     */
    public DiagnosisTool(int runInterval,
                         IDiagnosisCallback diagnosisCallback) {
        this.runInterval = runInterval;
        this.mDiagnosisCallback = diagnosisCallback;
    }

    public DiagnosisTool(IDiagnosisCallback diagnosisCallback) {
        this(300, diagnosisCallback);
    }

    public DiagnosisTool addDiagnosisItem(DiagnosisItem diagnosisItem) {
        if (null == diagnosisItem) {
            return this;
        }

        mDiagnosisItems.add(diagnosisItem);
        return this;
    }

    public DiagnosisTool addDiagnosisItemList(List<DiagnosisItem> diagnosisItemList) {
        if (null != diagnosisItemList && diagnosisItemList.size() > 0) {
            mDiagnosisItems.addAll(diagnosisItemList);
        }

        return this;
    }

    /**
     * 开始执行诊断工具
     */
    public boolean start() {
        synchronized (lock) {
            if (RUN_STATE_EXIT == mRunState) {
                print("Diagnosis is exited, skip");
                return false;
            }
            if (mRunActive) {
                print("Diagnosis is running, skip");
                return false;
            }
            mRunActive = true;
            mRunState = RUN_STATE_RUNNING;
        }

        // Without this, items interrupted in a previous run would return the interrupted result
        // without running.
        for (DiagnosisItem item : mDiagnosisItems) {
            item.clearInterruptState();
        }

        new Thread(this::run).start();

        return true;
    }

    private void run() {
        final int itemCount = mDiagnosisItems.size();
        int restCount = itemCount;
        print("Diagnosis start... " + restCount);

        mDiagnosisCallback.post(mDiagnosisCallback::onStart);

        long st;

        for (final DiagnosisItem item : mDiagnosisItems) {
            synchronized (lockForItem) {
                // Set before the state check, so a stop that lands between the two either breaks
                // the loop here or interrupts this item.
                mCurrentDiagnosisItem = item;
            }

            synchronized (lock) {
                if (RUN_STATE_RUNNING != mRunState) {
                    print("Diagnosis is exited, skip, state: " + mRunState);
                    break;
                }
            }

            print(" -> diagnose: " + item.getItemName());

            if(!item.isHide()){
                mDiagnosisCallback.post(() -> mDiagnosisCallback.onDiagnose(item));
            }

            st = System.currentTimeMillis();
            final DiagnosisResult result = item.diagnose();
            result.costTime = System.currentTimeMillis() - st;
            mDiagnosisResults.add(result);
            restCount--;

            print("      result: (" + result.costTime + "ms) " + result.message);

            synchronized (lock) {
                // Posting under the lock means no result is posted once shutdown has set EXIT.
                if (RUN_STATE_EXIT != mRunState && !item.isHide()) {
                    mDiagnosisCallback.post(() -> mDiagnosisCallback.onDiagnoseItemResult(result));
                }
            }

            //如果执行该诊断项出错并且不允许执行其他诊断项，则退出
            if (result.isError() && !item.canDiagnosisOtherItemsWhenError()) {
                print("Diagnosed error and SKIP: " + result.message);
                break;
            }

            if(!item.isHide()){
                // Visible items are paced to about runInterval. With 500 ms and a 120 ms item the
                // thread sleeps 380 ms, while a 495 ms item gets no sleep because 495 is not below
                // 490. Hidden items never wait.
                if (result.costTime < runInterval - 10) {
                    //预留10毫秒的误差
                    try {
                        Thread.sleep(runInterval - result.costTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        synchronized (lockForItem) {
            // Cleared so a later stop or shutdown does not interrupt an item that has already
            // finished.
            mCurrentDiagnosisItem = null;
        }

        if (restCount > 0) {
            print("Padding diagnosis result count: " + restCount);
            // Each item from the first unrun index onward gets a placeholder result, so the list
            // holds one entry per item. With 5 items and a breaking error on the third, restCount
            // is 2 and indices 3 and 4 are padded.
            for (int i = itemCount - restCount; i < itemCount; i++) {
                mDiagnosisResults.add(new DiagnosisResult(mDiagnosisItems.get(i), DiagnosisResult.DIAGNOSIS_RESULT_CANNOT_EXE,
                        "No performed because error or was interrupted"));
            }
        }

        synchronized (lock) {
            mRunActive = false;
            // After shutdown the results are discarded and onFinally is not posted. Otherwise a
            // copy is handed over so the cleared list can be reused by the next run.
            if (RUN_STATE_EXIT == mRunState) {
                //请求退出
                releaseDiagnosisItem();
                mDiagnosisResults.clear();
            } else {
                List<DiagnosisResult> resultList = new ArrayList<>(mDiagnosisResults);
                mDiagnosisResults.clear();
                mDiagnosisCallback.post(() -> mDiagnosisCallback.onFinally(resultList));
                // A later shutdown finds no active run and releases immediately.
                mRunState = RUN_STATE_STOP;
            }
        }

        print("Diagnosis completed");
    }

    /**
     * 请求中断诊断工具的执行
     */
    public void stop() {
        synchronized (lock) {
            // The loop sees this only before starting the next item; the item already running is
            // stopped through interrupt below.
            mRunState = RUN_STATE_STOP;
        }

        synchronized (lockForItem) {
            if (null != mCurrentDiagnosisItem) {
                mCurrentDiagnosisItem.interrupt();
            }
            mCurrentDiagnosisItem = null;
        }
    }

    /**
     * 停止执行并且释放资源
     */
    public void shutdown() {
        print("Diagnosis request shutdown");

        synchronized (lock) {
            // With no active run, resources are released here. Otherwise the run thread
            // releases them when it ends.
            if (!mRunActive) {
                //如果已经是中断状态，直接清除资源。如果为执行状态，则在执行线程结束后清除资源
                releaseDiagnosisItem();
                mDiagnosisResults.clear();
            }
            // Set even when resources were released above, so any later start returns false.
            mRunState = RUN_STATE_EXIT;
        }

        synchronized (lockForItem) {
            if (null != mCurrentDiagnosisItem) {
                mCurrentDiagnosisItem.interrupt();
            }
            mCurrentDiagnosisItem = null;
        }

    }

    private void releaseDiagnosisItem() {
        // Each release interrupts the item and drops its context before the list is emptied.
        for (DiagnosisItem item : mDiagnosisItems) {
            item.release();
        }

        mDiagnosisItems.clear();
    }

    private void print(String msg) {
        Log.i("Diagnosis", msg);
    }
}
