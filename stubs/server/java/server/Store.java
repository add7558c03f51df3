// Replacement for the app's server, which can't be had: it does the server's work on this machine.
// This is its store: the master data of stubs/server/data.json (or -Dsintom.server.data), what the
// app posted (rounds, shifts, reports, files, payloads per endpoint) and the answers built from
// both, as docs/server-api.md describes them. All access is synchronized on the store.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {

    /** One request as the server read it. */
    static final class Request {
        String method, path, endpoint, token;
        List<String> args;        // path segments after the endpoint name
        JSONObject payload;       // decoded JSON payload, form fields, {file,size} or {path}
        String fileName;
        byte[] fileBytes;
    }

    /** One answer: HTTP code, content type and body. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object data) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("status", status);
            o.put("compressed", false);
            o.put("data", data == null ? "" : data);
            return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", new byte[0]);
        }
    }

    private static final Set<String> NO_TOKEN = new HashSet<>(Arrays.asList(
            "getserverstatus", "gettoken", "logout", "version.txt", "sendlog", "trace"));
    private static final Set<String> ACCEPT_ONLY = new HashSet<>(Arrays.asList(
            "sendappinfo", "inserttracktraceposition", "sendworktimeresult",
            "updatetussenlocation", "sendbarcodenfcalert", "fixtussenafterroundend"));
    private static final Set<String> WITH_TOKEN = new HashSet<>(Arrays.asList(
            "getuserinformation", "changepassword", "changepincode", "requestsync", "requestsyncplanning",
            "requestsyncreporthistory", "getlocationimage", "getobjectimage", "getobjectreportimage", "downloadfile",
            "sendbarcode", "sendshift", "sendshiftreport", "continueshiftinportal", "sendreport", "updatemessages",
            "rejectplanning", "registerobjectnfc", "sendintervalnotification", "sendalarmnotification", "sendimage",
            "unassignuserfromapp", "sendnote", "insertalarm"));
    private static final Set<String> MAGIC = new HashSet<>(Arrays.asList(
            "93000001", "93000002", "93000003", "93000004", "000001", "000002", "000003"));
    private static final String PORTAL = "portal";
    private static final String[] USER_INFO = {"displayname", "surveillant_code", "user_id", "device_id", "device_name",
            "phonenumber", "notification_code", "nfc_assign", "relation_id", "location_id", "display_app_images",
            "wifi_only_app_images", "app_ok_no_distance", "wt_enabled", "wr_enabled", "shift_enabled",
            "change_password_enabled", "report_history_enabled", "reject_planning_allowed", "track_trace_enabled"};
    private static final String[] USER_SYNC = {"displayname", "notification_code", "notification_code_last_update",
            "nfc_assign", "supervisor", "keydata_enabled", "keydata_use_location", "display_app_images",
            "wifi_only_app_images", "app_ok_no_distance"};

    private final File dataFile;
    private final File filesDir;
    private JSONObject data;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, JSONArray> deleted = new HashMap<>();
    // Issued tokens (token -> username); kept over reset() so a running app stays logged in.
    private final Map<String, String> tokens = new HashMap<>();
    private long nextId;

    Store(File dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        this.filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        load();
    }

    // ---------------------------------------------------------------- test API

    /** Back to the data file: master data as written there, nothing posted, no files. */
    public synchronized void reset() {
        try {
            load();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
    }

    /** Payloads received on an endpoint (e.g. "sendbarcode"), oldest first; GETs as {"path":..}. */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : received.getOrDefault(endpoint, new ArrayList<>())) {
            out.add(copy(o));
        }
        return out;
    }

    /** Names of the files uploaded (sendimage, sendlog) or put, in order. */
    public synchronized List<String> fileNames() {
        return new ArrayList<>(files.keySet());
    }

    public synchronized byte[] file(String name) {
        byte[] b = files.get(name);
        return b == null ? null : b.clone();
    }

    /** Makes a file available for download by name (e.g. the APK named by an appversion update_url). */
    public synchronized void putFile(String name, byte[] bytes) {
        files.put(name, bytes.clone());
    }

    /** Copies of the items of a data section, e.g. "objects", "rounds", "shifts", "reports"; an object section (deviceinfo) as its one item. */
    public synchronized List<JSONObject> items(String section) {
        List<JSONObject> out = new ArrayList<>();
        if (data.optJSONObject(section) != null) {
            out.add(copy(data.optJSONObject(section)));
        }
        JSONArray a = data.optJSONArray(section);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(copy(a.optJSONObject(i)));
        }
        return out;
    }

    /**
     * Adds an item to a section, or changes the item with the same id (its fields are merged), and
     * stamps its last_update with now, so the next sync since an earlier time brings it. For an
     * object section (client, deviceinfo, appversion) the fields are merged as given.
     */
    public synchronized void put(String section, JSONObject item) {
        try {
            JSONObject obj = data.optJSONObject(section);
            if (obj != null) {
                merge(obj, item);
                return;
            }
            JSONObject target = find(section, idKey(section), item.opt(idKey(section)));
            if (target == null) {
                target = new JSONObject();
                list(section).put(target);
            }
            merge(target, item);
            stamp(target);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Removes an item; messages, predefinedtext, planningrounds and planningcontracts report it as deleted. */
    public synchronized void remove(String section, Object id) {
        JSONArray a = list(section);
        for (int i = a.length() - 1; i >= 0; i--) {
            if (sameId(a.optJSONObject(i).opt(idKey(section)), id)) {
                a.remove(i);
                if (deletedKey(section) != null) {
                    deleted.computeIfAbsent(section, k -> new JSONArray()).put(id);
                }
            }
        }
    }

    /** Forgets the tokens issued so far, as when they expire: a call with one of them gets 4 (invalid token). */
    public synchronized void forgetTokens() {
        tokens.clear();
    }

    /** Sets a field of a user (e.g. "shift_enabled", "password", "password_change_required"). */
    public synchronized void setUserFlag(String username, String flag, Object value) {
        try {
            JSONObject u = find("users", "username", username);
            if (u == null) {
                throw new IllegalArgumentException("no user " + username);
            }
            u.put(flag, value);
            stamp(u);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- requests

    synchronized Reply handle(Request r) throws JSONException {
        Reply download = appUpdateDownload(r);
        if (download != null) {
            return download;
        }
        String ep = r.endpoint;
        if (!NO_TOKEN.contains(ep) && !WITH_TOKEN.contains(ep) && !ACCEPT_ONLY.contains(ep)) {
            return Reply.notFound();
        }
        JSONObject user = null;
        if (!NO_TOKEN.contains(ep)) {
            String name = r.token == null ? null : tokens.get(r.token);
            user = name == null ? null : find("users", "username", name);
            if (user == null) {
                return ep.equals("downloadfile") ? new Reply(403, "text/plain", new byte[0]) : Reply.json(4, "");
            }
        }
        received.computeIfAbsent(ep, k -> new ArrayList<>()).add(r.payload);
        JSONObject p = r.payload;
        long uid = user == null ? 0 : user.optLong("user_id");
        switch (ep) {
            case "getserverstatus":
            case "trace":
                return Reply.json(1, "");
            case "sendappinfo":
                // The device's phone number comes back to it in the deviceinfo package.
                data.put("deviceinfo", new JSONObject().put("phonenumber", p.optString("phonenumber"))
                        .put("phonenumber_last_update", now()));
                return Reply.json(1, "");
            case "gettoken":
                return getToken(p);
            case "getuserinformation":
                return Reply.json(1, userInformation(user));
            case "changepassword":
                if (!user.optString("password").equals(p.optString("old_passkey"))) {
                    return Reply.json(3, "");
                }
                user.put("password", p.optString("new_passkey"));
                user.put("password_change_required", 0);
                stamp(user);
                return Reply.json(1, "");
            case "changepincode":
                if (!user.optString("notification_code").equals(p.optString("old_pincode"))) {
                    return Reply.json(3, "");
                }
                user.put("notification_code", p.optString("new_pincode"));
                user.put("notification_code_last_update", now());
                stamp(user);
                return Reply.json(1, "");
            case "unassignuserfromapp":
                user.put("assigned_to_app", 0);
                return Reply.json(1, "");
            case "logout":
                if (r.token != null) {
                    tokens.remove(r.token);
                }
                return Reply.json(1, "");
            case "requestsync":
                return requestSync(arg(r, 2), since(arg(r, 1)), user);
            case "requestsyncplanning":
                return Reply.json(1, planning(since(arg(r, 1)), uid));
            case "requestsyncreporthistory":
                return Reply.json(1, new JSONObject().put("reporthistory",
                        reportHistory(parseLong(arg(r, 1)), parseLong(arg(r, 2)), since(arg(r, 3)))));
            case "getlocationimage":
                return image("location_image", fileOf(find("locationimages", "id", arg(r, 1)), "filename"));
            case "getobjectimage":
                return image("object_image", fileOf(find("objectimages", "id", arg(r, 1)), "filename"));
            case "getobjectreportimage":
                return image("object_report_image", fileOf(reportImage(arg(r, 1)), "image_filename"));
            case "downloadfile":
                return document(arg(r, 1), arg(r, 2));
            case "version.txt":
                JSONObject av = data.optJSONObject("appversion");
                return av != null && av.has("version_code") ? Reply.json(1, copy(av)) : Reply.notFound();
            case "sendbarcode":
                return sendBarcode(p, uid);
            case "sendshift":
                return sendShift(p, uid);
            case "sendshiftreport":
                JSONObject shift = find("shifts", "guid", p.optString("shift_guid"));
                if (shift != null) {
                    shift.put("shift_report", new JSONObject().put("shift_report_answers", answers(p)).toString());
                    stamp(shift);
                }
                return Reply.json(1, "");
            case "continueshiftinportal":
                JSONObject continued = find("shifts", "guid", p.optString("shift_guid"));
                if (continued != null) {
                    continued.put("active_in_portal", 1);
                    stamp(continued);
                }
                return Reply.json(1, "");
            case "sendreport":
                return Reply.json(1, new JSONObject().put("report", copy(sendReport(p, uid))));
            case "updatemessages":
                JSONArray ms = p.optJSONArray("messages");
                for (int i = 0; ms != null && i < ms.length(); i++) {
                    JSONObject m = ms.getJSONObject(i);
                    JSONObject message = find("messages", "id", m.opt("message_id"));
                    if (message != null) {
                        message.put("message_read", m.optInt("message_read"));
                        message.put("date_read", m.optString("entry_date"));
                        message.put("planning_accepted_status", m.optInt("planning_accepted_status"));
                        stamp(message);
                    }
                }
                return Reply.json(1, "");
            case "rejectplanning":
                JSONObject planning = find("planningrounds", "id", p.opt("planning_round_id"));
                if (planning == null) {
                    return Reply.json(25, "");
                }
                planning.put("planning_rejected_by", uid);
                planning.put("planning_rejected_on", p.optString("timestamp"));
                stamp(planning);
                return Reply.json(1, "");
            case "updatetussenlocation":
                // The location the next object scan found for an intermediate-location scan.
                JSONObject tussenRound = roundOfScan(p.optString("uuid"));
                if (tussenRound != null) {
                    scanIn(tussenRound, p.optString("uuid")).put("location_id", p.optLong("location_id"));
                    stamp(tussenRound);
                }
                return Reply.json(1, "");
            case "sendnote":
                // The note is added to the notes of the object's location in the form the app adds it there.
                JSONObject noted = find("objects", "object_id", p.opt("object_id"));
                JSONObject location = noted == null ? null : find("locations", "location_id", noted.opt("location_id"));
                if (location != null) {
                    String at = new SimpleDateFormat("dd-MM-yyyy' om 'HH:mm", Locale.US).format(posted(p, "datetime"));
                    location.put("notes", location.optString("notes") + "<p><b><u>SURV* " + user.optString("displayname")
                            + " * " + at + " meldt: </u></b><br/>" + p.optString("comment") + "</p>");
                    stamp(location);
                }
                return Reply.json(1, "");
            case "insertalarm":
                insertAlarm(p);
                return Reply.json(1, "");
            case "registerobjectnfc":
                JSONObject object = find("objects", "object_id", p.opt("object_id"));
                if (object != null) {
                    object.put("nfccode", p.optString("nfccode"));
                    stamp(object);
                }
                return Reply.json(1, "");
            case "sendintervalnotification":
            case "sendalarmnotification":
                long roundId = p.optLong("roundid");
                return Reply.json(roundId > 0 && openRound(uid, roundId) == null ? 14 : 1, "");
            case "sendimage":
            case "sendlog":
                if (r.fileName == null) {
                    return Reply.json(8, "");
                }
                files.put(r.fileName, r.fileBytes);
                return Reply.json(1, "");
            default:
                // The uploads whose reply is only a status: kept (above) and accepted.
                return Reply.json(1, "");
        }
    }

    private Reply getToken(JSONObject p) throws JSONException {
        JSONObject client = data.getJSONObject("client");
        JSONObject u = find("users", "username", p.optString("username"));
        if (u == null || !client.optString("code").equalsIgnoreCase(p.optString("code"))
                || !u.optString("password").equals(p.optString("password"))) {
            return Reply.json(3, "");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.getString("username"));
        // Logged in on the app: the user is assigned to it until unassignuserfromapp.
        u.put("assigned_to_app", 1);
        JSONObject d = new JSONObject();
        d.put("token", token);
        d.put("displayname", u.optString("displayname"));
        d.put("userid", u.optLong("user_id"));
        d.put("clientid", client.getLong("id"));
        d.put("encryptionkey", client.getString("encryptionkey"));
        if (client.has("fileLogLevel")) {
            d.put("fileLogLevel", client.getInt("fileLogLevel"));
        }
        return Reply.json(u.optInt("password_change_required") == 1 ? 28 : 1, d);
    }

    private JSONObject userInformation(JSONObject u) throws JSONException {
        JSONObject client = data.getJSONObject("client");
        JSONObject d = new JSONObject();
        for (String key : USER_INFO) {
            if (u.has(key)) {
                d.put(key, u.get(key));
            }
        }
        byte[] userImage = fileBytes(u.optString("user_image"));
        if (userImage != null) {
            d.put("user_image", Base64.getEncoder().encodeToString(userImage));
        }
        byte[] companyImage = fileBytes(client.optString("company_image"));
        if (companyImage != null) {
            d.put("company_image", Base64.getEncoder().encodeToString(companyImage));
        }
        d.put("client_language", client.optString("client_language"));
        d.put("client_jargon", client.optString("client_jargon"));
        return d;
    }

    private Reply requestSync(String pkg, String since, JSONObject user) throws JSONException {
        long uid = user.optLong("user_id");
        JSONObject d = new JSONObject();
        switch (pkg) {
            case "user":
                JSONObject u = new JSONObject();
                for (String key : USER_SYNC) {
                    if (user.has(key)) {
                        u.put(key, user.get(key));
                    }
                }
                d.put("user", u);
                break;
            case "userlocationauthorizations":
                JSONArray auth = new JSONArray();
                for (JSONObject a : items("userlocationauthorizations")) {
                    if (a.optLong("user_id") == uid) {
                        auth.put(a);
                    }
                }
                d.put(pkg, auth);
                break;
            case "deviceinfo":
                d.put("deviceinfo", copy(data.optJSONObject("deviceinfo")));
                break;
            // Sections the app replaces as a whole (deleteAll, mark-and-sweep or prune by id) always
            // go out complete, whatever the since.
            case "parameters":
            case "roundtypes":
            case "incidentreportlistitem":
            case "incidentreportroundtypes":
            case "worktimelist":
            case "worktimelistitem":
                d.put(pkg, changed(pkg, "0"));
                break;
            case "locationcoding":
                d.put("locationcodings", changed("locationcodings", "0"));
                break;
            case "settings":
            case "codingtypes":
            case "incidentreportfieldtype":
            case "incidentreportlist":
            case "predefinedtext":
            case "relationdocuments":
            case "shiftplanning":
            case "attentionlabels":
            case "servicedevicegroups":
                delta(d, pkg, since);
                break;
            case "reportstatusdefinition":
            case "alarmnotificationtype":
                delta(d, pkg + "s", since);
                break;
            case "relations_full":
            case "locations_full":
            case "contacts_full":
            case "objects_full":
            case "planningrounds_full":
            case "planningcontracts_full":
            case "planningroundcontracts_full":
            case "planningcontractobjects_full":
                delta(d, pkg.substring(0, pkg.length() - "_full".length()), since);
                break;
            case "locationimages_full":
            case "objectimages_full":
                String section = pkg.substring(0, pkg.length() - "s_full".length());
                delta(d, section + "s", since);
                d.put(section + "ids", ids(section + "s"));
                break;
            case "messages":
                messages(d, since, uid);
                break;
            case "uncompletedrounds":
                d.put(pkg, uncompletedRounds(uid));
                break;
            case "activeround":
                JSONObject round = activeRound(uid);
                if (round == null) {
                    return Reply.json(7, "");
                }
                d.put(pkg, round);
                break;
            case "activeshift":
                JSONObject shift = activeShift(uid);
                if (shift == null) {
                    return Reply.json(7, "");
                }
                d.put(pkg, shift);
                break;
            case "roundhistory":
                d.put(pkg, roundHistory(uid));
                break;
            default:
                return Reply.json(8, "");
        }
        return Reply.json(1, d);
    }

    /** The one answer of requestsyncplanning: the nine planning packages together. */
    private JSONObject planning(String since, long uid) throws JSONException {
        JSONObject d = new JSONObject();
        delta(d, "planningrounds", since);
        delta(d, "planningcontracts", since);
        delta(d, "planningroundcontracts", since);
        delta(d, "planningcontractobjects", since);
        d.put("uncompletedrounds", uncompletedRounds(uid));
        JSONObject round = activeRound(uid);
        if (round != null) {
            d.put("activeround", round);
        }
        JSONObject shift = activeShift(uid);
        if (shift != null) {
            d.put("activeshift", shift);
        }
        d.put("roundhistory", roundHistory(uid));
        messages(d, since, uid);
        return d;
    }

    private void messages(JSONObject d, String since, long uid) throws JSONException {
        JSONArray mine = new JSONArray();
        JSONArray all = changed("messages", since);
        for (int i = 0; i < all.length(); i++) {
            long to = all.getJSONObject(i).optLong("user_id");
            if (to == 0 || to == uid) {
                mine.put(all.getJSONObject(i));
            }
        }
        d.put("messages", mine);
        d.put("deletedmessages", deletedIds("messages"));
    }

    // ---------------------------------------------------------------- rounds

    private Reply sendBarcode(JSONObject p, long uid) throws JSONException {
        String uuid = p.optString("uuid");
        JSONObject known = uuid.isEmpty() ? null : roundOfScan(uuid);
        if (known != null) {
            JSONObject d = new JSONObject();
            d.put("app_round_id", p.optInt("app_round_id", -1));
            d.put("round_id", known.optLong("round_id"));
            d.put("planned_round_id", known.optLong("plannedround_id"));
            return Reply.json(9, d);
        }
        String code = p.optString("barcode");
        boolean start = code.equals("93000001") || code.equals("000001");
        boolean stop = code.equals("93000002") || code.equals("000002");
        String when = text(p, "datetime").isEmpty() ? now() : text(p, "datetime");
        JSONObject d = new JSONObject();
        d.put("app_round_id", p.optInt("app_round_id", -1));
        d.put("uuid", uuid);
        JSONObject round;
        if (start) {
            // A new round ends any round this user still had open.
            for (JSONObject open = openRound(uid, 0); open != null; open = openRound(uid, 0)) {
                open.put("end_time", when);
                stamp(open);
            }
            round = new JSONObject();
            round.put("round_id", nextId++);
            round.put("guid", p.optString("round_guid"));
            round.put("app_round_id", p.optLong("app_round_id"));
            round.put("plannedround_id", p.optLong("planned_round_id"));
            round.put("round_type", p.optLong("object_id"));
            round.put("user_id", uid);
            round.put("device_id", p.optString("device_id"));
            round.put("vehicle_id", p.optLong("vehicle_id"));
            round.put("shift_guid", p.optString("shift_guid"));
            round.put("start_time", when);
            round.put("end_time", "");
            round.put("details", new JSONArray());
            list("rounds").put(round);
        } else {
            round = findRound(p, uid);
            if (round == null) {
                // A stop of a round the server doesn't have open changes nothing; any other scan
                // outside an open round gets "no round active".
                return stop ? Reply.json(1, d) : Reply.json(14, "");
            }
        }
        JSONObject scan = new JSONObject();
        scan.put("scan_id", nextId++);
        scan.put("uuid", uuid);
        scan.put("scan_code", code);
        scan.put("object_id", p.optLong("object_id"));
        scan.put("location_id", p.optLong("location_id"));
        scan.put("scan_timestamp", when);
        scan.put("latitude", number(p, "latitude"));
        scan.put("longitude", number(p, "longitude"));
        scan.put("type", p.optInt("type"));
        round.getJSONArray("details").put(scan);
        if (stop) {
            round.put("end_time", when);
        }
        stamp(round);
        d.put("scan_id", scan.getLong("scan_id"));
        if (!stop) {
            // The stop reply carries no round_id: the app would clear whichever round is current.
            d.put("round_id", round.getLong("round_id"));
            d.put("planned_round_id", round.optLong("plannedround_id"));
            d.put("round_type", round.optLong("round_type"));
        }
        return Reply.json(1, d);
    }

    /** The open round a scan belongs to: by server round id, else round guid, else app round id. */
    private JSONObject findRound(JSONObject p, long uid) {
        long rid = p.optLong("round_id");
        String guid = p.optString("round_guid");
        long app = p.optLong("app_round_id");
        JSONArray rounds = list("rounds");
        for (int i = rounds.length() - 1; i >= 0; i--) {
            JSONObject r = rounds.optJSONObject(i);
            if (!r.optString("end_time").isEmpty()) {
                continue;
            }
            if (rid > 0 ? r.optLong("round_id") == rid
                    : !guid.isEmpty() ? guid.equals(r.optString("guid"))
                    : r.optLong("user_id") == uid && r.optLong("app_round_id") == app) {
                return r;
            }
        }
        return null;
    }

    /** The user's open round (with roundId > 0: only that round), latest first. */
    private JSONObject openRound(long uid, long roundId) {
        JSONArray rounds = list("rounds");
        for (int i = rounds.length() - 1; i >= 0; i--) {
            JSONObject r = rounds.optJSONObject(i);
            if (r.optLong("user_id") == uid && r.optString("end_time").isEmpty()
                    && (roundId <= 0 || r.optLong("round_id") == roundId)) {
                return r;
            }
        }
        return null;
    }

    private JSONObject roundOfScan(String uuid) {
        JSONArray rounds = list("rounds");
        for (int i = 0; i < rounds.length(); i++) {
            if (scanIn(rounds.optJSONObject(i), uuid) != null) {
                return rounds.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject scanIn(JSONObject round, String uuid) {
        JSONArray details = round.optJSONArray("details");
        for (int j = 0; details != null && j < details.length(); j++) {
            if (uuid.equals(details.optJSONObject(j).optString("uuid"))) {
                return details.optJSONObject(j);
            }
        }
        return null;
    }

    private JSONObject activeRound(long uid) throws JSONException {
        JSONObject r = openRound(uid, 0);
        // a round started in the portal (at the lodge) is not the app's round; it shows in the history
        if (r == null || PORTAL.equals(r.optString("device_id"))) {
            return null;
        }
        JSONObject a = new JSONObject();
        a.put("round_id", r.getLong("round_id"));
        a.put("start_time", r.getString("start_time"));
        a.put("plannedround_id", r.optLong("plannedround_id"));
        a.put("round_type", r.optLong("round_type"));
        JSONArray details = new JSONArray();
        for (JSONObject s : scans(r)) {
            JSONObject o = new JSONObject();
            o.put("scan_code", s.getString("scan_code"));
            o.put("scan_timestamp", s.getString("scan_timestamp"));
            o.put("latitude", s.getDouble("latitude"));
            o.put("longitude", s.getDouble("longitude"));
            if (s.has("report_guid")) {
                o.put("report_guid", s.getString("report_guid"));
            }
            details.put(o);
        }
        a.put("details", details);
        return a;
    }

    /** The object scans of a round (no round start/stop/location codes), with a barcode filled in. */
    private List<JSONObject> scans(JSONObject round) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray details = round.getJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            JSONObject s = copy(details.getJSONObject(i));
            if (MAGIC.contains(s.optString("scan_code"))) {
                continue;
            }
            if (s.optString("scan_code").isEmpty()) {
                JSONObject object = find("objects", "object_id", s.optLong("object_id"));
                s.put("scan_code", object == null ? "" : object.optString("barcode"));
            }
            out.add(s);
        }
        return out;
    }

    private JSONArray roundHistory(long uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : items("rounds")) {
            if (r.optLong("user_id") != uid || r.optString("end_time").isEmpty() && !PORTAL.equals(r.optString("device_id"))) {
                continue;
            }
            JSONObject h = new JSONObject();
            for (String key : new String[]{"plannedround_id", "round_id", "shift_guid", "user_id", "start_time",
                    "end_time", "round_type", "guid", "device_id", "vehicle_id"}) {
                h.put(key, r.opt(key));
            }
            out.put(h);
        }
        return out;
    }

    /** Per planning the user's ended rounds, and whether they visited every object of its contracts. */
    private JSONArray uncompletedRounds(long uid) throws JSONException {
        Map<Long, List<JSONObject>> byPlanning = new LinkedHashMap<>();
        for (JSONObject r : items("rounds")) {
            if (r.optLong("user_id") == uid && !r.optString("end_time").isEmpty() && r.optLong("plannedround_id") > 0) {
                byPlanning.computeIfAbsent(r.optLong("plannedround_id"), k -> new ArrayList<>()).add(r);
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, List<JSONObject>> e : byPlanning.entrySet()) {
            Set<Long> visited = new HashSet<>();
            JSONArray roundIds = new JSONArray();
            JSONObject rounds = new JSONObject();
            for (JSONObject r : e.getValue()) {
                JSONArray scanDetails = new JSONArray();
                for (JSONObject s : scans(r)) {
                    visited.add(s.optLong("object_id"));
                    JSONObject o = new JSONObject();
                    o.put("scan_code", s.getString("scan_code"));
                    o.put("object_id", s.optLong("object_id"));
                    o.put("timestamp", s.getString("scan_timestamp"));
                    o.put("latitude", s.getDouble("latitude"));
                    o.put("longitude", s.getDouble("longitude"));
                    if (s.has("report_guid")) {
                        o.put("report_guid", s.getString("report_guid"));
                    }
                    scanDetails.put(o);
                }
                roundIds.put(r.getLong("round_id"));
                rounds.put(Long.toString(r.getLong("round_id")), new JSONObject().put("round_id", r.getLong("round_id"))
                        .put("start_time", r.getString("start_time")).put("end_time", r.getString("end_time"))
                        .put("scanDetails", scanDetails));
            }
            Set<Long> required = planningObjects(e.getKey());
            JSONObject u = new JSONObject();
            u.put("planning_id", e.getKey());
            u.put("completed", !required.isEmpty() && visited.containsAll(required));
            u.put("round_ids", roundIds);
            u.put("rounds", rounds);
            out.put(u);
        }
        return out;
    }

    /**
     * An alarm follow-up: a planning round for the object at the posted time, with its contract,
     * for the guard of the chosen contact (surveillant_id; 0 plans it for all guards).
     */
    private void insertAlarm(JSONObject p) throws JSONException {
        Calendar at = Calendar.getInstance();
        at.setTime(posted(p, "timestamp"));
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at.getTime());
        int day = at.get(Calendar.DAY_OF_WEEK);
        JSONObject contact = find("contacts", "contact_id", p.optLong("surveillant_id"));
        long id = nextId++;
        put("planningrounds", new JSONObject().put("id", id)
                .put("name", find("objects", "object_id", p.optLong("object_id")).optString("object_name"))
                .put("activation_date", date).put("delete_date", date).put("day", day).put("round_type", 1)
                .put("surveillant_id", contact == null ? 0 : contact.optLong("login_id")).put("vehicle_id", 0));
        put("planningcontracts", new JSONObject().put("id", id).put("location_id", p.optLong("location_id"))
                .put("object_selection_type", 0).put("day_mask", 1 << day)
                .put("start_time", at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE))
                .put("required_visits", 1).put("round_type", 1).put("notes", p.optString("message")));
        put("planningroundcontracts", new JSONObject().put("id", id).put("planning_round_id", id).put("contract_id", id)
                .put("contract_day", day));
        put("planningcontractobjects", new JSONObject().put("id", id).put("contract_id", id)
                .put("object_id", p.optLong("object_id")));
    }

    /** The objects the contracts of a planning round require. */
    private Set<Long> planningObjects(long planningId) {
        Set<Long> objects = new HashSet<>();
        for (JSONObject prc : items("planningroundcontracts")) {
            if (prc.optLong("planning_round_id") != planningId) {
                continue;
            }
            JSONObject contract = find("planningcontracts", "id", prc.optLong("contract_id"));
            if (contract == null) {
                continue;
            }
            if (contract.optLong("object_selection_type") == 0) {
                for (JSONObject co : items("planningcontractobjects")) {
                    if (co.optLong("contract_id") == contract.optLong("id")) {
                        objects.add(co.optLong("object_id"));
                    }
                }
            } else {
                for (JSONObject o : items("objects")) {
                    if (o.optLong("location_id") == contract.optLong("location_id")) {
                        objects.add(o.optLong("object_id"));
                    }
                }
            }
        }
        return objects;
    }

    // ---------------------------------------------------------------- shifts

    private Reply sendShift(JSONObject p, long uid) throws JSONException {
        String guid = p.optString("guid");
        if (guid.isEmpty()) {
            return Reply.json(8, "");
        }
        JSONObject s = find("shifts", "guid", guid);
        if (s == null) {
            // A new shift ends any shift this user still had open.
            for (JSONObject open = openShift(uid); open != null; open = openShift(uid)) {
                open.put("end_time", text(p, "start_time").isEmpty() ? now() : text(p, "start_time"));
                stamp(open);
            }
            s = new JSONObject();
            s.put("guid", guid);
            s.put("id", nextId++);
            s.put("user_id", uid);
            s.put("active_in_portal", 0);
            s.put("shift_report", "");
            list("shifts").put(s);
        }
        for (String key : new String[]{"device_id", "vehicle_id", "shift_planning_id", "app_version_code", "app_version_name"}) {
            s.put(key, p.opt(key));
        }
        if (!text(p, "start_time").isEmpty()) {
            s.put("start_time", text(p, "start_time"));
        }
        s.put("end_time", text(p, "end_time"));
        stamp(s);
        return Reply.json(1, new JSONObject().put("shift_id", s.getLong("id")).put("guid", guid));
    }

    private JSONObject openShift(long uid) {
        JSONArray shifts = list("shifts");
        for (int i = shifts.length() - 1; i >= 0; i--) {
            JSONObject s = shifts.optJSONObject(i);
            if (s.optLong("user_id") == uid && s.optString("end_time").isEmpty()) {
                return s;
            }
        }
        return null;
    }

    private JSONObject activeShift(long uid) throws JSONException {
        JSONObject s = openShift(uid);
        if (s == null) {
            return null;
        }
        JSONObject a = new JSONObject();
        a.put("guid", s.getString("guid"));
        a.put("active_in_portal", s.optInt("active_in_portal"));
        a.put("portal_last_update", s.optString("last_update"));
        a.put("start_time", s.optString("start_time"));
        a.put("id", s.getLong("id"));
        a.put("surveillant_id", s.optLong("user_id"));
        a.put("shift_planning_id", s.optLong("shift_planning_id"));
        a.put("shift_report", s.optString("shift_report"));
        return a;
    }

    // ---------------------------------------------------------------- reports

    /** Stores a sent report (a report with the same guid is replaced) as a report object of §4.3. */
    private JSONObject sendReport(JSONObject p, long uid) throws JSONException {
        String guid = p.optString("guid");
        JSONObject old = guid.isEmpty() ? null : find("reports", "guid", guid);
        long id = old != null ? old.getLong("id") : nextId++;
        boolean encoded = p.optInt("encoded") == 1;
        JSONObject scanRound = p.optString("scan_guid").isEmpty() ? null : roundOfScan(p.optString("scan_guid"));
        if (scanRound != null) {
            scanIn(scanRound, p.optString("scan_guid")).put("report_guid", guid);
            stamp(scanRound);
        }
        JSONObject rep = new JSONObject();
        rep.put("id", id);
        rep.put("guid", guid);
        rep.put("report_date", text(p, "datetime"));
        rep.put("transaction_id", old != null ? old.getString("transaction_id") : UUID.randomUUID().toString());
        rep.put("report_type", p.optLong("report_type"));
        rep.put("user_id", p.optLong("user_id", uid));
        rep.put("object_id", p.optLong("object_id"));
        rep.put("latitude", number(p, "latitude"));
        rep.put("longitude", number(p, "longitude"));
        rep.put("report_customer", encoded ? decode(p.optString("report_client")) : p.optString("report_client"));
        rep.put("report_internal", encoded ? decode(p.optString("report_internal")) : p.optString("report_internal"));
        rep.put("status", p.optInt("store_as_concept") == 1 ? 0 : 1);
        rep.put("completed_on", "");
        rep.put("completed_by", 0);
        rep.put("scan_id", p.optLong("scan_id"));
        // Incident report answers, one IR entry per list.
        Map<Long, JSONObject> lists = new LinkedHashMap<>();
        JSONArray answers = answers(p);
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            long listId = a.optLong("list_id");
            JSONObject ir = lists.get(listId);
            if (ir == null) {
                JSONObject list = find("incidentreportlist", "id", listId);
                ir = new JSONObject().put("id", nextId++).put("name", list == null ? "" : list.optString("name"))
                        .put("date_created", text(p, "datetime")).put("ir", new JSONArray());
                lists.put(listId, ir);
            }
            JSONObject answer = new JSONObject();
            answer.put("id", nextId++);
            answer.put("report_id", id);
            answer.put("list_dayreport_id", ir.getLong("id"));
            answer.put("list_id", listId);
            answer.put("listitem_id", a.optLong("list_item_id"));
            answer.put("user_id", rep.getLong("user_id"));
            answer.put("question", a.optString("question"));
            answer.put("answer", a.optString("answer"));
            answer.put("round_id", scanRound == null ? 0 : scanRound.optLong("round_id"));
            answer.put("custom_id", a.optLong("custom_id"));
            answer.put("answer_id", a.optLong("answer_id"));
            answer.put("shift_guid", scanRound == null ? "" : scanRound.optString("shift_guid"));
            ir.getJSONArray("ir").put(answer);
        }
        JSONArray irs = new JSONArray();
        for (JSONObject ir : lists.values()) {
            irs.put(ir);
        }
        rep.put("IR", irs);
        // Images are named by the file name the app uploads them under (sendimage).
        JSONArray images = new JSONArray();
        JSONArray sent = p.optJSONArray("images");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            String name = new File(sent.getJSONObject(i).optString("image")).getName();
            long imageId = nextId++;
            images.put(new JSONObject().put("id", imageId).put("object_report_image_id", imageId).put("report_id", id)
                    .put("status", sent.getJSONObject(i).optLong("status", 1)).put("image_filename", name)
                    .put("image_id", imageId).put("path", "reports/" + name));
        }
        rep.put("images", images);
        stamp(rep);
        if (old != null) {
            JSONArray reports = list("reports");
            for (int i = 0; i < reports.length(); i++) {
                if (reports.getJSONObject(i) == old) {
                    reports.put(i, rep);
                }
            }
        } else {
            list("reports").put(rep);
        }
        return rep;
    }

    private JSONArray reportHistory(long locationId, long objectId, String since) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray reports = changed("reports", since);
        for (int i = 0; i < reports.length(); i++) {
            JSONObject rep = reports.getJSONObject(i);
            JSONObject object = find("objects", "object_id", rep.optLong("object_id"));
            if (objectId > 0 ? rep.optLong("object_id") == objectId
                    : object != null && object.optLong("location_id") == locationId) {
                out.put(rep);
            }
        }
        return out;
    }

    private JSONObject reportImage(String id) {
        JSONArray reports = list("reports");
        for (int i = 0; i < reports.length(); i++) {
            JSONArray images = reports.optJSONObject(i).optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                if (sameId(images.optJSONObject(j).opt("id"), id)) {
                    return images.optJSONObject(j);
                }
            }
        }
        return null;
    }

    /** The incident report answers of a payload, their answer texts URL-decoded. */
    private static JSONArray answers(JSONObject p) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray a = p.optJSONArray("incident_report_list_answers");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = copy(a.getJSONObject(i));
            o.put("answer", decode(o.optString("answer")));
            out.put(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- files

    private Reply image(String key, String fileName) throws JSONException {
        byte[] bytes = fileBytes(fileName);
        if (bytes == null) {
            return Reply.json(7, "");
        }
        return Reply.json(1, new JSONObject().put(key, Base64.getEncoder().encodeToString(bytes)));
    }

    /** downloadfile/-/1/<relationdocument id>/.. and downloadfile/-/12/<shiftplanning document_id>/.. */
    private Reply document(String type, String id) {
        String name = null;
        if (type.equals("1")) {
            name = fileOf(find("relationdocuments", "id", id), "filename");
        } else if (type.equals("12")) {
            name = fileOf(find("shiftplanning", "document_id", id), "document_filename");
        }
        byte[] bytes = fileBytes(name);
        return bytes == null ? Reply.notFound() : new Reply(200, "application/pdf", bytes);
    }

    /** POST to the update_url or revert_url of the appversion section: the file named by the URL. */
    private Reply appUpdateDownload(Request r) {
        JSONObject av = data.optJSONObject("appversion");
        if (av == null || !r.method.equals("POST")) {
            return null;
        }
        for (String key : new String[]{"update_url", "revert_url"}) {
            String url = av.optString(key);
            try {
                if (!url.isEmpty() && r.path.equals(new URI(url).getPath())) {
                    received.computeIfAbsent(r.endpoint, k -> new ArrayList<>()).add(r.payload);
                    byte[] bytes = fileBytes(new File(r.path).getName());
                    return bytes == null ? Reply.notFound() : new Reply(200, "application/vnd.android.package-archive", bytes);
                }
            } catch (Exception e) {
                return Reply.notFound();
            }
        }
        return null;
    }

    private static String fileOf(JSONObject item, String key) {
        return item == null ? null : item.optString(key);
    }

    /** A file of the store: uploaded or put first, then stubs/server/files/. */
    private byte[] fileBytes(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return null;
        }
        if (files.containsKey(name)) {
            return files.get(name);
        }
        File f = new File(filesDir, name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- sections

    private void load() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (String section : new String[]{"rounds", "shifts", "reports"}) {
            if (!data.has(section)) {
                data.put(section, new JSONArray());
            }
        }
        received.clear();
        files.clear();
        deleted.clear();
        nextId = 1000;
    }

    private JSONArray list(String section) {
        JSONArray a = data.optJSONArray(section);
        if (a == null) {
            a = new JSONArray();
            try {
                data.put(section, a);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return a;
    }

    private JSONObject find(String section, String key, Object id) {
        JSONArray a = data.optJSONArray(section);
        for (int i = 0; a != null && id != null && i < a.length(); i++) {
            if (sameId(a.optJSONObject(i).opt(key), id)) {
                return a.optJSONObject(i);
            }
        }
        return null;
    }

    /** Copies of the items changed at or after since (yyyyMMddHHmmss; "0" gives all). */
    private JSONArray changed(String section, String since) {
        JSONArray out = new JSONArray();
        for (JSONObject item : items(section)) {
            if (since.equals("0") || digits(item.optString("last_update")).compareTo(since) >= 0) {
                out.put(item);
            }
        }
        return out;
    }

    private void delta(JSONObject d, String section, String since) throws JSONException {
        d.put(section, changed(section, since));
        if (deletedKey(section) != null) {
            d.put(deletedKey(section), deletedIds(section));
        }
    }

    private JSONArray deletedIds(String section) throws JSONException {
        return new JSONArray(deleted.getOrDefault(section, new JSONArray()).toString());
    }

    private String ids(String section) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject item : items(section)) {
            sb.append(sb.length() > 0 ? "," : "").append(item.opt(idKey(section)));
        }
        return sb.toString();
    }

    private static String deletedKey(String section) {
        switch (section) {
            case "messages":
                return "deletedmessages";
            case "predefinedtext":
                return "deleted_predefinedtext";
            case "planningrounds":
                return "deletedplanningrounds";
            case "planningcontracts":
                return "deletedplanningcontracts";
            default:
                return null;
        }
    }

    private static String idKey(String section) {
        switch (section) {
            case "users":
                return "username";
            case "settings":
            case "parameters":
                return "name";
            case "relations":
                return "relation_id";
            case "locations":
                return "location_id";
            case "contacts":
                return "contact_id";
            case "objects":
                return "object_id";
            case "attentionlabels":
                return "label_id";
            case "userlocationauthorizations":
                return "user_id";
            case "shifts":
                return "guid";
            case "rounds":
                return "round_id";
            default:
                return "id";
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static void merge(JSONObject target, JSONObject from) throws JSONException {
        for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, from.get(key));
        }
    }

    private static void stamp(JSONObject item) throws JSONException {
        item.put("last_update", now());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? new JSONObject() : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sameId(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    /** A value as text; absent or JSON null gives "". */
    private static String text(JSONObject p, String key) {
        Object v = p.opt(key);
        return v == null || v == JSONObject.NULL || "null".equals(String.valueOf(v)) ? "" : String.valueOf(v);
    }

    /** A coordinate: the app sends a double, or "" when it has no fix (then 0). */
    private static double number(JSONObject p, String key) {
        Object v = p.opt(key);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A posted time (yyyy-MM-dd HH:mm:ss, the app's own clock). */
    private static java.util.Date posted(JSONObject p, String key) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text(p, key), new ParsePosition(0));
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String digits(String date) {
        StringBuilder sb = new StringBuilder(date.replaceAll("[^0-9]", ""));
        while (sb.length() < 14) {
            sb.append('0');
        }
        return sb.toString();
    }

    /** The since of a sync URL: 14 digits, anything else counts as "0" (everything). */
    private static String since(String s) {
        return s.matches("[0-9]{14}") ? s : "0";
    }

    private static String arg(Request r, int i) {
        return i < r.args.size() ? r.args.get(i) : "";
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
