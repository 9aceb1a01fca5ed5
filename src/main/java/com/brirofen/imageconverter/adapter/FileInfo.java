package com.brirofen.imageconverter.adapter;

/**
 * One entry of the output file list. fileDatetime is the modification time that the list sorts on.
 */
public class FileInfo {
    public enum FileType { FILE, DIRECTORY }

    public String filePath;
    public String fileName;
    public FileType fileType;
    public long fileDatetime;

    public FileInfo(String filePath, String fileName, boolean isDirectory, long fileDatetime) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileType = isDirectory ? FileType.DIRECTORY : FileType.FILE;
        this.fileDatetime = fileDatetime;
    }

    public boolean isDirectory() {
        return fileType == FileType.DIRECTORY;
    }

    public String getFilePath() {
        return filePath;
    }
}
