/*
 * Persists a running event count per rule in rule_event_count, linked one-to-one through rule_id.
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

@Entity
@Table(name = "rule_event_count")
public class RuleEventCount {

    private static final long serialVersionUID = 1l;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "rule_event_count_id")
    private Integer id;

    @OneToOne
    @JoinColumn(name = "rule_id")
    private Rule rule;

    @Column(name = "event_count")
    private Long eventCount;

    /**
     * Both constructors start the count at 0, so a new row is stored as 0 rather than null; when
     * loading, the stored value replaces it.
     */
    public RuleEventCount() {
        this.eventCount = Long.valueOf(0l);
    }

    /**
     * The rule has no setter, so this constructor is the only place it is set.
     */
    public RuleEventCount(Rule rule) {
        this.rule = rule;
        this.eventCount = Long.valueOf(0l);
    }

    public Rule getRule() {
        return rule;
    }

    public Long getEventCount() {
        return eventCount;
    }

    public void setEventCount(Long eventCount) {
        this.eventCount = eventCount;
    }
}
