// Stand-in for the robot cloud API server (not available here); see the class comment below.
package com.teltario.standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the robot cloud API server (the vendor's REST API behind ArServerHelper and the
 * upload package). Runs on loopback with the JDK HTTP server and keeps accounts, tickets, robots,
 * family members and invites, contacts, per-robot settings, files, backups, call logs and sent
 * push messages in memory; every answer is computed from what was sent before. The ticket comes
 * in "Authorization: Ticket=..."; an unknown ticket is refused with 403 TICKET_DATA_NOT_FOUND.
 * Chunked uploads (upload.FileUploadTask) use /api/FS/initupload, /api/FS/uploadchunk,
 * /api/FS/uploadthumbnail, /api/FS/uploadscreenshot and GET /api/FS/writefinished/{fileuuid}.
 * getfilelist hands out a file's thumbnail and screenshot as URLs of GET /api/FS/attachment/{uuid},
 * which needs no ticket (the app loads them as plain images).
 * Start: CloudServer.start(8181), or main (port as the first argument, default 8181).
 */
public class CloudServer {

    private static final long QUOTA = 1L << 30;
    private static final Set<String> OPEN = new HashSet<>(java.util.Arrays.asList(
            "/api/user/login", "/api/user/createasusaccount", "/api/user/isnicknameexist",
            "/api/user/sendactivationemail", "/api/user/requestverificationcode", "/api/user/verifymobile",
            "/api/user/forgotpassword", "/api/user/resetpassword", "/api/user/openidlogin", "/api/user/refresh",
            "/api/robot/create", "/api/robot/setoobestatus", "/api/contact/deletecontacts",
            "/api/contact/invitefriend", "/api/contact/responseinvite", "/api/person/create"));

    private final HttpServer server;
    private int counter = 0;
    private final Map<String, JSONObject> accounts = new HashMap<>();      // userid -> account
    private final Map<String, JSONObject> byCusid = new HashMap<>();       // cusid -> account
    private final Map<String, String> tickets = new HashMap<>();           // ticket -> cusid
    private final Map<String, String[]> smsCodes = new HashMap<>();        // phone -> {code, otp}
    private final Map<String, Integer> smsLeft = new HashMap<>();
    private final Map<String, JSONObject> robots = new LinkedHashMap<>();  // robotuid -> robot
    private final Map<String, Map<String, JSONObject>> members = new HashMap<>(); // robot -> person -> row
    private final Map<String, Map<String, String>> familyStates = new HashMap<>(); // robot -> cusid -> state
    private final Map<String, Map<String, String>> settings = new HashMap<>();     // robot -> key -> value
    private final List<JSONObject> pushMessages = new ArrayList<>();
    private final Map<String, Set<String>> contacts = new HashMap<>();
    private final Map<String, String> contactInvites = new LinkedHashMap<>();      // "from|to" -> state
    private final Map<String, JSONObject> files = new LinkedHashMap<>();           // fileuuid -> row
    private final Map<String, ByteArrayOutputStream> fileData = new HashMap<>();
    private final Map<String, byte[]> backups = new HashMap<>();                   // "robot|name" -> bytes
    private final List<JSONObject> rtcLogs = new ArrayList<>();
    private final Map<String, String> gcmIds = new HashMap<>();

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static CloudServer start(int port) throws IOException {
        CloudServer cloud = new CloudServer(port);
        cloud.server.start();
        return cloud;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        start(port);
        System.out.println("cloud API stand-in on 127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Push messages sent to the given cusid or robot uid, oldest first. */
    public synchronized List<JSONObject> pushMessagesTo(String to) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : pushMessages) {
            if (to.equals(message.optString("to"))) {
                list.add(message);
            }
        }
        return list;
    }

    /** The last SMS code sent to the phone number (what its owner reads on the phone), or null. */
    public synchronized String smsCodeSentTo(String phone) {
        String[] sent = smsCodes.get(phone);
        return sent == null ? null : sent[0];
    }

