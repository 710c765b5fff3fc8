/*
 * Read-only accessors for a query record: its id, segment number and role, timestamp, process id,
 * user, database, resource group and queue, SQL text and its compressed form, a virtual
 * transaction id and a numeric SQL id. Message-typed fields come with a hasX presence check and an
 * OrBuilder view, and string fields come in both String and ByteString form.
 */
package ADBCC.agent;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface QueryOrBuilder extends
    MessageOrBuilder {

  /**
   * Lets callers tell an unset query id apart from one whose fields are all defaults, since
   * getQueryId alone cannot show the difference.
   */
  boolean hasQueryId();

  QueryId getQueryId();

  QueryIdOrBuilder getQueryIdOrBuilder();

  boolean getLocallyPlanned();

  int getSegId();

  /**
   * Raw enum number of the segment role; getSegRole below exposes the same field as a GpRole.
   */
  int getSegRoleValue();

  GpRole getSegRole();

  boolean hasStamp();

  TimeStamp getStamp();

  TimeStampOrBuilder getStampOrBuilder();

  int getPid();

  String getUsername();

  ByteString
      getUsernameBytes();

  String getDatabase();

  ByteString
      getDatabaseBytes();

  String getResourceGroup();

  ByteString
      getResourceGroupBytes();

  String getResourceQueue();

  ByteString
      getResourceQueueBytes();

  String getText();

  ByteString
      getTextBytes();

  boolean hasVxid();

  Vxid getVxid();

  VxidOrBuilder getVxidOrBuilder();

  ByteString getCompressedText();

  int getSqlId();
}
