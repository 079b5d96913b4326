/*
 * Mutable bean for one annotation whose identity is fixed at construction by uid; every other
 * field is set through accessors. The constructors chain down to the four-argument one. It stores
 * the uid, sets createdAt and timestamp to the same value, and starts edited and searchable as
 * false. Equality and hash code depend only on uid, so two objects with different fields but equal
 * uids are equal. updateAt copies a chosen subset of fields onto another instance.
 */
package net.elsaza.live.plugins.annotations.api;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class AnnotationData {
    /**
     * Final, and the only input to equals and hashCode; a null uid is accepted, and two null uids
     * compare equal through Objects.equals.
     */
    private final String uid;
    private String __src;
    private String __color;
    /**
     * Boxed so it can be null, which is what every constructor except the four-argument one leaves
     * it as.
     */
    private Boolean __skiprealtime;
    private long timestamp;
    private long begin;
    /**
     * Boxed so that having no end can be null, unlike begin, which defaults to 0.
     */
    private Long end;
    private Integer dashboardId;
    private Integer widgetId;
    private Integer authorId;
    private String message;
    private long createdAt;
    private Room room;
    private String username;
    private String dashboard;
    private String dashboardSpan;
    private Map<String, List<String>> dashboardFilters;
    private String author;
    private String widget;
    private Boolean edited;
    private Boolean searchable;
    private Object extra;

    public AnnotationData() {
        // A random UUID with its hyphens removed gives a 32-character hexadecimal uid.
        this(UUID.randomUUID().toString().replace("-", ""));
    }

    public AnnotationData(String uid) {
        // The current wall-clock time in milliseconds becomes both the creation time and the
        // timestamp.
        this(uid, System.currentTimeMillis());
    }

    public AnnotationData(String uid, long timestamp) {
        this(uid, timestamp, null);
    }

    public AnnotationData(String uid, long timestamp, Boolean skipRealTime) {
        this.uid = uid;
        // createdAt and timestamp start equal, and setTimestamp later changes only timestamp.
        this.createdAt = timestamp;
        this.timestamp = timestamp;
        this.__skiprealtime = skipRealTime;
        // Set explicitly so these getters return false rather than null on a fresh object.
        this.edited = false;
        this.searchable = false;
    }


    public String getUid() {
        return uid;
    }

    public String getSource() {
        return __src;
    }

    public void setSource(String __src) {
        this.__src = __src;
    }

    public String getColor() {
        return __color;
    }

    public void setColor(String __color) {
        this.__color = __color;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Boolean getSkipRealTime() {
        return __skiprealtime;
    }

    public void setSkipRealTime(Boolean skipRealTime) {
        this.__skiprealtime = skipRealTime;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public Long getEnd() {
        return end;
    }

    @Deprecated
    public void setEnd(long end) {
        this.end = end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(Integer dashboardId) {
        this.dashboardId = dashboardId;
    }

    public Integer getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(Integer widgetId) {
        this.widgetId = widgetId;
    }

    public Integer getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public Map<String, List<String>> getDashboardFilters() {
        return dashboardFilters;
    }

    public void setDashboardFilters(Map<String, List<String>> dashboardFilters) {
        this.dashboardFilters = dashboardFilters;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getDashboard() {
        return dashboard;
    }

    public void setDashboard(String dashboard) {
        this.dashboard = dashboard;
    }

    public String getDashboardSpan() {
        return dashboardSpan;
    }

    public void setDashboardSpan(String dashboardSpan) {
        this.dashboardSpan = dashboardSpan;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getWidget() {
        return widget;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Boolean getEdited() {
        return edited;
    }

    public void setEdited(Boolean edited) {
        this.edited = edited;
    }

    /**
     * Copies color, source, begin, end, message, extra and room from this object onto existent.
     * The argument is the one modified. Its uid, timestamps, ids, author, dashboard fields, flags
     * and username stay as they were.
     */
    public void updateAt(AnnotationData existent) {
        existent.__color = __color;
        existent.__src = __src;
        existent.begin = begin;
        existent.end = end;
        existent.message = message;
        existent.extra = extra;
        existent.room = room;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain AnnotationData with the same uid.
        if (o == null || getClass() != o.getClass()) return false;
        AnnotationData that = (AnnotationData) o;
        return Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }

    public Boolean getSearchable() {
        return searchable;
    }

    public void setSearchable(Boolean searchable) {
        this.searchable = searchable;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room)
    {
        this.room = room;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public static class Room
    {
        private final String id;

        public Room(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }
}
