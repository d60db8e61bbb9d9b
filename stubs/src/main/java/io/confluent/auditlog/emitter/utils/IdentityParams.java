// Stand-in for the audit event emitter library, which no public registry serves.
package io.confluent.auditlog.emitter.utils;

/** Who emits the events. */
public class IdentityParams {
  private final String serviceName;

  private IdentityParams(String serviceName) {
    this.serviceName = serviceName;
  }

  public String serviceName() {
    return serviceName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String serviceName;

    public Builder serviceName(String serviceName) {
      this.serviceName = serviceName;
      return this;
    }

    public IdentityParams build() {
      return new IdentityParams(serviceName);
    }
  }
}
