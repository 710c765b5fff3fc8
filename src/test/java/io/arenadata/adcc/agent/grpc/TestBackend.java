/*
 * A fake backend service that starts on a free port and records every data call as a
 * "method:items" line in a queue that tests poll. Its static helpers start a fake discovery
 * registry that announces given backends, point the agent's settings at it, and return a
 * GrpcServersServiceImpl after its first update. The registry re-reads the caller's list on each
 * request, so a test can change the announced servers between updates. Health checks always
 * succeed while the server is up, and the archived answer comes from a field the test sets.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.AdccServiceGrpc;
import ADBCC.DiscoveryServerServiceGrpc;
import ADBCC.adccService.AdccServiceModel;
import ADBCC.agent.Query;
import ADBCC.discovery.DiscoveryModel;

import com.google.protobuf.Empty;

import io.arenadata.adcc.agent.dto.ServerDto;
import io.arenadata.adcc.agent.grpc.impl.GrpcServersServiceImpl;
import io.arenadata.adcc.agent.factory.GrpcStubFactory;
import io.arenadata.adcc.agent.properties.GrpcServersServiceProperties;
import io.arenadata.adcc.agent.properties.SslProperties;
import io.arenadata.adcc.agent.utils.PropertyService;
import io.arenadata.adcc.agent.utils.Utils;
import io.arenadata.adcc.common.model.role.ServerRole;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A backend on a free localhost port that records the calls it gets, as "method:items" lines.
 */
public class TestBackend extends AdccServiceGrpc.AdccServiceImplBase {

    /**
     * Filled on gRPC handler threads and polled with timeouts from the test thread, so it must be
     * a thread-safe queue.
     */
    public final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * Tests shut this down to make the backend stop answering while its target is still announced.
     */
    public final Server server;
    /**
     * volatile because the test thread writes it and a gRPC thread reads it in isArchived.
     */
    public volatile boolean archived;

    public TestBackend() throws Exception {
        // Port 0 makes the OS assign a free port, which is known only after start and is read back
        // through getPort.
        server = NettyServerBuilder.forPort(0).addService(this).build().start();
    }

    public String target() {
        // The "host:port" form is used both as the announced target and, by default, as the server
        // id.
        return "localhost:" + server.getPort();
    }

    public static GrpcServersService serversService(Path folder, String... backends) throws Exception {
        return serversService(folder, List.of(backends));
    }

    /**
     * Settings pointing the agent at a registry on a free port that names the given backends,
     * each as "target|ROLE,ROLE" with the target as its id, or as "target|ROLE,ROLE|id"; the list
     * is read on every call. Returns the servers service after its first update.
     */
    public static GrpcServersService serversService(Path folder, List<String> backends) throws Exception {
        return serversService(folder, backends, () -> new GrpcStubFactory(new SslProperties()));
    }

    /**
     * As above, with the stub factory made by the given one once the settings are loaded.
     */
    public static GrpcServersService serversService(Path folder, List<String> backends,
                                                    Supplier<GrpcStubFactory> factory) throws Exception {
        // The answer is built from backends on each call, so later changes to a mutable list
        // change what the next update sees.
        Server registry = NettyServerBuilder.forPort(0).addService(new DiscoveryServerServiceGrpc.DiscoveryServerServiceImplBase() {
            @Override
            public void getAdccServers(Empty request, StreamObserver<DiscoveryModel.BackendServers> observer) {
                DiscoveryModel.BackendServers.Builder answer = DiscoveryModel.BackendServers.newBuilder();
                for (String backend : backends) {
                    // split takes a regex, so the pipe is escaped. "h:1|QUERY,SYSTEM|x" gives
                    // target h:1, roles QUERY and SYSTEM, and id x; without a third part the id is
                    // the target.
                    String[] parts = backend.split("\\|");
                    answer.addTargets(DiscoveryModel.BackendServer.newBuilder().setTarget(parts[0])
                            .setId(parts.length > 2 ? parts[2] : parts[0]).addAllRoles(List.of(parts[1].split(","))));
                }
                observer.onNext(answer.build());
                observer.onCompleted();
            }
        }).build().start();
        // Overwrites agent.properties in the folder with only the registry address.
        Path config = Files.writeString(folder.resolve("agent.properties"),
                "serviceRegistryUrls=localhost:" + registry.getPort() + "\n");
        // Settings are loaded before the properties object and factory.get() run, which is why the
        // factory comes as a Supplier.
        PropertyService.init("-Dconfig=" + config);
        GrpcServersService service = new GrpcServersServiceImpl(new GrpcServersServiceProperties(), factory.get());
        // One update runs before returning, so callers see the answering announced servers at
        // once.
        service.updateBackendServers();
        return service;
    }

    public static List<String> targets(GrpcServersService servers, ServerRole role) {
        // Keeps the order in which getServers returns the servers, so tests can compare against
        // ordered lists.
        return servers.getServers(role).stream().map(ServerDto::getTarget).collect(Collectors.toList());
    }

    /**
     * The line is queued before the response is sent, so a client that has its answer will find
     * the call already recorded.
     */
    private void record(String method, List<String> items, StreamObserver<Empty> observer) {
        calls.add(method + ":" + String.join(",", items));
        observer.onNext(Empty.getDefaultInstance());
        observer.onCompleted();
    }

    @Override
    public void healthCheck(Empty request, StreamObserver<Empty> observer) {
        observer.onNext(Empty.getDefaultInstance());
        observer.onCompleted();
    }

    @Override
    public void isArchived(AdccServiceModel.ClusterArchivedRequest request,
                           StreamObserver<AdccServiceModel.ClusterArchivedResponse> observer) {
        observer.onNext(AdccServiceModel.ClusterArchivedResponse.newBuilder().setIsArchived(archived).build());
        observer.onCompleted();
    }

    @Override
    public void createQueries(AdccServiceModel.Queries request, StreamObserver<Empty> observer) {
        // Each query is recorded by the label Utils.getLabel gives its id.
        record("createQueries", request.getDataList().stream().map(q -> Utils.getLabel(q.getQueryId()))
                .collect(Collectors.toList()), observer);
    }

    @Override
    public void updateQueries(AdccServiceModel.QueryStatuses request, StreamObserver<Empty> observer) {
        record("updateQueries", request.getDataList().stream().map(Query.QueryStatus::getQueryId)
                .map(Utils::getLabel).collect(Collectors.toList()), observer);
    }

    @Override
    public void addMetricCounters(AdccServiceModel.MetricCounters request, StreamObserver<Empty> observer) {
        // Recorded as "transactions/queries", e.g. 3 and 7 give "3/7".
        record("addMetricCounters", List.of(request.getTransactionCount() + "/" + request.getQueryCount()), observer);
    }
}
