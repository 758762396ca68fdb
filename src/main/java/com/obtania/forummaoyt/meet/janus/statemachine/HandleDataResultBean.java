package com.obtania.forummaoyt.meet.janus.statemachine;

import java.io.Serializable;

/**
 * 处理{@link AbstractState#handleData(InputParamBean)}
 * 或{@link AbstractState#handleAsyncParam(InputParamBean)}
 * 之后的返回结果
 */
public class HandleDataResultBean implements Serializable {
    /**
     * 当前状态保持
     */
    public static final int HANDLE_RESULT_KEEP = 1;
    /**
     * 当前状态转入下一状态
     */
    public static final int HANDLE_RESULT_NEXT = 2;
    /**
     * 当前状态不能处理本次输入数据，
     * 业务层抛出错误日志，也能够进行错误的恢复
     */
    public static final int HANDLE_RESULT_ERROR = 3;
    /**
     * 当前状态等待异步操作的结果，稍后
     * 再重新处理本次输入数据
     */
    public static final int HANDLE_RESULT_WAIT_RESULT = 4;

    /**
     * 处理结果见{@link #HANDLE_RESULT_KEEP}
     * {@link #HANDLE_RESULT_NEXT}
     * {@link #HANDLE_RESULT_ERROR}
     * {@link #HANDLE_RESULT_WAIT_RESULT}
     */
    public int resultCode = HANDLE_RESULT_ERROR;

    /**
     * 可能会在处理的过程中输出一些中间对象等。
     */
    public Object outputObj = null;
}
