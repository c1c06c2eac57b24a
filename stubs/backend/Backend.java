/*
 * Each call goes through the same path: call returns null for a name outside ENDPOINTS, and answer
 * handles signUp, loginBasic, forgotPassword and getThumbnailForUrl before any token check. Every
 * other call must then match the user's current or earlier token, read from the X-Gobi headers for
 * sendViewedData and from request fields otherwise. Calls that need no existing story are answered
 * next, and the rest go to storyCall, whose later cases also pass manager. A failed check throws
 * Refused, which call turns into a result map, so no refusal changes state after its check. The
 * users, stories, invites and files maps and mediaCount live for the whole instance, so a user has
 * to sign up, and a story has to be created, before calls about them succeed.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backend, which can't be had here: the state and the endpoints behind
 * BackendServer. Everything it answers comes from what earlier calls stored: accounts and
 * tokens, stories (owner, admins, members, requesters, codeword, thumbnail, expiry), uploaded
 * media (live, pending or deleted, with views and votes), invite links, challenge counts and
 * feedback. JSON names are the ones the app's api.model classes read. Status "success" means done;
 * any refusal (wrong token, unknown story, no right) answers another status with a message.
 * Its clock runs as many seconds ahead as the system property gobi.backend.ahead says (default 0),
 * so a run can see posts a day old.
 */
final class Backend {

    private static final long DAY = 24 * 60 * 60;
    private static final int PAGE = 20;
    /** Sticker catalogue: name, category[, challenge channel, count needed, requirement]. */
    private static final String[][] STICKERS = {
            {"star", "normal"}, {"heart", "normal"}, {"sun", "normal"},
            {"likeDislike", "interactive"}, {"link2", "interactive"}, {"vote", "interactive"}, {"join", "interactive"},
            {"clock", "dynamic"}, {"dateShort", "dynamic"}, {"dateLong", "dynamic"}, {"skam", "dynamic"}, {"skam2", "dynamic"},
            {"streak3", "special", "userStreak", "3", "Open the app three days in a row"},
            {"streak7", "special", "userStreak", "7", "Open the app seven days in a row"},
            {"leet", "special", "sent1337", "1", "Post a sticker at 13:37"}};

