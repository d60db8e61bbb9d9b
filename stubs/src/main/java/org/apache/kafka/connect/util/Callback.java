// Stand-in for Kafka Connect's completion callback (org.apache.kafka.connect.util.Callback), kept
// here so that the project needs no Connect runtime jar.
package org.apache.kafka.connect.util;

/** Receives either an error or the result of an operation. */
public interface Callback<V> {

  void onCompletion(Throwable error, V result);
}
