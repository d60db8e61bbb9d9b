/*
 * Checks a generated protobuf message that holds a current and a previous state, each with
 * timestamps and an error text. Serializing and parsing must keep every field, equality and hash,
 * and enum numbers the schema does not define must survive a round trip unchanged.
 */
package io.confluent.shaded.io.confluent.databalancer.record;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.confluent.shaded.io.confluent.databalancer.record.EvenClusterLoad.EvenClusterLoadState;
import io.confluent.shaded.io.confluent.databalancer.record.EvenClusterLoad.EvenClusterLoadStateRecordProto;
import org.junit.jupiter.api.Test;

class EvenClusterLoadTest {

  @Test
  void roundTripKeepsEveryField() throws Exception {
    // Every field gets a distinct value, so a swapped or dropped field fails an assertion.
    EvenClusterLoadStateRecordProto record = EvenClusterLoadStateRecordProto.newBuilder()
        .setVersion(3).setCurrentState(EvenClusterLoadState.balancing_failed)
        .setCurrentStateCreatedAt(11L).setCurrentStateLastUpdatedAt(12L)
        .setCurrentStateError("disk full").setPreviousState(EvenClusterLoadState.balancing)
        .setPreviousStateCreatedAt(21L).setPreviousStateLastUpdatedAt(22L)
        .setPreviousStatusError("none yet").build();
    EvenClusterLoadStateRecordProto parsed =
        EvenClusterLoadStateRecordProto.parseFrom(record.toByteArray());
    assertEquals(record, parsed);
    assertEquals(record.hashCode(), parsed.hashCode());
    assertEquals(EvenClusterLoadState.balancing_failed, parsed.getCurrentState());
    assertEquals(EvenClusterLoadState.balancing, parsed.getPreviousState());
    assertEquals("disk full", parsed.getCurrentStateError());
    assertEquals("none yet", parsed.getPreviousStatusError());
    assertEquals(22L, parsed.getPreviousStateLastUpdatedAt());
  }

  @Test
  void unknownStateNumberIsUnrecognizedAndWrittenBackUnchanged() throws Exception {
    // 42 and 7 are written as raw enum numbers. The enum getters report UNRECOGNIZED, while the
    // Value getter still returns the stored number.
    byte[] bytes = EvenClusterLoadStateRecordProto.newBuilder()
        .setCurrentStateValue(42).setPreviousStateValue(7).build().toByteArray();
    EvenClusterLoadStateRecordProto parsed = EvenClusterLoadStateRecordProto.parseFrom(bytes);
    assertEquals(EvenClusterLoadState.UNRECOGNIZED, parsed.getCurrentState());
    assertEquals(42, parsed.getCurrentStateValue());
    assertEquals(EvenClusterLoadState.UNRECOGNIZED, parsed.getPreviousState());
    // Re-serializing gives identical bytes, so an unknown state is not lost when the record is
    // written back.
    assertArrayEquals(bytes, parsed.toByteArray());
  }
}
