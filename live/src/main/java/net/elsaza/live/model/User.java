package net.elsaza.live.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import net.elsaza.live.UserDef;
import net.elsaza.live.util.Entities;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

/**
 * A platform user. The table name is given explicitly so that WorkaroundNamingStrategy can quote
 * it ("user" is reserved on PostgreSQL); an implicit name would bypass tableName().
 */
@Entity
@Table(name = "user")
public class User implements Serializable, UserDef {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Integer id;

    /**
     * Unique ignoring case: AllUsers.byUsername and the @Unique check both compare ignoring case.
     */
    @NotNull
    @NotBlank
    @Length(max = 255)
    @Column(unique = true)
    @Unique
    private String username;

    @Length(max = 255)
    @Column
    private String name;

    @Length(max = 255)
    @Column
    private String email;

    @Length(max = 255)
    @Column
    private String password;

    @Column
    private boolean enabled = true;

    @Column
    private boolean superuser;

    @Length(max = 255)
    @Column(name = "password_reset_token")
    private String passwordResetToken;

    /**
     * The inverse side of UserGroup.users; the usergroup_user join table is written from the group.
     */
    @ManyToMany(mappedBy = "users")
    private final Set<UserGroup> groups = new HashSet<>();

    public User() {
    }

    public User(Integer id) {
        this.id = id;
    }

    public User(String username) {
        this.username = username;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return Strings.isNullOrEmpty(name) ? username : name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isSuperuser() {
        return superuser;
    }

    public void setSuperuser(boolean superuser) {
        this.superuser = superuser;
    }

    /**
     * Read-only in effect: group membership is stored by UserGroup.users.
     */
    public Set<UserGroup> getGroups() {
        return groups;
    }

    /**
     * Compares ids through getId(), so a lazy proxy of the same user is equal too. An unsaved user
     * (null id) equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User))
            return false;
        User that = (User) o;
        return Entities.idEquals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return Entities.description(getClass(), id, "username", username);
    }
}
