// Stand-in for the schema registry's subject-name parser (QualifiedSubject), which no public
// registry serves: only the members this project calls.
package io.confluent.kafka.schemaregistry.utils;

/**
 * A subject name split into its parts: an optional tenant prefix ("tenant_") outside the default
 * tenant, an optional context (":.ctx:subject"; none means the default context ".") and the rest.
 */
public class QualifiedSubject {
  public static final String DEFAULT_TENANT = "default";
  public static final String DEFAULT_CONTEXT = ".";

  /**
   * Only the context is kept; the real class also exposes the tenant and the bare subject.
   */
  private final String context;

  private QualifiedSubject(String context) {
    this.context = context;
  }

  public static QualifiedSubject create(String tenant, String qualifiedSubject) {
    String rest = qualifiedSubject;
    if (!DEFAULT_TENANT.equals(tenant) && rest.startsWith(tenant + "_")) {
      rest = rest.substring(tenant.length() + 1);
    }
    int end = rest.startsWith(":.") ? rest.indexOf(':', 1) : -1;
    return new QualifiedSubject(end > 0 ? rest.substring(1, end) : DEFAULT_CONTEXT);
  }

  public String getContext() {
    return context;
  }

  /** The context as a subject qualifier, ":.ctx:", whether given as "ctx", ".ctx" or ":.ctx:". */
  public static String normalizeContext(String context) {
    String name = context.replaceAll("^:|:$", "");
    return ":" + (name.startsWith(".") ? name : "." + name) + ":";
  }
}
