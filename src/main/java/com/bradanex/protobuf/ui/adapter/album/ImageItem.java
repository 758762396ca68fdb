/*
 * One picture entry that AlbumHelper builds from a MediaStore row: imageId is the row's id, and
 * both paths named files that existed when the list was read. selected is UI state only.
 */
package com.bradanex.protobuf.ui.adapter.album;

import java.io.Serializable;

/**
 * @desc 相册中的一张图片
 * imagePath is the full picture file, thumbnailPath the system thumbnail when one exists (it may
 * be null; show imagePath then).
 */
public class ImageItem implements Serializable {

    private String imageId;
    private String thumbnailPath;
    private String imagePath;
    /**
     * Kept across calls because AlbumHelper hands back the same items until a refresh, which makes
     * new items that start unselected.
     */
    private boolean selected = false;

    public ImageItem() {
    }

    public ImageItem(String imageId, String thumbnailPath, String imagePath) {
        this.imageId = imageId;
        this.thumbnailPath = thumbnailPath;
        this.imagePath = imagePath;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
