/*
 * Groups one folder's pictures with its display name. count is a separate field that neither list
 * setter updates, so whoever adds or replaces items must set it, as AlbumHelper does after each
 * add.
 */
package com.bradanex.protobuf.ui.adapter.album;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc 相册（一个图片目录）
 * count is the number of pictures in imageList.
 */
public class ImageBucket implements Serializable {

    private int count = 0;
    private String bucketName;
    private List<ImageItem> imageList = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public List<ImageItem> getImageList() {
        return imageList;
    }

    public void setImageList(List<ImageItem> imageList) {
        this.imageList = imageList;
    }
}
