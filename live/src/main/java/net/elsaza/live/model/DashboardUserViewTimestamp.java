/*
 * Entity recording one timestamp per user and dashboard in dashboard_user_view_timestamp, linked
 * through the user_id and dashboard_id columns. As with the per-user counts, the currentUser
 * filter, when enabled, restricts loaded rows to the current user, and Dashboard exposes these
 * rows through its userViewTimestamp set.
 */
package net.elsaza.live.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.Filters;

@Entity
@Filters({@Filter(name = "currentUser", condition = "user_id = :current_user_id")})
@Table(name = "dashboard_user_view_timestamp")
public class DashboardUserViewTimestamp {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "dashboard_user_view_timestamp_id")
    private Integer id;

    @OneToOne
    @JoinColumn(name = "user_id")
    private User user;

    @OneToOne
    @JoinColumn(name = "dashboard_id")
    private Dashboard dashboard;

    @Column(name = "timestamp")
    private Long timestamp;

    public DashboardUserViewTimestamp() {
    }

    // The timestamp stays null until setTimestamp is called.
    public DashboardUserViewTimestamp(User user, Dashboard dashboard) {
        this.user = user;
        this.dashboard = dashboard;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public User getUser() {
        return this.user;
    }
}