    /** Every endpoint answered, by the file name of its path. */
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList((
            "signUp loginBasic forgotPassword getThumbnailForUrl logout validateUser changePassword changeEmail "
            + "registerNotificationToken hasValidNotificationToken getUserFeatures registerChallenge getStickersUpdate "
            + "giveFeedback requestViewOnlyStory createStory getFollowedStoriesUpdate getStoriesToSendTo getOwnedStories "
            + "getAdminStories getAdminMetaUpdate suggestedStoriesExtended searchForStory initiateInviteLink addInviteLink "
            + "getInvitelinkForStory activateInviteLink uploadImageBase64 getUserImages addStory unCreateStory deleteStory "
            + "editNotification getLECountNotiPassStory requestToJoin getMemebersAndRequestersInGroup getAllAdminsForStory "
            + "getImagesForStory rewindStoryWithImagesUpdated setViewed sendViewedData addVoteToVoteSticker "
            + "removeVoteVoteSticker deleteImage updateStoryName setStoryNeverExpires gobiMain acceptPersonToStory "
            + "deleteRequester removeUserFromStory addAdminEndpoint removeAdmin uploadStoryThumbnail removeStoryThumbnail "
            + "removeAllPendingInStory getImagesInStory getImagesPendingAproval approvePendingImagesBatch").split(" ")));

    static final class Blob {
        final byte[] bytes;
        final String type;

        Blob(byte[] bytes, String name) {
            this.bytes = bytes;
            this.type = name.endsWith(".zip") ? "application/zip" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        }
    }

    static final class User {
        String name, password, email, device, token, pushToken;
        final Map<String, Integer> challenges = new HashMap<>();
        final Set<String> stickersSeen = new HashSet<>();
        /** Tokens from before a password change: good, like the new one, until logout. */
        final Set<String> earlierTokens = new HashSet<>();
    }

    static final class Story {
        String name, display, owner, codeword, thumbnail, longitude, latitude;
        /** The story's key, shared from the story's popup ("projector" in the followed list). */
        final String projector = newId().substring(0, 8);
        boolean neverExpires;
        int lastPosition;
        final Set<String> admins = new LinkedHashSet<>(), members = new LinkedHashSet<>(), requesters = new LinkedHashSet<>();
        final Map<String, Integer> notification = new HashMap<>(), seenPosition = new HashMap<>();
        final List<Media> media = new ArrayList<>();
        final List<JsonElement> viewedData = new ArrayList<>();

        int type() {
            return codeword.isEmpty() ? 0 : 1;
        }

        boolean managedBy(String user) {
            return owner.equals(user) || admins.contains(user);
        }
    }

    static final class Media {
        static final int LIVE = 0, DELETED = 1, PENDING = 2;
        String name, url, previewUrl, user, story;
        float duration;
        long time;
        int position, state;
        boolean ghost;
        JsonArray stickers;
        final Set<String> viewers = new HashSet<>();
        final Map<String, Set<String>> votes = new HashMap<>();
    }

    static final class Invite {
        String id, story, link;
    }

    /** A refusal: answered as its status and message. */
    private static final class Refused extends RuntimeException {
        final String status;

        Refused(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    final Map<String, Blob> files = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Story> stories = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private int mediaCount;

    Backend() {
        for (String[] sticker : STICKERS) {
            files.put("sticker_" + sticker[0] + ".png", new Blob(BackendServer.picture(0xFF000000 | sticker[0].hashCode(), true), ".png"));
        }
    }

    /** Answers one endpoint (the path's file name without .php), or null if there is none. */
    Object call(String endpoint, BackendServer.Request r) {
        if (!ENDPOINTS.contains(endpoint)) {
            return null;
        }
        try {
            return answer(endpoint, r);
        } catch (Refused refused) {
            return result(refused.status, "message", refused.getMessage());
        }
    }

    private Object answer(String endpoint, BackendServer.Request r) {
        switch (endpoint) {
            case "signUp": {
                if (empty(r.get("username")) || empty(r.get("password"))) {
                    throw new Refused("invalid", "username and password are needed");
                }
                if (users.containsKey(r.get("username"))) {
                    throw new Refused("allready exist", "username taken");
                }
                User user = new User();
                user.name = r.get("username");
                user.password = r.get("password");
                user.email = r.get("email");
                user.device = r.get("device");
                user.token = newId();
                users.put(user.name, user);
                return ok("token", user.token, "username", user.name);
            }
            case "loginBasic": {
                User user = users.get(r.get("username"));
                if (user == null) {
                    throw new Refused("not found", "no such user");
                }
                if (!user.password.equals(r.get("password"))) {
                    throw new Refused("invalid response", "wrong password");
                }
                user.device = r.get("device");
                user.token = user.token == null ? newId() : user.token;
                return ok("token", user.token, "username", user.name);
            }
            case "forgotPassword": {
                User user = users.get(r.get("username"));
                if (user == null || user.email == null || !user.email.equalsIgnoreCase(r.get("email"))) {
                    throw new Refused("not found", "no user with that email");
                }
                messages.add(new String[]{endpoint, user.name, user.email, "password reset"});
                return ok("message", "reset mail sent");
            }
            case "getThumbnailForUrl": {
                String host = r.get("url");
                if (empty(host)) {
                    throw new Refused("failed", "no address");
                }
                String name = "preview_" + host.replaceAll("[^A-Za-z0-9.-]", "_") + ".png";
                files.computeIfAbsent(name, n -> new Blob(BackendServer.picture(0xFF000000 | host.hashCode(), false), n));
                return ok("url", r.base + "files/" + name);
            }
            default:
                break;
        }
        boolean headers = "sendViewedData".equals(endpoint);
        String me = headers ? decodeName(r.header("X-Gobi-Username")) : r.get("username");
        User user = me == null ? null : users.get(me);
        String token = headers ? r.header("X-Gobi-Token") : r.get("token");
        if (user == null || user.token == null || !user.token.equals(token) && !user.earlierTokens.contains(token)) {
            throw new Refused("invalid token", "username and token do not match");
        }
        Story story = stories.get(headers ? viewedData(r).get("story").getAsString() : r.get("story"));
        switch (endpoint) {
            case "logout":
                user.token = null;
                user.earlierTokens.clear();
                return ok();
            case "validateUser":
                return ok();
            case "changePassword":
                if (empty(r.get("password"))) {
                    throw new Refused("invalid", "empty password");
                }
                user.password = r.get("password");
                user.earlierTokens.add(user.token);
                user.token = newId();
                return ok("token", user.token);
            case "changeEmail":
                user.email = r.get("email");
                return ok();
            case "registerNotificationToken":
                user.pushToken = r.get("gcmToken");
                return ok();
            case "hasValidNotificationToken":
                if (empty(user.pushToken)) {
                    throw new Refused("invalid", "no push token registered");
                }
                return ok();
            case "getUserFeatures":
                // Moderating a story (owning or admin) is the one feature, grouped by story.
                return ok("features", list(stories.values().stream().filter(s -> s.managedBy(me)),
                        s -> map("feature", "moderator", "featureGroup", s.name)));
            case "registerChallenge": {
                int count = Integer.parseInt(r.get("count"));
                user.challenges.merge(r.get("channel"), count > 0 ? count : 1, count > 0 ? Math::max : Integer::sum);
                return ok();
            }
            case "getStickersUpdate":
                return ok("stickers", stickers(user, r.base));
            case "giveFeedback":
            case "requestViewOnlyStory":
                messages.add(new String[]{endpoint, me, r.get("mail"), r.get("content")});
                return ok();
            case "createStory":
                return createStory(me, r);
            case "getFollowedStoriesUpdate":
                return ok("data", list(stories.values().stream().filter(s -> s.members.contains(me)), s -> status(s, me)));
            case "getStoriesToSendTo":
                return ok("stories", list(stories.values().stream().filter(s -> s.members.contains(me)),
                        s -> map("story", s.name, "story_display_name", s.display, "activated", 1, "private", s.type(), "thumbnail", s.thumbnail)));
            case "getOwnedStories":
                return ok("stories", list(stories.values().stream().filter(s -> s.owner.equals(me)),
                        s -> map("name", s.name, "codeword", s.codeword, "private", s.type(), "followers", s.members.size())));
            case "getAdminStories":
                return ok("data", list(stories.values().stream().filter(s -> s.admins.contains(me)),
                        s -> map("story", s.name, "story_display_name", s.display)));
            case "getAdminMetaUpdate":
                return ok("data", map("stories", list(stories.values().stream().filter(s -> s.managedBy(me)), this::adminMeta)));
            case "suggestedStoriesExtended": {
                double lon = number(r.get("longitude")), lat = number(r.get("latitude"));
                List<Story> found = stories.values().stream().filter(s -> !s.members.contains(me))
                        .sorted(Comparator.<Story>comparingDouble(s -> Math.hypot(number(s.longitude) - lon, number(s.latitude) - lat))
                                .thenComparing(s -> -s.members.size()))
                        .skip((long) PAGE * Integer.parseInt(r.get("page"))).limit(PAGE).collect(Collectors.toList());
                return ok("stories", list(found.stream(), this::searched));
            }
            case "searchForStory": {
                String query = String.valueOf(r.get("story")).toLowerCase(Locale.ROOT);
                return ok("stories", list(stories.values().stream().filter(s -> s.name.toLowerCase(Locale.ROOT).contains(query)
                        || s.display.toLowerCase(Locale.ROOT).contains(query)), this::searched));
            }
            case "initiateInviteLink": {
                member(story, me);
                Invite invite = new Invite();
                invite.id = newId();
                invite.story = story.name;
                invites.put(invite.id, invite);
                return ok("id", invite.id);
            }
            case "addInviteLink": {
                Invite invite = invites.get(r.get("id"));
                if (invite == null || !invite.story.equals(r.get("story"))) {
                    throw new Refused("not found", "no such invite");
                }
                invite.link = r.get("link");
                return ok();
            }
            case "getInvitelinkForStory": {
                member(story, me);
                String url = null;
                for (Invite invite : invites.values()) {
                    url = invite.story.equals(story.name) && invite.link != null ? invite.link : url;
                }
                if (url == null) {
                    throw new Refused("not found", "no stored link");
                }
                return ok("url", url);
            }
            case "activateInviteLink": {
                Invite invite = invites.get(r.get("id"));
                Story invited = invite == null ? null : stories.get(invite.story);
                if (invited == null) {
                    throw new Refused("not found", "no such invite");
                }
                return follow(invited, me);
            }
            case "uploadImageBase64":
                return upload(user, r);
            case "getUserImages": {
                List<Object> uploads = new ArrayList<>();
                for (Story s : stories.values()) {
                    uploads.addAll(list(s.media.stream().filter(m -> m.user.equals(me)), m -> upload(s, m, me)));
                }
                return ok("uploads", uploads);
            }
            default:
                break;
        }
        if (story == null) {
            throw new Refused("not found", "no such story");
        }
        return storyCall(endpoint, r, story, me);
    }

    /** The endpoints about one existing story. */
    private Object storyCall(String endpoint, BackendServer.Request r, Story story, String me) {
        long now = now();
        switch (endpoint) {
            case "addStory":
                if (!story.codeword.isEmpty() && !story.codeword.equals(r.get("codeword")) && !story.members.contains(me)) {
                    throw new Refused(r.get("codeword") == null ? "private" : "wrong codeword", "the codeword does not match");
                }
                return follow(story, me);
            case "unCreateStory":
                if (!story.members.remove(me)) {
                    throw new Refused("not following", "not a follower");
                }
                return ok();
            case "deleteStory":
                owner(story, me);
                stories.remove(story.name);
                return ok();
            case "editNotification":
                member(story, me);
                story.notification.put(me, Integer.parseInt(r.get("option")));
                return ok();
            case "getLECountNotiPassStory":
                return ok("story", story.name, "count", visible(story, now, DAY).size(), "notification", story.notification.getOrDefault(me, 1),
                        "codeword", story.managedBy(me) ? story.codeword : null);
            case "requestToJoin":
                if (story.members.contains(me)) {
                    throw new Refused("followed", "already a member");
                }
                if (!story.requesters.add(me)) {
                    throw new Refused("failed", "alleadyRequested");
                }
                return ok();
            case "getMemebersAndRequestersInGroup":
                member(story, me);
                return ok("data", map("users", list(story.members.stream(), u -> map("user", u)), "admin", story.managedBy(me) ? 1 : 0,
                        "requesters", list(story.requesters.stream().filter(u -> story.managedBy(me)), u -> map("user", u))));
            case "getAllAdminsForStory":
                member(story, me);
                return ok("users", new ArrayList<>(story.admins));
            case "getImagesForStory":
                canView(story, me);
                return ok("data", map("userpos", story.seenPosition.getOrDefault(me, 0),
                        "images", list(visible(story, now, DAY).stream(), m -> image(story, m, me))));
            case "rewindStoryWithImagesUpdated": {
                canView(story, me);
                List<Media> recent = visible(story, now, 4 * DAY);
                if (recent.isEmpty()) {
                    throw new Refused("failed", "no new images");
                }
                return ok("images", list(recent.stream(), m -> image(story, m, me)));
            }
            case "setViewed": {
                Media media = media(story, r.get("image"));
                media.viewers.add(me);
                story.seenPosition.merge(me, media.position, Math::max);
                return ok();
            }
            case "sendViewedData":
                story.viewedData.add(viewedData(r));
                for (JsonElement seen : viewedData(r).getAsJsonArray("interactions")) {
                    JsonElement name = seen.getAsJsonObject().get("media");
                    story.media.stream().filter(m -> name != null && m.name.equals(name.getAsString())).forEach(m -> m.viewers.add(me));
                }
                return ok();
            case "addVoteToVoteSticker":
            case "removeVoteVoteSticker": {
                Set<String> voters = media(story, r.get("image")).votes.computeIfAbsent(r.get("id"), id -> new HashSet<>());
                if (endpoint.startsWith("add") ? voters.add(me) : voters.remove(me)) {
                    return ok();
                }
                throw new Refused("failed", endpoint.startsWith("add") ? "already voted" : "no vote to remove");
            }
            case "deleteImage": {
                Media media = media(story, r.get("image"));
                if (!media.user.equals(me) && !story.managedBy(me)) {
                    throw new Refused("not allowed", "not your post");
                }
                media.state = Media.DELETED;
                return ok();
            }
            default:
                break;
        }
        // The rest change the story and need its owner or an admin.
        manager(story, me);
        switch (endpoint) {
            case "updateStoryName":
                if (empty(r.get("storyDisplayName"))) {
                    throw new Refused("invalid", "empty name");
                }
                story.display = r.get("storyDisplayName");
                return ok();
            case "setStoryNeverExpires":
                // The app sends neverExpires under the field name shouldExpire.
                story.neverExpires = Boolean.parseBoolean(r.get("shouldExpire"));
                return ok();
            case "gobiMain":
                if (!"changeStoryPass".equals(r.get("selection"))) {
                    throw new Refused("failed", "unknown selection");
                }
                story.codeword = r.get("kodeord") == null ? "" : r.get("kodeord");
                return ok();
            case "acceptPersonToStory":
                if (!story.requesters.remove(r.get("user"))) {
                    throw new Refused("not found", "no such request");
                }
                story.members.add(r.get("user"));
                return ok();
            case "deleteRequester":
                if (!story.requesters.remove(r.get("user"))) {
                    throw new Refused("not found", "no such request");
                }
                return ok();
            case "removeUserFromStory":
                if (story.owner.equals(r.get("user")) || !story.members.remove(r.get("user"))) {
                    throw new Refused("failed", "not a removable member");
                }
                story.admins.remove(r.get("user"));
                return ok();
            case "addAdminEndpoint":
                owner(story, me);
                if (!users.containsKey(r.get("userToAdd"))) {
                    throw new Refused("not found", "no such user");
                }
                story.admins.add(r.get("userToAdd"));
                story.members.add(r.get("userToAdd"));
                return ok();
            case "removeAdmin":
                owner(story, me);
                if (!story.admins.remove(r.get("otherUser"))) {
                    throw new Refused("not found", "not an admin");
                }
                return ok();
            case "uploadStoryThumbnail": {
                Blob file = r.files.get("image.jpg");
                if (file == null) {
                    throw new Refused("failed", "no image");
                }
                String name = "thumb" + (++mediaCount) + ".jpg";
                files.put(name, file);
                story.thumbnail = r.base + "files/" + name;
                return ok("image", story.thumbnail);
            }
            case "removeStoryThumbnail":
                story.thumbnail = null;
                return ok();
            case "removeAllPendingInStory":
                story.media.removeIf(m -> m.state == Media.PENDING);
                return ok();
            case "getImagesInStory":
                return ok("data", list(story.media.stream().filter(m -> m.state == Media.LIVE), m -> upload(story, m, me)));
            case "getImagesPendingAproval":
                return ok("data", list(story.media.stream().filter(m -> m.state == Media.PENDING), m -> upload(story, m, me)));
            case "approvePendingImagesBatch": {
                Set<String> approve = decodeList(r.get("imagesToApprove")), remove = decodeList(r.get("imagesToRemove"));
                story.media.removeIf(m -> m.state == Media.PENDING && remove.contains(m.name));
                for (Media m : story.media) {
                    if (m.state == Media.PENDING && approve.contains(m.name)) {
                        m.state = Media.LIVE;
                        m.position = ++story.lastPosition;
                        m.time = now;
                    }
                }
                return ok();
            }
            default:
                return null;
        }
    }

    private Object createStory(String me, BackendServer.Request r) {
        String display = r.get("storyDisplayName") == null ? "" : r.get("storyDisplayName").trim();
        if (display.isEmpty()) {
            throw new Refused("invalid", "empty name");
        }
        String name = display.toLowerCase(Locale.ROOT).replaceAll("\\s+", "-");
        if (stories.containsKey(name)) {
            return result("allready exist", "message", "a story with that name exists", "story", display);
        }
        Story story = new Story();
        story.name = name;
        story.display = display;
        story.owner = me;
        story.codeword = r.get("codeword") == null ? "" : r.get("codeword");
        story.longitude = r.get("longitude");
        story.latitude = r.get("latitude");
        story.members.add(me);
        stories.put(name, story);
        return ok("story", name, "message", "created");
    }

    /** Stores the image (or the video zip and its thumbnail) once and posts it to each listed story. */
    private Object upload(User user, BackendServer.Request r) {
        Blob image = r.files.get("file.jpg"), video = r.files.get("video.zip"), thumbnail = r.files.get("thumbnail.jpg");
        if ((image == null && video == null) || r.get("stories") == null) {
            throw new Refused("failed", "no media or no stories");
        }
        String name = "m" + (++mediaCount) + (image != null ? ".jpg" : ".zip");
        files.put(name, image != null ? image : video);
        String url = r.base + "files/" + name, previewUrl = url;
        if (image == null && thumbnail != null) {
            files.put(name + ".jpg", thumbnail);
            previewUrl = url + ".jpg";
        }
        JsonArray stickers = empty(r.get("stickerPayload")) ? null : new JsonParser().parse(r.get("stickerPayload")).getAsJsonArray();
        for (int i = 0; stickers != null && i < stickers.size(); i++) {
            JsonObject data = stickers.get(i).getAsJsonObject().getAsJsonObject("data");
            if (data != null && (!data.has("id") || data.get("id").getAsString().isEmpty())) {
                data.addProperty("id", name + "-" + i);
            }
        }
        int posted = 0;
        for (String storyName : decodeList(r.get("stories"))) {
            Story story = stories.get(storyName);
            // Members post at once; others wait for approval in open stories and can't post to private ones.
            boolean member = story != null && (story.members.contains(user.name) || story.managedBy(user.name));
            if (story == null || (!member && story.type() != 0)) {
                continue;
            }
            Media media = new Media();
            media.name = name;
            media.url = url;
            media.previewUrl = previewUrl;
            media.user = user.name;
            media.story = story.name;
            media.duration = (float) number(r.get("duration"));
            media.time = now();
            media.ghost = "1".equals(r.get("ghostmode"));
            media.stickers = stickers;
            media.state = member ? Media.LIVE : Media.PENDING;
            media.position = member ? ++story.lastPosition : 0;
            story.media.add(media);
            posted++;
        }
        if (posted == 0) {
            throw new Refused("failed", "no story took the post");
        }
        return ok("image", url);
    }

    private Map<String, Object> follow(Story story, String me) {
        if (!story.members.add(me)) {
            throw new Refused("followed", "already a member");
        }
        story.requesters.remove(me);
        return ok();
    }

    private List<Object> stickers(User user, String base) {
        List<Object> list = new ArrayList<>();
        for (String[] s : STICKERS) {
            int have = s.length > 2 ? user.challenges.getOrDefault(s[2], 0) : 0, need = s.length > 2 ? Integer.parseInt(s[3]) : 0;
            boolean unlocked = have >= need;
            list.add(map("sticker", s[0], "url", base + "files/sticker_" + s[0] + ".png", "category", s[1], "unlocked", unlocked ? 1 : 0,
                    "new", s.length > 2 && unlocked && user.stickersSeen.add(s[0]) ? 1 : 0,
                    "requirement", s.length > 2 ? s[4] : null, "progress", s.length > 2 ? Math.min(have, need) + "/" + need : null));
        }
        return list;
    }

    private Map<String, Object> status(Story s, String me) {
        List<Media> live = visible(s, now(), DAY);
        int seen = s.seenPosition.getOrDefault(me, 0);
        Media latest = live.isEmpty() ? null : live.get(live.size() - 1);
        return map("story", s.name, "story_display_name", s.display,
                "new", live.stream().filter(m -> m.position > seen && !m.user.equals(me)).count(), "users", s.members.size(),
                "activated", 1, "notification", s.notification.getOrDefault(me, 1), "portImage", latest == null ? null : latest.previewUrl,
                "freshness", latest == null ? 0 : latest.time, "private", s.type(), "thumbnail", s.thumbnail, "projector", s.projector,
                "interactiveStickers", latest == null ? null : stickersFor(latest, me));
    }

    private Map<String, Object> adminMeta(Story s) {
        long newest = s.media.stream().filter(m -> m.state == Media.PENDING).mapToLong(m -> m.time).max().orElse(0);
        return map("name", s.name, "followers", s.members.size(), "story_display_name", s.display, "thumbnail", s.thumbnail,
                "elementCount", s.requesters.size() + s.media.stream().filter(m -> m.state == Media.PENDING).count(),
                // To its moderators an open story is a moderated one (type 3), whose screen loads the
                // posts waiting for approval; a private one (1) has requests to join.
                "newestDate", newest, "newestId", s.lastPosition, "private", s.type() == 1 ? 1 : 3);
    }

    private Map<String, Object> searched(Story s) {
        return map("name", s.name, "story_display_name", s.display, "followers", s.members.size(), "private", s.type(),
                "verified", 0, "portImageUrl", s.thumbnail);
    }

    private Map<String, Object> image(Story s, Media m, String me) {
        return map("image", m.name, "url", m.url, "position", m.position, "duration", m.duration, "time", m.time,
                "user", m.ghost ? null : m.user, "seen", m.viewers.size(), "stickers", stickersFor(m, me));
    }

    private Map<String, Object> upload(Story s, Media m, String me) {
        return map("story", s.name, "story_display_name", s.display, "name", m.name, "url", m.url, "duration", m.duration,
                "date", m.time, "isVideo", m.name.endsWith(".zip"), "deleted", m.state, "seen", m.viewers.size(), "user", m.user,
                "stickers", stickersFor(m, me));
    }

    /**
     * The stored sticker payload with each vote sticker's count and this user's vote filled in;
     * counts go out as strings, as the app reads them.
     */
    private JsonArray stickersFor(Media m, String me) {
        if (m.stickers == null) {
            return null;
        }
        JsonArray copy = m.stickers.deepCopy();
        for (JsonElement sticker : copy) {
            JsonObject data = sticker.getAsJsonObject().getAsJsonObject("data");
            if (data != null && "vote".equals(sticker.getAsJsonObject().get("sticker").getAsString())) {
                Set<String> voters = m.votes.getOrDefault(data.get("id").getAsString(), new HashSet<>());
                data.addProperty("votes", String.valueOf(voters.size()));
                data.addProperty("hasInteracted", voters.contains(me) ? "1" : "0");
            } else if (data != null && "likeDislike".equals(sticker.getAsJsonObject().get("sticker").getAsString())) {
                data.addProperty("likes", data.get("likes").getAsString());
                data.addProperty("dislikes", data.get("dislikes").getAsString());
            }
        }
        return copy;
    }

    /** The server's time in seconds. */
    private static long now() {
        return System.currentTimeMillis() / 1000 + Long.getLong("gobi.backend.ahead", 0);
    }

    private static List<Media> visible(Story s, long now, long maxAge) {
        return s.media.stream().filter(m -> m.state == Media.LIVE && (s.neverExpires || now - m.time < maxAge))
                .sorted(Comparator.comparingInt(m -> m.position)).collect(Collectors.toList());
    }

    private static Media media(Story story, String name) {
        for (Media m : story.media) {
            if (m.name.equals(name) && m.state != Media.DELETED) {
                return m;
            }
        }
        throw new Refused("not found", "no such image");
    }

    private static void canView(Story story, String me) {
        if (story.type() != 0) {
            member(story, me);
        }
    }

    private static void member(Story story, String me) {
        if (story == null) {
            throw new Refused("not found", "no such story");
        }
        if (!story.members.contains(me) && !story.managedBy(me)) {
            throw new Refused("not allowed", "not a member");
        }
    }

    private static void manager(Story story, String me) {
        if (!story.managedBy(me)) {
            throw new Refused("not allowed", "not an owner or admin");
        }
    }

    private static void owner(Story story, String me) {
        if (!story.owner.equals(me)) {
            throw new Refused("not allowed", "not the owner");
        }
    }

    private static JsonObject viewedData(BackendServer.Request r) {
        return new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A comma-separated list of Base64 names, as the app sends story and image lists. */
    private static Set<String> decodeList(String list) {
        Set<String> names = new LinkedHashSet<>();
        for (String item : list == null ? new String[0] : list.split(",")) {
            if (!item.trim().isEmpty()) {
                names.add(new String(Base64.getMimeDecoder().decode(item.trim()), StandardCharsets.UTF_8));
            }
        }
        return names;
    }

    /** sendViewedData names the user "B64-" + Base64 of the name. */
    private static String decodeName(String header) {
        return header != null && header.startsWith("B64-")
                ? new String(Base64.getMimeDecoder().decode(header.substring(4)), StandardCharsets.UTF_8) : header;
    }

    private static <T> List<Object> list(java.util.stream.Stream<T> items, Function<T, Object> mapper) {
        return items.map(mapper).collect(Collectors.toList());
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> result(String status, Object... more) {
        Map<String, Object> map = map(more);
        map.put("status", status);
        return map;
    }

    private static Map<String, Object> ok(Object... more) {
        return result("success", more);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
