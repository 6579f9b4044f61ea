package com.nordatra.eseenet.model;

/**
 * One batch of a record search; its elements are FileRecord.
 */
public class RecordFileInfo {
    private final Object[] fileRecords;

    /**
     * Keeps the given array itself; getFileRecords returns that same array, not a copy.
     */
    public RecordFileInfo(Object[] fileRecords) {
        this.fileRecords = fileRecords;
    }

    public int getRecordCount() {
        return fileRecords.length;
    }

    public Object[] getFileRecords() {
        return fileRecords;
    }
}
