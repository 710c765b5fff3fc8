/*
 * Gathers static helpers: string labels that name a query or a transaction, negative ccnt values
 * for copies of a query, and a two-step shutdown of an executor.
 */
package io.arenadata.adcc.agent.utils;

import ADBCC.agent.QueryId;
import ADBCC.agent.TransactionStatus;

import io.arenadata.adcc.common.util.QueryUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class Utils {

    private static final long SHUTDOWN_TIMEOUT_SECONDS = 5;

    private Utils() {
    }

    public static String getLabel(QueryId queryId) {
        // The label depends only on tmid, ssid and ccnt, so every message of one query gets the
        // same label.
        return QueryUtils.getLabel(queryId.getTmid(), queryId.getSsid(), queryId.getCcnt());
    }

    /**
     * Every status of one transaction carries the same tmid, ssid and local transaction id.
     */
    public static String getLabel(TransactionStatus status) {
        return QueryUtils.getLabel(status.getTmid(), status.getSsid(), status.getVxid().getLxid());
    }

    /**
     * Real ccnt values are not negative, so copy i of ccnt gets -(ccnt * copyFactor + i), which
     * differs for every ccnt and every i from 1 to copyFactor.
     */
    public static int getCopyCcnt(int ccnt, int copyFactor, int i) {
        // Example: ccnt 3 with copyFactor 2 gives -7 and -8 for copies 1 and 2, and ccnt 4 goes on
        // with -9 and -10.
        return -(ccnt * copyFactor + i);
    }

    /**
     * Lets running tasks end for a few seconds, then interrupts them.
     *
     * @return the tasks that never ran
     */
    public static List<Runnable> shutdownExecutorService(ExecutorService executorService) throws InterruptedException {
        executorService.shutdown();
        if (executorService.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            return List.of();
        }
        // shutdownNow interrupts running tasks and returns those still queued; an interrupt of the
        // waiting thread throws InterruptedException from awaitTermination before this point.
        return executorService.shutdownNow();
    }
}
