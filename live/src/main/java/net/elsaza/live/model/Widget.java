package net.elsaza.live.model;

import com.google.common.base.Objects;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import net.elsaza.live.util.Entities;

import org.hibernate.validator.constraints.Length;

/**
 * All widget kinds share the widget table; the discriminator column tells which class a row loads
 * as (DashboardWidget for "dashboard"). The dashboard association lives in DashboardWidget, and
 * queries on Widget may still filter on "dashboard" through it.
 */
@Entity
@Table
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("widget")
public class Widget implements Serializable, HasModelVersion {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "widget_id")
    private Integer id;

    @Length(max = 255)
    @Column
    private String title;

    @Column
    private String description;

    @Length(max = 255)
    @Column
    private String type;

    @Column(name = "json_config")
    private String jsonConfig;

    /**
     * Id of the widget's datasource. The Datasource entity is not part of this build, so only its
     * id is kept.
     */
    @Column(name = "datasource_id")
    private Integer datasource;

    @Column(name = "model_version")
    private String modelVersion;

    public Widget() {
    }

    public Widget(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJsonConfig() {
        return jsonConfig;
    }

    public void setJsonConfig(String jsonConfig) {
        this.jsonConfig = jsonConfig;
    }

    public Integer getDatasource() {
        return datasource;
    }

    public void setDatasource(Integer datasource) {
        this.datasource = datasource;
    }

    @Override
    public String getModelVersion() {
        return modelVersion;
    }

    @Override
    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    /**
     * Null for widgets that belong to no dashboard; DashboardWidget overrides it.
     */
    public Dashboard getDashboard() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Widget))
            return false;
        Widget that = (Widget) o;
        return Entities.idEquals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return Entities.description(getClass(), id, "title", title);
    }
}
