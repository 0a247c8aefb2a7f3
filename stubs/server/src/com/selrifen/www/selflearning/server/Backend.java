/*
 * Stand-in for the app's backend (the service at HttpService.BASE_HOST) and its SMS gateway, for tests and local
 * runs: own code written from the app's calls, not the real service. Data lives in memory, seeded from
 * stubs/server/data/server-seed.json. Calls are POST selfLearning/alApi/<name> with a JSON body, answered with
 * HTTP 200 and {status, message, data}; the caller is the Bearer token's user. Start: see README (TestBackend in tests).
 */
package com.selrifen.www.selflearning.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.*;

public final class Backend {
    static final long DAY = 86_400_000L, END = Long.MAX_VALUE;
    static final String[] PATHS = {"P2_1", "P3_1", "P4_1", "P5_1", "P6_1", "P100_1", "P0_0"};
    static final String[] ITEM_TYPES = {"DANXUAN", "DUOXUAN", "TIANKONG", "JIEDA"};
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static Backend shared;

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** A student's step on a goal in a task; a path ending in _1 = mastered (P2_1 at once .. P6_1), P0_0 = not. */
    static final class Rec {
        String user, goal, path, task; long time; int secs, items, right, video;
        boolean ok() { return path.endsWith("_1"); }
    }

    /** A chapter: book (6-char code), lesson (12) or section (18), with every goal under it. */
    static final class Node {
        String code, name, parent, book; final List<String> goals = new ArrayList<>();
    }

    final HttpServer http;
    final JsonObject seed;
    final long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    final Map<String, JsonObject> users = new LinkedHashMap<>(), schools = new LinkedHashMap<>(), classes = new LinkedHashMap<>(),
            terms = new LinkedHashMap<>(), books = new LinkedHashMap<>(), tasks = new LinkedHashMap<>(),
            messages = new LinkedHashMap<>(), goals = new LinkedHashMap<>();
    final List<JsonObject> grades = new ArrayList<>(), results = new ArrayList<>();
    final Map<String, Node> nodes = new LinkedHashMap<>();
    final List<Rec> records = new ArrayList<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>(), sms = new ConcurrentHashMap<>(), types = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Long> fileTimes = new ConcurrentHashMap<>();
    final Random random = new Random();
    int seq = 100;
    String base = "";

    Backend(InputStream in, int port) throws IOException {
        seed = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        index("schools", "schoolId", schools);
        index("classes", "classId", classes);
        index("users", "userId", users);
        seed.getAsJsonArray("grades").forEach(g -> grades.add(g.getAsJsonObject()));
        for (JsonObject t : index("terms", "semesterKey", terms)) {
            t.addProperty("begin", at(t.get("beginDay"), 0));
            t.addProperty("end", at(t.get("endDay"), 24) - 1);
        }
        for (JsonObject b : index("books", "code", books))
            for (JsonElement l : b.getAsJsonArray("lessons"))
                for (JsonElement e : l.getAsJsonObject().getAsJsonArray("sections")) {
                    List<Node> chain = Arrays.asList(node(b, b), node(l.getAsJsonObject(), b), node(e.getAsJsonObject(), b));
                    for (JsonElement ge : e.getAsJsonObject().getAsJsonArray("goals")) {
                        JsonArray g = ge.getAsJsonArray();
                        String id = g.get(0).getAsString();
                        goals.put(id, o("desc", g.get(1).getAsString(), "res", g.size() > 2 ? g.get(2).getAsString() : "", "section", chain.get(2).code));
                        chain.forEach(n -> n.goals.add(id));
                    }
                }
        for (JsonObject t : index("tasks", "taskId", tasks)) {
            boolean own = t.has("userId");
            t.addProperty("isAutonomy", own ? "1" : "0");
            t.addProperty("teacherTaskId", own ? "" : "TT" + id(t).substring(1));
            t.addProperty("contentType", "task.content." + (t.has("contentType") ? s(t, "contentType") : "object"));
            t.addProperty("isBiaozhun", t.has("isBiaozhun") ? t.get("isBiaozhun").getAsInt() : 0);
            t.addProperty("homeworkTime", at(t.get("homeworkDay"), 8));
            t.addProperty("endTime", at(t.get("endDay"), 22));
        }
        for (JsonElement e : seed.getAsJsonArray("results")) {
            JsonArray a = e.getAsJsonArray();
            results.add(o("userId", a.get(0), "taskId", a.get(1), "status", a.get(2), "begin", at(a.get(3), 18), "last", at(a.get(4), 20), "score", a.get(5)));
        }
        for (JsonElement e : seed.getAsJsonArray("records")) {
            JsonArray a = e.getAsJsonArray();
            Rec r = new Rec();
            r.user = a.get(0).getAsString(); r.goal = a.get(1).getAsString(); r.path = a.get(2).getAsString(); r.time = at(a.get(3), 19);
            r.secs = a.get(4).getAsInt(); r.items = a.get(5).getAsInt(); r.right = a.get(6).getAsInt(); r.task = a.get(7).getAsString(); r.video = a.get(8).getAsInt();
            records.add(r);
        }
        for (JsonObject m : index("messages", "id", messages)) m.addProperty("time", at(m.get("day"), 9));
        for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("files").entrySet()) {
            String v = f.getValue().getAsString();
            store(f.getKey(), v.startsWith("base64:") ? Base64.getDecoder().decode(v.substring(7)) : v.getBytes(UTF_8), null);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
    }

    public static Backend start(int port, InputStream seed) throws IOException {
        if (seed == null) seed = Backend.class.getResourceAsStream("/server-seed.json");
        try (InputStream in = seed) { return new Backend(in, port); }
    }

    /** Starts the shared instance once, on a free loopback port; returns its base URL (ending in '/'). */
    public static synchronized String shared() throws IOException {
        if (shared == null) shared = start(0, null);
        return shared.baseUrl();
    }

