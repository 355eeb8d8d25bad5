/*
 * Event server stand-in (stubs/server): what belongs to people rather than to a data version,
 * kept in memory. Visitor and CMS-user accounts, visitor profiles and recommendations, messages
 * between visitors, meeting requests and their answers, meetings, favourites and agenda items.
 * Starts from data/people.json and changes with what clients post; reset() starts it again.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Http.ApiException;

final class LiveStore {

    /** Message types: 1 alert (data versions), 2 message, 3 meeting request, 4 meeting answer. */
    static final int TYPE_MESSAGE = 2;
    static final int TYPE_MEETING_REQUEST = 3;
    static final int TYPE_MEETING_ANSWER = 4;

    /** meetingRequestStatus of a meeting request. */
    static final int PENDING = 0;
    static final int ACCEPTED = 1;
    static final int DECLINED = 2;
    static final int NEW_TIME_PROPOSED = 3;
    static final int CANCELLED = 4;

    /** How long a requested meeting lasts. */
    static final int MEETING_MINUTES = 30;

    /** The four favourite collections, keyed by the entity the RPC names. */
    private static final String[][] FAVOURITES = {
        // entity, add method, remove method, list entity, reference attribute
        { "exhibitors", "addtofavourites", "removefromfavourites", "favouriteexhibitors", "exhibitor" },
        { "speakers", "addtofavourites", "removefromfavourites", "favouritespeakers", "speaker" },
        { "sessions", "addtoagenda", "removefromagenda", "agendaitems", "relatedSession" },
        { "subsessions", "addtoagenda", "removefromagenda", "agendaitems", "relatedSubSession" },
    };

    static final class Visitor {
        final long id;
        final String username;
        final String password;
        final JSONObject profile;
        final List<Long> recommendations = new ArrayList<Long>();

        Visitor(JSONObject o) throws JSONException {
            profile = new JSONObject(o.toString());
            id = profile.getLong("id");
            username = (String) profile.remove("username");
            password = (String) profile.remove("password");
            JSONArray rec = (JSONArray) profile.remove("recommendations");
            for (int i = 0; rec != null && i < rec.length(); i++) {
                recommendations.add(rec.getLong(i));
            }
        }

        String fullName() {
            return (profile.optString("firstNames") + " " + profile.optString("lastNames")).trim();
        }

        boolean showMe() {
            return profile.optBoolean("showMe", false);
        }
    }

    static final class CmsUser {
        final String username;
        final String password;
        final String name;
        final List<Long> apps = new ArrayList<Long>();

        CmsUser(JSONObject o) throws JSONException {
            username = o.getString("username");
            password = o.getString("password");
            name = o.optString("name", username);
            JSONArray a = o.getJSONArray("apps");
            for (int i = 0; i < a.length(); i++) {
                apps.add(a.getLong(i));
            }
        }
    }

    /** Who sent a request: the anonymous account, a visitor or a CMS user. */
    static final class Principal {
        final Visitor visitor;
        final CmsUser user;

        Principal(Visitor visitor, CmsUser user) {
            this.visitor = visitor;
            this.user = user;
        }
    }

    private static final class Message {
        final JSONObject json;
        Long meetingId;

        Message(JSONObject json) {
            this.json = json;
        }

        long from() {
            return json.optJSONObject("fromVisitor").optLong("id");
        }

        long to() {
            return json.optJSONObject("toVisitor").optLong("id");
        }
    }

    private static final class Meeting {
        final JSONObject json;
        final long[] participants;
        boolean cancelled;

        Meeting(JSONObject json, long[] participants) {
            this.json = json;
            this.participants = participants;
        }

        boolean has(long visitor) {
            return participants[0] == visitor || participants[1] == visitor;
        }

        long other(long visitor) {
            return participants[0] == visitor ? participants[1] : participants[0];
        }
    }

    private static final class Favourite {
        final long id;
        final long visitor;
        final String entity;
        final long target;
        final String created;

        Favourite(long id, long visitor, String entity, long target, String created) {
            this.id = id;
            this.visitor = visitor;
            this.entity = entity;
            this.target = target;
            this.created = created;
        }
    }

    private final Path file;
    private final EventData data;
    private final Map<String, Visitor> visitorsByName = new LinkedHashMap<String, Visitor>();
    private final Map<Long, Visitor> visitors = new LinkedHashMap<Long, Visitor>();
    private final Map<String, CmsUser> users = new LinkedHashMap<String, CmsUser>();
    private final Map<Long, Message> messages = new LinkedHashMap<Long, Message>();
    private final Map<Long, Meeting> meetings = new LinkedHashMap<Long, Meeting>();
    private final List<Favourite> favourites = new ArrayList<Favourite>();
    private long nextId;

    LiveStore(Path file, EventData data) throws IOException, JSONException {
        this.file = file;
        this.data = data;
        reset();
    }

    /** Forgets everything clients posted and reads data/people.json again. */
    synchronized void reset() throws IOException, JSONException {
        visitorsByName.clear();
        visitors.clear();
        users.clear();
        messages.clear();
        meetings.clear();
        favourites.clear();
        nextId = 0;
        JSONObject people = EventData.readObject(file);
        JSONArray list = people.getJSONArray("visitors");
        for (int i = 0; i < list.length(); i++) {
            Visitor v = new Visitor(list.getJSONObject(i));
            visitors.put(v.id, v);
            visitorsByName.put(v.username.toLowerCase(Locale.ROOT), v);
            seen(v.id);
        }
        // A crowd of like visitors, numbered from firstId, so that searches fill more than a page
        JSONObject crowd = people.optJSONObject("crowd");
        for (int i = 0; crowd != null && i < crowd.getInt("count"); i++) {
            long id = crowd.getLong("firstId") + i;
            JSONObject o = new JSONObject(crowd.getJSONObject("visitor").toString());
            o.put("id", id).put("username", "guest" + id).put("password", "guest" + id + "-pass");
            o.put("lastNames", o.getString("lastNames") + " " + id);
            Visitor v = new Visitor(o);
            visitors.put(v.id, v);
            visitorsByName.put(v.username, v);
            seen(v.id);
        }
        list = people.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            CmsUser u = new CmsUser(list.getJSONObject(i));
            users.put(u.username.toLowerCase(Locale.ROOT), u);
        }
        list = people.getJSONArray("meetings");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            JSONArray who = (JSONArray) m.remove("participants");
            if (!m.has("_id")) {
                m.put("_id", "meetings-" + m.getLong("id"));
            }
            Meeting meeting = new Meeting(m, new long[] { who.getLong(0), who.getLong(1) });
            meeting.json.put("visitorNames", names(meeting.participants));
            meetings.put(m.getLong("id"), meeting);
            seen(m.getLong("id"));
        }
        list = people.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            Object meetingId = m.remove("meeting");
            Message message = new Message(m);
            message.meetingId = meetingId == null ? null : ((JSONObject) meetingId).getLong("id");
            if (!m.has("_id")) {
                m.put("_id", "messages-" + m.getLong("id"));
            }
            m.put("author", visitor(message.from()).fullName());
            m.put("recipient", visitor(message.to()).fullName());
            m.put("createdDate", m.getString("timestamp"));
            m.put("modifiedDate", m.optString("modifiedDate", m.getString("timestamp")));
            messages.put(m.getLong("id"), message);
            seen(m.getLong("id"));
        }
        JSONObject favs = people.getJSONObject("favourites");
        for (String username : favs.keySet()) {
            Visitor v = visitorsByName.get(username);
            JSONObject of = favs.getJSONObject(username);
            String since = (String) of.remove("createdDate");
            for (String entity : of.keySet()) {
                JSONArray ids = of.getJSONArray(entity);
                for (int i = 0; i < ids.length(); i++) {
                    favourites.add(new Favourite(++nextId, v.id, entity, ids.getLong(i), since));
                }
            }
        }
    }

    private void seen(long id) {
        nextId = Math.max(nextId, id);
    }

    private Visitor visitor(long id) {
        Visitor v = visitors.get(id);
        if (v == null) {
            throw new ApiException(404, "no visitor " + id);
        }
        return v;
    }

    /** The account behind a user name and password, or null when they match none. */
    synchronized Principal authenticate(String username, String password) {
        if (username == null) {
            return null;
        }
        if ("anonymous".equals(username) && "guest".equals(password)) {
            return new Principal(null, null);
        }
        Visitor v = visitorsByName.get(username.toLowerCase(Locale.ROOT));
        if (v != null && v.password.equals(password)) {
            return new Principal(v, null);
        }
        CmsUser u = users.get(username.toLowerCase(Locale.ROOT));
        if (u != null && u.password.equals(password)) {
            return new Principal(null, u);
        }
        return null;
    }

    synchronized boolean knowsVisitor(String username) {
        return visitorsByName.containsKey(username.toLowerCase(Locale.ROOT));
    }

    // ---- visitors -------------------------------------------------------------------------

    /** A visitor as other visitors see it (no account fields). */
    private static JSONObject publicJSON(Visitor v) {
        return copy(v.profile);
    }

    /** whoami: the signed-in visitor with the account name. */
    synchronized JSONObject whoami(Visitor me) throws JSONException {
        JSONObject o = publicJSON(me);
        o.put("username", me.username);
        return o;
    }

    synchronized JSONObject visitorJSON(Visitor me, long id) throws JSONException {
        Visitor v = visitor(id);
        if (v != me && !v.showMe()) {
            throw new ApiException(404, "no visitor " + id);
        }
        return publicJSON(v);
    }

    /**
     * Visitors who show themselves to others, without the one asking, whose text fields hold
     * every keyword (any case) and who share at least one of the interests (when given).
     */
    synchronized List<JSONObject> search(Visitor me, List<String> keywords, List<String> interests)
            throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Visitor v : visitors.values()) {
            if (v == me || !v.showMe()) {
                continue;
            }
            String text = (v.profile.optString("firstNames") + " " + v.profile.optString("lastNames") + " "
                    + v.profile.optString("companyName") + " " + v.profile.optString("jobTitle") + " "
                    + v.profile.optString("department") + " " + v.profile.optString("fullDescription"))
                    .toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String k : keywords) {
                match &= text.contains(k.toLowerCase(Locale.ROOT));
            }
            if (match && !interests.isEmpty()) {
                match = false;
                for (String name : interestNames(v)) {
                    for (String wanted : interests) {
                        match |= name.equalsIgnoreCase(wanted);
                    }
                }
            }
            if (match) {
                found.add(publicJSON(v));
            }
        }
        return found;
    }

    private static List<String> interestNames(Visitor v) {
        List<String> names = new ArrayList<String>();
        JSONArray a = v.profile.optJSONArray("interests");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            names.add(o != null ? o.optString("name") : a.optString(i));
        }
        return names;
    }

    synchronized List<JSONObject> recommended(Visitor me) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (long id : me.recommendations) {
            Visitor v = visitors.get(id);
            if (v != null && v.showMe()) {
                list.add(new JSONObject().put("recommendedVisitor", publicJSON(v)));
            }
        }
        return list;
    }

    /**
     * Applies a profile post: interests (names or {name} objects, each a known tag), showMe,
     * fullDescription and hasSetProfile. Other fields are not the visitor's to change.
     */
    synchronized JSONObject updateProfile(Visitor me, long id, JSONObject body, EventData.Version live)
            throws JSONException {
        if (id != me.id) {
            throw new ApiException(403, "a visitor may change only their own profile");
        }
        if (body.has("interests")) {
            JSONArray in = body.getJSONArray("interests");
            JSONArray interests = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.optJSONObject(i);
                String name = o != null ? o.optString("name") : in.getString(i);
                if (data.record(live, "tags", name) == null) {
                    throw new ApiException(400, "unknown interest " + name);
                }
                interests.put(new JSONObject().put("name", name));
            }
            me.profile.put("interests", interests);
        }
        if (body.has("showMe")) {
            me.profile.put("showMe", body.getBoolean("showMe"));
        }
        if (body.has("fullDescription")) {
            me.profile.put("fullDescription", body.getString("fullDescription"));
        }
        if (body.has("hasSetProfile")) {
            me.profile.put("hasSetProfile", body.getBoolean("hasSetProfile"));
        }
        me.profile.put("modifiedDate", Http.now());
        return whoami(me);
    }

    // ---- messages and meetings -------------------------------------------------------------

    /** The messages the visitor sent or received. */
    synchronized List<JSONObject> messagesOf(Visitor me) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Message m : messages.values()) {
            if (m.from() == me.id || m.to() == me.id) {
                list.add(copy(m.json));
            }
        }
        return list;
    }

    synchronized List<JSONObject> meetingsOf(Visitor me) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Meeting m : meetings.values()) {
            if (!m.cancelled && m.has(me.id)) {
                list.add(copy(m.json));
            }
        }
        return list;
    }

    /** Replies carry copies, so a later change can't meet a reply being written out. */
    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Message newMessage(Visitor from, Visitor to, int type, String subject, String body)
            throws JSONException {
        String now = Http.now();
        JSONObject m = new JSONObject();
        m.put("id", ++nextId);
        m.put("_id", "messages-" + nextId);
        m.put("type", type);
        m.put("subject", subject);
        m.put("body", body);
        m.put("author", from.fullName());
        m.put("recipient", to.fullName());
        m.put("fromVisitor", new JSONObject().put("id", from.id));
        m.put("toVisitor", new JSONObject().put("id", to.id));
        m.put("noChildren", 0);
        m.put("timestamp", now);
        m.put("createdDate", now);
        m.put("modifiedDate", now);
        Message message = new Message(m);
        messages.put(nextId, message);
        return message;
    }

    private static String required(Map<String, String> form, String field) {
        String v = form.get(field);
        if (v == null || v.trim().isEmpty()) {
            throw new ApiException(400, field + " is required");
        }
        return v;
    }

    private Visitor recipient(Visitor me, long id) {
        Visitor to = visitor(id);
        if (to == me) {
            throw new ApiException(400, "a visitor cannot write to themselves");
        }
        return to;
    }

    /** sendmessage: a message to that visitor, or a reply when replyToId names one. */
    synchronized JSONObject sendMessage(Visitor me, long toId, Map<String, String> form) throws JSONException {
        Visitor to = recipient(me, toId);
        String subject = required(form, "subject");
        String body = required(form, "body");
        Message original = null;
        if (form.get("replyToId") != null && !form.get("replyToId").isEmpty()) {
            original = visibleMessage(me, parseId(form.get("replyToId")));
        }
        Message m = newMessage(me, to, TYPE_MESSAGE, subject, body);
        if (original != null) {
            m.json.put("replyTo", new JSONObject().put("id", original.json.getLong("id")));
            original.json.put("noChildren", original.json.optInt("noChildren") + 1);
            original.json.put("modifiedDate", m.json.getString("modifiedDate"));
        }
        return copy(m.json);
    }

    /** sendmeetingrequest: a meeting request message and the meeting it asks for. */
    synchronized JSONObject requestMeeting(Visitor me, long toId, Map<String, String> form) throws JSONException {
        Visitor to = recipient(me, toId);
        String subject = required(form, "subject");
        String body = required(form, "body");
        Instant time = meetingTime(form);
        String location = required(form, "meetingLocation");
        Message m = newMessage(me, to, TYPE_MEETING_REQUEST, subject, body);
        m.json.put("meetingTime", Http.format(time));
        m.json.put("meetingLocation", location);
        m.json.put("meetingRequestStatus", PENDING);

        JSONObject mj = new JSONObject();
        mj.put("id", ++nextId);
        mj.put("_id", "meetings-" + nextId);
        mj.put("name", subject);
        mj.put("fullDescription", body);
        mj.put("isDeletable", true);
        mj.put("createdDate", Http.now());
        Meeting meeting = new Meeting(mj, new long[] { me.id, to.id });
        mj.put("visitorNames", names(meeting.participants));
        schedule(meeting, time, location);
        meetings.put(nextId, meeting);
        m.meetingId = nextId;
        return copy(m.json);
    }

    private JSONArray names(long[] participants) {
        JSONArray names = new JSONArray();
        for (long id : participants) {
            names.put(visitor(id).fullName());
        }
        return names;
    }

    private static Instant meetingTime(Map<String, String> form) {
        Instant time = Http.parseDate(required(form, "meetingTime"));
        if (time == null) {
            throw new ApiException(400, "meetingTime must be yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
        return time;
    }

    /** Sets a meeting's time, place and the event day that holds its date in the event's zone. */
    private void schedule(Meeting meeting, Instant time, String location) throws JSONException {
        JSONObject mj = meeting.json;
        mj.put("runningTime", new JSONObject().put("from", Http.format(time))
                .put("to", Http.format(time.plus(MEETING_MINUTES, ChronoUnit.MINUTES))));
        mj.put("location", location);
        mj.remove("eventDay");
        LocalDate date = time.atZone(data.zone()).toLocalDate();
        for (JSONObject day : data.records(data.newest(4), "eventdays")) {
            Instant from = Http.parseDate(day.getJSONObject("runningTime").getString("from"));
            if (from != null && from.atZone(data.zone()).toLocalDate().equals(date)) {
                mj.put("eventDay", new JSONObject().put("name", day.getString("name")));
            }
        }
        mj.put("modifiedDate", Http.now());
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(400, "bad id " + s);
        }
    }

    private Message visibleMessage(Visitor me, long id) {
        Message m = messages.get(id);
        if (m == null || (m.from() != me.id && m.to() != me.id)) {
            throw new ApiException(404, "no message " + id);
        }
        return m;
    }

    private Message meetingRequest(Visitor me, long id) {
        Message m = visibleMessage(me, id);
        if (m.json.optInt("type") != TYPE_MEETING_REQUEST || m.meetingId == null) {
            throw new ApiException(400, "message " + id + " is no meeting request");
        }
        return m;
    }

    /**
     * propose_new_time: either side of a pending request answers with another time and place.
     * The request is marked, a new request goes to the other side and the meeting moves. Posting
     * the same proposal again changes nothing.
     */
    synchronized JSONObject proposeNewTime(Visitor me, long messageId, Map<String, String> form)
            throws JSONException {
        Message m = meetingRequest(me, messageId);
        Instant time = meetingTime(form);
        String location = required(form, "meetingLocation");
        String comment = form.get("comment") == null ? "" : form.get("comment");
        int status = m.json.optInt("meetingRequestStatus");
        if (status == NEW_TIME_PROPOSED) {
            for (Message later : messages.values()) {
                if (later.json.optJSONObject("replyTo") != null
                        && later.json.getJSONObject("replyTo").getLong("id") == messageId
                        && later.from() == me.id
                        && Http.format(time).equals(later.json.optString("meetingTime"))
                        && location.equals(later.json.optString("meetingLocation"))) {
                    return copy(later.json);
                }
            }
        }
        if (status != PENDING) {
            throw new ApiException(409, "meeting request " + messageId + " is no longer open");
        }
        Meeting meeting = meetings.get(m.meetingId);
        Visitor other = visitor(meeting.other(me.id));
        m.json.put("meetingRequestStatus", NEW_TIME_PROPOSED);
        m.json.put("modifiedDate", Http.now());
        Message proposal = newMessage(me, other, TYPE_MEETING_REQUEST, m.json.getString("subject"), comment);
        proposal.json.put("meetingTime", Http.format(time));
        proposal.json.put("meetingLocation", location);
        proposal.json.put("meetingRequestStatus", PENDING);
        proposal.json.put("replyTo", new JSONObject().put("id", messageId));
        proposal.meetingId = m.meetingId;
        m.json.put("noChildren", m.json.optInt("noChildren") + 1);
        schedule(meeting, time, location);
        return copy(proposal.json);
    }

    /**
     * accept / decline: the receiver of a pending request answers it; the sender gets an answer
     * message. Declining drops the meeting. Giving the same answer again changes nothing.
     */
    synchronized JSONObject answer(Visitor me, long messageId, boolean accept, Map<String, String> form)
            throws JSONException {
        Message m = meetingRequest(me, messageId);
        int wanted = accept ? ACCEPTED : DECLINED;
        int status = m.json.optInt("meetingRequestStatus");
        if (status == wanted) {
            return copy(m.json);
        }
        if (m.to() != me.id) {
            throw new ApiException(403, "only the receiver answers a meeting request");
        }
        if (status != PENDING) {
            throw new ApiException(409, "meeting request " + messageId + " is no longer open");
        }
        m.json.put("meetingRequestStatus", wanted);
        m.json.put("modifiedDate", Http.now());
        String comment = form.get("comment") == null ? "" : form.get("comment");
        Message reply = newMessage(me, visitor(m.from()), TYPE_MEETING_ANSWER,
                (accept ? "Accepted: " : "Declined: ") + m.json.getString("subject"), comment);
        reply.json.put("replyTo", new JSONObject().put("id", messageId));
        reply.json.put("meetingTime", m.json.getString("meetingTime"));
        reply.json.put("meetingLocation", m.json.getString("meetingLocation"));
        reply.json.put("meetingRequestStatus", wanted);
        reply.meetingId = m.meetingId;
        m.json.put("noChildren", m.json.optInt("noChildren") + 1);
        if (!accept) {
            meetings.get(m.meetingId).cancelled = true;
        }
        return copy(m.json);
    }

    /**
     * cancel: either participant calls a meeting off; its open or accepted requests are marked
     * cancelled and the other side gets an answer message. Cancelling again changes nothing.
     */
    synchronized JSONObject cancelMeeting(Visitor me, long meetingId, Map<String, String> form) throws JSONException {
        Meeting meeting = meetings.get(meetingId);
        if (meeting == null || !meeting.has(me.id)) {
            throw new ApiException(404, "no meeting " + meetingId);
        }
        if (meeting.cancelled) {
            return new JSONObject().put("id", meetingId).put("cancelled", true);
        }
        meeting.cancelled = true;
        String now = Http.now();
        for (Message m : new ArrayList<Message>(messages.values())) {
            int status = m.json.optInt("meetingRequestStatus", -1);
            if (Long.valueOf(meetingId).equals(m.meetingId) && m.json.optInt("type") == TYPE_MEETING_REQUEST
                    && (status == PENDING || status == ACCEPTED)) {
                m.json.put("meetingRequestStatus", CANCELLED);
                m.json.put("modifiedDate", now);
            }
        }
        String comment = form.get("comment") == null ? "" : form.get("comment");
        Message note = newMessage(me, visitor(meeting.other(me.id)), TYPE_MEETING_ANSWER,
                "Cancelled: " + meeting.json.getString("name"), comment);
        note.json.put("meetingRequestStatus", CANCELLED);
        note.meetingId = meetingId;
        return new JSONObject().put("id", meetingId).put("cancelled", true);
    }

    // ---- favourites and agenda -------------------------------------------------------------

    static boolean isFavouriteEntity(String entity) {
        return row(entity) != null;
    }

    private static String[] row(String entity) {
        for (String[] f : FAVOURITES) {
            if (f[0].equals(entity)) {
                return f;
            }
        }
        return null;
    }

    /**
     * addtofavourites / removefromfavourites (exhibitors, speakers) and addtoagenda /
     * removefromagenda (sessions, subsessions). Both are idempotent: adding what is there or
     * removing what is not changes nothing. Only what the live data holds can be added.
     */
    synchronized JSONObject favourite(Visitor me, String entity, long id, String method, EventData.Version live)
            throws JSONException {
        String[] f = row(entity);
        boolean add = f[1].equals(method);
        if (!add && !f[2].equals(method)) {
            throw new ApiException(404, "no method " + method + " on " + entity);
        }
        Favourite existing = null;
        for (Favourite fav : favourites) {
            if (fav.visitor == me.id && fav.entity.equals(entity) && fav.target == id) {
                existing = fav;
            }
        }
        if (add && existing == null) {
            if (data.record(live, entity, String.valueOf(id)) == null) {
                throw new ApiException(404, "no " + entity + " " + id);
            }
            existing = new Favourite(++nextId, me.id, entity, id, Http.now());
            favourites.add(existing);
        } else if (!add && existing != null) {
            favourites.remove(existing);
            return new JSONObject();
        }
        return existing == null ? new JSONObject() : favouriteJSON(existing);
    }

    private static JSONObject favouriteJSON(Favourite fav) throws JSONException {
        String[] f = row(fav.entity);
        JSONObject o = new JSONObject();
        o.put("id", fav.id);
        o.put("_id", f[3] + "-" + fav.id);
        o.put(f[4], new JSONObject().put("id", fav.target));
        o.put("visitor", new JSONObject().put("id", fav.visitor));
        o.put("createdDate", fav.created);
        o.put("modifiedDate", fav.created);
        return o;
    }

    static boolean isFavouriteList(String entity) {
        for (String[] f : FAVOURITES) {
            if (f[3].equals(entity)) {
                return true;
            }
        }
        return false;
    }

    /** favouriteexhibitors, favouritespeakers or agendaitems of the visitor. */
    synchronized List<JSONObject> favouritesOf(Visitor me, String listEntity) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Favourite fav : favourites) {
            if (fav.visitor == me.id && row(fav.entity)[3].equals(listEntity)) {
                list.add(favouriteJSON(fav));
            }
        }
        return list;
    }
}
