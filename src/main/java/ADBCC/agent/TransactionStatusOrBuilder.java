/*
 * Read-only accessors for a transaction status record: its virtual transaction id, status,
 * process, session and transaction-manager numbers, timestamp, and the resource group, user and
 * database names. Message fields have hasX presence checks, the status is readable as a raw number
 * or as an enum, and the strings also come as ByteString.
 */
package ADBCC.agent;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface TransactionStatusOrBuilder extends
    MessageOrBuilder {

  boolean hasVxid();

  Vxid getVxid();

  VxidOrBuilder getVxidOrBuilder();

  /**
   * Raw enum number of the status; getStatus returns the same field as TransactionStatus.Status.
   */
  int getStatusValue();

  TransactionStatus.Status getStatus();

  int getPid();

  int getSsid();

  int getTmid();

  boolean hasStamp();

  TimeStamp getStamp();

  TimeStampOrBuilder getStampOrBuilder();

  String getResourceGroup();

  ByteString
      getResourceGroupBytes();

  String getUsername();

  ByteString
      getUsernameBytes();

  String getDatabase();

  ByteString
      getDatabaseBytes();
}
