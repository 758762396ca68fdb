/*
 * Stands in for a live chat connection without any network: sendMessage ignores the request and,
 * one second later, feeds an empty JSON response back through onReceive on the main thread.
 * release disposes the timers that init and sendMessage start. The static helpers build random
 * user chat beans and system beans, singly or as a list, for filling a chat view.
 */
package com.obtania.forummaoyt.live.chat.im;

import com.obtania.forummaoyt.live.chat.ChatMessageBean;
import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 模拟发送/接收消息
 */
public class SimulateIM extends AbsLiveIM {
    private Disposable simulate;
    /**
     * Holds only the latest send timer; earlier ones are reachable only through sendTasks.
     */
    private Disposable sendTask;
    private final CompositeDisposable sendTasks = new CompositeDisposable();

    @Override
    protected void init() {
        // Ticks first after 2 s and then every second on the main thread until release disposes
        // it.
        simulate = Observable.interval(2000, 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> RandomUtils.randomInt(10));
    }

    @Override
    public void connect(String url) {

    }

    @Override
    public <T> void sendMessage(IMRequest<T> request) {
        sendTask = Observable.timer(1000, TimeUnit.MILLISECONDS)
                //延时发送成功的响应
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> onReceive(new IMResponse(new JSONObject())));
        sendTasks.add(sendTask);
    }

    @Override
    public void release() {
        // simulate is assigned only in init, so init must have run before release or this throws.
        simulate.dispose();
        if (null != sendTask) sendTask.dispose();
        // clear disposes every pending send timer, so no delayed response reaches onReceive after
        // release.
        sendTasks.clear();
    }

    public static ChatMessageBean createChatBean() {
        // Received or sent at random; createSysChatBean makes the system messages.
        ChatMessageBean chatMessageBean = new ChatMessageBean(RandomUtils.randomBoolean() ? ChatMessageBean.TYPE_USER_MSG_RECEIVE : ChatMessageBean.TYPE_USER_MSG_SEND);
        chatMessageBean.sendStatus = ChatMessageBean.MESSAGE_STATUS_OK;
        chatMessageBean.message = RandomUtils.randomString(RandomUtils.randomInt(80) + 3);
        chatMessageBean.senderName = RandomUtils.randomString(RandomUtils.randomInt(8) + 2) + ":";
        return chatMessageBean;
    }

    public static ChatMessageBean createSysChatBean(String name) {
        ChatMessageBean chatMessageBean = new ChatMessageBean(ChatMessageBean.TYPE_SYS_MSG);
        chatMessageBean.message = "进入直播间";
        chatMessageBean.senderName = name;
        return chatMessageBean;
    }

    /**
     * A num of zero or below gives an empty list.
     */
    public static List<ChatMessageBean> createChatBeanList(int num) {
        List<ChatMessageBean> list = new ArrayList<>();
        for (int i = 0; i < num; i++)
            list.add(createChatBean());
        return list;
    }
}
