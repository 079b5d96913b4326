/*
 * Mutable state of one room: name, type, author, creation time, members with their admin flags,
 * and optional feed items. ChatManager stores it per room id in settings and edits deep copies of
 * it. Membership is keyed by user id: every member method scans the users set comparing ids, and
 * addUser refuses a second entry for an id already present.
 */
package net.elsaza.live.plugins.messenger.chat;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.plugins.feed.api.FeedDef;

public class RoomState {
    private String name;

    // Room type, e.g. Global or Deleted
    private String type;

    private Integer authorId;

    private Long createdAt;

    // Set of userId and isAdmin property
    private Set<UserState> users = new LinkedHashSet<>();

    private Set<RoomFeedItem> feedItems;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean addUser(Integer userId) {
        // userId must be non-null because equals is called on it; returns false and changes
        // nothing when the id is already a member.
        if (users.stream().noneMatch(user -> userId.equals(user.getId()))){
            return users.add(new UserState(userId));
        }
        return false;
    }

    public boolean removeUser(Integer userId) {
        // Matches are collected into a list first, so the set is not modified while its own stream
        // runs; returns false when the id was not a member.
        return users.removeAll(users.stream()
                .filter(user -> userId.equals(user.getId()))
                .collect(Collectors.toList()));
    }

    public boolean makeAdmin(Integer userId, boolean opt) {
        // Returns false for non-members; only the first entry with the id is changed, which is the
        // only one when members were added through addUser.
        if (users.stream().anyMatch(user -> userId.equals(user.getId()))) {
            for (UserState user : users) {
                if (userId.equals(user.getId())) {
                    user.setAdmin(opt);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isUser(Integer userId) {
        return users.stream().anyMatch(user -> userId.equals(user.getId()));
    }

    public boolean isAdmin(Integer userId) {
        return users.stream().anyMatch(user -> userId.equals(user.getId()) && user.isAdmin());
    }

    public boolean isUniqueAdmin(Integer userId) {
        List<UserState> admins = users.stream().filter(UserState::isAdmin).collect(Collectors.toList());
        // True only when exactly one admin exists and it is this user: admins {3} with user 3
        // gives true, admins {3, 5} gives false.
        return admins.size() == 1 && admins.stream().anyMatch(user -> userId.equals(user.getId()));
    }

    public boolean hasAdmin() {
        return users.stream().anyMatch(UserState::isAdmin);
    }

    public Set<UserState> getUsers() {
        // Returns the live set, so changes made through it alter this state.
        return users;
    }

    public Set<RoomFeedItem> getFeedItems() {
        // May be null; deepClone keeps null as null.
        return this.feedItems;
    }

    public RoomState deepClone() {
        RoomState state = new RoomState();
        state.name = this.name;
        state.type = this.type;
        state.authorId = this.authorId;
        state.createdAt = this.createdAt;
        // Users are cloned one by one, so admin changes on the copy do not reach the original.
        state.users = this.users.stream().map(UserState::deepClone).collect(Collectors.toCollection(LinkedHashSet::new));
        // The feed item set is copied, but its RoomFeedItem objects are shared with the original.
        state.feedItems = this.feedItems != null ? new LinkedHashSet<>(this.feedItems) : null;
        return state;
    }

    public static class RoomFeedItem {
        private String plugin;
        private String type;
        private String timestamp;
        private String filter;

        public RoomFeedItem() {
        }

        public String getPlugin() {
            return plugin;
        }

        public void setPlugin(String plugin) {
            this.plugin = plugin;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        /**
         * Copies type, timestamp and filter; the plugin field is not carried into
         * FeedDef.FeedItem.
         */
        public FeedDef.FeedItem toFeedItem() {
            FeedDef.FeedItem feedItem = new FeedDef.FeedItem();
            feedItem.setType(getType());
            feedItem.setTimestamp(getTimestamp());
            feedItem.setFilter(getFilter());
            return feedItem;
        }

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
