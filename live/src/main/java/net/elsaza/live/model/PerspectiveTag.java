package net.elsaza.live.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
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
 * A tag of a perspective. The perspective_id column is written by Perspective.tags, which owns the
 * link; the perspective field here only reads it (AllPerspectives queries "tag.perspective.id").
 */
@Entity
@Table(name = "perspective_tag")
public class PerspectiveTag implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "perspective_tag_id")
    private Integer id;

    @NotNull
    @NotBlank
    @Length(max = 255)
    @Column
    private String text;

    @ManyToOne
    @JoinColumn(name = "perspective_id", insertable = false, updatable = false)
    private Perspective perspective;

    public PerspectiveTag() {
    }

    public PerspectiveTag(String text) {
        this.text = text;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public Perspective getPerspective() {
        return perspective;
    }

    /**
     * Tags compare by text, so Perspective.replaceTags keeps the stored row of a tag that is sent
     * again and only removes or adds the tags whose text changed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PerspectiveTag)) return false;
        PerspectiveTag that = (PerspectiveTag) o;
        return text != null && Objects.equals(text, that.getText());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return Entities.description(getClass(), id, "text", text);
    }
}
