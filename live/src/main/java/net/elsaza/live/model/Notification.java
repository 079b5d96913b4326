/*
 * Persists a named notification with a severity level, an active flag, and the perspectives, user
 * groups and channel names it targets, each stored in its own join or element table. The groups
 * feed getUsers, which expands them into the enabled users to reach. Authors and creation and
 * modification times come through HasUpdateInfo. Equality and hashing rest only on the generated
 * id, so instances compare by database row once saved.
 */
package net.elsaza.live.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import net.elsaza.live.util.Entities;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

@Entity
public class Notification implements HasUpdateInfo, Serializable {
    private static final long serialVersionUID = 1l;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "notification_id")
    private Integer id;

    @NotNull(message = "{default.name.blank}")
    @NotBlank(message = "{default.name.blank}")
    @Unique
    private String name;

    @Column
    private boolean active;

    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "severity_level")
    private SeverityLevel severityLevel = SeverityLevel.INFO;

    @ManyToMany(targetEntity = Perspective.class)
    @JoinTable(name = "notification_perspective", joinColumns = @JoinColumn(name = "notification_id"), inverseJoinColumns = @JoinColumn(name = "perspective_id"))
    private final Set<Perspective> perspectives = new HashSet<>();

    @ManyToMany(targetEntity = UserGroup.class)
    @JoinTable(name = "notification_group", joinColumns = @JoinColumn(name = "notification_id"), inverseJoinColumns = @JoinColumn(name = "usergroup_id"))
    private final Set<UserGroup> groups = new HashSet<>();

    @ElementCollection
    @JoinTable(name = "notification_channel", joinColumns = @JoinColumn(name = "notification_id"))
    @Column(name = "notification_channel")
    private final Set<String> channels = new LinkedHashSet<>();

    @Column(name = "statement_id")
    @Length(max = 255)
    private String statementId = UUID.randomUUID().toString();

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

    public Notification() {

    }

    public Notification(Integer id) {
        this.id = id;
    }

    public void addPerspectives(Perspective... perspective) {
        // Takes any number of perspectives; none leaves the set unchanged, and one already present
        // is not added twice.
        Collections.addAll(this.perspectives, perspective);
    }

    public void addGroups(UserGroup... group) {
        Collections.addAll(this.groups, group);
    }

    public void addChannels(String... channel) {
        Collections.addAll(this.channels, channel);
    }

    public Set<User> getUsers() {
        // Disabled users are dropped per group before merging, and the shared HashSet keeps a user
        // reached through several groups once, as far as User equality allows; groups A {u1, u2
        // disabled} and B {u1, u3} give {u1, u3}.
        Set<User> users = new HashSet<>();
        for (UserGroup group : groups) {
            Set<User> activeUsers = group.getUsers().stream().filter(User::isEnabled).collect(Collectors.toSet());
            users.addAll(activeUsers);
        }
        return users;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SeverityLevel getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(SeverityLevel severityLevel) {
        this.severityLevel = severityLevel;
    }

    public Set<Perspective> getPerspectives() {
        return perspectives;
    }

    public Set<UserGroup> getGroups() {
        return groups;
    }

    public Set<String> getChannels() {
        return channels;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatementId() {
        return statementId;
    }

    /**
     * Like replaceTeams and replaceChannels, this hands the final field and the new set to
     * Entities.replaceSet, so the persisted collection instance stays the same and only its
     * contents can change.
     */
    public void replacePerspectives(Set<Perspective> perspectives) {
        Entities.replaceSet(this.perspectives, perspectives);
    }

    /**
     * Teams here are the groups field, which getUsers reads, so replacing them changes the users a
     * notification reaches.
     */
    public void replaceTeams(Set<UserGroup> teams) {
        Entities.replaceSet(this.groups, teams);
    }

    public void replaceChannels(Set<String> channels) {
        Entities.replaceSet(this.channels, channels);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Notification)) return false;
        Notification that = (Notification) o;
        // An unsaved notification with a null id equals only itself, because the id check fails
        // before any comparison; two saved ones are equal whenever their ids match, whatever their
        // other fields hold.
        return id != null && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Objects.hash of a null id is 31 and changes once the id is assigned on insert, so an
        // unsaved notification held in a hash set must be removed and re-added after saving to
        // stay findable.
        return Objects.hash(this.id);
    }

    @Override
    public String toString() {
        return Entities.description(getClass(), id, "name", name);
    }
}
