/*
 * Persists one timestamp per rule in rule_event_timestamp, linked one-to-one through rule_id.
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
@Table(name = "rule_event_timestamp")
public class RuleEventTimestamp {

    private static final long serialVersionUID = 1l;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "rule_event_timestamp_id")
    private Integer id;

    @OneToOne
    @JoinColumn(name = "rule_id")
    private Rule rule;

    /**
     * Unlike the event count, this starts as null and stays null until setTimestamp is called.
     */
    @Column(name = "timestamp")
    private Long timestamp;

    public RuleEventTimestamp() {
    }

    /**
     * The rule has no setter, so this constructor is the only place it is set.
     */
    public RuleEventTimestamp(Rule rule) {
        this.rule = rule;
    }

    public Rule getRule() {
        return rule;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long value) {
        this.timestamp = value;
    }
}
