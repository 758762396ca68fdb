/*
 * Hands the album's picked images, together with the full-size choice, to subscribers on the event
 * bus.
 */
package com.bradanex.protobuf.imservice.event;

import com.bradanex.protobuf.ui.adapter.album.ImageItem;

import java.util.List;

/**
 * @desc 相册选图完成：选中的图片，以及是否发送原图
 */
public class SelectEvent {

    private List<ImageItem> list;
    private boolean origle;

    /**
     * Leaves origle false, so pictures passed this way are not sent at full size.
     */
    public SelectEvent(List<ImageItem> list) {
        this.list = list;
    }

    public SelectEvent(List<ImageItem> list, boolean origle) {
        this.list = list;
        this.origle = origle;
    }

    public List<ImageItem> getList() {
        return list;
    }

    public void setList(List<ImageItem> list) {
        this.list = list;
    }

    /**
     * True to send the pictures at full size.
     */
    public boolean isOrigle() {
        return origle;
    }

    public void setOrigle(boolean origle) {
        this.origle = origle;
    }
}
