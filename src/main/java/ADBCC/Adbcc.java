/*
 * Holds the protobuf file descriptor for adbcc.proto, which a static initializer builds once, when
 * the class loads. It builds it from a serialized descriptor kept as string literals, resolved
 * against the descriptors of google/protobuf/empty.proto, Extension and AdccServiceModel.
 * getDescriptor hands out that single instance. Both registerAllExtensions overloads do nothing,
 * because this descriptor declares no extensions of its own.
 */
package ADBCC;

import ADBCC.adccService.AdccServiceModel;
import ADBCC.agent.Extension;

import com.google.protobuf.Descriptors;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class Adbcc {
  private Adbcc() {}

  /**
   * Empty body: no extensions are declared here, so nothing is added to the registry.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  /**
   * Widens the full registry to its lite supertype and delegates, so this overload is a no-op as
   * well.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned exactly once in the static block below, so it is non-null by the time any caller can
   * reach getDescriptor.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor bytes, split across concatenated literals only to keep lines short;
    // the pieces are joined back into one string before parsing, so the split points carry no
    // meaning.
    java.lang.String[] descriptorData = {
      "\n\013adbcc.proto\022\005ADBCC\032\033google/protobuf/em" +
      "pty.proto\032\017extension.proto\032\026adccService" +
      "Model.proto2\232\010\n\013AdccService\022K\n\014updateSpi" +
      "lls\022#.ADBCC.agent.SpillAggregateSnapshot" +
      "\032\026.google.protobuf.Empty\022Q\n\023createProces" +
      "sMetric\022\".ADBCC.agent.ProcessMetricSnaps" +
      "hot\032\026.google.protobuf.Empty\022=\n\013healthChe" +
      "ck\022\026.google.protobuf.Empty\032\026.google.prot" +
      "obuf.Empty\022]\n\020getActiveQueries\022\'.ADBCC.a" +
      "dccService.ActiveQueriesRequest\032 .ADBCC." +
      "adccService.ActiveQueries\022c\n\nisArchived\022" +
      ").ADBCC.adccService.ClusterArchivedRequest" +
      "\032*.ADBCC.adccService.ClusterArchivedRespo" +
      "nse\022C\n\rcreateQueries\022\032.ADBCC.adccService" +
      ".Queries\032\026.google.protobuf.Empty\022I\n\rupdat" +
      "eQueries\022 .ADBCC.adccService.QueryStatuse" +
      "s\032\026.google.protobuf.Empty\022K\n\021createNodeMe" +
      "trics\022\036.ADBCC.adccService.NodeMetrics\032\026." +
      "google.protobuf.Empty\022?\n\013createPlans\022\030.AD" +
      "BCC.adccService.Plans\032\026.google.protobuf." +
      "Empty\022F\n\013updatePlans\022\037.ADBCC.adccService." +
      "NodeStatuses\032\026.google.protobuf.Empty\022\\\n\024u" +
      "pdateResourceGroups\022,.ADBCC.adccService." +
      "TransactionResourceGroups\032\026.google.proto" +
      "buf.Empty\022T\n\022createOrUpdateTxns\022&.ADBCC." +
      "adccService.TransactionStatuses\032\026.google" +
      ".protobuf.Empty\022N\n\021addMetricCounters\022!.A" +
      "DBCC.adccService.MetricCounters\032\026.google" +
      ".protobuf.EmptyB\002P\001b\006proto3"
    };
    // Type names referenced inside the serialized data are looked up among these dependency
    // descriptors, so each imported proto must be listed here for the build to succeed.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          EmptyProto.getDescriptor(),
          Extension.getDescriptor(),
          AdccServiceModel.getDescriptor(),
        });
    EmptyProto.getDescriptor();
    Extension.getDescriptor();
    AdccServiceModel.getDescriptor();
  }
}
