/*
 * Round-trips one state record: builds it from up to four positional arguments or their defaults,
 * serializes it, parses the bytes back and prints both copies with an equality check.
 */
package io.confluent.examples;

import io.confluent.shaded.io.confluent.databalancer.record.EvenClusterLoad.EvenClusterLoadState;
import io.confluent.shaded.io.confluent.databalancer.record.EvenClusterLoad.EvenClusterLoadStateRecordProto;

/**
 * Builds a data-balancer state record from its arguments (version, current state, previous state,
 * error) or from fixed sample values, writes it to bytes, parses the bytes back and prints both.
 */
public class StateRecordExample {
  public static void main(String[] args) throws Exception {
    // With now = 100000, the previous state is dated 40000 and last updated at 99000.
    long now = System.currentTimeMillis();
    // A non-numeric version throws NumberFormatException, and an unknown or differently cased
    // state name makes valueOf throw IllegalArgumentException.
    EvenClusterLoadStateRecordProto record = EvenClusterLoadStateRecordProto.newBuilder()
        .setVersion(Integer.parseInt(args.length > 0 ? args[0] : "1"))
        .setCurrentState(EvenClusterLoadState.valueOf(args.length > 1 ? args[1] : "balancing"))
        .setCurrentStateCreatedAt(now)
        .setCurrentStateLastUpdatedAt(now)
        .setPreviousState(EvenClusterLoadState.valueOf(args.length > 2 ? args[2] : "initializing"))
        .setPreviousStateCreatedAt(now - 60_000)
        .setPreviousStateLastUpdatedAt(now - 1_000)
        .setCurrentStateError(args.length > 3 ? args[3] : "")
        .build();
    byte[] bytes = record.toByteArray();
    EvenClusterLoadStateRecordProto parsed = EvenClusterLoadStateRecordProto.parseFrom(bytes);
    System.out.println("written (" + bytes.length + " bytes):\n" + record);
    System.out.println("parsed back:\n" + parsed);
    System.out.println("equal: " + record.equals(parsed));
  }
}
