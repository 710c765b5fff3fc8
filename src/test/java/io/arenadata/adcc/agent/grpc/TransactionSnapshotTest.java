package io.arenadata.adcc.agent.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ADBCC.agent.TimeStamp;
import ADBCC.agent.TransactionStatus;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransactionSnapshotTest {

    @Test
    void applyReplaysActiveFirstThenTheLaterStatusesAndIsEmptyAfter() {
        List<Object> sent = new ArrayList<>();
        AdccClient client = (AdccClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AdccClient.class},
                (proxy, method, args) -> {
                    sent.add(args[0]);
                    return null;
                });
        TransactionStatus active = TransactionStatus.newBuilder().setSsid(1).setStamp(TimeStamp.newBuilder().setSec(100)).build();
        TransactionStatus ended = active.toBuilder().setStatus(TransactionStatus.Status.ABORTED)
                .setStamp(TimeStamp.newBuilder().setSec(110)).build();
        TransactionSnapshot snapshot = new TransactionSnapshot();
        snapshot.addStatus(ended);
        snapshot.setTransaction(active);

        snapshot.apply(client, 5);
        snapshot.apply(client, 5);

        assertEquals(List.of(active, ended), sent);
    }
}
