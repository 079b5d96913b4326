/*
 * Exposes the messenger as JSON REST endpoints for rooms, membership, admins, per-user mute,
 * favorite and leave, messages, feeds, unread counts and search. Each call first passes the
 * platform's @NeedsAuthority check. Most room-scoped calls then ask MessengerServiceImpl whether
 * the caller may act on that room and answer 401 Unauthorized when not. Message, feed, unread and
 * last-read calls use hasPermission, while room and member changes require isRoomAdmin. Search
 * calls go straight to SearchService, and room and membership changes are marked @Transactional.
 */
package net.elsaza.live.plugins.messenger.api;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.UseProxy;
import net.elsaza.live.plugins.messenger.MessengerPermission;
import net.elsaza.live.plugins.messenger.data.RoomData;
import net.elsaza.live.plugins.messenger.data.UserData;
import net.elsaza.live.plugins.messenger.data.UserMessage;
import net.elsaza.live.plugins.messenger.data.UserRoomData;
import net.elsaza.live.plugins.messenger.search.SearchService;
import net.elsaza.live.util.WebUtils;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes("application/json")
@Produces("application/json")
public class MessengerResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessengerResource.class);

    private final MessengerServiceImpl messengerService;
    private final SearchService searchService;

    /**
     * Leaves both services null; only the two-argument constructor, used when the plugin starts,
     * gives a resource whose endpoints can reach a service.
     */
    public MessengerResource() {
        this(null, null);
    }

    public MessengerResource(MessengerServiceImpl messengerService, SearchService searchService) {
        this.messengerService = messengerService;
        this.searchService = searchService;
    }

    @POST
    @Path("room/{roomId}/message")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public UserMessage say(@PathParam("roomId") String roomId, UserMessage message) throws Exception {
        // The 401 is thrown before any service call, so nothing is sent when the caller lacks
        // access to the room.
        if (!messengerService.hasPermission(roomId)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        // Only the message text from the posted body is used; any other UserMessage fields in the
        // request are not passed on.
        return messengerService.sendMessage(roomId, message.getMessage());
    }

    @POST
    @Path("room/{roomId}/message/{id}")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public UserMessage updateMessage(@PathParam("roomId") String roomId, @PathParam("id") String messageId, UserMessage message) throws Exception {
        // The room check uses the path roomId, while the update below receives the posted
        // UserMessage as a whole.
        if (!messengerService.hasPermission(roomId)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        return messengerService.updateMessage(message);
    }

    @DELETE
    @Path("room/{roomId}/message/{id}")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public UserMessage deleteMessageById(@PathParam("roomId") String roomId, @PathParam("id") String messageId) throws Exception {
        if (!messengerService.hasPermission(roomId)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        return messengerService.deleteMessage(roomId, messageId);
    }

    @POST
    @Transactional
    @Path("room")
    @NeedsAuthority(MessengerPermission.CREATE_ROOMS)
    public RoomData createRoom(RoomData room) throws Exception {
        // A null or empty name is rejected with the code ROOM_NAME_REQUIRED, but a name of only
        // spaces passes; only the name field of the posted room is used.
        if (Strings.isNullOrEmpty(room.getName())) {
            throw new Exception("ROOM_NAME_REQUIRED");
        }

        return messengerService.createRoom(room.getName());
    }

    @DELETE
    @Transactional
    @Path("room/{id}")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void deleteRoom(@PathParam("id") String id) throws Exception {
        // Changes to the room itself need the caller to be a room admin, a stricter test than the
        // hasPermission check on message and feed calls.
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        messengerService.deleteRoom(id);
    }

    @POST
    @Transactional
    @Path("room/{id}/name")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public RoomData renameRoom(@PathParam("id") String id, String newName) throws Exception {
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        return messengerService.renameRoom(id, newName);
    }

    @POST
    @Transactional
    @Path("room/{id}/archive")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void archiveRoom(@PathParam("id") String id) throws Exception {
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        messengerService.archiveRoom(id);
    }

    @DELETE
    @Transactional
    @Path("room/{id}/archive")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void restoreRoom(@PathParam("id") String id) throws Exception {
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        messengerService.restoreRoom(id);
    }

    @POST
    @Transactional
    @Path("room/{id}/leave")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void leaveRoom(@PathParam("id") String id) throws Exception {
        // There is no room check here; the call is handed straight to the service with the room
        // id.
        messengerService.leaveRoom(id);
    }

    @POST
    @Transactional
    @Path("room/{id}/mute")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void muteRoom(@PathParam("id") String id) throws Exception {
        // Mute and favorite each use one path: POST sets the flag true and DELETE on the same path
        // sets it false, with no room check first.
        messengerService.setRoomIsMuted(id, true);
    }

    @DELETE
    @Transactional
    @Path("room/{id}/mute")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void unMuteRoom(@PathParam("id") String id) throws Exception {
        messengerService.setRoomIsMuted(id, false);
    }

    @POST
    @Transactional
    @Path("room/{id}/favorite")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void favoriteRoom(@PathParam("id") String id) throws Exception {
        messengerService.setRoomIsFavorite(id, true);
    }

    @DELETE
    @Transactional
    @Path("room/{id}/favorite")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void unFavoriteRoom(@PathParam("id") String id) throws Exception {
        messengerService.setRoomIsFavorite(id, false);
    }

    @POST
    @Transactional
    @Path("room/{id}/user/{userId}")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void addUser(@PathParam("id") String id, @PathParam("userId") Integer userId) throws Exception {
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        messengerService.addUser(id, userId);
    }

    @DELETE
    @Path("room/{id}/user/{userId}")
    @Transactional
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void removeUser(@PathParam("id") String id, @PathParam("userId") Integer userId) throws Exception {
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        messengerService.removeUser(id, userId);
    }

    @POST
    @Transactional
    @Path("room/{id}/users")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void updateUsersAdmins(@PathParam("id") String id, UsersUpdatePackage updatePackage) throws Exception {
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        // Missing lists in the body arrive as empty lists, so a package with only usersToRemove
        // removes users and adds or updates none.
        messengerService.updateRoomUsers(id, updatePackage.usersToAddOrUpdate(), updatePackage.usersToRemove());
    }

    @POST
    @Transactional
    @Path("room/{id}/admin/{userId}")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void makeRoomAdmin(@PathParam("id") String id, @PathParam("userId") Integer userId) throws Exception {
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        messengerService.makeRoomAdmin(id, userId);
    }

    @DELETE
    @Path("room/{id}/admin/{userId}")
    @Transactional
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void removeRoomAdmin(@PathParam("id") String id, @PathParam("userId") Integer userId) throws Exception {
        if (!messengerService.isRoomAdmin(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        messengerService.removeRoomAdmin(id, userId);
    }

    @GET
    @Transactional
    @Path("rooms")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public List<UserRoomData> listRooms() {
        return messengerService.listRooms();
    }

    @GET
    @Transactional(readOnly = true)
    @Path("users/online")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public List<UserData> onlineUsers() {
        return messengerService.onlineUsers();
    }

    @POST
    @Path("room/{id}/feed")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public List<QueryResponse> feed(@PathParam("id") String id, @Context HttpServletRequest context) throws Exception {
        if (!messengerService.hasPermission(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        // The host string built from the request by WebUtils.makeHost is passed to the service
        // along with the room id.
        return messengerService.feed(id, WebUtils.makeHost(context));
    }

    @POST
    @Path("feed")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public List<QueryResponse> feed(@Context HttpServletRequest context) throws Exception {
        // Covers all of the caller's rooms at once, so there is no single room to check.
        return messengerService.feed(WebUtils.makeHost(context));
    }

    @GET
    @Path("room/{id}/feed/sync")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public List<Map<String, Object>> scrollSync(@PathParam("id") String id, @QueryParam("count") int count, @QueryParam("cursor") Long cursor, @Context HttpServletRequest context) throws Exception {
        if (!messengerService.hasPermission(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        return messengerService.scrollSync(id, count, cursor, WebUtils.makeHost(context));
    }

    @GET
    @Path("room/{id}/feed/unread")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public Integer countUnread(@PathParam("id") String id, @QueryParam("limit") int limit, @Context HttpServletRequest context) throws Exception {
        if (!messengerService.hasPermission(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        return messengerService.countUnread(id, limit, WebUtils.makeHost(context));
    }

    @GET
    @Path("rooms/unread")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public List<Map<String, Object>> countUnreadByRoom(@QueryParam("limit") int limit, @Context HttpServletRequest context) throws Exception {
        // Counts unread messages across the caller's rooms, up to limit, without a per-room check.
        return messengerService.countUnreadByRoom(limit, WebUtils.makeHost(context));
    }

    @GET
    @Path("feed/unread")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public Integer countUnread(@QueryParam("limit") int limit, @Context HttpServletRequest context) throws Exception {
        return messengerService.countUnread(limit, WebUtils.makeHost(context));
    }

    @POST
    @Path("room/{id}/feed/lastRead")
    @NeedsAuthority({MessengerPermission.USE_MESSENGER, MessengerPermission.CREATE_ROOMS})
    public void setLastRead(@PathParam("id") String id, UserRoomData.LastReadData data) throws Exception {
        if (!messengerService.hasPermission(id)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        // The last-read data is passed through unchanged once the room check passes.
        messengerService.setLastRead(id, data);
    }

    @GET
    @Path("search/count")
    @NeedsAuthority(MessengerPermission.USE_MESSENGER)
    public Integer searchCount(@QueryParam("query") String query) throws Exception {
        return searchService.searchCount(query);
    }

    @GET
    @Path("search")
    @NeedsAuthority(MessengerPermission.USE_MESSENGER)
    public Collection<Map<String, Object>> search(@QueryParam("query") String query,
                                                  @QueryParam("count") int count,
                                                  @QueryParam("lowerCursor") Long lowerCursor,
                                                  @QueryParam("upperCursor") Long upperCursor) throws Exception {
        // lowerCursor and upperCursor may be null when omitted; count is 0 when omitted.
        return searchService.search(query, count, lowerCursor, upperCursor);
    }

    @GET
    @Path("search/searchableFields")
    @NeedsAuthority(MessengerPermission.USE_MESSENGER)
    public Set<String> searchableFields() {
        return searchService.searchableFields();
    }

    @POST
    @Path("search/restart")
    @NeedsAuthority("ADMIN")
    public void restartIndexing() throws Exception {
        searchService.restartIndexing();
    }

    /**
     * JSON body for updateUsersAdmins. Its accessors are not bean getters and never return null,
     * since a missing list becomes empty.
     */
    public static class UsersUpdatePackage {
        private List<UserData> usersToAddOrUpdate;

        /**
         * Held as Number because JSON numbers may bind as Integer, Long or Double.
         */
        private List<Number> usersToRemove;

        @NotNull
        public List<UserData> usersToAddOrUpdate() {
            return usersToAddOrUpdate != null ? usersToAddOrUpdate : Collections.emptyList();
        }

        @NotNull
        public List<Integer> usersToRemove() {
            return integerList(usersToRemove);
        }

        @NotNull
        private static List<Integer> integerList(List<Number> numberList) {
            // Each Number is narrowed with intValue, so 7.9 becomes 7 and a Long above the int
            // range wraps around; a null list gives an empty list.
            return numberList != null ? numberList.stream().map(Number::intValue).collect(Collectors.toList()) : Collections.emptyList();
        }
    }
}
