package net.elsaza.live.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.elsaza.live.model.HasPerspective;
import net.elsaza.live.model.HasVisibilityStatus;
import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.Role;
import net.elsaza.live.model.User;
import net.elsaza.live.model.UserGroup;
import net.elsaza.live.model.VisibilityStatus;
import net.elsaza.live.model.Widget;

/**
 * Decides what a user may see and do from a snapshot taken in the constructor: the permissions
 * from every role of every group, lowercased, and the union of the groups' perspectives. A null
 * user is anonymous and sees only public items, and a superuser sees everything in canView. An
 * admin, meaning a superuser or a holder of the "admin" permission, passes every permission and
 * perspective check.
 */
public class UserVisibility {

    private final User user;
    private final Set<String> permissions = new HashSet<>();
    private final Set<Perspective> perspectives = new HashSet<>();
    private final boolean allPerspectives;
    private final boolean isAdmin;

    public UserVisibility(User user) {
        this.user = user;
        boolean allPerspectives = false;

        if (user != null)
            for (UserGroup group : user.getGroups()) {
                for (Role role : group.getRoles())
                    for (String permission : role.getPermissions())
                        permissions.add(permission.toLowerCase(Locale.ROOT));
                perspectives.addAll(group.getPerspectives());
                allPerspectives = allPerspectives || Boolean.TRUE.equals(group.getAllPerspectivesAllowed());
            }

        this.allPerspectives = allPerspectives;
        // "ADMIN" lowercased with Locale.ROOT is "admin", which matches the stored permissions
        // because they were lowercased the same way.
        this.isAdmin = user != null && (user.isSuperuser() || permissions.contains("ADMIN".toLowerCase(Locale.ROOT)));
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * True if any held permission equals any requested one, ignoring case; with no arguments only
     * an admin passes.
     */
    public boolean hasPermission(String... permissions) {
        if (isAdmin) return true;
        for (String held : this.permissions)
            for (String wanted : permissions)
                if (held.equalsIgnoreCase(wanted))
                    return true;
        return false;
    }

    public Set<Perspective> getPerspectives() {
        return perspectives;
    }

    public boolean isAllPerspectives() {
        return allPerspectives;
    }

    /**
     * Widgets are judged by their dashboard, and items with a visibility status by that status
     * before any perspective check; objects of no listed type are visible to every signed-in user.
     */
    public boolean canView(Object obj) {
        if (user == null) return canViewAnonymous(obj);
        if (user.isSuperuser()) return true;

        if (obj instanceof Widget) return canViewWidget((Widget) obj);
        if (obj instanceof HasVisibilityStatus) return canViewWithVisibility((HasVisibilityStatus) obj);
        if (obj instanceof HasPerspective) return canViewWithPerspective((HasPerspective) obj);
        if (obj instanceof Perspective) return canViewPerspective((Perspective) obj);

        return true;
    }

    /**
     * Anonymous users see only PUBLIC items, or widgets whose dashboard is PUBLIC; everything else
     * is refused.
     */
    private boolean canViewAnonymous(Object obj) {
        if (obj instanceof Widget) return canViewAnonymous(((Widget) obj).getDashboard());
        if (obj instanceof HasVisibilityStatus) return ((HasVisibilityStatus) obj).getVisibility() == VisibilityStatus.PUBLIC;
        return false;
    }

    private boolean canViewWidget(Widget widget) {
        return canViewWithVisibility(widget.getDashboard());
    }

    private boolean canViewWithVisibility(HasVisibilityStatus entity) {
        VisibilityStatus visibility = entity.getVisibility();
        // INTERNAL items also need the entity's perspective to pass, since every
        // HasVisibilityStatus is a HasPerspective; DRAFT items are visible only to their author,
        // and any other status, or null, is refused.
        return visibility == VisibilityStatus.PUBLIC ||
                visibility == VisibilityStatus.INTERNAL && canViewWithPerspective(entity) ||
                visibility == VisibilityStatus.DRAFT && Objects.equals(user, entity.getAuthor());
    }

    private boolean canViewWithPerspective(HasPerspective entity) {
        return canViewPerspective(entity.getPerspective());
    }

    /**
     * A null perspective puts no limit on the item.
     */
    private boolean canViewPerspective(Perspective perspective) {
        return isAdmin || allPerspectives || perspective == null || perspectives.contains(perspective);
    }
}
