/*
 * Drives a chain of AbstractState objects one input at a time. handleData and handleAsyncData pass
 * the input to the current state's sync or async handler, and the result code chooses the step:
 * NEXT moves to getNextState, ERROR reports an error, and other codes leave the state as it is.
 * One listener both supplies input to the current state and receives state-change, error and
 * shutdown events. After shutdown the machine drops its listener and state and ignores further
 * input.
 */
package com.obtania.forummaoyt.meet.janus.statemachine;

import android.util.Log;

public class StateMachine<T extends AbstractState<T>> {
    public final static int STATE_RUNNING = 1;
    public final static int STATE_BUSINESS_STATE_CHANGE = 2;
    public final static int STATE_ERROR = 3;
    public final static int STATE_SHUTDOWN = 4;
    /**
     * Set only by shutdown and never reset, so a shut-down machine cannot be restarted.
     */
    private boolean isFinished = false;

    private T mCurrentState;
    private StateMachineListener<T> mStateMachineListener;

    public StateMachine() {
    }

    public T getCurrentState() {
        return mCurrentState;
    }

    /**
     * Also sets the first state. The listener should be set before this call, because the new
     * state gets whatever listener is present now as its input provider; with none, its
     * getInputParam returns a default error bean.
     */
    public void setCurrentState(T nextState) {
        if (mCurrentState != null) {
            // Detaches the old state so it can no longer pull input through the listener after it
            // stops being current.
            mCurrentState.setInputParamProvider(null);
        }

        String prevStateName = (mCurrentState == null) ? "null" : mCurrentState.getClass().getSimpleName();
        String nextStateName = (nextState == null) ? "null" : nextState.getClass().getSimpleName();
        printe("-------------------State changed"
                + " previous: " + prevStateName
                + " now: " + nextStateName);

        // A null nextState (a NEXT with no state after it) leaves the machine with no current
        // state, so every later input returns silently.
        this.mCurrentState = nextState;
        if (nextState != null) {
            nextState.setInputParamProvider(mStateMachineListener);
        }
        if (mStateMachineListener != null) {
            // Fired even when nextState is null, so the listener also learns when the chain has
            // run out.
            mStateMachineListener.onStateChanged(STATE_BUSINESS_STATE_CHANGE, nextState,
                    "setCurrentState");
        }
    }

    public void setStateMachineListener(StateMachineListener<T> listener) {
        mStateMachineListener = listener;
    }

    /**
     * 将状态机处理的更新推升一步
     *
     * @param inputParamBean 输入参数
     */
    public void handleData(InputParamBean inputParamBean) {
        handleData(false, inputParamBean);
    }

    /**
     * 将状态机处理的更新推升一步
     *
     * @param inputParamBean 输入参数，参考{@link InputParamBean}
     */
    public void handleAsyncData(InputParamBean inputParamBean) {
        handleData(true, inputParamBean);
    }

    private void handleData(boolean isAsync, InputParamBean inputParamBean) {
        if (inputParamBean == null) {
            printe("Invalid data, skip. async: " + isAsync);
            return;
        }

        // The local copy keeps the handled state and the state whose getNextState is taken the
        // same, even if a callback changes mCurrentState during handling.
        T currentState = mCurrentState;
        if (currentState == null) {
            // After shutdown mCurrentState is null, so input normally returns here before the
            // isFinished check.
            return;
        }

        if (isFinished) {
            printe("---StateMachine has been shutdown.---");
            return;
        }

        try {
            HandleDataResultBean handleDataResultBean;
            if (isAsync) {
                handleDataResultBean = currentState.handleAsyncParam(inputParamBean);
            } else {
                handleDataResultBean = currentState.handleData(inputParamBean);
            }

            handleResult(currentState, handleDataResultBean, inputParamBean);
        } catch (Exception e) {
            onError(e.getMessage());
            e.printStackTrace();
        }
    }

    private void handleResult(T currentState, HandleDataResultBean handleDataResultBean, InputParamBean inputParamBean) {
        // Covers shutdown being called from inside the state's handler, such as through the
        // listener, so no transition follows it.
        if (isFinished) {
            return;
        }

        // KEEP, WAIT_RESULT and unknown codes take no action. A state that does not override
        // handleAsyncParam returns KEEP, so async input to it changes nothing. A null result
        // throws here and the catch in handleData turns that into an error event.
        switch (handleDataResultBean.resultCode) {
            case HandleDataResultBean.HANDLE_RESULT_NEXT:
                setCurrentState(currentState.getNextState());
                break;

            case HandleDataResultBean.HANDLE_RESULT_ERROR:
                // The state's toString also prints its nextState, so the message shows the whole
                // rest of the chain, followed by the input bean.
                onError("handleResult error: " + handleDataResultBean.outputObj + "\n"
                        + currentState + " \n" + inputParamBean);
                break;
        }
    }

    private void onError(String message) {
        printe("onError: " + message);
        if (mStateMachineListener != null) {
            mStateMachineListener.onStateChanged(STATE_ERROR, mCurrentState, message);
        }
    }

    /**
     * The listener gets STATE_SHUTDOWN with the current state before both are cleared. A second
     * call only logs, because the listener is already null.
     */
    public void shutdown() {
        printe("shutdown");
        if (mStateMachineListener != null) {
            mStateMachineListener.onStateChanged(STATE_SHUTDOWN, mCurrentState, "StateMachine shutdown");
        }
        mStateMachineListener = null; //彻底移除状态机监听器，后续不再接受任何回调
        mCurrentState = null;
        isFinished = true;
    }

    private void printe(String msg) {
        Log.e("StateMachine", "---" + msg + "---");
    }

    /**
     * It extends InputParamProvider so that the same object both feeds input to states and
     * observes the machine. It receives the event codes STATE_BUSINESS_STATE_CHANGE, STATE_ERROR
     * or STATE_SHUTDOWN.
     */
    public interface StateMachineListener<T> extends AbstractState.InputParamProvider<T> {
        /**
         * 不使用与状态相关的输出，在后期可以将该状态移除
         *
         * @param state
         * @param output
         */
        void onOutput(T state, HandleDataResultBean output);

        /**
         * 状态机状态改变
         *
         * @param state
         */
        void onStateChanged(int event, T state, String message);
    }
}