    /** RTC logs the given cusid uploaded and has not deleted. */
    public synchronized List<JSONObject> rtcLogsOf(String cusid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject log : rtcLogs) {
            if (cusid.equals(log.optString("cusid"))) {
                list.add(log);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            Request request = new Request(exchange);
            Object answer;
            synchronized (this) {
                String cusid = tickets.get(request.ticket);
                boolean open = OPEN.contains(path) && (request.ticket == null || path.equals("/api/user/refresh"))
                        || path.startsWith("/api/FS/attachment/");
                if (cusid == null && !open) {
                    code = 403;
                    answer = status("TICKET_DATA_NOT_FOUND");
                } else {
                    answer = route(path, request, cusid);
                }
            }
            reply = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            reply = ("{\"status\":\"SERVER_ERROR\",\"exception\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private Object route(String path, Request r, String me) throws JSONException {
        switch (path) {
            case "/api/user/login": return login(r);
            case "/api/user/createasusaccount": return createAccount(r);
            case "/api/user/isnicknameexist": return status("OK").put("Exist", accounts.containsKey(r.get("userid")) ? "Y" : "N");
            case "/api/user/sendactivationemail": return status(accounts.containsKey(r.get("userid")) ? "OK" : "NO_DATA_FOUND");
            case "/api/user/requestverificationcode": return requestSms(r.get("phone"), null);
            case "/api/user/verifymobile": return verifyMobile(r);
            case "/api/user/forgotpassword": return forgotPassword(r);
            case "/api/user/resetpassword": return resetPassword(r);
            case "/api/user/openidlogin": return openIdLogin(r);
            case "/api/user/refresh": return refresh(r);
            case "/api/user/logout": tickets.remove(r.ticket); return status("OK");
            case "/api/user/getgcmid": gcmIds.put(me, r.get("gcmid")); return status("OK").put("gcmid", r.get("gcmid"));
            case "/api/user/unsetgcmid": return status(gcmIds.remove(r.get("cusid")) != null ? "OK" : "NO_DATA_FOUND");
            case "/api/user/settingzenwatch": return zenWatchSetting(r);
            case "/api/user/sendpushmessage": return sendPush(r, me);
            case "/api/family/acceptinvitation": return updateFamilyInvite(r);
            case "/api/family/setadmin": return setAdmin(r, me);
            case "/api/family/requestaddfamily": return requestFamily(r, me);
            case "/api/person/bind": return bindPerson(r, me);
            case "/api/person/create": return createPerson(r);
            case "/api/person/unbind": return unbind(r, me);
            case "/api/person/searchnewcontact": return searchContact(r, me);
            case "/api/robot/create": return createRobot(r);
            case "/api/robot/setoobestatus": return robotOp(r, "isoobedone", r.get("isoobedone"));
            case "/api/robot/getoobestatus": return robotOp(r, "isoobedone", null);
            case "/api/robot/checkpin": return checkPin(r);
            case "/api/robot/restore": return restore(r);
            case "/api/robot/backup": return backup(r);
            case "/api/robot/downloadbyfileid": return download(backups.get(r.get("robotuid") + "|" + r.get("filename")));
            case "/api/FS": return uploadFile(r, me);
            case "/api/FS/initupload": return initUpload(r);
            case "/api/FS/uploadchunk": return uploadChunk(r);
            case "/api/FS/uploadthumbnail": return attach(r, "thumb");
            case "/api/FS/uploadscreenshot": return attach(r, "screenshot");
            case "/api/FS/getfilelist": return fileList(r);
            case "/api/FS/downloadbyfileid": return downloadFile(r);
            case "/api/FS/delete": return deleteFiles(r);
            case "/api/FS/addrtclog": rtcLogs.add(r.json()); return status("OK");
            case "/api/FS/delrtclog": return deleteRtcLogs(r);
            case "/api/contact/getcontacts/v2": return contactList(r.get("cusid"));
            case "/api/contact/deletecontacts": return deleteContact(r);
            case "/api/contact/invitefriend": return invite(r);
            case "/api/contact/responseinvite": return respondInvite(r);
            default: return routeByPrefix(path);
        }
    }

    private Object routeByPrefix(String path) throws JSONException {
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/api/family/getstatus/v2/")) return familyStatus(id);
        if (path.startsWith("/api/family/")) return familyMembers(id);
        if (path.startsWith("/api/person/")) return personInfo(id);
        if (path.startsWith("/api/robot/search/")) return searchRobots(id);
        if (path.startsWith("/api/robot/robotuid/")) return robotUid(id);
        if (path.startsWith("/api/FS/writefinished/")) return writeFinished(id);
        if (path.startsWith("/api/FS/attachment/")) return download(fileData.containsKey(id) ? fileData.get(id).toByteArray() : null);
        if (path.startsWith("/api/robot/")) return cloudSpace(id);
        return status("API_NOT_FOUND");
    }

    // ---- accounts ----

    private JSONObject login(Request r) throws JSONException {
        JSONObject account = accounts.get(r.get("userid"));
        if (account == null || !account.getString("passwd").equals(r.get("passwd"))) {
            return status("LOGIN_FAILED");
        }
        return newTicket(account.getString("cusid"));
    }

    private JSONObject newTicket(String cusid) throws JSONException {
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, cusid);
        return status("OK").put("cusid", cusid).put("ticket", ticket);
    }

    private JSONObject createAccount(Request r) throws JSONException {
        String userid = r.get("userid");
        if (accounts.containsKey(userid)) {
            return status("ALREADY_EXIST");
        }
        String birthday = r.get("birthday");
        if (birthday != null && birthday.matches("\\d{4}/.*")) {
            int year = Integer.parseInt(birthday.substring(0, 4));
            if (Integer.parseInt(new SimpleDateFormat("yyyy", Locale.US).format(new Date())) - year < 16) {
                return status("REGISTER_ASUSID_FAILED").put("exception", "EU GDPR user under 16");
            }
        }
        JSONObject account = r.json().put("cusid", "cus" + (++counter)).put("nickname", userid);
        accounts.put(userid, account);
        byCusid.put(account.getString("cusid"), account);
        return status("OK").put("cusid", account.getString("cusid"));
    }

    private JSONObject requestSms(String phone, String otp) throws JSONException {
        int left = smsLeft.containsKey(phone) ? smsLeft.get(phone) : 5;
        if (left == 0) {
            return status("SMS_QUOTA_EXCEEDED");
        }
        smsLeft.put(phone, left - 1);
        smsCodes.put(phone, new String[]{String.format(Locale.US, "%04d", (int) (Math.random() * 10000)), otp});
        return status("OK").put("sms", new JSONObject().put("Qut", String.valueOf(left - 1)));
    }

    private boolean smsMatches(String phone, String code) {
        String[] sent = smsCodes.get(phone);
        return sent != null && sent[0].equals(code);
    }

    private JSONObject verifyMobile(Request r) throws JSONException {
        return status(smsMatches(r.get("phone"), r.get("smscode")) ? "OK" : "VERIFY_FAILED");
    }

    private JSONObject forgotPassword(Request r) throws JSONException {
        String userid = r.get("userid");
        if (r.get("region") == null) {
            return status(accounts.containsKey(userid) ? "OK" : "NO_DATA_FOUND");
        }
        if (!accounts.containsKey(userid)) {
            return status("CALL_FORGOT027_FAILED").put("exception", "USER_NOT_FOUND");
        }
        String otp = UUID.randomUUID().toString();
        JSONObject sms = requestSms(userid, otp);
        return sms.getString("status").equals("OK") ? sms.put("otp", otp) : sms;
    }

    private JSONObject resetPassword(Request r) throws JSONException {
        String userid = r.get("userid");
        String[] sent = smsCodes.get(userid);
        if (!accounts.containsKey(userid) || sent == null || !r.get("otp").equals(sent[1]) || !smsMatches(userid, r.get("smscode"))) {
            return status("VERIFY_FAILED");
        }
        accounts.get(userid).put("passwd", r.get("Password"));
        smsCodes.remove(userid);
        return status("OK");
    }

    private JSONObject openIdLogin(Request r) throws JSONException {
        for (JSONObject account : accounts.values()) {
            if (r.get("openid").equals(account.optString("openid")) && r.get("openidtype").equals(account.optString("openidtype"))
                    && (r.get("robotuid") == null || r.get("robotuid").isEmpty()
                    || robots.containsKey(r.get("robotuid")) && robots.get(r.get("robotuid")).optString("password").equals(r.get("passwd")))) {
                return newTicket(account.getString("cusid"));
            }
        }
        return status("LOGIN_FAILED");
    }

    private JSONObject refresh(Request r) throws JSONException {
        String cusid = tickets.get(r.ticket);
        if (cusid == null || !cusid.equals(r.get("cusid"))) {
            return status("CALL_REFRESH_TOKEN_FAILED").put("exception", "TICKET_DATA_NOT_FOUND");
        }
        tickets.remove(r.ticket);
        JSONObject reply = newTicket(cusid);
        return reply.put("new_ticket", reply.remove("ticket"));
    }

    // ---- settings and push ----

    private JSONObject zenWatchSetting(Request r) throws JSONException {
        Map<String, String> store = settings.computeIfAbsent(r.get("robotuid"), k -> new HashMap<>());
        String key = r.get("key");
        if (!"GET".equals(r.get("action"))) {
            store.put(key, r.get("value"));
            return status("OK");
        }
        String value = store.get(key);
        if (value == null) {
            return status("NO_DATA_FOUND");
        }
        JSONObject reply = status("OK");
        String trimmed = value.trim();
        if (trimmed.startsWith("{")) {
            JSONObject stored = new JSONObject(trimmed);
            for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                String k = keys.next();
                if (!k.equals("status")) {
                    reply.put(k, stored.get(k));
                }
            }
            return reply;
        }
        return reply.put(key, trimmed.startsWith("[") ? new JSONArray(trimmed) : value);
    }

