package com.nordatra.eseenet.model;

/**
 * One recording on the recorder; times in seconds, as the recorder gives them.
 */
public class FileRecord {
    private final long startTime;
    private final long endTime;

    /**
     * Stored as given; nothing checks that endTime is at or after startTime.
     */
    public FileRecord(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "FileRecord start:" + startTime + " end:" + endTime;
    }
}
