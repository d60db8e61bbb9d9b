// Stand-in for the broker vendor's extended admin client interface, which Apache Kafka lacks.
package org.apache.kafka.clients.admin;

public interface ConfluentAdmin extends Admin {
}
