/*
 * JPA entity for a dashboard: a unique title, a required perspective, an owned ordered set of
 * widgets, configuration strings, a share token, creation and modification info, and view
 * statistics. The widget set is changed in place through addWidget, removeWidget and
 * replaceWidgets, so Hibernate keeps tracking the same collection. Per-user view rows are read
 * through the currentUser filter, and equality rests on the database-generated id alone.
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
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import net.elsaza.live.util.Entities;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Filter;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;

@Entity
@Table
public class Dashboard implements Serializable, HasPerspective, HasUpdateInfo, HasModelVersion, HasVisibilityStatus {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database identity column on insert, so it is null until the dashboard is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "dashboard_id")
    private Integer id;

    /**
     * Bean validation caps the title at 255 characters, and the column is unique across all
     * dashboards.
     */
    @NotNull
    @Length(max = 255)
    @Column(unique = true)
    private String title;

    @ManyToOne
    @JoinColumn(name = "perspective_id")
    @NotNull
    private Perspective perspective;

    /**
     * Widgets are linked through the dashboard_widget join table; cascade ALL with orphan removal
     * means a widget dropped from this set is deleted at flush, and the LinkedHashSet keeps
     * widgets in the order they were added. The set is loaded by separate selects, batched for up
     * to ten dashboards at a time.
     */
    @OneToMany(targetEntity = Widget.class, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinTable(name = "dashboard_widget", joinColumns = {@JoinColumn(name = "dashboard_id")}, inverseJoinColumns = {@JoinColumn(name = "widget_id")})
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 10)
    private final Set<Widget> widgets = new LinkedHashSet<>();

    /**
     * When the session enables the currentUser filter, only the current user's rows are loaded;
     * otherwise every user's rows appear.
     */
    @OneToMany(mappedBy = "dashboard")
    @Filter(name = "currentUser", condition = "user_id = :current_user_id")
    private final Set<DashboardUserViewCount> userViewCount = new HashSet<>();

    @OneToMany(mappedBy = "dashboard")
    @Filter(name = "currentUser", condition = "user_id = :current_user_id")
    private final Set<DashboardUserViewTimestamp> userViewTimestamp = new HashSet<>();

    @Column(name = "span")
    private String span;

    @Column(name = "widgets_request_config")
    private String widgetsRequests;

    @Column(name = "json_config")
    private String jsonConfig;

    @Column(name = "layout_json_config")
    @Deprecated
    private String layoutConfig;

    @Column
    private String token;

    /**
     * A referenced user that no longer exists loads as null instead of failing.
     */
    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "author_user_id")
    protected User author;

    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "last_modification_author_user_id")
    protected User lastModificationAuthor;

    /**
     * Stored as the enum constant's name.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    protected VisibilityStatus visibility;

    @Column(name = "model_version")
    private String modelVersion;

    @Column(name = "date_created")
    private Long dateCreated;

    @Column(name = "date_modified")
    private Long dateModified;

    /**
     * Inverse side; DashboardViewCount holds the dashboard_id column.
     */
    @OneToOne(mappedBy = "dashboard")
    private DashboardViewCount viewCount;

    public Dashboard() { }

    /**
     * Builds a dashboard that carries only an id and no other state.
     */
    public Dashboard(int id) {
        this.setId(id);
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Perspective getPerspective() {
        return this.perspective;
    }

    public void setPerspective(Perspective perspective) {
        this.perspective = perspective;
    }

    public Set<Widget> getWidgets() {
        return widgets;
    }

    public void addWidget(Widget widget) {
        widgets.add(widget);
    }

    public void removeWidget(Widget widget) {
        widgets.remove(widget);
    }

    public String getSpan() {
        return this.span;
    }

    public void setSpan(String span) {
        this.span = span;
    }

    public String getWidgetsRequests() {
        return this.widgetsRequests;
    }

    public void setWidgetsRequests(String widgetsRequests) {
        this.widgetsRequests = widgetsRequests;
    }

    public String getJsonConfig() {
        return jsonConfig;
    }

    public void setJsonConfig(String jsonConfig) {
        this.jsonConfig = jsonConfig;
    }

    @Deprecated
    public String getLayoutConfig() {return this.layoutConfig;}

    @Deprecated
    public void setLayoutConfig(String layoutConfig) {this.layoutConfig = layoutConfig;}

    public void replaceWidgets(Set<Widget> widgets) {
        // The differences are copied into lists first because Sets.difference returns a live view,
        // and changing this.widgets while reading that view would break. For current {A, B} and
        // new {B, C}: toRemove is [A] and toAdd is [C]; B is left untouched, and A is deleted as
        // an orphan at flush.
        ArrayList<Widget> toRemove = Lists.newArrayList(Sets.difference(this.widgets, widgets));
        ArrayList<Widget> toAdd = Lists.newArrayList(Sets.difference(widgets, this.widgets));
        this.widgets.removeAll(toRemove);
        this.widgets.addAll(toAdd);
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public User getLastModificationAuthor() {
        return lastModificationAuthor;
    }

    public void setLastModificationAuthor(User author) {
        this.lastModificationAuthor = author;
    }

    public VisibilityStatus getVisibility() {
        return visibility;
    }

    public void setVisibility(VisibilityStatus visibility) {
        this.visibility = visibility;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void createToken() {
        if(this.token == null)
            this.token = UUID.randomUUID().toString().replaceAll("-", "");
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getDateModified() {
        return dateModified;
    }

    @Override
    public void setDateModified(Long dateModified) {
        this.dateModified = dateModified;
    }

    public DashboardViewCount getViewCount() {
        return viewCount;
    }

    public Set<DashboardUserViewCount> getUserViewCount() {
        return userViewCount;
    }

    public Set<DashboardUserViewTimestamp> getUserViewTimestamp() {
        return userViewTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof admits subclasses; only the ids are compared, through Entities.idEquals, and
        // the title and other fields are ignored.
        if (!(o instanceof Dashboard))
            return false;
        Dashboard that = (Dashboard) o;
        return Entities.idEquals(this.id, that.id);
    }

    @Override
    public int hashCode() {
        // Uses only the id, like equals; the value changes when the id is first assigned on save,
        // so an unsaved dashboard hashes differently before and after saving.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return Entities.description(getClass(), id, "title", title);
    }
}
