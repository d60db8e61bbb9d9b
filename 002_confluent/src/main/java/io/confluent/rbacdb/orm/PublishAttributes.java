/*
 * Describes a publish as a publish type string plus an optional listener name. It is built through
 * the nested builder and has no setters. The four presets cover each known type with no listener
 * name set.
 */
package io.confluent.rbacdb.orm;

public class PublishAttributes {

  public static final String PERIODIC_PUBLISH_TYPE = "periodic";
  public static final String MANUAL_PUBLISH_TYPE = "manual";
  public static final String LIFECYCLE_PUBLISH_TYPE = "lifecycle";
  public static final String CHC_LIFECYCLE_PUBLISH_TYPE = "chcLifecycle";

  /**
   * Presets leave listenerName null, so naming a listener needs a new builder.
   */
  public static final PublishAttributes PERIODIC =
      new PublishAttributesBuilder(PERIODIC_PUBLISH_TYPE).build();
  public static final PublishAttributes MANUAL =
      new PublishAttributesBuilder(MANUAL_PUBLISH_TYPE).build();
  public static final PublishAttributes LIFECYCLE =
      new PublishAttributesBuilder(LIFECYCLE_PUBLISH_TYPE).build();
  public static final PublishAttributes CHC_LIFECYCLE =
      new PublishAttributesBuilder(CHC_LIFECYCLE_PUBLISH_TYPE).build();

  private String publishType;
  private String listenerName;

  private PublishAttributes(PublishAttributesBuilder builder) {
    this.publishType = builder.publishType;
    this.listenerName = builder.listenerName;
  }

  public String getPublishType() {
    return publishType;
  }

  public String getListenerName() {
    return listenerName;
  }

  /**
   * Uses an exact string match, so CHC_LIFECYCLE ("chcLifecycle") returns false here. A null
   * publishType makes this method and the one below throw NullPointerException.
   */
  public boolean isLifecyclePublishType() {
    return publishType.equals(LIFECYCLE_PUBLISH_TYPE);
  }

  public boolean isChcLifecyclePublishType() {
    return publishType.equals(CHC_LIFECYCLE_PUBLISH_TYPE);
  }

  @Override
  public String toString() {
    // An unset listener prints as "ListenerName=null".
    return String.format("PublishType=%s, ListenerName=%s", publishType, listenerName);
  }

  public static class PublishAttributesBuilder {
    private final String publishType;
    private String listenerName;

    /**
     * publishType is not checked, so a null is accepted here and only fails later in the type
     * checks.
     */
    public PublishAttributesBuilder(String publishType) {
      this.publishType = publishType;
    }

    public PublishAttributesBuilder listenerName(String listenerName) {
      this.listenerName = listenerName;
      return this;
    }

    public PublishAttributes build() {
      return new PublishAttributes(this);
    }
  }
}
