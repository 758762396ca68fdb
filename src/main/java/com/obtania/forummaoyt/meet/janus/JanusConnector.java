/*
 * Holds the state machine for one Janus plugin handle together with the publisher it serves.
 * Listener, current state, synchronous and asynchronous input, and shutdown are all forwarded
 * straight to the StateMachine. handleId, feedId and the audio-only flag are fixed for the
 * connector's lifetime.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;
import com.obtania.forummaoyt.meet.janus.statemachine.StateMachine;

public class JanusConnector {

    private final long feedId;
    private final long handleId;
    private final StateMachine<JanusBaseState> mStateMachine;
    private final JanusPublisherBean publisherBean;
    private final boolean isOnlyAudio;

    public JanusConnector(long handleId, JanusPublisherBean publisherBean) {
        // Defaults to not audio-only.
        this(handleId, publisherBean, false);
    }

    public JanusConnector(long handleId, JanusPublisherBean publisherBean, boolean isOnlyAudio) {
        this.handleId = handleId;
        // publisherBean must be non-null; feedId is read once, so later changes to the bean's
        // feedId are not seen here.
        feedId = publisherBean.feedId;
        mStateMachine = new StateMachine<JanusBaseState>();

        this.publisherBean = publisherBean;
        this.isOnlyAudio = isOnlyAudio;
    }

    public long getHandleId() {
        return handleId;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setStateMachineListener(StateMachine.StateMachineListener<JanusBaseState> listener) {
        mStateMachine.setStateMachineListener(listener);
    }

    public void shutdown() {
        mStateMachine.shutdown();
    }

    public void setCurrentState(JanusBaseState current) {
        mStateMachine.setCurrentState(current);
    }

    public JanusBaseState getCurrentState() {
        return mStateMachine.getCurrentState();
    }

    public void handleData(InputParamBean joBody) {
        mStateMachine.handleData(joBody);
    }

    public void handleAsyncData(InputParamBean input) {
        mStateMachine.handleAsyncData(input);
    }

    public JanusPublisherBean getPublisherBean() {
        return publisherBean;
    }

    public boolean isOnlyAudio() {
        return isOnlyAudio;
    }
}
