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
 * A named query expression run on a provider, with a severity and an optional perspective.
 */
@Entity
@Table(name = "rule")
public class Rule implements Serializable, HasPerspective {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "rule_id")
    private Integer id;

    @NotNull
    @NotBlank
    @Length(max = 255)
    @Column(unique = true)
    @Unique
    private String name;

    @Column
    private String description;

    @Column
    private String expression;

    @Length(max = 255)
    @Column
    private String provider;

    @Column
    private boolean active;

    /**
     * Stored by ordinal, so AllRules.severityGreaterThan (a ge restriction) follows the declaration
     * order INFO < WARN < ERROR < FATAL.
     */
    @NotNull
    @Enumerated(EnumType.ORDINAL)
    @Column
    private SeverityLevel severity = SeverityLevel.INFO;

    /**
     * Owning side of Perspective.rules.
     */
    @ManyToOne
    @JoinColumn(name = "perspective_id")
    private Perspective perspective;

    public Rule() {
    }

    public Rule(Integer id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExpression() {
        return expression;
    }

    public String getProvider() {
        return provider;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public Perspective getPerspective() {
        return perspective;
    }

    public void setPerspective(Perspective perspective) {
        this.perspective = perspective;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rule))
            return false;
        Rule that = (Rule) o;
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
