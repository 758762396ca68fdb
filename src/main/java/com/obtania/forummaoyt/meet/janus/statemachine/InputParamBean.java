/*
 * Carries the input for one state-machine step: paramState says whether the input is complete, in
 * error, or waiting on an async result, and three untyped slots hold the payload. A fresh bean is
 * in the error state with null payloads, which is also what AbstractState.getInputParam returns
 * when no provider is set.
 */
package com.obtania.forummaoyt.meet.janus.statemachine;

import java.io.Serializable;

public class InputParamBean implements Serializable {
    /**
     * 参数完整, 可以被处理完成，然后进入下一步
     */
    public static final int PARAM_STATE_OK = 1;
    /**
     * 参数错误, 不能被当前状态处理完全, 该参数可以被后续状态处理
     */
    public static final int PARAM_STATE_ERROR = 2;
    /**
     * 参数错误, 可以被当前状态处理并进入下一状态, 但是需要等待异步的结果之后
     * 才能获得处理该消息参数的定义
     */
    public static final int PARAM_STATE_ASYNC = 3;

    /**
     * 参数状态，可能的状态值见{@link #PARAM_STATE_OK}
     * {@link #PARAM_STATE_ERROR} {@link #PARAM_STATE_ASYNC}
     */
    public int paramState = PARAM_STATE_ERROR;

    /**
     * 参数1
     */
    public Object param = null;
    /**
     * 参数2
     */
    public Object param1 = null;
    /**
     * 参数3
     */
    public Object param2 = null;

    @Override
    public String toString() {
        // Prints the state code and all three payloads, and this text is embedded in StateMachine
        // error messages.
        return "InputParamBean{" +
                "paramState=" + paramState +
                ", param=" + param +
                ", param1=" + param1 +
                ", param2=" + param2 +
                '}';
    }
}
