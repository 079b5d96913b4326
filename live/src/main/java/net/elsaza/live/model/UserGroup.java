/*
 * Persistent group of users mapped to the usergroup table, linking a unique name to users, roles
 * and perspectives through three join tables, with a flag that grants every perspective and the
 * audit fields of HasUpdateInfo. The three association sets start empty with the object. Callers
 * change them through the add, remove and replace methods, or through the live sets the getters
 * return. Equality and hashing use only the generated id, so two groups are equal only when both
 * carry the same non-null id.
 */
package net.elsaza.live.model;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import net.elsaza.live.util.Entities;

import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

@Entity
@Table(name = "usergroup")
public class UserGroup implements Serializable, HasUpdateInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * The database identity column fills this on insert, so a new group has a null id until it is
	 * saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "usergroup_id")
	private Integer id;
	
	/**
	 * Required, non-blank, at most 255 characters, and unique at column level, so no two stored
	 * groups share a name.
	 */
	@NotNull
	@Length(max = 255)
	@Column(unique = true)
	@NotBlank
	@Unique
	private String name;
	
	@ManyToMany
	@JoinTable(name = "usergroup_user", joinColumns = @JoinColumn(name = "usergroup_id"), 
			inverseJoinColumns = @JoinColumn(name = "user_id"))
	@ForeignKey(name = "usergroup_user_usergroup_id", inverseName = "usergroup_user_user_id")
	private Set<User> users = new HashSet<User>();
	
	/**
	 * Final, so it can only change in place; addRole and replaceRoles both work on this one
	 * instance.
	 */
	@ManyToMany(targetEntity = Role.class)
	@JoinTable(name = "usergroup_role", joinColumns = @JoinColumn(name = "usergroup_id"), 
			inverseJoinColumns = @JoinColumn(name = "role_id"))
	private final Set<Role> roles = new HashSet<>();
	
	@ManyToMany
	@JoinTable(name = "usergroup_perspective", joinColumns = @JoinColumn(name = "usergroup_id"), 
			inverseJoinColumns = @JoinColumn(name = "perspective_id"))
	private final Set<Perspective> perspectives = new HashSet<>();
	
	/**
	 * Starts false, but as a Boolean the setter can still make it null.
	 */
	@Column(name = "all_perspectives_allowed")
	private Boolean allPerspectivesAllowed = false;

	/**
	 * With NotFoundAction.IGNORE, an author_user_id that points at no user row loads as a null
	 * author instead of raising an error.
	 */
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
	
	public UserGroup(){
	}
	
	public UserGroup(int id){
		this.id = id;
	}

	public UserGroup(int id, String name){
		this(id);
		this.name = name;
	}
	
	public void addRole(Role role){
		roles.add(role);
	}
	
	public void addPerspective(Perspective perspective){
		perspectives.add(perspective);
	}
	
	public void removePerspective(Perspective perspective){
		perspectives.remove(perspective);
	}
	
	/**
	 * Returns the mapped set itself, so adding or removing members here changes the membership
	 * that gets persisted.
	 */
	public Set<User> getUsers(){
		return users;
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

	public Set<Role> getRoles() {
		return roles;
	}

	public Set<Perspective> getPerspectives() {
		return perspectives;
	}

	public Boolean getAllPerspectivesAllowed() {
		return allPerspectivesAllowed;
	}

	public void setAllPerspectivesAllowed(Boolean allPerspectivesAllowed) {
		this.allPerspectivesAllowed = allPerspectivesAllowed;
	}

	/**
	 * Passes the held set as the target, the same way for all three collections; roles and
	 * perspectives are final fields and could not be reassigned anyway.
	 */
	public void replaceUsers(Set<User> users) {
		Entities.replaceSet(this.users, users);
	}

	public void replacePerspectives(Set<Perspective> perspectives) {
		Entities.replaceSet(this.perspectives, perspectives);
	}

	public void replaceRoles(Set<Role> roles) {
		Entities.replaceSet(this.roles, roles);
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
		if (!(o instanceof UserGroup))
			return false;
		UserGroup that = (UserGroup) o;
		// Both ids must be non-null, so this returns false for two unsaved groups and even for an
		// unsaved group compared with itself.
		return id != null && that.id != null && Objects.equal(id, that.id);
	}

	@Override
	public int hashCode() {
		// Hashes only id to stay consistent with equals; every group with a null id gets the same
		// hash.
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return Entities.description(getClass(), id, "name", name);
	}
}
