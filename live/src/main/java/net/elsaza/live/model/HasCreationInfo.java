/*
 * Contract for entities that record an id, an author and a creation date.
 */
package net.elsaza.live.model;

public interface HasCreationInfo {
    Integer getId();

    User getAuthor();

    void setAuthor(User author);

    Long getDateCreated();

    void setDateCreated(Long dateCreated);
}
