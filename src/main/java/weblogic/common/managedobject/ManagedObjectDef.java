package weblogic.common.managedobject;

/**
 * The management view of an object the server manages.
 */
public interface ManagedObjectDef extends BaseManagedObjectDef {
}
