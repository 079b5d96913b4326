package net.elsaza.live;

/**
 * Read-only view of who created and last changed an entity, and when (epoch millis).
 */
public interface HasUpdateInfoDef {
    Integer getId();

    UserDef getAuthor();

    Long getDateCreated();

    UserDef getLastModificationAuthor();

    Long getDateModified();
}
