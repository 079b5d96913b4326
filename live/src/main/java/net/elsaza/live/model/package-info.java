/**
 * Hibernate entities. The currentUser filter is enabled per session with the id of the logged user.
 */
@FilterDef(name = "currentUser", parameters = @ParamDef(name = "current_user_id", type = "integer"))
package net.elsaza.live.model;

import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.ParamDef;
