/*
 * Narrows a criteria spec to the rows a user may see. secure sends anonymous callers to
 * forAnonymous and non-superusers to forUser, and passes superusers through unchanged. Both
 * branches pick their rule by the spec's entity type (Widget first, then HasVisibilityStatus, and
 * for users also HasPerspective or Perspective). makeVisibilityView combines the visibility status
 * and draft authorship with the perspective restriction that makePerspectiveCriteria builds from
 * the user's groups.
 */
package net.elsaza.live.queries;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.Alias;
import net.elsaza.live.CriteriaSpecification;
import net.elsaza.live.model.HasPerspective;
import net.elsaza.live.model.HasVisibilityStatus;
import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.User;
import net.elsaza.live.model.UserGroup;
import net.elsaza.live.model.VisibilityStatus;
import net.elsaza.live.model.Widget;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public abstract class VisibilityCriteria {

    public static <T> CriteriaSpecification<T> secure(User user, CriteriaSpecification<T> spec) {
        if (user == null)
            return forAnonymous(spec);

        if (!user.isSuperuser())
            return forUser(user, spec);

        return spec;
    }

    private static <T> CriteriaSpecification<T> forAnonymous(CriteriaSpecification<T> spec) {
        // Widgets are judged by their dashboard's visibility, joined under the alias
        // VisibilityCriteria_d, which differs from the d that AllWidgets.byVisibility uses.
        if (Widget.class.isAssignableFrom(spec.type())) {
            return spec.createAlias(new Alias("dashboard", "VisibilityCriteria_d"))
                    .where(Restrictions.eq("VisibilityCriteria_d.visibility", VisibilityStatus.PUBLIC));
        }
        if (HasVisibilityStatus.class.isAssignableFrom(spec.type())) {
            return spec.where(Restrictions.eq("visibility", VisibilityStatus.PUBLIC));
        }

        // Types with no visibility model are hidden from anonymous users: the negation of an empty
        // conjunction is always false.
        return spec.where(Restrictions.not(Restrictions.conjunction()));
    }

    private static <T> CriteriaSpecification<T> forUser(User user, CriteriaSpecification<T> spec) {
        if (Widget.class.isAssignableFrom(spec.type())) {
            return spec.createAlias(new Alias("dashboard", "VisibilityCriteria_d"))
                    .where(makeVisibilityView(user,
                            makePerspectiveCriteria(user, "VisibilityCriteria_d.perspective"),
                            "VisibilityCriteria_d.visibility", "VisibilityCriteria_d.author"));
        }

        // perspectiveView stays null when no perspective rule applies, either because the type has
        // no perspective or because one of the user's groups allows all perspectives.
        Criterion perspectiveView =
                HasPerspective.class.isAssignableFrom(spec.type()) ? makePerspectiveCriteria(user, "perspective") :
                        Perspective.class.isAssignableFrom(spec.type()) ? makePerspectiveCriteria(user, null) :
                                null;

        if (HasVisibilityStatus.class.isAssignableFrom(spec.type())) {
            return spec.where(makeVisibilityView(user, perspectiveView,
                            "visibility", "author"));
        }

        // Types without a visibility status are filtered only by perspective, or not at all when
        // perspectiveView is null.
        return perspectiveView != null ?
                spec.where(perspectiveView) :
                spec;
    }

    private static Criterion makeVisibilityView(User user, Criterion perspectiveView,
                                                String visibilityName, String authorName) {
        // With a perspective rule, a row is visible if it is public, internal in an allowed
        // perspective, or the user's own draft. Without one, any non-draft row is visible, plus
        // the user's own drafts.
        if (perspectiveView != null) {
            return Restrictions.or(
                    Restrictions.eq(visibilityName, VisibilityStatus.PUBLIC),
                    Restrictions.and(
                            Restrictions.eq(visibilityName, VisibilityStatus.INTERNAL),
                            perspectiveView
                    ),
                    Restrictions.and(
                            Restrictions.eq(visibilityName, VisibilityStatus.DRAFT),
                            Restrictions.eq(authorName, user)
                    )
            );
        } else {
            return Restrictions.or(
                    Restrictions.ne(visibilityName, VisibilityStatus.DRAFT),
                    Restrictions.eq(authorName, user)
            );
        }
    }

    /**
     * Returns null if any group allows all perspectives. Otherwise gathers the perspective ids of
     * all the user's groups. Example: groups holding {3} and {3,7} give path.id in {3,7} or path
     * is null, and a null path gives id in {3,7} for Perspective rows. With no ids at all,
     * Perspective rows get an always-false condition, and other rows pass only if they have no
     * perspective.
     */
    private static Criterion makePerspectiveCriteria(User user, String perspectivePath) {
        Set<UserGroup> userGroups = user.getGroups();
        if (userGroups.stream()
                .anyMatch(UserGroup::getAllPerspectivesAllowed)) {
            return null;
        }

        Set<Integer> perspectives = userGroups.stream()
                .map(UserGroup::getPerspectives)
                .flatMap(Collection::stream)
                .map(Perspective::getId)
                .collect(Collectors.toSet());
        if (perspectives.isEmpty()) {
            return perspectivePath == null ?
                    Restrictions.not(Restrictions.conjunction()) :
                    Restrictions.isNull(perspectivePath);
        }

        return perspectivePath == null ?
                Restrictions.in("id", perspectives) :
                Restrictions.or(
                        Restrictions.in(perspectivePath + ".id", perspectives),
                        Restrictions.isNull(perspectivePath)
                );
    }
}
