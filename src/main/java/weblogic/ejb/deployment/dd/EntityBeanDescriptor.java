package weblogic.ejb.deployment.dd;

/**
 * An entity bean: its primary key class, whether it is reentrant and who keeps its state.
 */
public class EntityBeanDescriptor extends BeanDescriptor {

  final String primaryKeyClassName;
  final boolean reentrant;
  final boolean containerManaged;

  EntityBeanDescriptor(String primaryKeyClassName, boolean reentrant, boolean containerManaged) {
    this.primaryKeyClassName = primaryKeyClassName;
    this.reentrant = reentrant;
    this.containerManaged = containerManaged;
  }

  public String getPrimaryKeyClassName() {
    return primaryKeyClassName;
  }

  public boolean isReentrant() {
    return reentrant;
  }

  /** Whether the container keeps its state (persistence-type Container). */
  public boolean isContainerManaged() {
    return containerManaged;
  }
}