    private JSONObject sendPush(Request r, String me) throws JSONException {
        String to = r.get("to");
        if (!byCusid.containsKey(to) && !robots.containsKey(to)) {
            return status("NO_DATA_FOUND").put("exception", "RECEIVER_NOT_FOUND");
        }
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject message = r.json().put("id", String.valueOf(pushMessages.size() + 1))
                .put("sender", me).put("date", format.format(new Date()));
        pushMessages.add(message);
        return status("OK").put("id", message.getString("id")).put("date", message.getString("date"));
    }

    // ---- robots, persons and family ----

    private JSONObject robot(String robotUid) throws JSONException {
        JSONObject robot = robots.get(robotUid);
        if (robot == null) {
            robot = new JSONObject().put("robotuid", robotUid).put("nickname", robotUid).put("isoobedone", "N");
            robots.put(robotUid, robot);
        }
        return robot;
    }

    private JSONObject createRobot(Request r) throws JSONException {
        JSONObject robot = robot(r.get("robotuid"));
        for (String key : new String[]{"nickname", "pin", "serialnumber", "password"}) {
            if (r.get(key) != null) {
                robot.put(key, r.get(key));
            }
        }
        return status("OK");
    }

    private JSONObject robotOp(Request r, String key, String newValue) throws JSONException {
        JSONObject robot = robots.get(r.get("robotuid"));
        if (robot == null) {
            return status("NO_DATA_FOUND");
        }
        if (newValue != null) {
            robot.put(key, newValue);
        }
        return status("OK").put(key, robot.optString(key));
    }

