/*
 * Pairs a reason with free text for one vote kept in ExtraFeedbacks.
 */
package net.elsaza.live.plugins.annotations.feedbacks;

public class FeedbackReason {
    private String reason;
    private String freetext;

    public FeedbackReason(String reason, String freetext) {
        this.reason = reason;
        this.freetext = freetext;
    }
}
