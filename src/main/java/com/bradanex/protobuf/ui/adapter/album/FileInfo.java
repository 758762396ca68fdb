/*
 * Holds the path, name and byte size of a file picked for sending. The one-argument constructor
 * reads name and size from the file system once; the three-argument one takes them as given.
 */
package com.bradanex.protobuf.ui.adapter.album;

import java.io.File;
import java.io.Serializable;

/**
 * @desc 选中要发送的文件
 * Made from a path, it takes the name and size (bytes) of the file; a missing file gives size 0.
 */
public class FileInfo implements Serializable {

    private String filePath;
    private String fileName;
    private long fileSize;

    public FileInfo() {
    }

    public FileInfo(String filePath) {
        this.filePath = filePath;
        // A null path leaves the name null and the size 0.
        if (filePath != null) {
            File file = new File(filePath);
            this.fileName = file.getName();
            // A directory gives 0 as well; the size is not updated if the file changes later.
            this.fileSize = file.isFile() ? file.length() : 0;
        }
    }

    public FileInfo(String filePath, String fileName, long fileSize) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