    private JSONObject checkPin(Request r) throws JSONException {
        JSONObject robot = robots.get(r.get("robotuid"));
        return status(robot != null && robot.has("pin") && robot.getString("pin").equals(r.get("pin")) ? "OK" : "PIN_INCORRECT");
    }

    private JSONObject member(String robotUid, String cusid) {
        for (JSONObject row : members.getOrDefault(robotUid, new HashMap<>()).values()) {
            if (cusid.equals(row.optString("uid")) || cusid.equals(row.optString("useruuId"))) {
                return row;
            }
        }
        return null;
    }

    private JSONObject bindPerson(Request r, String me) throws JSONException {
        String robotUid = r.get("robotuid");
        String cusid = r.get("cusid");
        String person = r.get("personuuid");
        Map<String, JSONObject> family = members.computeIfAbsent(robotUid, k -> new LinkedHashMap<>());
        if (member(robotUid, cusid) != null) {
            return status("BINDING_ASUSID_FAILED").put("exception", "CUSID_EXISTS");
        }
        JSONObject registered = family.get(person);
        if (registered != null && !registered.getString("uid").isEmpty()) {
            return status("BINDING_ASUSID_FAILED").put("exception", "PERSON_ALREADY_BOUND");
        }
        JSONObject account = byCusid.get(cusid);
        if (account == null) {
            return status("BINDING_ASUSID_FAILED").put("exception", "CUSID_NOT_FOUND");
        }
        robot(robotUid);
        boolean anyBound = false;
        for (JSONObject row : family.values()) {
            anyBound |= !row.getString("uid").isEmpty();
        }
        int authority = anyBound ? 1 : 3;
        JSONObject row = registered != null ? registered : new JSONObject().put("useruuId", person)
                .put("nickname", account.getString("nickname")).put("photo", account.optString("photo")).put("relative", "");
        family.put(person, row.put("uid", cusid).put("authority", authority).put("userid", account.getString("userid")).put("asusid", cusid));
        familyStates.computeIfAbsent(robotUid, k -> new LinkedHashMap<>()).put(cusid, "OK");
        return status("OK").put("issuperadmin", authority == 3);
    }

