/*
 * Collects one transaction's first status and its later statuses as bytes; apply then parses and
 * sends them in order and empties the snapshot.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.agent.TransactionStatus;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one transaction's statuses as serialized protobuf bytes until apply replays them to a
 * client, as QuerySnapshot does for a query.
 */
public class TransactionSnapshot {
    /**
     * Later statuses in arrival order, kept as bytes so that apply sends them unchanged.
     */
    private final List<byte[]> statuses = new ArrayList<>();
    private byte[] transaction;
    private long startSec;
    /**
     * Stays 0 until a status other than ACTIVE arrives, and 0 means the transaction has not ended.
     */
    private long endSec;

    /**
     * Replays the ACTIVE status, then the later ones in their order. A transaction that has ended
     * and lasted less than moveToActiveTimeoutSeconds is dropped unsent.
     */
    public void apply(AdccClient client, int moveToActiveTimeoutSeconds) {
        try {
            if (transaction != null) {
                // For start 100 s, end 103 s and a timeout of 5, 3 < 5, so nothing is sent, while
                // an end at 106 s sends all. The check runs only when the first status was set.
                if (endSec > 0 && (endSec - startSec) < moveToActiveTimeoutSeconds) {
                    clean();
                    return;
                }
                client.createOrUpdateTxn(TransactionStatus.parseFrom(transaction));
            }
            for (byte[] status : statuses) {
                client.createOrUpdateTxn(TransactionStatus.parseFrom(status));
            }
            clean();
        } catch (InvalidProtocolBufferException e) {
            // A bad stored byte array stops apply with an unchecked exception, after any statuses
            // already sent and before clean.
            throw new RuntimeException(e);
        }
    }

    private void clean() {
        transaction = null;
        statuses.clear();
    }

    public void setTransaction(TransactionStatus status) {
        this.startSec = status.getStamp().getSec();
        this.transaction = status.toByteArray();
    }

    /**
     * Every status but ACTIVE ends the transaction.
     */
    public void addStatus(TransactionStatus status) {
        if (!TransactionStatus.Status.ACTIVE.equals(status.getStatus())) {
            endSec = status.getStamp().getSec();
        }
        statuses.add(status.toByteArray());
    }
}
