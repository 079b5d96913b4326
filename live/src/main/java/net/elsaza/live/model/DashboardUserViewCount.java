/*
 * Entity holding one user's total view count for one dashboard in dashboard_user_view_count,
 * linked to both through the user_id and dashboard_id columns. The class-level currentUser filter,
 * when enabled, limits queries to the current user's rows, and Dashboard reads these rows through
 * its filtered userViewCount set.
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
@Table(name = "dashboard_user_view_count")
@Filters({@Filter(name = "currentUser", condition = "user_id = :current_user_id")})
public class DashboardUserViewCount {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "dashboard_user_view_count_id")
    private Integer id;

    @OneToOne
    @JoinColumn(name = "user_id")
    private User user;

    @OneToOne
    @JoinColumn(name = "dashboard_id")
    private Dashboard dashboard;

    @Column(name = "total_views")
    private Long totalViews;

    public DashboardUserViewCount() {
    }

    public DashboardUserViewCount(User user, Dashboard dashboard) {
        this.dashboard = dashboard;
        this.user = user;
        // New counters start at zero views.
        this.totalViews = 0L;
    }

    // Returns the stored Long unboxed to a primitive.
    public long getTotalViews() {
        return this.totalViews;
    }

    public void setTotalViews(Long totalViews) {
        this.totalViews = totalViews;
    }

    public User getUser() {
        return this.user;
    }
}