    public static String lastSms(String mobile) { return shared == null ? null : shared.sms.get(mobile); }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public static void main(String[] args) throws Exception {
        synchronized (Backend.class) {
            shared = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? new FileInputStream(args[1]) : null);
        }
        System.out.println("Backend stand-in on " + shared.baseUrl() + " (app: -Dselflearning.baseHost=" + shared.baseUrl() + ")\nSeeded accounts:");
        for (JsonObject u : shared.users.values()) {
            List<JsonObject> cs = shared.classesOf(id(u));
            if (!s(u, "password").isEmpty()) System.out.printf("  %-9s password %s  %s %s, %s%s%n", s(u, "loginName"), s(u, "password"), id(u), s(u, "realname"),
                    cs.isEmpty() ? "in no class (class calls answer 201)" : cs.stream().map(c -> s(c, "className")).collect(Collectors.joining(" + ")),
                    "0".equals(s(u, "isIni")) ? ", first login" : "");
        }
        System.out.println("SMS codes are printed as \"[sms] <mobile> <code>\". Ctrl-C stops.");
        Thread.currentThread().join();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/{2,}", "/"), method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (method.equals("POST") && (path.equals("/alEngin/taskUploadFile") || path.equals("/selfLearning/alApi/uploadFile"))) {
                json(ex, upload(ex, token, body));
            } else if (method.equals("POST") && path.startsWith("/selfLearning/alApi/")) {
                String text = new String(body, UTF_8).trim();
                json(ex, api(path.substring(20), token, text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject(), host(ex)));
            } else if (method.equals("GET") && path.startsWith("/selfLearning/photoHtml/")) {
                String title = path.substring(24).replace(".html", "");
                send(ex, 200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>"
                        + title + ": a stand-in page</p><script>if(window.android){android.setHtmlTitle(document.title);android.loadingChange('off');}"
                        + "</script></body></html>").getBytes(UTF_8));
            } else if (method.equals("GET")) {
                file(ex, URLDecoder.decode(path.substring(1), "UTF-8"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    synchronized JsonObject api(String name, String token, JsonObject b, String host) {
        base = host;
        JsonObject u = users.get(tokens.getOrDefault(token, "")), out;
        try {
            out = env(1, "成功", call(name, u, b));
        } catch (Fail f) {
            out = env(f.status, f.getMessage(), null);
        }
        System.out.println("[api] " + name + " " + (u == null ? "-" : id(u)) + " -> " + out.get("status"));
        return out;
    }

    JsonElement call(String name, JsonObject u, JsonObject b) {
        switch (name) {
            case "login": return login(b);
            case "resetPassword": return resetPassword(b);
            case "sendSMS": return sendSms(b, u);
            case "sendSMSCheckMobile":
                if (byMobile(s(b, "mobile")) == null) throw new Fail(0, "该手机号未注册");
                return sendSms(b, u);
            case "checkSMS":
                if (!checkCode(s(b, "mobile"), s(b, "code"))) throw new Fail(0, "验证码错误");
                return null;
            case "getNewAppInfo":
                JsonObject app = seed.getAsJsonObject("app").deepCopy();
                app.addProperty("url", base + s(app, "url"));
                return app;
            case "getSystemParameter": return seed.get("parameters");
        }
        if (u == null) throw new Fail(100, "登录已失效，请重新登录");
        switch (name) {
            case "init": u.addProperty("isIni", "1"); return updateUser(u, b);
            case "updateUserInfo": return updateUser(u, b);
            case "editPassword":
                if (!s(u, "password").equals(decrypt(s(b, "originalPwd"), "YOUR_SECRET_KEY_"))) throw new Fail(0, "原密码错误");
                return setPassword(u, decrypt(s(b, "newPwd"), "YOUR_SECRET_KEY_"));
            case "getUserClasses": return userClasses(u);
            case "setDefaultClass":
                if (s(b, "classId").isEmpty()) throw new Fail(0, "请选择班级");
                JsonObject c = cls(u, b);
                if (!s(b, "schoolId").isEmpty() && !s(b, "schoolId").equals(s(c, "schoolId"))) throw new Fail(0, "班级不属于该学校");
                u.addProperty("defaultClassId", id(c));
                return new JsonPrimitive(s(member(c, id(u)), "studentNo"));
            case "listAllClass": return schoolData(u, b);
            case "getGradeContact": return classMembers(cls(u, b));
            case "getInitMessage": return initMessages(u);
            case "getMessage": return messageList(u, b);
            case "getMessageReadStatus": return o("unRead", mine(u).stream().anyMatch(m -> "0".equals(s(m, "read"))) ? "1" : "0");
            case "getInvitationSchoolStatus": return o("invitationStatus", invitationStatus(invitation(u, b)));
            case "updateInvitationSchoolStatus": return answerInvitation(u, b);
            case "getSemesterList": return termData();
            case "getTermStatistics": return termStatistics(u, b);
            case "getChapterStatistics": return chapterStatistics(u, b);
            case "getTextbookMastery": case "getChapterLearnedSituation": return chapterData(u, cls(u, b));
            case "getMyGrowthData": return growth(u, b);
            case "getTargetMastery": return targetMastery(u, b);
            case "getDeficienciesObjCnt": cls(u, b); return o("objectCnt", str(notMastered(id(u), node(b, "bcCode")).size()));
            case "getRanking": return ranking(u, b);
            case "saveMineTask": return createTask(u, b, "EXERCISES", false);
            case "saveYuxiTask": return createTask(u, b, "YUXI", false);
            case "saveDeficienciesTask": return createTask(u, b, "EXERCISES", true);
            case "newListTask": case "newTaskList": return taskResponse(u, cls(u, b), b, false);
            case "getTaskList": // the home page: this term's open teacher tasks, nearest deadline first
                return taskResponse(u, cls(u, b), o("semesterKey", s(b, "semesterKey"), "finishStatus", "0", "isExpire", "0",
                        "autonomyType", "0", "orderBy", "endTime", "isDesc", "0"), false);
            case "listTask3_0":
                JsonObject q = b.deepCopy();
                q.addProperty("autonomyType", "0");
                return o("taskList", taskResponse(u, cls(u, b), q, false).get("taskList"));
            case "listExam": return o("examList", taskResponse(u, cls(u, b), new JsonObject(), true).get("taskList"));
            case "getTaskStudyTree": return studyTree(u, b);
            case "showTaskStudentLearning": return learning(u, b);
            case "getObjItemByTaskId": return taskDetail(u, b);
            default: throw new Fail(0, "未知接口: " + name);
        }
    }

    JsonElement login(JsonObject b) {
        String name = s(b, "loginName");
        JsonObject u = users.values().stream().filter(x -> !name.isEmpty() && !s(x, "password").isEmpty()
                && (name.equals(s(x, "loginName")) || name.equals(s(x, "mobile")))).findFirst().orElse(null);
        if (u == null || !s(u, "password").equals(s(b, "password"))) throw new Fail(0, "用户名或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id(u));
        return o("alUser", userJson(u), "token", token, "isIni", "1".equals(s(u, "isIni")));
    }

    JsonElement resetPassword(JsonObject b) {
        JsonObject u = byMobile(s(b, "mobile"));
        if (u == null) throw new Fail(0, "该手机号未注册");
        if (!checkCode(s(b, "mobile"), s(b, "code"))) throw new Fail(0, "验证码错误");
        return setPassword(u, decrypt(s(b, "password"), "PASSWORD_KEY_16B"));
    }

    JsonElement setPassword(JsonObject u, String pwd) {
        if (pwd.length() < 6) throw new Fail(0, "密码至少6位");
        u.addProperty("password", pwd);
        return null;
    }

    /** Undoes the app's password cipher: AES/ECB/PKCS5 with a 16-byte key, sent as hex or Base64; else plain text. */
    static String decrypt(String s, String key) {
        byte[] raw = null;
        if (s.matches("([0-9a-fA-F]{32})+")) {
            raw = new byte[s.length() / 2];
            for (int i = 0; i < raw.length; i++) raw[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        } else if (s.matches("[A-Za-z0-9+/]{22,}={0,2}")) {
            raw = Base64.getDecoder().decode(s);
        }
        if (raw == null || raw.length % 16 != 0) return s;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
            return new String(c.doFinal(raw), UTF_8);
        } catch (java.security.GeneralSecurityException e) {
            return s;
        }
    }

    JsonElement sendSms(JsonObject b, JsonObject u) {
        String mobile = s(b, "mobile");
        if (!mobile.matches("1\\d{10}")) throw new Fail(0, "请输入正确的手机号");
        if (u != null && byMobile(mobile) != null && byMobile(mobile) != u) throw new Fail(0, "该手机号已被使用");
        String code = String.format("%06d", random.nextInt(1_000_000));
        sms.put(mobile, code);
        System.out.println("[sms] " + mobile + " " + code);
        return null;
    }

    boolean checkCode(String mobile, String code) { return !code.isEmpty() && sms.remove(mobile, code); }

    JsonElement updateUser(JsonObject u, JsonObject b) {
        JsonObject owner = byMobile(s(b, "mobile"));
        if (!s(b, "userId").isEmpty() && !s(b, "userId").equals(id(u))) throw new Fail(0, "不能修改他人的信息");
        if (owner != null && owner != u) throw new Fail(0, "该手机号已被使用");
        for (String k : new String[]{"realname", "sex", "birthday", "email", "mobile", "photoPath"})
            if (!s(b, k).isEmpty()) u.addProperty(k, s(b, k));
        return null;
    }

    JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject(), c = defaultClass(u);
        for (String k : new String[]{"userId", "loginName", "realname", "sex", "birthday", "mobile", "email", "parentId",
                "childId", "defaultRoleCode", "isIni", "photoPath"}) o.addProperty(k, s(u, k));
        o.addProperty("schoolId", s(c, "schoolId"));
        o.addProperty("schoolName", s(schools.get(s(c, "schoolId")), "schoolName"));
        o.addProperty("classId", id(c));
        o.addProperty("className", s(c, "className"));
        o.addProperty("studentNo", c == null ? "" : s(member(c, id(u)), "studentNo"));
        return o;
    }

    List<JsonObject> classesOf(String uid) {
        return classes.values().stream().filter(c -> member(c, uid) != null).collect(Collectors.toList());
    }

    static JsonObject member(JsonObject c, String uid) {
        for (JsonElement e : c.getAsJsonArray("students")) if (uid.equals(s(e.getAsJsonObject(), "userId"))) return e.getAsJsonObject();
        return null;
    }

    JsonObject defaultClass(JsonObject u) {
        List<JsonObject> cs = classesOf(id(u));
        return cs.stream().filter(c -> id(c).equals(s(u, "defaultClassId"))).findFirst().orElse(cs.isEmpty() ? null : cs.get(0));
    }

    /** The class a call is about: the body's classId, else the default class; 201 for a user in no class or not in that class. */
    JsonObject cls(JsonObject u, JsonObject b) {
        List<JsonObject> cs = classesOf(id(u));
        if (cs.isEmpty()) throw new Fail(201, "您还没有加入班级");
        if (s(b, "classId").isEmpty()) return defaultClass(u);
        return cs.stream().filter(c -> id(c).equals(s(b, "classId"))).findFirst().orElseThrow(() -> new Fail(201, "您不在该班级中"));
    }

    /** The user's classes by school; the default school and class come first and carry "1". */
    JsonElement userClasses(JsonObject u) {
        JsonObject def = defaultClass(u);
        List<JsonObject> cs = classesOf(id(u));
        cs.sort(Comparator.comparing(c -> c != def));
        Map<String, JsonObject> bySchool = new LinkedHashMap<>();
        for (JsonObject c : cs)
            bySchool.computeIfAbsent(s(c, "schoolId"), k -> o("schoolId", k, "schoolName", s(schools.get(k), "schoolName"),
                    "defaultSchool", k.equals(s(def, "schoolId")) ? "1" : "0", "classInfo", new JsonArray()))
                    .getAsJsonArray("classInfo").add(o("classId", id(c), "className", s(c, "className"), "defaultClass", c == def ? "1" : "0"));
        return GSON.toJsonTree(bySchool.values());
    }

    JsonObject teacherJson(JsonElement t, JsonObject c) {
        JsonObject u = users.get(s(t.getAsJsonObject(), "userId"));
        return o("realName", s(u, "realname"), "master", t.getAsJsonObject().get("master"), "subjectName", s(t.getAsJsonObject(), "subjectName"),
                "photoPath", s(u, "photoPath"), "sex", s(u, "sex"), "school", s(schools.get(s(c, "schoolId")), "schoolName"));
    }

    /** A school's grades and, per grade level, its classes with their teachers. */
    JsonElement schoolData(JsonObject u, JsonObject b) {
        String sid = s(b, "schoolId").isEmpty() ? s(cls(u, b), "schoolId") : s(b, "schoolId");
        if (!schools.containsKey(sid)) throw new Fail(404, "没有该学校");
        JsonArray gradeList = new JsonArray();
        JsonObject classMap = new JsonObject();
        for (JsonObject g : grades) {
            if (!sid.equals(s(g, "schoolId"))) continue;
            gradeList.add(g);
            JsonArray list = new JsonArray();
            for (JsonObject c : classes.values()) {
                if (!sid.equals(s(c, "schoolId")) || !s(c, "gradeLevel").equals(s(g, "gradeLevel"))) continue;
                List<JsonObject> teachers = new ArrayList<>();
                c.getAsJsonArray("teachers").forEach(t -> teachers.add(teacherJson(t, c)));
                list.add(o("classId", id(c), "schoolId", sid, "className", s(c, "className"), "date", s(c, "date"), "gradeLevel", c.get("gradeLevel"), "teacherList", teachers));
            }
            classMap.add(s(g, "gradeLevel"), list);
        }
        return o("gradeList", gradeList, "classMap", classMap);
    }

    JsonElement classMembers(JsonObject c) {
        JsonArray teachers = new JsonArray(), students = new JsonArray();
        c.getAsJsonArray("teachers").forEach(t -> teachers.add(teacherJson(t, c)));
        for (JsonElement e : c.getAsJsonArray("students")) {
            JsonObject st = e.getAsJsonObject(), u = users.get(s(st, "userId"));
            students.add(o("userId", id(u), "master", st.get("master"), "duty", st.get("duty"), "className", s(c, "className"), "sex", s(u, "sex"),
                    "photoPath", s(u, "photoPath"), "realName", s(u, "realname"), "schoolName", s(schools.get(s(c, "schoolId")), "schoolName")));
        }
        return o("teacher", teachers, "student", students);
    }

    List<JsonObject> mine(JsonObject u) {
        return messages.values().stream().filter(m -> id(u).equals(s(m, "receiverId")))
                .sorted(Comparator.comparingLong((JsonObject m) -> m.get("time").getAsLong()).reversed()).collect(Collectors.toList());
    }

    JsonObject messageJson(JsonObject m) {
        String from = s(m, "senderId");
        return o("MESSAGE_ID", id(m), "MESSAGE_TYPE", s(m, "type"), "SENDER_ID", from, "CONTENT", s(m, "content"),
                "READ_STATUS", s(m, "read"), "CRE_TIME", m.get("time"), "INVITATION_STATUS", Integer.parseInt(invitationStatus(m)), "objectId", s(m, "objectId"),
                "objectName", s(m, "objectName"), "photoPath", s(schools.containsKey(from) ? schools.get(from) : users.get(from), "photoPath"));
    }

    /** The inbox: the latest message of each conversation (type and object), unread if any of it is. */
    JsonElement initMessages(JsonObject u) {
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject m : mine(u)) {
            JsonObject row = rows.computeIfAbsent(s(m, "type") + "|" + s(m, "objectId"), k -> messageJson(m));
            if ("0".equals(s(m, "read"))) row.addProperty("READ_STATUS", "0");
        }
        return o("message", rows.values());
    }

    /** One conversation (objectId "a" = none); listing it marks it read. */
    JsonElement messageList(JsonObject u, JsonObject b) {
        String oid = "a".equals(s(b, "objectId")) ? "" : s(b, "objectId");
        JsonArray list = new JsonArray();
        for (JsonObject m : mine(u))
            if (s(m, "type").equals(s(b, "messageType")) && s(m, "objectId").equals(oid)) {
                list.add(messageJson(m));
                m.addProperty("read", "1");
            }
        return list;
    }

    JsonObject invitation(JsonObject u, JsonObject b) {
        JsonObject m = messages.get(s(b, "messageId"));
        if (m == null || !id(u).equals(s(m, "receiverId")) || !"Invitation.school".equals(s(m, "type"))) throw new Fail(0, "邀请不存在");
        return m;
    }

    /** "1" pending, "-1" invalid (expired), "2" joined, "3" refused; "0" for other messages. */
    String invitationStatus(JsonObject m) {
        String st = s(m, "invitationStatus");
        if ("1".equals(st) && m.has("expireDay") && at(m.get("expireDay"), 24) < System.currentTimeMillis()) return "-1";
        return st.isEmpty() ? "0" : st;
    }

    /** status "1" accepts (the user joins the invited class), "-1" refuses. */
    JsonElement answerInvitation(JsonObject u, JsonObject b) {
        JsonObject m = invitation(u, b), c = classes.get(s(m, "classId"));
        if (!"1".equals(invitationStatus(m))) throw new Fail(0, "邀请已失效");
        if (!"1".equals(s(b, "status")) && !"-1".equals(s(b, "status"))) throw new Fail(0, "参数错误");
        m.addProperty("read", "1");
        m.addProperty("invitationStatus", "1".equals(s(b, "status")) ? "2" : "3");
        if ("-1".equals(s(b, "status")) || member(c, id(u)) != null) return null;
        JsonArray students = c.getAsJsonArray("students");
        students.add(o("userId", id(u), "studentNo", s(c, "date").substring(0, 4) + String.format("%04d", students.size() + 1), "master", 0, "duty", new JsonArray()));
        if (classesOf(id(u)).size() == 1) u.addProperty("defaultClassId", id(c));
        return null;
    }

    JsonObject currentTerm() {
        long now = System.currentTimeMillis();
        JsonObject last = null;
        for (JsonObject t : terms.values()) {
            if (t.get("begin").getAsLong() <= now && now <= t.get("end").getAsLong()) return t;
            last = t;
        }
        return last;
    }

    JsonElement termData() {
        JsonArray list = new JsonArray();
        for (JsonObject t : terms.values())
            list.add(o("semesterKey", id(t), "semesterValue", s(t, "semesterValue"), "isDefault", t == currentTerm() ? 1 : 0,
                    "semesterBeginTime", date(t.get("begin").getAsLong()), "semesterEndTime", date(t.get("end").getAsLong())));
        return o("semesterList", list);
    }

    List<Node> nodesOf(JsonObject c) {
        return nodes.values().stream().filter(n -> s(books.get(n.book), "grade").equals(s(c, "gradeLevel"))).collect(Collectors.toList());
    }

    Set<String> goalsOf(JsonObject c) {
        Set<String> set = new LinkedHashSet<>();
        nodesOf(c).forEach(n -> set.addAll(n.goals));
        return set;
    }

    /** The latest step of a user on each goal, among the steps in [from, to]. */
    Map<String, Rec> latest(String uid, long from, long to) {
        Map<String, Rec> out = new HashMap<>();
        for (Rec r : records)
            if (r.user.equals(uid) && r.time >= from && r.time <= to && (!out.containsKey(r.goal) || out.get(r.goal).time <= r.time)) out.put(r.goal, r);
        return out;
    }

    int seconds(String uid, Collection<String> goalIds, long from, long to) {
        return records.stream().filter(r -> r.user.equals(uid) && goalIds.contains(r.goal) && r.time >= from && r.time <= to).mapToInt(r -> r.secs + r.video).sum();
    }

    /** Every chapter with goal counts: objTotal, zw (mastered), wzw (not mastered), wz (unknown); score = 100 * zw / objTotal (a percent, as the app formats it). */
    JsonElement chapterData(JsonObject u, JsonObject c) {
        Map<String, Rec> last = latest(id(u), 0, END);
        JsonArray list = new JsonArray();
        List<Node> chapters = nodesOf(c);
        String current = "", recent = records.stream().filter(r -> r.user.equals(id(u)) && goalsOf(c).contains(r.goal))
                .max(Comparator.comparingLong(r -> r.time)).map(r -> s(goals.get(r.goal), "section")).orElse("");
        for (Node n : chapters) {
            long zw = n.goals.stream().filter(g -> last.containsKey(g) && last.get(g).ok()).count(), wzw = n.goals.stream().filter(last::containsKey).count() - zw;
            list.add(o("textBookCode", n.code, "textBookName", n.name, "parentCode", n.parent, "objTotal", n.goals.size(), "zw", zw, "wzw", wzw,
                    "wz", n.goals.size() - zw - wzw, "useTime", seconds(id(u), n.goals, 0, END), "score", Math.round(10000.0 * zw / n.goals.size()) / 100.0));
            if (n.parent.isEmpty() && (current.isEmpty() || s(books.get(n.book), "term").equals(id(currentTerm())))) current = n.code;
        }
        return o("resultData", list, "userLastTextBookCode", chapters.contains(nodes.get(s(u, "lastTextBookCode"))) ? s(u, "lastTextBookCode") : recent.isEmpty() ? null : recent,
                "currentermBookCode", current);
    }

    JsonObject pathCounts(Collection<String> goalIds, Map<String, Rec> last) {
        JsonObject o = new JsonObject();
        for (String p : PATHS) o.addProperty(p, str(goalIds.stream().filter(g -> last.containsKey(g) && last.get(g).path.equals(p)).count()));
        return o;
    }

    /** Per chapter code of bcCode (joined with ","), its goals by mastery path within [beginTime, endTime]. */
    JsonElement chapterStatistics(JsonObject u, JsonObject b) {
        cls(u, b);
        Map<String, Rec> last = latest(id(u), time(s(b, "beginTime"), false), time(s(b, "endTime"), true));
        JsonObject out = new JsonObject();
        for (String code : s(b, "bcCode").split(",")) if (nodes.containsKey(code.trim())) out.add(code.trim(), pathCounts(nodes.get(code.trim()).goals, last));
        return out;
    }

    /** A term's report: teacher tasks given and done, items answered, study time, and the class goals by mastery path. */
    JsonElement termStatistics(JsonObject u, JsonObject b) {
        JsonObject c = cls(u, b);
        long from = time(s(b, "beginTime"), false), to = time(s(b, "endTime"), true);
        List<JsonObject> given = tasks.values().stream().filter(t -> "0".equals(s(t, "isAutonomy")) && id(c).equals(s(t, "classId"))
                && t.get("homeworkTime").getAsLong() >= from && t.get("homeworkTime").getAsLong() <= to).collect(Collectors.toList());
        long done = given.stream().filter(t -> status(t, id(u)) == 2).count();
        int items = records.stream().filter(r -> r.user.equals(id(u)) && r.time >= from && r.time <= to).mapToInt(r -> r.items).sum();
        JsonObject o = pathCounts(goalsOf(c), latest(id(u), from, to));
        o.add("myStatisticsInfo", o("taskCnt", str(given.size()), "completionRate", str(given.isEmpty() ? 0 : done * 100 / given.size()),
                "itemCnt", str(items), "useTime", str(seconds(id(u), goals.keySet(), from, to))));
        return o;
    }

    JsonElement growth(JsonObject u, JsonObject b) {
        cls(u, b);
        JsonObject term = terms.getOrDefault(s(b, "semesterKey"), currentTerm());
        long from = term.get("begin").getAsLong(), to = term.get("end").getAsLong();
        int[] n = new int[4];
        Set<String> all = new HashSet<>(), now = new HashSet<>();
        for (Rec r : records) {
            if (!r.user.equals(id(u))) continue;
            boolean in = r.time >= from && r.time <= to;
            n[0] += r.items; n[1] += r.secs + r.video;
            if (in) { n[2] += r.items; n[3] += r.secs + r.video; }
            if (r.ok()) { all.add(r.goal); if (in) now.add(r.goal); }
        }
        return o("thisSemesterItemCnt", str(n[2]), "thisSemesterUserTime", str(n[3]), "thisSemesterObjectCnt", str(now.size()),
                "totalItemCnt", str(n[0]), "totalUserTime", str(n[1]), "totalObjectCnt", str(all.size()));
    }

    Node node(JsonObject b, String key) {
        Node n = nodes.get(s(b, key));
        if (n == null) throw new Fail(404, "没有该章节");
        return n;
    }

    List<String> notMastered(String uid, Node n) {
        Map<String, Rec> last = latest(uid, 0, END);
        return n.goals.stream().filter(g -> !last.containsKey(g) || !last.get(g).ok()).collect(Collectors.toList());
    }

    /** A chapter's goals split into all, zw (mastered), wzw (not mastered) and wz (unknown), with the book's keys. */
    JsonElement targetMastery(JsonObject u, JsonObject b) {
        Node n = node(b, "textBookCode");
        cls(u, b);
        Map<String, Rec> last = latest(id(u), 0, END);
        JsonObject o = o("versionId", n.book, "domainId", "subject.czsx", "domainPassWord", s(books.get(n.book), "domainPassWord"),
                "all", new JsonArray(), "zw", new JsonArray(), "wzw", new JsonArray(), "wz", new JsonArray());
        for (String g : n.goals) {
            Rec r = last.get(g);
            JsonObject item = o("objectId", g, "objectDesc", s(goals.get(g), "desc"), "status", r == null ? 0 : r.ok() ? 1 : -1);
            o.getAsJsonArray("all").add(item);
            o.getAsJsonArray(r == null ? "wz" : r.ok() ? "zw" : "wzw").add(item);
        }
        return o;
    }

    /** The class ranked by "grade" (percent of the class goals mastered) or "hardwork" (study seconds this term). */
    JsonElement ranking(JsonObject u, JsonObject b) {
        JsonObject c = cls(u, b), term = currentTerm();
        boolean grade = !"hardwork".equals(s(b, "sortOrder"));
        Set<String> classGoals = goalsOf(c);
        Map<JsonObject, Double> score = new LinkedHashMap<>();
        for (JsonElement e : c.getAsJsonArray("students")) {
            String uid = s(e.getAsJsonObject(), "userId");
            Map<String, Rec> last = latest(uid, 0, END);
            score.put(users.get(uid), grade ? 100.0 * classGoals.stream().filter(g -> last.containsKey(g) && last.get(g).ok()).count() / Math.max(1, classGoals.size())
                    : seconds(uid, goals.keySet(), term.get("begin").getAsLong(), term.get("end").getAsLong()));
        }
        List<JsonObject> order = new ArrayList<>(score.keySet());
        order.sort(Comparator.comparing(score::get).reversed());
        JsonArray out = new JsonArray();
        for (int i = 0, rank = 0; i < order.size(); i++) {
            JsonObject st = order.get(i);
            if (i == 0 || !score.get(st).equals(score.get(order.get(i - 1)))) rank = i + 1;
            out.add(o("rank", str(rank), "userId", id(st), "realName", s(st, "realname"), "photoPath", s(st, "photoPath"),
                    "score", grade ? String.format(Locale.ROOT, "%.2f", score.get(st)) : str(score.get(st).longValue()), "isMe", st == u ? "1" : "0"));
        }
        return out;
    }

    /** Stores the user's own task (the chosen goals, or a chapter's goals not yet mastered) and returns its id. */
    JsonElement createTask(JsonObject u, JsonObject b, String type, boolean deficiency) {
        JsonObject c = cls(u, b);
        List<String> ids = new ArrayList<>();
        Node chapter;
        if (deficiency) {
            chapter = node(b, "bcCode");
            if (!nodesOf(c).contains(chapter)) throw new Fail(0, "该章节不属于本班教材");
            List<String> left = notMastered(id(u), chapter);
            ids.addAll(left.subList(0, s(b, "objectCnt").matches("\\d+") ? Math.min(Integer.parseInt(s(b, "objectCnt")), left.size()) : left.size()));
            if (ids.isEmpty()) throw new Fail(0, "该章节的目标已全部掌握");
        } else {
            if (b.has("contentIds")) b.getAsJsonArray("contentIds").forEach(e -> ids.add(e.getAsString()));
            if (ids.isEmpty()) throw new Fail(0, "请选择学习目标");
            if (!goalsOf(c).containsAll(ids)) throw new Fail(0, "目标不属于本班教材");
            chapter = nodes.get(s(goals.get(ids.get(0)), "section"));
        }
        long now = System.currentTimeMillis();
        String id = "E" + seq++;
        tasks.put(id, o("_id", id, "teacherTaskId", "", "classId", id(c), "userId", id(u), "isAutonomy", "1", "taskType", type,
                "contentType", "task.content.object", "title", chapter.name, "homeworkTime", now, "endTime", now + 7 * DAY, "isBiaozhun", 0, "goals", ids));
        u.addProperty("lastTextBookCode", chapter.code);
        return o("taskId", id);
    }

    JsonObject result(JsonObject t, String uid) {
        return results.stream().filter(r -> s(r, "userId").equals(uid) && s(r, "taskId").equals(id(t))).findFirst().orElse(null);
    }

    int status(JsonObject t, String uid) {
        JsonObject r = result(t, uid);
        return r == null ? 0 : r.get("status").getAsInt();
    }

    List<Rec> steps(JsonObject t, String uid) {
        return records.stream().filter(r -> r.user.equals(uid) && r.task.equals(id(t))).sorted(Comparator.comparingLong(r -> r.time)).collect(Collectors.toList());
    }

    JsonObject taskJson(JsonObject t, String uid) {
        JsonObject r = result(t, uid), teacher = users.get(s(t, "teacherId")), publisher = users.get(s(t, t.has("userId") ? "userId" : "teacherId"));
        Map<String, Rec> last = new HashMap<>();
        int total = t.getAsJsonArray("goals").size(), items = 0, right = 0, secs = 0, status = status(t, uid);
        for (Rec x : steps(t, uid)) { last.put(x.goal, x); items += x.items; right += x.right; secs += x.secs + x.video; }
        long zw = last.values().stream().filter(Rec::ok).count(), end = t.get("endTime").getAsLong(), lastTime = r == null ? 0 : r.get("last").getAsLong();
        return o("teacherTaskId", s(t, "teacherTaskId"), "studentTaskId", id(t) + "-" + uid, "studentId", uid, "subjectCode", "subject.czsx",
                "taskType", s(t, "taskType"), "enginTaskId", id(t), "enginTaskTitle", s(t, "title"), "taskTitile", s(t, "title"),
                "homeworkTime", t.get("homeworkTime"), "endTime", end, "status", status, "taskStatus", str(status), "contentType", s(t, "contentType"),
                "beginTime", r == null ? 0 : r.get("begin"), "lastTime", lastTime, "taskTimespan", secs, "timeSpan", str(secs),
                "zwl", String.format(Locale.ROOT, "%.2f", 100.0 * zw / total), "isDelay", (status == 2 ? lastTime > end : System.currentTimeMillis() > end) ? 1 : 0,
                "isBiaozhun", t.get("isBiaozhun"), "teacherName", s(teacher, "realname"), "teacherPhoto", s(teacher, "photoPath"),
                "completionRate", str(status == 2 ? 100 : 100 * last.size() / total),
                "correctnessRate", t.has("exam") ? (r == null ? "0" : s(r, "score")) : str(items == 0 ? 0 : 100 * right / items),
                "isAutonomy", s(t, "isAutonomy"), "userName", s(publisher, "realname"), "userPhoto", s(publisher, "photoPath"));
    }

    /** The user's tasks of a class by the request's filters, order and page: {taskList, totalTask}. */
    JsonObject taskResponse(JsonObject u, JsonObject c, JsonObject b, boolean exams) {
        long now = System.currentTimeMillis();
        String uid = id(u), type = s(b, "taskType"), autonomy = s(b, "autonomyType"), finish = s(b, "finishStatus"), expire = s(b, "isExpire");
        JsonObject term = terms.get(s(b, "semesterKey"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tasks.values()) {
            boolean done = status(t, uid) == 2, expired = !done && t.get("endTime").getAsLong() < now; // a done task is never overdue
            long hw = t.get("homeworkTime").getAsLong();
            if (!id(c).equals(s(t, "classId")) || ("1".equals(s(t, "isAutonomy")) && !uid.equals(s(t, "userId"))) || !s(b, "subjectCode").matches("|subject.czsx")) continue;
            if (exams != t.has("exam") || (!type.isEmpty() && !"NOEXAM".equals(type) && !type.equals(s(t, "taskType")))) continue;
            if ((!autonomy.isEmpty() && !autonomy.equals(s(t, "isAutonomy"))) || (term != null && (hw < term.get("begin").getAsLong() || hw > term.get("end").getAsLong()))) continue;
            if (("1".equals(finish) && !done) || ("0".equals(finish) && done) || ("1".equals(expire) && !expired) || ("0".equals(expire) && expired)) continue;
            list.add(t);
        }
        String key = "endTime".equals(s(b, "orderBy")) ? "endTime" : "homeworkTime";
        Comparator<JsonObject> order = Comparator.comparingLong(t -> t.get(key).getAsLong());
        list.sort("0".equals(s(b, "isDesc")) ? order : order.reversed());
        int size = s(b, "pageSize").matches("\\d+") ? Math.max(1, Integer.parseInt(s(b, "pageSize"))) : Math.max(1, list.size());
        int page = s(b, "pageNo").matches("\\d+") ? Math.max(1, Integer.parseInt(s(b, "pageNo"))) : 1;
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) out.add(taskJson(list.get(i), uid));
        return o("taskList", out, "totalTask", str(list.size()));
    }

    JsonObject visibleTask(JsonObject u, JsonObject b) {
        JsonObject t = tasks.get(s(b, "taskId"));
        if (t == null || ("1".equals(s(t, "isAutonomy")) ? !id(u).equals(s(t, "userId")) : member(classes.get(s(t, "classId")), id(u)) == null))
            throw new Fail(404, "没有该任务");
        return t;
    }

    static JsonObject treeNode(String desc, String type, String nid, String nodeId, String parent, int secs, boolean right, String rightType, String res) {
        return o("desc", desc, "nodeType", type, "nid", nid, "nodeId", nodeId, "parId", parent, "time", str(secs),
                "hasCorrect", right ? "1" : "0", "hasCorrectType", rightType, "resUrl", res);
    }

    /** "9" mastered at once, "10" mastered after more tries, "-1" not mastered, "" not studied. */
    static String rightType(Rec r) {
        return r == null ? "" : !r.ok() ? "-1" : r.path.equals("P2_1") || r.path.equals("P100_1") ? "9" : "10";
    }

    /** A task's report: the steps as a timeline (goal, micro-lesson, items) and the goals' state. */
    JsonElement studyTree(JsonObject u, JsonObject b) {
        JsonObject t = visibleTask(u, b);
        JsonArray tree = new JsonArray(), objs = new JsonArray();
        Map<String, Rec> last = new HashMap<>();
        int n = 0;
        for (Rec r : steps(t, id(u))) {
            last.put(r.goal, r);
            JsonObject g = goals.get(r.goal);
            String obj = "N" + (++n);
            tree.add(treeNode(s(g, "desc"), "OBJ", r.goal, obj, "", r.secs + r.video, r.ok(), rightType(r), ""));
            if (r.video > 0) tree.add(treeNode("微课：" + s(g, "desc"), "REM", r.goal, "N" + (++n), obj, r.video, true, "9", s(g, "res")));
            for (int i = 0; i < r.items; i++)
                tree.add(treeNode("第" + (i + 1) + "题", "ITE", r.goal + "-" + (i + 1), "N" + (++n), obj, r.secs / r.items, i < r.right, i < r.right ? "9" : "-1", ""));
        }
        for (JsonElement e : t.getAsJsonArray("goals")) {
            Rec r = last.get(e.getAsString());
            objs.add(treeNode(s(goals.get(e.getAsString()), "desc"), "OBJ", e.getAsString(), e.getAsString(), "", r == null ? 0 : r.secs, r != null && r.ok(), rightType(r), ""));
        }
        return o("task", taskJson(t, id(u)), "tree", tree, "objVOS", objs);
    }

    /** A task's charts; the shape follows the type (YUXI, EXERCISES, TESTFLOW); rows per goal, or per item for kind ITE. */
    JsonElement learning(JsonObject u, JsonObject b) {
        JsonObject t = visibleTask(u, b);
        String type = s(b, "type").isEmpty() ? s(t, "taskType") : s(b, "type");
        boolean byItem = "ITE".equals(s(b, "kind"));
        Map<String, Rec> last = new LinkedHashMap<>();
        JsonArray rows = new JsonArray(), rates = new JsonArray();
        int items = 0, right = 0, secs = 0, video = 0;
        for (Rec r : steps(t, id(u))) {
            last.put(r.goal, r);
            items += r.items; right += r.right; secs += r.secs; video += r.video;
            String desc = s(goals.get(r.goal), "desc");
            rates.add(o("objectDesc", desc, "rightRate", r.items == 0 ? 0 : 100 * r.right / r.items));
            for (int i = 0; i < (byItem ? r.items : 1); i++) {
                JsonObject row = o("objectName", byItem ? desc + " 第" + (i + 1) + "题" : desc, "time", byItem ? r.secs / r.items : r.secs);
                if ("TESTFLOW".equals(type)) row.addProperty("testflowStatus", (byItem ? i < r.right : r.ok()) ? "1" : "0");
                else row.addProperty("excecisesStatus", byItem && i >= r.right ? "P0_0" : r.path);
                rows.add(row);
            }
        }
        double rate = items == 0 ? 0 : (double) right / items;
        if ("YUXI".equals(type)) return o("studentResult", rates, "studentContentList", o("itemuserTime", str(secs), "weikeUserTime", str(video)));
        if ("TESTFLOW".equals(type)) return o("studentResult", rows, "exercisesList", o("accuracyRate", rate, "errorRate", items == 0 ? 0 : 1 - rate));
        return o("studentResult", pathCounts(last.keySet(), last), "exercisesList", rows);
    }

    /** A task's detail: its goals (hasGet "1"/"-1"/""), its items with their types, the user's answers and targets. */
    JsonElement taskDetail(JsonObject u, JsonObject b) {
        JsonObject t = visibleTask(u, b), task = taskJson(t, id(u));
        List<Rec> steps = steps(t, id(u));
        Map<String, Rec> last = new HashMap<>();
        steps.forEach(r -> last.put(r.goal, r));
        boolean byItem = "task.content.item".equals(s(t, "contentType"));
        JsonArray objs = new JsonArray(), contents = new JsonArray(), answers = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("goals")) {
            String g = e.getAsString(), desc = s(goals.get(g), "desc");
            Rec r = last.get(g);
            objs.add(o("objectId", g, "objectDesc", desc, "contentType", "object", "nodeId", g, "hasGet", r == null ? "" : r.ok() ? "1" : "-1"));
            for (int i = 0; byItem && i < (r == null ? 3 : r.items); i++) {
                String item = g + "-" + (i + 1);
                contents.add(o("objectId", g, "objectDesc", desc + " 第" + (i + 1) + "题", "contentType", "item", "itemId", item, "nodeId", item,
                        "itpType", ITEM_TYPES[i % 4], "hasAnswer", 0, "isCorrect", 0));
                if (r != null) answers.add(o("itemId", item, "hasAnswer", 1, "isCorrect", i < r.right ? 1 : 0));
            }
        }
        return o("taskType", s(t, "taskType"), "subjectCode", "subject.czsx", "taskTitile", s(t, "title"), "isDelay", task.get("isDelay"), "taskStatus", task.get("status"), "isBiaozhun", t.get("isBiaozhun"),
                "completionRate", task.get("completionRate"), "taskTimespan", task.get("taskTimespan"), "enterCnt", steps.size(),
                "targetTimeCnt", t.has("targetMinutes") ? t.get("targetMinutes") : 0, "targetItemCnt", t.has("targetItems") ? t.get("targetItems") : 0,
                "zwl", task.get("zwl"), "objectList", objs, "itemList", answers, "contentList", byItem ? contents : objs);
    }

    /** Stores the file part of a multipart/form-data upload and answers its URL and path. */
    synchronized JsonObject upload(HttpExchange ex, String token, byte[] body) {
        if (!tokens.containsKey(token)) return env(100, "登录已失效，请重新登录", null);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), name = null;
        String text = new String(body, ISO_8859_1), bound = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] data = null;
        for (int i = text.indexOf(bound), head, next; i >= 0 && data == null; i = next + 2) {
            head = text.indexOf("\r\n\r\n", i);
            next = head < 0 ? -1 : text.indexOf("\r\n" + bound, head);
            if (next < 0) break;
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"(?:[\\s\\S]*?Content-Type:\\s*(\\S+))?", Pattern.CASE_INSENSITIVE).matcher(text.substring(i, head));
            if (!f.find()) continue;
            name = new String(f.group(1).getBytes(ISO_8859_1), UTF_8);
            type = f.group(2);
            data = Arrays.copyOfRange(body, head + 4, next);
        }
        if (data == null || data.length == 0) return env(0, "没有收到文件", null);
        String path = "alEngin/upload/" + tokens.get(token) + "/" + seq++ + "/" + name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        store(path, data, type);
        System.out.println("[upload] " + path + " " + data.length + " bytes");
        return env(1, "上传成功", o("url", host(ex) + path, "path", path));
    }

    void store(String path, byte[] data, String type) {
        String guess = URLConnection.guessContentTypeFromName(path);
        files.put(path, data);
        fileTimes.put(path, System.currentTimeMillis());
        types.put(path, type != null ? type : guess != null ? guess : path.endsWith(".mp4") ? "video/mp4" : "text/plain;charset=UTF-8");
    }

    /** Serves a stored file, whole or the asked Range (206; 416 past the end). */
    void file(HttpExchange ex, String path) throws IOException {
        byte[] d = files.get(path);
        if (d == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        h.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(fileTimes.get(path)).atZone(ZoneOffset.UTC)));
        Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
        if (!r.matches() || r.group(1).isEmpty() && r.group(2).isEmpty()) { send(ex, 200, types.get(path), d); return; }
        long from = r.group(1).isEmpty() ? Math.max(0, d.length - Long.parseLong(r.group(2))) : Long.parseLong(r.group(1));
        long to = r.group(1).isEmpty() || r.group(2).isEmpty() ? d.length - 1 : Math.min(d.length - 1, Long.parseLong(r.group(2)));
        h.set("Content-Range", from < d.length && from <= to ? "bytes " + from + "-" + to + "/" + d.length : "bytes */" + d.length);
        if (from < d.length && from <= to) send(ex, 206, types.get(path), Arrays.copyOfRange(d, (int) from, (int) to + 1));
        else send(ex, 416, "text/plain", new byte[0]);
    }

    List<JsonObject> index(String key, String idKey, Map<String, JsonObject> into) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("_id", s(o, idKey));
            into.put(id(o), o);
            list.add(o);
        }
        return list;
    }

    Node node(JsonObject chapter, JsonObject book) {
        Node n = nodes.computeIfAbsent(s(chapter, "code"), k -> new Node());
        n.code = s(chapter, "code"); n.name = s(chapter, "name"); n.book = s(book, "code");
        n.parent = chapter == book ? "" : n.code.substring(0, n.code.length() - 6);
        return n;
    }

    JsonObject byMobile(String mobile) {
        return mobile.isEmpty() ? null : users.values().stream().filter(u -> mobile.equals(s(u, "mobile"))).findFirst().orElse(null);
    }

    long at(JsonElement day, int hour) { return today + day.getAsInt() * DAY + hour * 3_600_000L; }

    static String date(long ms) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms)); }

    /** A time bound from the app: "yyyy-MM-dd" (the whole day) or milliseconds; anything else leaves it open. */
    static long time(String s, boolean end) {
        if (s.matches("\\d{9,}")) return Long.parseLong(s);
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime() + (end ? DAY - 1 : 0);
        } catch (java.text.ParseException e) {
            return end ? END : 0;
        }
    }

    static String id(JsonObject o) { return s(o, "_id"); }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(Object v) { return String.valueOf(v); }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject env(int status, String message, JsonElement data) { return o("status", status, "message", message, "data", data); }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
    }

    static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }
}
