/*
 * Stand-in for the registry's DiscoveryServerService and for the backend servers' AdccService.
 *
 * java -cp 'stubs/target/classes:stubs/target/lib/*' stubs.BackendStub [options]
 *   --discovery-port N   DiscoveryServerService port (default 9090; 0: none)
 *   --ports N[,N...]     one AdccService per port (default 9091,9092; empty: none)
 *   --backends FILE      settings, re-read on every call (default stubs/backends.properties):
 *                          backend.<id>=<target> <ROLE>[,<ROLE>...]   announced by getAdccServers
 *                          archived=true|false, archived.<cluster>=...  answer of isArchived
 *   --key-store FILE --key-store-password PW --trust-store FILE --trust-store-password PW
 *                        serve TLS (PKCS12 or JKS); --client-auth NONE|OPTIONAL|REQUIRE (default REQUIRE)
 *
 * Every call is printed to stdout as one line:
 *   RECV <method> [cluster=C] [items=N labels=[...]] [more] port=P
 * e.g. RECV createQueries cluster=103145 items=2 labels=[1-2-3, 1-2-4] port=9091
 * Labels: query items tmid-ssid-ccnt (statuses: tmid-ssid-ccnt:STATUS), transactions
 * tmid-ssid-lxid:STATUS, resource groups backendId-lxid:GROUP, process metrics
 * session=S,seg=G,ccnt=C,rss=..,uss=..,pss=..,vmem=..,cpu_time=..,proc_time=.. (then stamp=sec.usec)
 */
package stubs;

import ADBCC.AdccServiceGrpc;
import ADBCC.DiscoveryServerServiceGrpc;
import ADBCC.adccService.AdccServiceModel;
import ADBCC.agent.ProcessMetricSnapshot;
import ADBCC.agent.QueryId;
import ADBCC.agent.SpillAggregateSnapshot;
import ADBCC.discovery.DiscoveryModel.BackendServer;
import ADBCC.discovery.DiscoveryModel.BackendServers;
import com.google.protobuf.Empty;
import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts one gRPC server for the discovery service and one per listed port for the backend
 * service, then blocks in awaitTermination on each until the shutdown hook calls shutdownNow on
 * them all. Options come in strict "--name value" pairs, and TLS is enabled only when key-store is
 * given. Every handler re-reads the settings file through load. An unreadable file only logs a
 * warning and yields empty Properties, so getAdccServers announces no targets and isArchived
 * answers false. Targets are announced in the string order of their keys, so backend.10 comes
 * before backend.2. Each call is printed through record before it is answered.
 */
public class BackendStub {

