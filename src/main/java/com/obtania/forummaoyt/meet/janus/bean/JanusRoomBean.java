/*
 * Room payload: two ids plus a list of JanusPublisherBean entries.
 */
package com.obtania.forummaoyt.meet.janus.bean;

import java.io.Serializable;
import java.util.List;

public class JanusRoomBean implements Serializable {
    public long id;
    public long room;
    public List<JanusPublisherBean> publishers;
}
