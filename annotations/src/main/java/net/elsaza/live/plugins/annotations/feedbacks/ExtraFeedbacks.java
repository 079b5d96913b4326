/*
 * Records each user's latest approval or disapproval together with a reason. The two maps are
 * keyed by user id and keep insertion order.
 */
package net.elsaza.live.plugins.annotations.feedbacks;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExtraFeedbacks {
    private Map<Integer, FeedbackReason> approved = new LinkedHashMap<>();
    private Map<Integer, FeedbackReason> unapproved = new LinkedHashMap<>();

    /**
     * Moves the user from the opposite map before storing, so after any call the user is in
     * exactly one map. A repeated vote replaces the reason. A null vote throws when it is unboxed.
     */
    public void computeVote(Boolean vote, Integer userId, FeedbackReason reason) {
        if (vote) {
            boolean userUnapproved = unapproved.containsKey(userId);

            if (userUnapproved) {
                unapproved.remove(userId);
            }

            approved.put(userId, reason);
        } else {
            boolean userApproved = approved.containsKey(userId);

            if (userApproved) {
                approved.remove(userId);
            }

            unapproved.put(userId, reason);
        }
    }

    public Map<Integer, FeedbackReason> getApproved() {
        return approved;
    }

    public Map<Integer, FeedbackReason> getUnapproved() {
        return unapproved;
    }

    public void setApproved(Map<Integer, FeedbackReason> approved) {
        this.approved = approved;
    }

    public void setUnapproved(Map<Integer, FeedbackReason> unapproved) {
        this.unapproved = unapproved;
    }

}
