package weblogic.common.managedobject;

/**
 * The management view of a part of the server.
 */
public interface BaseManagedObjectDef {
}
