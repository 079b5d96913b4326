package net.elsaza.live.model;

import com.google.common.base.Objects;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import net.elsaza.live.util.Entities;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

/**
 * A typed property of a stream. The stream_id column is written by Stream.properties, which owns
 * the link; the stream field here only reads it.
 */
@Entity
@Table(name = "stream_property")
public class StreamProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "stream_property_id")
    private Integer id;

    @NotNull
    @NotBlank
    @Length(max = 255)
    @Column
    private String name;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column
    private PrimitiveType type = PrimitiveType.STRING;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "property_qualifier")
    private StreamPropertyQualifier propertyQualifier = StreamPropertyQualifier.VALUE;

    @ManyToOne
    @JoinColumn(name = "stream_id", insertable = false, updatable = false)
    private Stream stream;

    public StreamProperty() {
    }

    public StreamProperty(String name, PrimitiveType type, StreamPropertyQualifier propertyQualifier) {
        this.name = name;
        this.type = type;
        this.propertyQualifier = propertyQualifier;
    }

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

    public PrimitiveType getType() {
        return type;
    }

    public void setType(PrimitiveType type) {
        this.type = type;
    }

    public StreamPropertyQualifier getPropertyQualifier() {
        return propertyQualifier;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    /**
     * By id, so an incoming property never equals an outgoing one in Stream.replaceProperties,
     * even with the same name.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreamProperty))
            return false;
        StreamProperty that = (StreamProperty) o;
        return Entities.idEquals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return Entities.description(getClass(), id, "name", name);
    }
}