    /** The robot registers a person it knows (by face and name), not bound to any account yet. */
    private JSONObject createPerson(Request r) throws JSONException {
        robot(r.get("robotuid"));
        members.computeIfAbsent(r.get("robotuid"), k -> new LinkedHashMap<>()).put(r.get("personuuid"), new JSONObject()
                .put("uid", "").put("useruuId", r.get("personuuid")).put("nickname", r.get("nickname"))
                .put("photo", "").put("relative", r.get("relative") == null ? "" : r.get("relative")).put("authority", 0));
        return status("OK");
    }

    private JSONObject unbind(Request r, String me) throws JSONException {
        String robotUid = r.get("robotuid");
        JSONObject target = member(robotUid, r.get("cusid"));
        if (target == null) {
            target = member(robotUid, r.get("familycusid"));
        }
        JSONObject caller = member(robotUid, me);
        if (target == null || caller == null) {
            return status("UNBINDING_ASUSID_FAILED").put("exception", "USER_NOT_FOUND");
        }
        if (target.getInt("authority") == 3) {
            return status("UNBINDING_ASUSID_FAILED").put("exception", "USER_IS_SUPERADMIN");
        }
        if (caller != target && caller.getInt("authority") < 2) {
            return status("UNBINDING_ASUSID_FAILED").put("exception", "PERMISSION_DENIED");
        }
        members.get(robotUid).remove(target.getString("useruuId"));
        familyStates.get(robotUid).remove(target.getString("uid"));
        return status("OK");
    }

    private JSONObject setAdmin(Request r, String me) throws JSONException {
        String robotUid = r.get("robotuid");
        JSONObject target = member(robotUid, r.get("cusid"));
        JSONObject caller = member(robotUid, me);
        // anyone may set himself to "not admin" (before he leaves); the super admin stays one
        boolean selfDemotion = target != null && target == caller && "false".equals(r.get("isadmin"));
        if (target == null || caller == null || caller.getInt("authority") < 2 && !selfDemotion) {
            return status("SET_ADMIN_FAILED").put("exception", target == null ? "USER_NOT_FOUND" : "PERMISSION_DENIED");
        }
        if (target.getInt("authority") == 3) {
            return selfDemotion ? status("OK") : status("UNBINDING_ASUSID_FAILED").put("exception", "USER_IS_SUPERADMIN");
        }
        target.put("authority", "true".equals(r.get("isadmin")) ? 2 : 1);
        return status("OK");
    }

    private JSONObject familyMembers(String robotUid) throws JSONException {
        Map<String, JSONObject> family = members.get(robotUid);
        if (family == null || family.isEmpty()) {
            return status("NO_DATA_FOUND").put("rows", new JSONArray());
        }
        return status("OK").put("rows", new JSONArray(family.values()));
    }

