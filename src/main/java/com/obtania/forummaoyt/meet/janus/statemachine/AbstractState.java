package com.obtania.forummaoyt.meet.janus.statemachine;

import java.io.Serializable;

/**
 * 在Rtc会话中因各种消息的触发而使得当前状态迁移至下一个状态。<br/>
 * 所以定义了一个会话中的各个状态，这些状态有一个共同点即是他们都是一个线性的队列，带有一个状态码表示的
 * 状态名以及指向他们之后的队列元素。
 * <p>
 * 根据收到的消息来决定当前状态能否向后迁移（或者迁移到其它状态）
 */
public abstract class AbstractState<T extends AbstractState> implements Serializable {
    /**
     * Only the state that StateMachine currently holds has a provider. setCurrentState clears it
     * on the state being left.
     */
    private InputParamProvider<T> mInputParamProvider;//在各个状态中据需获取输入的参数
    public String stateName;//当前状态的名称
    /**
     * States form a chain through this link, and StateMachine moves along it on
     * HANDLE_RESULT_NEXT.
     */
    private T nextState;//指向下一个状态或其它状态

    public AbstractState(String stateName, T nextState) {
        this.stateName = stateName;
        this.nextState = nextState;
    }

    public void setInputParamProvider(InputParamProvider<T> provider) {
        mInputParamProvider = provider;
    }

    /**
     * [同步]根据输入的消息, 决定当前状态是否能够变更(变更至下一个状态)
     *
     * @param data 输入的状态
     * @return 是否迁移至下一状态
     */
    protected abstract HandleDataResultBean handleData(InputParamBean data) throws Exception;

    /**
     * [异步]根据输入的消息, 决定当前状态是否能够变更(变更至下一个状态)
     *
     * @param data 输入的状态
     * @return 是否迁移至下一状态
     */
    public HandleDataResultBean handleAsyncParam(InputParamBean data) {
        // By default async input keeps the current state; subclasses override to react.
        HandleDataResultBean result = new HandleDataResultBean();
        result.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        return result;
    }

    protected InputParamBean getInputParam(String requestTag, Object... extras) {
        if (mInputParamProvider != null) {
            // The unchecked cast relies on each subclass being its own T.
            return mInputParamProvider.getInputParam(requestTag, (T) this, extras);
        }
        // Without a provider this is a fresh bean with PARAM_STATE_ERROR and null params, so
        // callers must check paramState.
        return new InputParamBean();
    }

    public T getNextState() {
        return nextState;
    }

    public void setNextState(T nextState) {
        this.nextState = nextState;
    }

    public interface InputParamProvider<T> {

        /**
         * 当前({@link #handleData(InputParamBean)})
         * 或({@link #handleAsyncParam(InputParamBean)})
         * 状态无法处理本次消息, 可以获得外部的输入, 根据该信息处理本次消息。
         *
         * <p>举个例子，收到一个“开始运行”的消息，当前状态可以获得该消息，但是无法处理本次消息，
         * 那么有两种处理方式，如果这是一个即时消息，那么状态可以抛出异常，
         * 或者返回处理失败并且该错误会被业务层捕获；
         * 如果这是一个异步消息，可以启动一个异步任务或者其它即时消息获取当前消息是否能被处理或者
         * 应该被如何处理。获得当前消息是否能够被处理或者如何处理之后，
         * 当前状态应重新执行处理消息的逻辑，即重新发一次消息。
         *
         * <p>由外部提供该输入数据。因为异步操作的结果产生不在于业务流程之中，所以不得不
         * 提供这么一个机制让相应操作的结果能够在正确状态中处理。
         * </p>
         *
         * @param requestTag 请求的类型标记
         * @param state      输入的状态
         * @param extras     输入的其它参数
         * @return 如果调用方返回的结果是嵌套的{@link InputParamBean},
         * 内层的{@link InputParamBean}应该是即时返回, 不能再出现嵌套的
         * {@link InputParamBean}
         */
        InputParamBean getInputParam(String requestTag, T state, Object... extras);
    }

    @Override
    public String toString() {
        // This prints the whole chain through nextState, so a chain that loops back would recurse
        // until the stack overflows.
        return this.getClass().getSimpleName() + "{"
                + "stateName='" + stateName + '\''
                + ", nextState=" + nextState
                + '}';
    }

}
