/*
 * Entity holding a dashboard's total view count across all users. It owns the one-to-one link
 * through its dashboard_id column, which Dashboard.viewCount maps back to.
 */
package net.elsaza.live.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "dashboard_view_count")
public class DashboardViewCount implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "dashboard_view_count_id")
    private Integer id;

    @OneToOne
    @JoinColumn(name = "dashboard_id")
    private Dashboard dashboard;

    @Column(name = "total_views")
    private Long totalViews;

    public DashboardViewCount() {
    }

    public DashboardViewCount(Dashboard dashboard) {
        this.dashboard = dashboard;
        // A new counter starts at zero views.
        this.totalViews = 0L;
    }

    /**
     * Unboxes the stored Long into a primitive.
     */
    public long getTotalViews() {
        return this.totalViews;
    }

    public void setTotalViews(long totalViews) {
        this.totalViews = totalViews;
    }
}
