/*
 * Builds dump settings once, at construction, mostly from PropertyService values. All setters are
 * private, so the values cannot change afterwards, and dumpData is always true.
 */
package io.arenadata.adcc.agent.utils;

public class DumpConfiguration {

    private DumpRecorder dumpRecorder = null;
    private boolean dumpData = false;
    private int dumpSize = 0;
    private String dumpFormat = "bin,txt";
    private boolean dumpAll = false;

    /**
     * PropertyService.init must have run first, or getProperty throws IllegalStateException. A
     * missing or non-numeric dumpSize makes Integer.parseInt throw, a missing dumpAll reads as
     * false, and a missing dumpFormat replaces the field default with null.
     */
    public DumpConfiguration() {
        setDumpData(true);
        setDumpSize(Integer.parseInt(PropertyService.getProperty("dumpSize")));
        setDumpFormat(PropertyService.getProperty("dumpFormat"));
        setDumpAll(Boolean.parseBoolean(PropertyService.getProperty("dumpAll")));
        // The recorder is created without calling its init, so it has no queue, files or writer
        // thread yet.
        setDumpRecorder(new DumpRecorder());
    }
    public DumpRecorder getDumpRecorder() {
        return dumpRecorder;
    }
    private void setDumpRecorder(DumpRecorder dumpRecorder) {
        this.dumpRecorder = dumpRecorder;
    }
    public boolean isDumpData() {
        return dumpData;
    }

    private void setDumpData(boolean dumpData) {
        this.dumpData = dumpData;
    }

    public int getDumpSize() {
        return dumpSize;
    }

    private void setDumpSize(int dumpSize) {
        this.dumpSize = dumpSize;
    }

    public String getDumpFormat() {
        return dumpFormat;
    }

    private void setDumpFormat(String dumpFormat) {
        this.dumpFormat = dumpFormat;
    }

    public boolean isDumpAll() {
        return dumpAll;
    }

    private void setDumpAll(boolean dumpAll) {
        this.dumpAll = dumpAll;
    }
}
