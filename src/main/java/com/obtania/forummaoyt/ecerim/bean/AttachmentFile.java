package com.obtania.forummaoyt.ecerim.bean;

/**
 * One attachment of an inquiry mail: the "file_name", "file_size", "file_path" (download address)
 * and "file_type" of an entry of the "attachments" array.
 */
public class AttachmentFile {

    private String fileName;
    private String filePath;
    private String fimeSize;
    private String fileType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The size as the server writes it (e.g. "12KB"); the name keeps the callers' spelling.
     */
    public String getFimeSize() {
        return fimeSize;
    }

    public void setFimeSize(String fimeSize) {
        this.fimeSize = fimeSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
