package weblogic.ejb.deployment.dd;

/**
 * A security role of a bean jar and the realm users and groups weblogic-ejb-jar.xml assigns it
 * (null when it assigns none).
 */
public class RoleDescriptor {

  private final String name;
  private final String[] principals;

  public RoleDescriptor(String name, String[] principals) {
    this.name = name;
    this.principals = principals;
  }

  public String getName() {
    return name;
  }

  public String[] getPrincipals() {
    return principals;
  }

  public String toString() {
    return name;
  }
}