    private JSONObject familyStatus(String robotUid) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, String> entry : familyStates.getOrDefault(robotUid, new HashMap<>()).entrySet()) {
            JSONObject account = byCusid.get(entry.getKey());
            rows.put(new JSONObject().put("from", entry.getKey()).put("state", entry.getValue())
                    .put("tostatus", entry.getValue()).put("nickname", account.getString("nickname"))
                    .put("email", account.getString("userid")).put("binaryphoto", ""));
        }
        return status(rows.length() == 0 ? "NO_DATA_FOUND" : "OK").put("rows", rows);
    }

    /** A user asks to join a robot's family: a WAITING row in its family status, unless one exists. */
    private JSONObject requestFamily(Request r, String me) throws JSONException {
        familyStates.computeIfAbsent(r.get("robotuid"), k -> new LinkedHashMap<>()).putIfAbsent(me, "WAITING");
        return status("OK");
    }

    private JSONObject updateFamilyInvite(Request r) throws JSONException {
        Map<String, String> states = familyStates.get(r.get("robotuid"));
        if (states == null || !states.containsKey(r.get("cusid"))) {
            return status("NO_DATA_FOUND");
        }
        states.put(r.get("cusid"), r.get("action"));
        return status("OK");
    }

    private JSONObject personInfo(String personUuid) throws JSONException {
        for (Map<String, JSONObject> family : members.values()) {
            JSONObject row = family.get(personUuid);
            if (row != null) {
                return status("OK").put("rows", new JSONArray().put(new JSONObject(row.toString())
                        .put("binaryphoto", row.getString("photo"))));
            }
        }
        return status("NO_DATA_FOUND");
    }

    private JSONObject searchRobots(String keyword) throws JSONException {
        JSONArray names = new JSONArray();
        for (JSONObject robot : robots.values()) {
            if (robot.getString("nickname").contains(keyword)) {
                names.put(new JSONObject().put("nickname", robot.getString("nickname")));
            }
        }
        return status(names.length() == 0 ? "NO_DATA_FOUND" : "OK").put("robotname", names);
    }

    private JSONObject robotUid(String nickname) throws JSONException {
        for (JSONObject robot : robots.values()) {
            if (robot.getString("nickname").equals(nickname)) {
                return status("OK").put("robotuid", robot.getString("robotuid"));
            }
        }
        return status("NO_DATA_FOUND");
    }

    private JSONObject cloudSpace(String robotUid) throws JSONException {
        if (!robots.containsKey(robotUid)) {
            return status("NO_DATA_FOUND");
        }
        long used = 0;
        for (JSONObject row : files.values()) {
            if (robotUid.equals(row.optString("robotuid"))) {
                used += row.getLong("filesize");
            }
        }
        return status("OK").put("used", used).put("available", QUOTA - used);
    }

    private JSONObject restore(Request r) throws JSONException {
        for (JSONObject robot : robots.values()) {
            if (robot.optString("serialnumber").equals(r.get("serialnumber"))) {
                robot.put("restore_requested_by", r.get("cusid"));
                return status("OK").put("robotuid", robot.getString("robotuid"));
            }
        }
        return status("NO_DATA_FOUND");
    }

    private JSONObject backup(Request r) throws JSONException {
        String robotUid = r.get("RobotUID");
        if (robotUid == null || r.file("Fn") == null) {
            return status("BACKUP_FAILED");
        }
        backups.put(robotUid + "|" + r.fileName("Fn"), r.file("Fn"));
        return status("OK");
    }

    // ---- files ----

    private JSONObject newFile(String owner, String robotUid, String name, String type, String comment,
                               String start, String end, long size) throws JSONException {
        String uuid = UUID.randomUUID().toString();
        JSONObject row = new JSONObject().put("fileuuid", uuid).put("owner", owner).put("robotuid", robotUid)
                .put("filename", name).put("type", type).put("comment", comment).put("start_time", start)
                .put("end_time", end).put("expected", size).put("filesize", 0).put("thumb", "")
                .put("screenshot", "").put("status", "UPLOADING");
        files.put(uuid, row);
        fileData.put(uuid, new ByteArrayOutputStream());
        return row;
    }

    private JSONObject uploadFile(Request r, String me) throws JSONException {
        byte[] data = r.file("Fn");
        if (data == null) {
            return status("UPLOAD_FAILED").put("exception", "NO_FILE");
        }
        String now = String.valueOf(System.currentTimeMillis());
        JSONObject row = newFile(r.get("FileOwner"), r.get("RobotUID"), r.fileName("Fn"), r.get("Type"),
                r.get("Comment"), now, now, data.length);
        fileData.get(row.getString("fileuuid")).write(data, 0, data.length);
        row.put("filesize", data.length).put("status", "FINISHED");
        return status("OK").put("fileuuid", row.getString("fileuuid"));
    }

    private JSONObject initUpload(Request r) throws JSONException {
        for (JSONObject row : files.values()) {
            if (row.optString("owner").equals(r.get("FileOwner")) && row.optString("robotuid").equals(r.get("RobotUID"))
                    && row.optString("filename").equals(r.get("FileName"))) {
                String state = row.getString("status").equals("FINISHED") ? "UPLOAD_FINISHED" : "OK";
                return status(state).put("fileuuid", row.getString("fileuuid")).put("filesize", row.getLong("filesize"));
            }
        }
        JSONObject row = newFile(r.get("FileOwner"), r.get("RobotUID"), r.get("FileName"), r.get("Type"),
                r.get("Comment"), r.get("Start_Time"), r.get("End_Time"), Long.parseLong(r.get("FileSize")));
        return status("OK").put("fileuuid", row.getString("fileuuid")).put("filesize", 0);
    }

    private JSONObject uploadChunk(Request r) throws JSONException {
        ByteArrayOutputStream data = fileData.get(r.get("FileUUID"));
        if (data == null) {
            return status("FILE_NOT_FOUND");
        }
        byte[] chunk = Base64.getDecoder().decode(r.get("FileChunk"));
        data.write(chunk, 0, chunk.length);
        files.get(r.get("FileUUID")).put("filesize", data.size());
        return status("OK").put("filesize", data.size());
    }

    private JSONObject attach(Request r, String field) throws JSONException {
        JSONObject row = files.get(r.get("FileUUID"));
        if (row == null || r.file("Thumbnail") == null) {
            return status("UPLOAD_FAILED");
        }
        String uuid = UUID.randomUUID().toString();
        files.put(uuid, new JSONObject().put("fileuuid", uuid).put("filename", r.fileName("Thumbnail"))
                .put("filesize", 0).put("status", "ATTACHMENT"));
        fileData.put(uuid, new ByteArrayOutputStream());
        fileData.get(uuid).write(r.file("Thumbnail"), 0, r.file("Thumbnail").length);
        row.put(field, uuid);
        return status("OK");
    }

    private JSONObject writeFinished(String uuid) throws JSONException {
        JSONObject row = files.get(uuid);
        if (row == null) {
            return status("FILE_NOT_FOUND");
        }
        if (row.getLong("filesize") < row.getLong("expected")) {
            return status("UPLOAD_INCOMPLETE").put("filesize", row.getLong("filesize"));
        }
        row.put("status", "FINISHED");
        return status("OK").put("fileuuid", uuid).put("filesize", row.getLong("filesize"));
    }

    private JSONObject fileList(Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String cursor = "after".equals(r.get("Select")) ? r.get("TimeStamp") : null;
        for (JSONObject row : files.values()) {
            String type = r.get("Type");
            if (!row.getString("status").equals("ATTACHMENT") && row.optString("robotuid").equals(r.get("RobotUID"))
                    && (type == null || type.isEmpty() || type.equals(row.optString("type")))
                    && (cursor == null || cursor.isEmpty() || row.optString("start_time").compareTo(cursor) > 0)) {
                found.add(withAttachmentUrls(row, r.host));
            }
        }
        if (found.isEmpty()) {
            return status("NO_FILE_FOUND");
        }
        int page = Math.max(1, Integer.parseInt(r.get("PageNo")));
        int rowsPerPage = Math.max(1, Integer.parseInt(r.get("RowsPerPage")));
        int from = Math.min(found.size(), (page - 1) * rowsPerPage);
        int to = Math.min(found.size(), from + rowsPerPage);
        return status("OK").put("ThereIsData", String.valueOf(to < found.size()))
                .put("rows", new JSONArray(found.subList(from, to)));
    }

    private static JSONObject withAttachmentUrls(JSONObject row, String host) throws JSONException {
        JSONObject listed = new JSONObject(row.toString());
        for (String field : new String[]{"thumb", "screenshot"}) {
            if (!row.optString(field).isEmpty()) {
                listed.put(field, "http://" + host + "/api/FS/attachment/" + row.getString(field));
            }
        }
        return listed;
    }

    private Object downloadFile(Request r) {
        String key = r.get("fileuuid");
        if (key == null || key.isEmpty()) {
            return status("FILEUUID_USERUUID_REQUIRED");
        }
        for (JSONObject row : files.values()) {
            if (key.equals(row.optString("fileuuid")) || key.equals(row.optString("filename"))) {
                return fileData.get(row.optString("fileuuid")).toByteArray();
            }
        }
        return status("FILE_NOT_FOUND");
    }

    private Object download(byte[] data) {
        return data != null ? data : status("FILE_NOT_FOUND");
    }

    private JSONObject deleteFiles(Request r) {
        Set<String> keys = new HashSet<>();
        if (r.get("fileuuid") != null) {
            keys.add(r.get("fileuuid"));
        }
        if (r.get("filenames") != null) {
            keys.addAll(java.util.Arrays.asList(r.get("filenames").split(",")));
        }
        int removed = 0;
        for (Iterator<JSONObject> it = files.values().iterator(); it.hasNext(); ) {
            JSONObject row = it.next();
            if (keys.contains(row.optString("fileuuid")) || keys.contains(row.optString("filename"))) {
                it.remove();
                fileData.remove(row.optString("fileuuid"));
                removed++;
            }
        }
        return status(removed > 0 ? "OK" : "NO_FILE_FOUND");
    }

    private JSONObject deleteRtcLogs(Request r) {
        String start = r.get("starttime");
        String end = r.get("endtime");
        rtcLogs.removeIf(log -> log.optString("cusid").equals(r.get("cusid"))
                && log.optString("createtime").compareTo(start) >= 0 && log.optString("createtime").compareTo(end) <= 0);
        return status("OK");
    }

    // ---- contacts ----

    /** Contacts (status 3), then invites this user sent (1) and received (2). */
    private JSONObject contactList(String cusid) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String other : contacts.getOrDefault(cusid, new HashSet<>())) {
            rows.put(contactRow(other, 3));
        }
        for (String key : contactInvites.keySet()) {
            String[] parties = key.split("\\|");
            if (parties[0].equals(cusid) || parties[1].equals(cusid)) {
                rows.put(contactRow(parties[0].equals(cusid) ? parties[1] : parties[0], parties[0].equals(cusid) ? 1 : 2));
            }
        }
        return status(rows.length() == 0 ? "NO_DATA_FOUND" : "OK").put("rows", rows);
    }

    private JSONObject contactRow(String other, int status) throws JSONException {
        JSONObject account = byCusid.get(other);
        return new JSONObject().put("cusid", other).put("nickname", account != null ? account.getString("nickname") : other)
                .put("userid", account != null ? account.getString("userid") : other).put("status", status);
    }

    private JSONObject searchContact(Request r, String me) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject account : accounts.values()) {
            String cusid = account.getString("cusid");
            if (!cusid.equals(me) && (account.getString("userid").contains(r.get("keyword"))
                    || account.getString("nickname").contains(r.get("keyword")))) {
                int relation = contacts.getOrDefault(me, new HashSet<>()).contains(cusid) ? 3
                        : contactInvites.containsKey(me + "|" + cusid) ? 1 : contactInvites.containsKey(cusid + "|" + me) ? 2 : 0;
                rows.put(new JSONObject().put("uid", cusid).put("userid", account.getString("userid"))
                        .put("nickname", account.getString("nickname")).put("photo", "").put("contact_status", relation));
            }
        }
        return rows.length() == 0 ? status("NO_DATA_FOUND") : status("OK").put("rows", rows);
    }

    private JSONObject deleteContact(Request r) {
        // the two parties: the owner (a user's cusid or a robot's uid) and the contact
        boolean removed = contacts.getOrDefault(r.get("robotuid"), new HashSet<>()).remove(r.get("uid"));
        removed |= contacts.getOrDefault(r.get("uid"), new HashSet<>()).remove(r.get("robotuid"));
        return status(removed ? "OK" : "NO_DATA_FOUND");
    }

    private JSONObject invite(Request r) {
        if (contacts.getOrDefault(r.get("from"), new HashSet<>()).contains(r.get("to"))) {
            return status("ALREADY_EXIST");
        }
        contactInvites.put(r.get("from") + "|" + r.get("to"), "WAITING");
        return status("OK");
    }

    private JSONObject respondInvite(Request r) {
        String key = r.get("from") + "|" + r.get("to");
        if (!contactInvites.containsKey(key)) {
            key = r.get("to") + "|" + r.get("from");
        }
        if (!contactInvites.containsKey(key)) {
            return status("NO_DATA_FOUND");
        }
        String[] parties = key.split("\\|");
        switch (r.get("action")) {
            case "acceptInvite":
                contacts.computeIfAbsent(parties[0], k -> new HashSet<>()).add(parties[1]);
                contacts.computeIfAbsent(parties[1], k -> new HashSet<>()).add(parties[0]);
                contactInvites.remove(key);
                break;
            case "reInvite":
                contactInvites.put(key, "WAITING");
                break;
            default:
                contactInvites.remove(key);
        }
        return status("OK");
    }

    private static JSONObject status(String status) {
        try {
            return new JSONObject().put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request's ticket and its fields: query string, form, JSON or multipart body. */
    private static class Request {
        final String ticket;
        final String host;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        Request(HttpExchange exchange) throws IOException, JSONException {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            ticket = auth != null && auth.startsWith("Ticket=") ? auth.substring(7) : null;
            host = exchange.getRequestHeaders().getFirst("Host");
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else if (text.trim().startsWith("{")) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, json.get(key).toString());
                }
            } else {
                parseForm(text);
            }
        }

        String get(String key) {
            return fields.get(key);
        }

        byte[] file(String name) {
            return files.get(name);
        }

        String fileName(String name) {
            return fileNames.get(name);
        }

        JSONObject json() {
            return new JSONObject(fields);
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (name == null) {
                    continue;
                }
                if (fileName != null) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                    fileNames.put(name, fileName);
                } else {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String headers, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
