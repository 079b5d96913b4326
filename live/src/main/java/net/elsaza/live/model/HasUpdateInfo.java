/*
 * Extends the creation-info contract and HasUpdateInfoDef with a modification date and a last
 * modification author.
 */
package net.elsaza.live.model;

import net.elsaza.live.HasUpdateInfoDef;

public interface HasUpdateInfo extends HasCreationInfo, HasUpdateInfoDef {
    @Override Integer getId();

    void setDateModified(Long dateModified);

    void setLastModificationAuthor(User author);

    User getLastModificationAuthor();
}
