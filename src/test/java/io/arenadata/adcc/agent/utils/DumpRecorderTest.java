/*
 * Checks DumpRecorder, which queues protobuf messages passed to dumpMessage and writes them to
 * dump files in the given folder from its own writer thread. The caller gets that thread from
 * getDumpFileThread and starts it. The first test configures the recorder through PropertyService
 * and DumpConfiguration and reads both formats back. The second shows that stop ends a writer that
 * has not yet reached its dump size.
 */
package io.arenadata.adcc.agent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBCC.agent.Query;
import ADBCC.agent.QueryId;
import ADBCC.agent.TransactionStatus;

import com.google.protobuf.Any;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpRecorderTest {

    @TempDir
    Path folder;

    @Test
    void binDumpReadsBackIntoTheMessages() throws Exception {
        // dumpSize=2 matches the two messages dumped below, so the writer thread finishes on its
        // own and join returns without a call to stop.
        Path config = Files.writeString(folder.resolve("agent.properties"), "dumpFormat=bin,txt\ndumpSize=2\n");
        PropertyService.init("-Dconfig=" + config);
        DumpConfiguration configuration = new DumpConfiguration();
        DumpRecorder recorder = configuration.getDumpRecorder();
        assertTrue(recorder.init(folder.toString(), configuration.getDumpSize(), configuration.getDumpFormat(),
                configuration.isDumpAll()));
        Query query = Query.newBuilder().setQueryId(QueryId.newBuilder().setTmid(1).setSsid(2).setCcnt(3))
                .setText("select 'a\nb'").build();
        TransactionStatus transaction = TransactionStatus.newBuilder().setSsid(2)
                .setStatus(TransactionStatus.Status.COMMITTED).build();

        recorder.dumpMessage(query);
        recorder.dumpMessage(transaction);
        // Messages dumped before the thread starts are kept and written once it runs.
        recorder.getDumpFileThread().start();
        recorder.getDumpFileThread().join(10_000);

        List<String> lines = Files.readAllLines(dumpFile(".bin.dump"));
        assertEquals(2, lines.size());
        assertEquals(query, unpack(lines.get(0)).unpack(Query.class));
        assertEquals(transaction, unpack(lines.get(1)).unpack(TransactionStatus.class));
        String text = Files.readString(dumpFile(".txt.dump"));
        assertTrue(text.contains("select") && text.contains("COMMITTED"), text);
    }

    @Test
    void stopBeforeDumpSizeEndsTheWriterAndClosesTheFiles() throws Exception {
        // Here init is called directly, without a configuration: dump size 5, text format only,
        // dumpAll false.
        DumpRecorder recorder = new DumpRecorder();
        assertTrue(recorder.init(folder.toString(), 5, "txt", false));
        recorder.dumpMessage(Query.newBuilder().setText("select 1").build());
        recorder.getDumpFileThread().start();

        // Only one of five messages was dumped, so the writer ends only because of stop, and it
        // writes a "Dump writing stop" line to the text file.
        recorder.stop();
        recorder.getDumpFileThread().join(10_000);

        assertFalse(recorder.getDumpFileThread().isAlive());
        String text = Files.readString(dumpFile(".txt.dump"));
        assertTrue(text.contains("select 1") && text.contains("Dump writing stop"), text);
    }

    private static Any unpack(String line) throws Exception {
        return Any.parseFrom(Base64.getDecoder().decode(line));
    }

    /**
     * Dump file names are not fixed, so this takes the first file in the folder that ends with the
     * suffix; try-with-resources closes the listing stream.
     */
    private Path dumpFile(String suffix) throws Exception {
        try (var files = Files.list(folder)) {
            return files.filter(path -> path.toString().endsWith(suffix)).findFirst().orElseThrow();
        }
    }
}
