/*
 * Persists a named event stream and the typed properties that describe its events. Its name also
 * serves as the event type and cannot change once the stream is saved. Subclasses are stored in
 * their own tables joined on the key. Properties are owned: they enter through addProperty or
 * replaceProperties, which refuse a name already used with a different type and point each
 * property back to this stream. Equality and hashing follow the generated id only.
 */
package net.elsaza.live.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import net.elsaza.live.util.Entities;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;

@Entity
@Table
@Inheritance(strategy = InheritanceType.JOINED)
public class Stream implements Serializable, HasUpdateInfo, WidgetSource {
    private static final long serialVersionUID = 1l;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "stream_id")
    private Integer id;

    @NotNull
    @Length(max = 255)
    @Unique
    @Pattern(regexp = "^[a-zA-Z_]+[a-zA-Z0-9_]*$")
    private String name;

    /**
     * Owned rows: orphanRemoval deletes a property once it leaves this set, cascade saves new ones
     * with the stream, and the set loads lazily on first access.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "stream_id", nullable = false)
    private final Set<StreamProperty> properties = new LinkedHashSet<>();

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

    public Stream() {
    }

    public Stream(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Stream(Integer id) {
        this.id = id;
    }

    public Stream(String name) {
        this.name = name;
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
        // Renaming is blocked only when both id and name are set: an unsaved stream can take any
        // name, and setting the same name again passes, but changing sensor to probe on a saved
        // stream throws.
        if (id != null && this.name != null && !this.name.equals(name))
            throw new RuntimeException("cannot alter name of existing stream");

        this.name = name;
    }

    public Set<StreamProperty> getProperties() {
        return properties;
    }

    public Set<StreamProperty> getIdentifierProperties() {
        Set<StreamProperty> identifierProperties = new HashSet<>();
        // Calls equals on each property's qualifier, so every property needs a non-null qualifier
        // here.
        for (StreamProperty property : properties)
            if (property.getPropertyQualifier().equals(StreamPropertyQualifier.IDENTIFIER))
                identifierProperties.add(property);
        return identifierProperties;
    }

    public void addProperty(final StreamProperty streamProperty) {
        // A property of the same name and the same type passes this check, and is either ignored
        // or added alongside the existing one, depending on StreamProperty equality.
        final StreamProperty current = getPropertyByName(streamProperty.getName());
        if ((current != null) && !current.getType().equals(streamProperty.getType())) {
            throw new IllegalArgumentException(String.format((Locale) null, "A propriedade %s já existe neste fluxo com tipo diferente.", streamProperty.getName()));
        }
        // Every property added this way, including each one from replaceProperties, gets its
        // back-reference set to this stream.
        streamProperty.setStream(this);
        this.properties.add(streamProperty);
    }

    public void replaceProperties(Set<StreamProperty> properties) {
        // Differences are copied out of Guava's live views before this.properties changes. Removal
        // runs first, so swapping a property for an unequal one with the same name and a new type
        // passes addProperty's check: {price:INT} replaced by {price:DOUBLE} ends as
        // {price:DOUBLE}. If addProperty throws partway, the removals and earlier additions stay
        // applied.
        ArrayList<StreamProperty> toRemove = new ArrayList<>(Sets.difference(this.properties, properties));
        ArrayList<StreamProperty> toAdd = new ArrayList<>(Sets.difference(properties, this.properties));

        this.properties.removeAll(toRemove);
        for (StreamProperty property : toAdd)
            addProperty(property);
    }

    public StreamProperty getPropertyByName(String name) {
        // A null name finds nothing; otherwise the first match in insertion order is returned.
        if (name == null)
            return null;
        for (final StreamProperty property : properties)
            if (name.equals(property.getName()))
                return property;
        return null;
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

    public static List<Stream> sort(Set<Stream> streams) {
        // Copies into a new list, leaving the input set untouched; names compare case-sensitively,
        // so B sorts before a, and every stream must have a non-null name.
        List<Stream> sortedStreams = new ArrayList<>(streams);
        sortedStreams.sort(Comparator.comparing(Stream::getName));
        return sortedStreams;
    }

    @Override
    public String getEventType() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Stream)) return false;
        Stream that = (Stream) o;
        // An unsaved stream with a null id equals only itself; saved streams are equal when their
        // ids match.
        return id != null && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // The hash is 31 for a null id and changes once the id is assigned, so unsaved streams
        // must not stay in hash sets across their save.
        return Objects.hash(this.id);
    }

    @Override
    public String toString() {
        return Entities.description(getClass(), id, "name", name);
    }
}
