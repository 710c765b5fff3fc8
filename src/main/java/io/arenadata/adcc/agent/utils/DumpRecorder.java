package io.arenadata.adcc.agent.utils;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messages queued through dumpMessage are written by a separate thread until dumpSize messages
 * have been taken, or until stop. The files are then closed and the queue is cleared.
 */
public class DumpRecorder {

    private static final Logger logger = LoggerFactory.getLogger(DumpRecorder.class);

    private ConcurrentLinkedQueue<Message> dumpQueue;

    private FileWriter fwTxt;
    private FileWriter fwBin;

    private int dumpSize;
    private boolean dumpAll;

    private String dumpTxtFilePathName;
    private String dumpBinFilePathName;

    private String lineSeparator;

    private Thread dumpFileThread;

    /**
     * Init dump recorder.
     * @param pwd directory in which the dump files are created
     * @param dumpSize Quantity dumps to write. ex.: >=0
     * @param dumpFormat Specify the format(s) in which the dump should be generated:
     *               - txt
     *               - bin
     *               Above format options values can be combined as comma separated values ex.: txt,bin
     * @param dumpAll If true - all message is processed when is received, even duplicates
     * @return false if something wrong
     * @throws IOException exception
     */
    public boolean init(String pwd, int dumpSize, String dumpFormat, boolean dumpAll) throws IOException {

        this.dumpSize = dumpSize;
        this.dumpAll = dumpAll;
        dumpQueue = new ConcurrentLinkedQueue<>();

        // Both file names share one millisecond stem, e.g. pwd "/tmp" gives
        // "/tmp/adcc-agent-<millis>.txt.dump" and "/tmp/adcc-agent-<millis>.bin.dump".
        long timestamp = new Timestamp(System.currentTimeMillis()).getTime();

        if (!pwd.endsWith("/"))
            pwd += "/";

        // "txt,bin" gives two entries; three or more are rejected. Entries are not trimmed, so
        // "txt, bin" fails on " bin". An empty format splits to one empty entry, which the loop
        // rejects.
        String[] frmts = dumpFormat.split(",");
        if (frmts.length < 1 || frmts.length > 2) {
            logger.error("dumpFormat option error: {}", dumpFormat);
            return false;
        }

        for (String frmt : frmts) {

            if (frmt.equalsIgnoreCase("txt"))
                dumpTxtFilePathName = pwd + "adcc-agent-" + timestamp + "." + frmt + ".dump";

            else if (frmt.equalsIgnoreCase("bin"))
                dumpBinFilePathName = pwd + "adcc-agent-" + timestamp + "." + frmt + ".dump";

            else {
                logger.error("dumpFormat option error: {}", dumpFormat);
                return false;
            }
        }

        lineSeparator = System.getProperty("line.separator");

        if (dumpTxtFilePathName != null && !dumpTxtFilePathName.isEmpty()) {
            fwTxt = new FileWriter(dumpTxtFilePathName);

            fwTxt.write("## Dump writing start at " + new Timestamp(System.currentTimeMillis()) +
                    lineSeparator);
            fwTxt.write(lineSeparator);
        }

        if (dumpBinFilePathName != null && !dumpBinFilePathName.isEmpty()) {
            fwBin = new FileWriter(dumpBinFilePathName);
        }

        if ((fwTxt != null) || (fwBin != null)) {
            logger.info(">> Packets recording start: dumpSize={}", dumpSize);

            if (fwTxt != null)
                logger.info("Textdump file has been created: {}", dumpTxtFilePathName);
            if (fwBin != null)
                logger.info("Bindump file has been created: {}", dumpBinFilePathName);
            // The thread is only created here; callers must start it via getDumpFileThread().
            setDumpToFileThread();
            return true;
        } else {
            logger.error("Dump error: FileWriters is null");
            return false;
        }
    }

    /**
     * Dump to file thread.
     */
    private void setDumpToFileThread() {
        dumpFileThread = new Thread( () -> {
            int i = 0;
            // The loop ends after dumpSize messages were taken, or when stop interrupts it. With
            // dumpSize 0 the files are closed at once. When the queue is empty it polls once per
            // second.
            while (i < getDumpSize()) {
                if (!dumpQueue.isEmpty()) {
                    Message msg= dumpQueue.poll();
                    try {
                        write(msg);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A message counts toward dumpSize even if writing it threw.
                    i++;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            closeAndClearDumpQueue();
        });
    }

    /**
     * Close and clear Dump Queue
     */
    private void closeAndClearDumpQueue() {
        try {
            close();
            // The plural log line is used only when both writers exist.
            if ((fwTxt != null) && fwBin != null)  {
                logger.info(">> Dumps well done for dumpSize={}", getDumpSize());
            } else {
                logger.info(">> Dump well done for dumpSize={}", getDumpSize());
            }
            dumpQueue.clear();
        } catch (IOException e) {
            logger.error(">> Dump error: {}", e.getMessage());
        }
    }

    public void dumpMessage(Message msg) {
        dumpQueue.offer(msg);
    }

    /**
     * Close and clear
     * @throws IOException io exception
     */
    private void close() throws IOException {

        // The text file gets a closing separator and stop time before it is flushed and closed.
        if (fwTxt != null) {
            fwTxt.write("------------------------------------" + lineSeparator);
            fwTxt.write(lineSeparator);
            fwTxt.write("## Dump writing stop at " + new Timestamp(System.currentTimeMillis()) +
                    lineSeparator);
            fwTxt.flush();
            fwTxt.close();
        }

        if (fwBin != null) {
            fwBin.flush();
            fwBin.close();
        }
    }

    /**
     * Waits 2 seconds, then drops any queued messages and interrupts the writer thread, which
     * then closes the files.
     */
    public void stop() {
        try {
            Thread.sleep(2000);
            dumpQueue.clear();
            if (dumpFileThread != null) {
                dumpFileThread.interrupt();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void write(Message msg) throws IOException {
        if (fwBin != null) {
            // One line a message: Base64 of the message packed in an Any, so it reads back with its type.
            fwBin.write(Base64.getEncoder().encodeToString(Any.pack(msg).toByteArray()) + lineSeparator);
        }
        if (fwTxt != null){
            fwTxt.write("------------------------------------" + lineSeparator);
            fwTxt.write(msg.toString() + lineSeparator);
        }
    }

    public ConcurrentLinkedQueue<Message> getQueue() {
        return dumpQueue;
    }

    public Thread getDumpFileThread() {
        return dumpFileThread;
    }

    public boolean isDumpAll() {
        return dumpAll;
    }

    private int getDumpSize() {
        return dumpSize;
    }
}
