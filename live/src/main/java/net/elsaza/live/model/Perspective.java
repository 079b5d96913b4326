/*
 * Persists a named perspective with an optional description, a builtin flag, its owned tags, and
 * links to dashboards, rules and user groups. Tags are owned outright: a tag dropped from the set
 * is deleted with it. replaceTags and replaceGroups change their sets by difference, so entries
 * present before and after stay the same objects. Dashboards and rules are the inverse side of
 * mappings held by those entities, while groups is written here through usergroup_perspective.
 * Equality and hashing follow the generated id only.
 */
package net.elsaza.live.model;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import net.elsaza.live.util.Entities;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

@Entity
public class Perspective implements HasUpdateInfo, Serializable, CanBeBuiltin {

    private static final long serialVersionUID = 1l;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "perspective_id")
    private Integer id;

    /**
     * Must be non-blank and at most 255 characters, and the unique column constraint makes the
     * database reject a second perspective with the same name.
     */
    @NotNull(message = "{perspective.name.blank}")
    @NotBlank(message = "{perspective.name.blank}")
    @Length(max = 255)
    @Column(unique = true)
    @Unique
    private String name;

    @Length(max = 255)
    @Column
    private String description;

    /**
     * Starts as FALSE, but setBuiltin accepts null, so readers of getBuiltin must allow for a null
     * value.
     */
    @Column
    private Boolean builtin = Boolean.FALSE;

    /**
     * The join column lives on the tag table and may not be null; cascade ALL saves and deletes
     * tags with the perspective, and orphanRemoval deletes a tag row once it leaves this set.
     * FetchMode.SELECT with batch size 10 loads tag sets on first access, each query covering up
     * to ten perspectives.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "perspective_id", nullable = false)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 10)
    private Set<PerspectiveTag> tags = new LinkedHashSet<>();

    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "author_user_id")
    protected User author;

    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "last_modification_author_user_id")
    protected User lastModificationAuthor;

    @Column(name = "date_created")
    private Long dateCreated;

    @Column(name = "date_modified")
    private Long dateModified;

    /**
     * Inverse side: the perspective field on Dashboard decides what is stored, so changing only
     * this set, as addDashboard does, writes nothing to the database; the same holds for rules
     * below.
     */
    @OneToMany(mappedBy = "perspective")
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 10)
    private final Set<Dashboard> dashboards = new HashSet<>();

    @OneToMany(mappedBy = "perspective")
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 10)
    private final Set<Rule> rules = new HashSet<>();

    /**
     * Owning side of the group link, so changes to this set are written to the
     * usergroup_perspective table.
     */
    @ManyToMany
    @JoinTable(name = "usergroup_perspective", joinColumns = @JoinColumn(name = "perspective_id"), inverseJoinColumns = @JoinColumn(name = "usergroup_id"))
    private final Set<UserGroup> groups = new HashSet<>();

    public Perspective() {
    }

    public Perspective(Integer id) {
        this();
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Boolean getBuiltin() {
        return builtin;
    }

    public void setBuiltin(Boolean builtin) {
        this.builtin = builtin;
    }

    public Set<PerspectiveTag> getTags() {
        return tags;
    }

    public void clearTags() {
        tags.clear();
    }

    public void replaceTags(Set<PerspectiveTag> newTags) {
        // Sets.difference returns live views over tags, so both differences are copied into lists
        // before tags is modified. Example: tags {a, b} and newTags {b, c} give toRemove [a] and
        // toAdd [c], leaving {b, c} with b kept as the same object, so orphan removal deletes only
        // a.
        ArrayList<PerspectiveTag> toRemove = Lists.newArrayList(Sets.difference(tags, newTags));
        ArrayList<PerspectiveTag> toAdd = Lists.newArrayList(Sets.difference(newTags, tags));

        tags.removeAll(toRemove);
        tags.addAll(toAdd);
    }

    public void addTag(PerspectiveTag tag) {
        this.tags.add(tag);
    }

    public void removeTag(PerspectiveTag tag) {
        this.tags.remove(tag);
    }

    public boolean containsTag(PerspectiveTag tag) {
        return this.tags.contains(tag);
    }

    @Override
    public User getAuthor() {
        return author;
    }

    @Override
    public void setAuthor(User author) {
        this.author = author;
    }

    @Override
    public User getLastModificationAuthor() {
        return lastModificationAuthor;
    }

    @Override
    public void setLastModificationAuthor(User author) {
        this.lastModificationAuthor = author;
    }

    @Override
    public Long getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Long getDateModified() {
        return dateModified;
    }

    @Override
    public void setDateModified(Long dateModified) {
        this.dateModified = dateModified;
    }

    public Set<Dashboard> getDashboards() {
        return this.dashboards;
    }

    public Set<Rule> getRules() {
        return rules;
    }

    public Set<UserGroup> getGroups() {
        return groups;
    }

    public void addGroup(UserGroup group) {
        this.groups.add(group);
    }

    public void removeGroup(UserGroup group) {
        this.groups.remove(group);
    }

    public void clearGroups() {
        this.groups.clear();
    }

    public void replaceGroups(Set<UserGroup> groups) {
        // Same copy-then-apply diff as replaceTags: groups present in both sets are left in place,
        // and only the differences are removed or added.
        ArrayList<UserGroup> toRemove = Lists.newArrayList(Sets.difference(this.groups, groups));
        ArrayList<UserGroup> toAdd = Lists.newArrayList(Sets.difference(groups, this.groups));

        this.groups.removeAll(toRemove);
        this.groups.addAll(toAdd);
    }

    public void addDashboard(Dashboard dashboard) {
        this.dashboards.add(dashboard);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Perspective)) return false;
        Perspective that = (Perspective) o;
        // An unsaved perspective with a null id equals only itself; saved perspectives are equal
        // exactly when their ids match.
        return id != null && Objects.equal(id, that.id);
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode gives 31 for a null id and another value once the id is set, so
        // unsaved instances must not stay in hash sets across their save.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return Entities.description(getClass(), id, "name", name);
    }
}