    private static final Logger logger = LoggerFactory.getLogger(BackendStub.class);

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Expected --option value, got " + args[i]);
            }
            opts.put(args[i].substring(2), args[i + 1]);
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Option without value: " + args[args.length - 1]);
        }
        File settings = new File(opts.getOrDefault("backends", "stubs/backends.properties"));
        List<Server> servers = new ArrayList<>();
        int discoveryPort = Integer.parseInt(opts.getOrDefault("discovery-port", "9090"));
        if (discoveryPort > 0) {
            servers.add(start(opts, discoveryPort, new Discovery(settings, discoveryPort)));
        }
        for (String port : opts.getOrDefault("ports", "9091,9092").split(",")) {
            if (!port.isBlank()) {
                int p = Integer.parseInt(port.trim());
                servers.add(start(opts, p, new Backend(settings, p)));
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> servers.forEach(Server::shutdownNow)));
        for (Server server : servers) {
            server.awaitTermination();
        }
    }

    private static Server start(Map<String, String> opts, int port, BindableService service) throws Exception {
        NettyServerBuilder builder = NettyServerBuilder.forPort(port).addService(service);
        if (opts.containsKey("key-store")) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            char[] keyPassword = opts.getOrDefault("key-store-password", "").toCharArray();
            kmf.init(KeyStore.getInstance(new File(opts.get("key-store")), keyPassword), keyPassword);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(KeyStore.getInstance(new File(opts.get("trust-store")),
                    opts.getOrDefault("trust-store-password", "").toCharArray()));
            builder.sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(kmf)).trustManager(tmf)
                    .clientAuth(ClientAuth.valueOf(opts.getOrDefault("client-auth", "REQUIRE").toUpperCase()))
                    .build());
        }
        Server server = builder.build().start();
        logger.info("{} listening on port {}{}", service.getClass().getSimpleName(), port,
                opts.containsKey("key-store") ? " (TLS)" : "");
        return server;
    }

    static Properties load(File file) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            logger.warn("Cannot read {}: {}", file, e.toString());
        }
        return props;
    }

    static void record(int port, String method, String details) {
        System.out.println("RECV " + method + (details.isEmpty() ? "" : " " + details) + " port=" + port);
    }

    static String qid(QueryId id) {
        return id.getTmid() + "-" + id.getSsid() + "-" + id.getCcnt();
    }

    static <T> String items(int cluster, List<T> data, Function<T, String> label) {
        return "cluster=" + cluster + " items=" + data.size() + " labels="
                + data.stream().map(label).collect(Collectors.toList());
    }

    /** DiscoveryServerService: announces backend.<id>=<target> <ROLES> of the settings file. */
    static class Discovery extends DiscoveryServerServiceGrpc.DiscoveryServerServiceImplBase {
        private final File settings;
        private final int port;

        Discovery(File settings, int port) {
            this.settings = settings;
            this.port = port;
        }

        @Override
        public void getAdccServers(Empty request, StreamObserver<BackendServers> observer) {
            Properties props = load(settings);
            BackendServers.Builder answer = BackendServers.newBuilder();
            for (String key : new TreeSet<>(props.stringPropertyNames())) {
                if (key.startsWith("backend.")) {
                    String[] value = props.getProperty(key).trim().split("\\s+", 2);
                    BackendServer.Builder server = BackendServer.newBuilder()
                            .setId(key.substring("backend.".length())).setTarget(value[0]);
                    if (value.length > 1) {
                        for (String role : value[1].split(",")) {
                            server.addRoles(role.trim());
                        }
                    }
                    answer.addTargets(server);
                }
            }
            record(port, "getAdccServers", "items=" + answer.getTargetsCount() + " labels="
                    + answer.getTargetsList().stream()
                            .map(s -> s.getId() + "@" + s.getTarget() + "[" + String.join(",", s.getRolesList()) + "]")
                            .collect(Collectors.toList()));
            observer.onNext(answer.build());
            observer.onCompleted();
        }
    }

    /** AdccService: prints each call, answers isArchived from the settings file. */
    static class Backend extends AdccServiceGrpc.AdccServiceImplBase {
        private final File settings;
        private final int port;

        Backend(File settings, int port) {
            this.settings = settings;
            this.port = port;
        }

        private void empty(String method, String details, StreamObserver<Empty> observer) {
            record(port, method, details);
            observer.onNext(Empty.getDefaultInstance());
            observer.onCompleted();
        }

        @Override
        public void healthCheck(Empty request, StreamObserver<Empty> observer) {
            empty("healthCheck", "", observer);
        }

        @Override
        public void isArchived(AdccServiceModel.ClusterArchivedRequest request,
                               StreamObserver<AdccServiceModel.ClusterArchivedResponse> observer) {
            Properties props = load(settings);
            boolean archived = Boolean.parseBoolean(props.getProperty("archived." + request.getCluster(),
                    props.getProperty("archived", "false")).trim());
            record(port, "isArchived", "cluster=" + request.getCluster() + " archived=" + archived);
            observer.onNext(AdccServiceModel.ClusterArchivedResponse.newBuilder().setIsArchived(archived).build());
            observer.onCompleted();
        }

        @Override
        public void createQueries(AdccServiceModel.Queries request, StreamObserver<Empty> observer) {
            empty("createQueries", items(request.getCluster(), request.getDataList(),
                    q -> qid(q.getQueryId())), observer);
        }

        @Override
        public void updateQueries(AdccServiceModel.QueryStatuses request, StreamObserver<Empty> observer) {
            empty("updateQueries", items(request.getCluster(), request.getDataList(),
                    s -> qid(s.getQueryId()) + ":" + s.getStatus()), observer);
        }

        @Override
        public void createPlans(AdccServiceModel.Plans request, StreamObserver<Empty> observer) {
            empty("createPlans", items(request.getCluster(), request.getDataList(),
                    p -> qid(p.getQueryId())), observer);
        }

        @Override
        public void updatePlans(AdccServiceModel.NodeStatuses request, StreamObserver<Empty> observer) {
            empty("updatePlans", items(request.getCluster(), request.getDataList(),
                    s -> qid(s.getQueryId()) + ":" + s.getStatus()), observer);
        }

        @Override
        public void createNodeMetrics(AdccServiceModel.NodeMetrics request, StreamObserver<Empty> observer) {
            empty("createNodeMetrics", items(request.getCluster(), request.getDataList(),
                    m -> qid(m.getQueryId())), observer);
        }

        @Override
        public void updateSpills(SpillAggregateSnapshot request, StreamObserver<Empty> observer) {
            empty("updateSpills", items(request.getCluster(), request.getSpillsList(),
                    s -> qid(s.getQueryId())), observer);
        }

        @Override
        public void updateResourceGroups(AdccServiceModel.TransactionResourceGroups request,
                                         StreamObserver<Empty> observer) {
            empty("updateResourceGroups", items(request.getCluster(), request.getDataList(),
                    g -> g.getVxid().getBackendId() + "-" + g.getVxid().getLxid() + ":" + g.getResourceGroup()),
                    observer);
        }

        @Override
        public void createOrUpdateTxns(AdccServiceModel.TransactionStatuses request, StreamObserver<Empty> observer) {
            empty("createOrUpdateTxns", items(request.getCluster(), request.getDataList(),
                    t -> t.getTmid() + "-" + t.getSsid() + "-" + t.getVxid().getLxid() + ":" + t.getStatus()),
                    observer);
        }

        @Override
        public void createProcessMetric(ProcessMetricSnapshot request, StreamObserver<Empty> observer) {
            empty("createProcessMetric", items(request.getCluster(), request.getMetricsList(),
                    m -> "session=" + m.getSessionId() + ",seg=" + m.getSegId() + ",ccnt=" + m.getCcnt()
                            + ",rss=" + m.getRss() + ",uss=" + m.getUss() + ",pss=" + m.getPss()
                            + ",vmem=" + m.getVmem() + ",cpu_time=" + m.getCpuTime()
                            + ",proc_time=" + m.getProcTime()) + " host=" + request.getHostName()
                            + " stamp=" + request.getStamp().getSec() + "." + request.getStamp().getUsec(), observer);
        }

        @Override
        public void addMetricCounters(AdccServiceModel.MetricCounters request, StreamObserver<Empty> observer) {
            empty("addMetricCounters", "cluster=" + request.getCluster() + " transaction_count="
                    + request.getTransactionCount() + " query_count=" + request.getQueryCount(), observer);
        }
    }
}
