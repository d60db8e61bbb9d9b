/*
 * Reads a record's event sequence id from its header and turns every unusable case into null
 * instead of an exception, so callers can handle such records as having no sequence id.
 */
package io.confluent.kafka.multitenant.utils;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;

/**
 * Helpers for reading multi-tenant authentication records.
 */
public class AuthUtils {
  /** The record header that holds an event's sequence id, as a decimal number in UTF-8 text. */
  public static final String EVENTS_SEQUENCE_ID_HEADER = "events-sequence-id";

  private AuthUtils() {}

  /**
   * The sequence id in the record's last {@link #EVENTS_SEQUENCE_ID_HEADER} header, or null when
   * there is none or it is not a number.
   */
  public static Long tryParseEventsSequenceId(ConsumerRecord<?, ?> record) {
    // lastHeader returns the newest of repeated headers, so a record carrying "1" and then "5"
    // under this key yields 5.
    Header header = record.headers().lastHeader(EVENTS_SEQUENCE_ID_HEADER);
    // A header that is present but has a null value is treated like a missing one.
    if (header == null || header.value() == null) {
      return null;
    }
    try {
      return Long.parseLong(new String(header.value(), StandardCharsets.UTF_8));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
