/*
 * Stand-in for the GaoChi office server (the backend of the app's network/Api.kt, by default at
 * http://203.0.113.4:2180): the state of one run, seeded from office.json, and the action behind
 * every endpoint. OfficeServer carries the HTTP side.
 */
package standin.office;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Keeps the mutable state of one run (a deep copy of the seeded JSON, token-to-user sessions,
 * tokens displaced by a later login, SMS codes per phone, per-user read marks of the form
 * "kind:id", and uploaded bytes) and answers each request path and "do" action with a Reply, or
 * throws a Refusal carrying an error code. call answers the login.php sign-in actions, version.php
 * and the staff.php advert without a session. Every other call goes through session(), which maps
 * the token to a user, or refuses with -400 for a displaced token and -422 otherwise. At
 * construction, seed dates given as day offsets become real dates counted from today. List answers
 * take each item's "read" state from the marks, sort newest first by date text, and page from 1
 * with 10 items by default. An H5 page view marks its item read only when the query's token
 * belongs to the query's userid.
 */
final class Office {
    static final Logger LOG = Logger.getLogger("standin.office");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** A refused call: the wrapper's code and message. */
    static final class Refusal extends RuntimeException {
        final String code;

        Refusal(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The data of one answer and the wrapper's counters. */
    static final class Reply {
        final JsonElement data;
        String msg = "success";
        int notnum, num;

        Reply(JsonElement data) {
            this.data = data == null ? JsonNull.INSTANCE : data;
        }
    }

    /** A file part of a multipart request. */
    static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** Kind of the item each system message type points at (its read mark is "kind:data_id"). */
    private static final Map<Integer, String> SYS_KINDS = new HashMap<>();
    /** Collection behind each H5 detail page, for showing the item and marking it read. */
    private static final Map<String, String> PAGE_KINDS = new HashMap<>();

    static {
        Object[] sys = {1, "cars", 4, "meetings", 6, "notices", 7, "news", 8, "party", 10, "rules", 11, "salaries"};
        for (int i = 0; i < sys.length; i += 2) SYS_KINDS.put((Integer) sys[i], (String) sys[i + 1]);
        String[] pages = {"notice", "notices", "announcement", "notices", "noticeDetail", "notices",
                "readyDetail", "docs", "handleDetail", "docs", "myDocDetail", "docs", "approvalInfo", "works",
                "registration", "meetings", "detailInfo", "meetings", "meetingDetail", "meetings",
                "approvalMeeting", "meetings", "approvalDetail", "meetings", "schedulelist", "schedules",
                "salary", "salaries", "about", "about", "messageDetailCar", "cars", "newsDetail", "news",
                "partyAffairs", "party"};
        for (int i = 0; i < pages.length; i += 2) PAGE_KINDS.put(pages[i], pages[i + 1]);
    }

    final String base;
    private final JsonObject db;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();     // token -> user id
    private final Map<String, String> replaced = new HashMap<>();   // token of an earlier login -> user id
    private final Map<String, String[]> captchas = new HashMap<>(); // phone -> {code, expiry millis}
    private final Map<String, Set<String>> marks = new HashMap<>(); // user id -> "kind:id" read marks
    final Map<String, byte[]> uploads = new HashMap<>();           // served path -> bytes

    Office(JsonObject seed, String base) {
        this.base = base;
        this.db = seed.deepCopy();
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("reads").entrySet())
            for (JsonElement m : e.getValue().getAsJsonArray()) marks(e.getKey()).add(m.getAsString());
        // dates in the seed are days from today, so records, schedules and meetings stay current
        LocalDate today = LocalDate.now();
        for (JsonObject r : list("attendance.records"))
            r.addProperty("date", today.minusDays(r.get("days_ago").getAsInt()).format(DAY));
        for (String key : new String[]{"schedules", "meetings"})
            for (JsonObject o : list(key)) o.addProperty("date", today.plusDays(o.get("day").getAsInt()).format(DAY));
        for (String key : new String[]{"feedback", "uploaded"}) db.add(key, new JsonArray());
    }

    // ---- dispatch -------------------------------------------------------------------------

    Reply call(String path, Map<String, String> p, Map<String, Upload> files) {
        String act = p.getOrDefault("do", "");
        switch (path) {
            case "/app/login.php":
                if (act.equals("login") || act.equals("phone_code") || act.equals("logout")) return signIn(act, p);
                return account(act, session(p), p, files);
            case "/app/version.php":
                return version(act, p);
            case "/work/staff.php":
                expect(act, "advertapp");
                return new Reply(advert());
            default:
                return member(path, act, session(p), p);
        }
    }

    private Reply member(String path, String act, JsonObject me, Map<String, String> p) {
        switch (path) {
            case "/app/workbench.php":
                expect(act, "list");
                return new Reply(workbench(user(p, "user_id", me)));
            case "/app/opinion.php":
                expect(act, "add");
                return new Reply(feedback(user(p, "user_id", me), p));
            case "/app/message/notice.php":
                return notices(act, p.getOrDefault("type", ""), user(p, "user_id", me), p);
            case "/app/attendance.php":
                return attendance(act, me, p);
            case "/app/newNotice.php":
                return messages(act, user(p, "user_id", me), p);
            case "/app/aatp5/public/index.php/message/Notices/systemMessage":
                return new Reply(homeSysMessage(user(p, "uid", me)));
            case "/app/aatp5/public/index.php/message/Notices/messageList":
                return new Reply(sysMsgList(user(p, "uid", me), p));
            case "/app/aatp5/public/index.php/message/message/appSaTy": {
                JsonObject u = user(p, "user_id", me);
                List<JsonObject> pending = filter(docsOf(u, p), d -> !d.get("read").getAsBoolean());
                return new Reply(array(map(page(pending, p.get("page"), p.get("limit")), d -> documentMessage(d, u))));
            }
            case "/new_wage/wage.php":
                expect(act, "wage_list");
                return new Reply(array(page(salaries(user(p, "user_id", me)), p.get("page"), "10")));
            case "/app/about.php": {
                expect(act, "list");
                List<JsonObject> items = filter(list("about"), a -> s(a, "is_del").equals("0"));
                return new Reply(obj("list", array(page(items, p.get("page"), "10")), "total", String.valueOf(items.size())));
            }
            case "/app/message/register.php": {
                JsonObject u = user(p, "user_id", me);
                String id = need(p, "registration_id");
                u.addProperty("registration_id", id);
                return new Reply(obj("user_id", s(u, "id"), "registration_id", id));
            }
            case "/app/mail.php":
                return mail(act, me, p);
            default:
                throw new Refusal("404", "no such endpoint: " + path);
        }
    }

    // ---- accounts ---------------------------------------------------------------------------

    private Reply signIn(String act, Map<String, String> p) {
        if (act.equals("logout")) {
            String token = p.get("token");
            if (token != null) tokens.remove(token);
            return new Reply(null);
        }
        if (act.equals("login")) {
            String name = need(p, "username");
            JsonObject u = first(list("users"), o -> name.equals(s(o, "username")) || name.equals(s(o, "phone")));
            if (u == null || !u.has("password") || !s(u, "password").equals(p.get("password")))
                throw new Refusal("-1", "用户名或密码错误");
            return new Reply(login(u));
        }
        String phone = need(p, "phone");
        JsonObject u = first(list("users"), o -> phone.equals(s(o, "phone")));
        if (u == null) throw new Refusal("-1", "该手机号未注册");
        if (!p.containsKey("code")) {
            String code = String.format("%05d", random.nextInt(100000)); // five digits: the app's forgot-password step takes exactly five
            captchas.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + 300_000)});
            LOG.info("SMS to " + phone + ": 验证码 " + code + "，5分钟内有效");
            return new Reply(obj("phone", phone, "expire", 300));
        }
        String[] sent = captchas.get(phone);
        if (sent == null || Long.parseLong(sent[1]) < System.currentTimeMillis() || !sent[0].equals(p.get("code")))
            throw new Refusal("-1", "验证码错误或已过期");
        captchas.remove(phone);
        return new Reply(login(u));
    }

    /** A new token for u (an earlier login's token is replaced) and the user as the app keeps it. */
    private JsonObject login(JsonObject u) {
        String id = s(u, "id");
        for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(id)) replaced.put(e.getKey(), id);
        tokens.values().removeIf(id::equals);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), id);
        return userOut(u, token.toString());
    }

    private JsonObject userOut(JsonObject u, String token) {
        JsonObject user = new JsonObject();
        for (String k : new String[]{"id", "departmentid", "positionid", "number", "pic", "name", "phone", "position"})
            user.addProperty(k, s(u, k));
        user.addProperty("company", s(db, "company"));
        user.addProperty("department", departmentName(u));
        user.addProperty("token", token);
        // a person without a password of their own (or with one given by the office) sets it first
        user.addProperty("type", u.has("password") && u.has("type") ? u.get("type").getAsInt() : 2);
        user.addProperty("http", base);
        return user;
    }

    /** The user of the call's token: -422 for none or an unknown one, -400 for one replaced by a later login. */
    private JsonObject session(Map<String, String> p) {
        String token = p.get("token");
        if (token != null && tokens.containsKey(token)) return find("users", tokens.get(token));
        if (token != null && replaced.containsKey(token)) throw new Refusal("-400", "账号已在其他设备登录，请重新登录");
        throw new Refusal("-422", "登录已过期，请重新登录");
    }

    private Reply account(String act, JsonObject me, Map<String, String> p, Map<String, Upload> files) {
        switch (act) {
            case "pwd":
            case "upwd": {
                JsonObject u = own(me, p.get(act.equals("pwd") ? "id" : "user_id"));
                String password = need(p, "password");
                if (password.length() < 6) throw new Refusal("-1", "密码长度不能少于6位");
                u.addProperty("password", password);
                u.addProperty("type", 1);
                return new Reply(obj("id", s(u, "id")));
            }
            case "portrait": {
                JsonObject u = own(me, p.get("id"));
                u.addProperty("pic", need(p, "url"));
                return new Reply(obj("pic", s(u, "pic")));
            }
            case "username": {
                JsonObject u = own(me, p.get("id"));
                String name = need(p, "name").trim();
                if (name.isEmpty()) throw new Refusal("-1", "姓名不能为空");
                u.addProperty("name", name);
                return new Reply(obj("name", name));
            }
            case "url": {
                JsonObject linker = new JsonObject();
                for (String key : db.getAsJsonObject("h5").keySet())
                    if (!key.equals("advert")) linker.addProperty(key, base + "/h5/" + key);
                return new Reply(linker);
            }
            case "file": {
                Upload f = files.get("file");
                if (f == null || f.bytes.length == 0) throw new Refusal("-1", "请选择上传的文件");
                String name = f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
                String url = "uploads/files/" + (uploads.size() + 1) + "_" + (name.isEmpty() ? "file" : name);
                uploads.put(url, f.bytes);
                db.getAsJsonArray("uploaded").add(obj("uid", s(me, "id"), "url", url, "size", f.bytes.length));
                return new Reply(obj("http", base, "url", url));
            }
            case "id_card": {
                JsonObject card = new JsonObject();
                card.add("user_card_num", user(p, "user_id", me).get("card"));
                return new Reply(card);
            }
            default:
                throw new Refusal("-1", "unknown do: " + act);
        }
    }

    private JsonObject own(JsonObject me, String id) {
        if (id != null && !id.equals(s(me, "id"))) throw new Refusal("-1", "只能修改本人信息");
        return me;
    }

    // ---- versions, advert, workbench, feedback ----------------------------------------------------

    private Reply version(String act, Map<String, String> p) {
        String system = p.getOrDefault("version_system", "1");
        List<JsonObject> all = filter(list("versions"), v -> s(v, "version_system").equals(system));
        all.sort(Comparator.comparing(v -> s(v, "version_num"), Office::compareVersions));
        if (act.equals("versionList")) {
            List<JsonObject> newest = new ArrayList<>(all);
            java.util.Collections.reverse(newest);
            return new Reply(obj("data", array(map(page(newest, p.get("page"), "10"), this::versionOut)),
                    "count", String.valueOf(newest.size())));
        }
        expect(act, "checkVersion");
        String current = p.getOrDefault("version_num", "0");
        List<JsonObject> newer = filter(all, v -> compareVersions(s(v, "version_num"), current) > 0);
        if (newer.isEmpty()) {
            Reply none = new Reply(null);
            none.msg = "已是最新版本";
            return none;
        }
        JsonObject latest = versionOut(newer.get(newer.size() - 1));
        // skipping a forced release makes the newest one forced too
        if (newer.stream().anyMatch(v -> s(v, "version_type").equals("3"))) latest.addProperty("version_type", "3");
        return new Reply(latest);
    }

    private JsonObject versionOut(JsonObject v) {
        JsonObject out = v.deepCopy();
        out.addProperty("version_url", base + "/download/" + s(v, "file"));
        // the app reads the release day as epoch milliseconds
        out.addProperty("version_update", String.valueOf(LocalDate.parse(s(v, "version_update")).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        out.remove("file");
        return out;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(i < x.length ? x[i] : "0"), number(i < y.length ? y[i] : "0"));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** The version whose update package is file. */
    JsonObject versionOfFile(String file) {
        return first(list("versions"), v -> s(v, "file").equals(file));
    }

    private JsonObject advert() {
        JsonObject ad = db.getAsJsonObject("advert").deepCopy();
        String url = s(ad, "advert_url");
        if (!url.isEmpty() && !url.startsWith("http")) ad.addProperty("advert_url", base + "/" + url);
        return ad;
    }

    private JsonArray workbench(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonObject f : list("workbench")) {
            if (f.has("depts") && !inDepartments(u, f.getAsJsonArray("depts"))) continue;
            JsonObject item = f.deepCopy();
            item.remove("depts");
            item.addProperty("img", base + "/" + s(f, "img"));
            if (f.get("url").isJsonPrimitive()) item.addProperty("url", base + "/" + s(f, "url"));
            out.add(item);
        }
        return out;
    }

    private JsonObject feedback(JsonObject u, Map<String, String> p) {
        String comment = p.getOrDefault("comment", "").trim();
        if (comment.isEmpty()) throw new Refusal("-1", "请输入反馈内容");
        JsonArray all = db.getAsJsonArray("feedback");
        JsonObject f = obj("id", String.valueOf(all.size() + 1), "user_id", s(u, "id"), "title", p.getOrDefault("title", ""),
                "comment", comment, "contact", p.getOrDefault("contact", ""), "label", p.getOrDefault("label", ""),
                "imgs", p.getOrDefault("imgs", ""), "date", LocalDateTime.now().format(TIME));
        all.add(f);
        return obj("id", s(f, "id"));
    }

    // ---- notices, documents, workflows, meetings ----------------------------------------------

    /** Whether u receives the item of the given collection. */
    private boolean receives(String kind, JsonObject item, JsonObject u) {
        String id = s(u, "id");
        switch (kind) {
            case "notices":
                return !item.has("depts") || inDepartments(u, item.getAsJsonArray("depts"));
            case "docs":
                return contains(item, "handlers", id) || contains(item, "readers", id);
            case "works":
            case "meetings":
                return contains(item, "users", id) || id.equals(s(item, "uid"));
            default:
                return id.equals(s(item, "uid"));
        }
    }

    private boolean read(JsonObject u, String kind, String id) {
        return marks(s(u, "id")).contains(kind + ":" + id);
    }

    /** The items of a collection u receives, newest first, each with its "read" state. */
    private List<JsonObject> received(String kind, JsonObject u, Predicate<JsonObject> also) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(kind))
            if (receives(kind, o, u) && also.test(o)) {
                JsonObject c = o.deepCopy();
                c.addProperty("read", read(u, kind, s(o, "id")));
                out.add(c);
            }
        out.sort(Comparator.comparing((JsonObject o) -> s(o, "date")).reversed());
        return out;
    }

    private static Predicate<JsonObject> titled(Map<String, String> p) {
        String words = p.getOrDefault("title", "").trim();
        return o -> s(o, "title").contains(words);
    }

    private List<JsonObject> docsOf(JsonObject u, Map<String, String> p) {
        return received("docs", u, titled(p));
    }

    /** A read/unread list: type "1" the unread items, "2" the read ones; notnum and num count both. */
    private Reply readList(List<JsonObject> items, Map<String, String> p, java.util.function.Function<JsonObject, JsonObject> out) {
        boolean wantRead = p.getOrDefault("type", "1").equals("2");
        List<JsonObject> chosen = filter(items, o -> o.get("read").getAsBoolean() == wantRead);
        Reply r = new Reply(array(map(page(chosen, p.get("page"), p.get("limit")), out)));
        r.notnum = unread(items);
        r.num = items.size() - r.notnum;
        return r;
    }

    private Reply messages(String act, JsonObject u, Map<String, String> p) {
        switch (act) {
            case "news": {
                String newsType = p.getOrDefault("news_type", "4");
                List<JsonObject> items = received("notices", u, titled(p).and(o -> s(o, "news_type").equals(newsType)));
                return readList(items, p, this::noticeMessage);
            }
            case "apps":
                return readList(docsOf(u, p), p, d -> documentMessage(d, u));
            case "work":
                return readList(received("works", u, titled(p)), p, this::workFlowMessage);
            case "all": {
                JsonArray out = new JsonArray();
                Object[] kinds = {2, "notices", "通知公告", 3, "works", "工作流", 4, "docs", "公文"};
                for (int i = 0; i < kinds.length; i += 3) {
                    // notices: those the notices screen lists (news_type 4)
                    List<JsonObject> items = received((String) kinds[i + 1], u, o -> !o.has("news_type") || s(o, "news_type").equals("4"));
                    if (!items.isEmpty()) out.add(lastNotice((Integer) kinds[i], (String) kinds[i + 2], items));
                }
                return new Reply(out);
            }
            default:
                throw new Refusal("-1", "unknown do: " + act);
        }
    }

    private JsonObject noticeMessage(JsonObject n) {
        JsonObject out = pick(n, "id", "date", "title");
        out.addProperty("type", number(s(n, "news_type")));
        out.addProperty("pic", "");
        out.addProperty("read_num", String.valueOf(readers("notices", s(n, "id"))));
        out.addProperty("notnum", 0);
        out.addProperty("num", 0);
        out.addProperty("name", departmentName(find("users", s(n, "uid"))));
        return out;
    }

    private JsonObject documentMessage(JsonObject d, JsonObject u) {
        JsonObject out = pick(d, "id", "date", "title", "number", "tpltype", "tplid", "uid", "typename", "flowname", "flowuser");
        JsonObject author = find("users", s(d, "uid"));
        out.addProperty("type", 4);
        out.addProperty("fileid", s(d, "id"));
        out.addProperty("editor_content", s(d, "content"));
        out.addProperty("editor_content_url", base + "/h5/myDocDetail?id=" + s(d, "id"));
        out.addProperty("pertype", pertype(d));
        out.addProperty("name", s(author, "name"));
        out.addProperty("pic", s(author, "pic"));
        // "0": the user handles the document; else the id of the user's reading record
        out.addProperty("rid", contains(d, "handlers", s(u, "id")) ? "0" : s(d, "id") + s(u, "id"));
        out.addProperty("perid", s(d, "uid"));
        return out;
    }

    private JsonObject workFlowMessage(JsonObject w) {
        JsonObject out = pick(w, "id", "date", "title", "number", "typeid", "tplid", "uid", "types", "typename",
                "flowname", "flowuser", "step");
        out.addProperty("type", 3);
        out.addProperty("name", s(find("users", s(w, "handler")), "name"));
        out.addProperty("pertype", pertype(w));
        out.addProperty("notnum", 0);
        out.addProperty("num", 0);
        out.addProperty("pic", "");
        out.addProperty("perid", s(w, "handler"));
        return out;
    }

    private JsonObject lastNotice(int type, String typename, List<JsonObject> items) {
        JsonObject n = items.get(0);
        JsonObject out = new JsonObject();
        for (String k : new String[]{"number", "typeid", "tplid", "uid", "types", "subject", "sender_id", "meeting_id",
                "receiver_id", "message", "status", "content", "documentid", "annex", "key", "readuser", "tpltype",
                "flowname", "flowuser"})
            out.addProperty(k, s(n, k));
        out.addProperty("id", s(n, "id"));
        out.addProperty("date", s(n, "date"));
        out.addProperty("type", type);
        out.addProperty("title", s(n, "title"));
        int read = items.size() - unread(items);
        out.addProperty("notnum", items.size() - read);
        out.addProperty("num", read);
        out.addProperty("name", s(find("users", s(n, "uid")), "name"));
        out.addProperty("pic", "");
        out.addProperty("read_num", String.valueOf(read));
        out.addProperty("is_read", items.size() == read ? 1 : 0);
        out.addProperty("message_type", 1);
        out.addProperty("pertype", pertype(n));
        out.addProperty("typename", typename);
        return out;
    }

    private Reply notices(String act, String type, JsonObject u, Map<String, String> p) {
        if (act.equals("list")) return systemNotices(type, u, p);
        if (act.equals("index") && type.equals("news")) {
            return new Reply(obj("news", newsItem(received("notices", u, o -> s(o, "news_type").equals("1"))),
                    "big", newsItem(received("notices", u, o -> s(o, "kind").equals("proclamation"))),
                    "app", newsItem(received("docs", u, o -> true))));
        }
        if (type.equals("all_count")) {
            List<JsonObject> docs = received("docs", u, o -> true), works = received("works", u, o -> true);
            List<JsonObject> notes = received("notices", u, o -> s(o, "kind").equals("notice"));
            int unreadDocs = unread(docs), unreadWorks = unread(works), unreadNotes = unread(notes);
            JsonObject count = obj("document_num", String.valueOf(unreadDocs), "work_num", String.valueOf(unreadWorks),
                    "notice_num", String.valueOf(notes.size()), "notice_num_2", String.valueOf(unreadNotes),
                    "big_num", String.valueOf(unread(received("notices", u, o -> s(o, "kind").equals("proclamation")))));
            count.addProperty("all", unreadDocs + unreadWorks + unreadNotes);
            count.addProperty("document_read", docs.size());
            return new Reply(count);
        }
        if (type.equals("index")) {
            JsonObject common = new JsonObject();
            common.add("proclamation", proclamation(received("notices", u, o -> s(o, "kind").equals("proclamation"))));
            common.add("notice", proclamation(received("notices", u, o -> s(o, "kind").equals("notice"))));
            List<JsonObject> meetings = received("meetings", u, o -> true);
            common.add("meeting", meetings.isEmpty() ? JsonNull.INSTANCE : meeting(meetings.get(0), u));
            List<JsonObject> works = received("works", u, o -> true);
            if (works.isEmpty()) common.add("approval", JsonNull.INSTANCE);
            else {
                JsonObject w = works.get(0), approval = pick(w, "id", "number", "typeid", "tplid", "title", "uid", "date");
                approval.addProperty("type", s(w, "types"));
                common.add("approval", approval);
            }
            return new Reply(common);
        }
        throw new Refusal("-1", "unknown type: " + type);
    }

    private static int unread(List<JsonObject> items) {
        return (int) items.stream().filter(o -> !o.get("read").getAsBoolean()).count();
    }

    private JsonElement newsItem(List<JsonObject> items) {
        if (items.isEmpty()) return JsonNull.INSTANCE;
        JsonObject n = items.get(0), out = pick(n, "id", "date", "title", "content");
        out.addProperty("subject", s(n, "title"));
        out.addProperty("is_read", n.get("read").getAsBoolean() ? 1 : 0);
        return out;
    }

    private JsonElement proclamation(List<JsonObject> items) {
        if (items.isEmpty()) return JsonNull.INSTANCE;
        JsonObject n = items.get(0), out = pick(n, "id", "content", "date", "uid");
        out.addProperty("category", s(n, "kind"));
        out.addProperty("receive", n.has("depts") ? "部门" : "全体");
        out.addProperty("phonereceive", "");
        out.addProperty("subject", s(n, "title"));
        out.addProperty("appendix", "");
        out.addProperty("type", s(n, "news_type"));
        out.addProperty("pic", "");
        return out;
    }

    private JsonObject meeting(JsonObject m, JsonObject u) {
        JsonObject out = pick(m, "id", "date");
        out.addProperty("sender_id", s(m, "uid"));
        out.addProperty("receiver_id", s(u, "id"));
        out.addProperty("message", "邀请您参加会议：" + s(m, "title"));
        out.addProperty("status", m.get("read").getAsBoolean() ? "1" : "0");
        out.addProperty("type", "1");
        return out;
    }

    /** notice.php do=list: one kind of message as SystemNotice, or every kind for "all". */
    private Reply systemNotices(String type, JsonObject u, Map<String, String> p) {
        List<JsonObject> items = new ArrayList<>();
        boolean all = type.equals("all");
        if (all || type.equals("meeting")) items.addAll(tagged(received("meetings", u, o -> true), 1, "meeting"));
        if (all || type.equals("proclamation"))
            items.addAll(tagged(received("notices", u, o -> s(o, "kind").equals("proclamation")), 2, "proclamation"));
        if (all || type.equals("notice"))
            items.addAll(tagged(received("notices", u, o -> s(o, "kind").equals("notice")), 3, "notice"));
        if (all || type.equals("work")) items.addAll(tagged(received("works", u, o -> true), 7, "work"));
        if (all || type.equals("document"))
            items.addAll(tagged(received("docs", u, d -> contains(d, "handlers", s(u, "id"))), 6, "document"));
        if (all || type.equals("document_read"))
            items.addAll(tagged(received("docs", u, d -> contains(d, "readers", s(u, "id"))), 9, "document_read"));
        if (all || type.equals("salary")) items.addAll(tagged(received("salaries", u, o -> true), 8, "salary"));
        items.sort(Comparator.comparing((JsonObject o) -> s(o, "date")).reversed());
        return new Reply(obj("data", array(map(page(items, p.get("page"), p.get("limit")), o -> systemNotice(o, u))),
                "count", String.valueOf(items.size()), "read_count", items.size() - unread(items)));
    }

    private static List<JsonObject> tagged(List<JsonObject> items, int type, String category) {
        for (JsonObject o : items) {
            o.addProperty("notice_type", type);
            o.addProperty("category", category);
        }
        return items;
    }

    private JsonObject systemNotice(JsonObject o, JsonObject u) {
        JsonObject out = new JsonObject();
        for (String k : new String[]{"id", "title", "number", "date", "tpltype", "tplid", "content", "uid", "category", "step"})
            out.addProperty(k, s(o, k));
        JsonObject sender = find("users", s(o, "uid"));
        boolean meeting = s(o, "category").equals("meeting");
        out.addProperty("type", o.get("notice_type").getAsInt());
        out.addProperty("pertype", pertype(o));
        out.addProperty("flowid", s(o, "id"));
        out.addProperty("flownum", s(o, "number"));
        out.addProperty("flowname", s(o, "flowname"));
        out.addProperty("subject", o.has("subject") ? s(o, "subject") : s(o, "title"));
        out.addProperty("name", s(sender, "name"));
        out.addProperty("perid", s(o, "uid"));
        out.addProperty("receive", meeting ? names(o.getAsJsonArray("users")) : s(u, "name"));
        out.addProperty("phonereceive", "");
        out.addProperty("appendix", "");
        out.addProperty("pic", s(sender, "pic"));
        out.addProperty("message", meeting ? "邀请您参加会议：" + s(o, "title") : s(o, "title"));
        out.addProperty("meeting_id", meeting ? s(o, "id") : "");
        out.addProperty("wid", s(o, "category").equals("work") ? s(o, "id") : null);
        out.addProperty("is_read", o.get("read").getAsBoolean() ? 1 : 0);
        out.addProperty("step_name", s(o, "step_name"));
        out.addProperty("designationdate", meeting ? s(o, "date") + " " + s(o, "start") : "");
        out.addProperty("rid", s(o, "id") + s(u, "id"));
        out.addProperty("readdate", "");
        out.addProperty("appid", s(o, "category"));
        out.addProperty("message_type", o.get("read").getAsBoolean() ? 2 : 1);
        return out;
    }

    private List<JsonObject> salaries(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : received("salaries", u, x -> true)) {
            JsonObject slip = pick(o, "year", "month", "content", "uid", "title", "date");
            LocalDate first = LocalDate.of(number(s(o, "year")), number(s(o, "month")), 1);
            slip.addProperty("wid", s(o, "id"));
            slip.addProperty("sdate", first.format(DAY));
            slip.addProperty("edate", first.plusMonths(1).minusDays(1).format(DAY));
            slip.addProperty("type", "1");
            out.add(slip);
        }
        return out;
    }

    // ---- system messages ---------------------------------------------------------------------

    private List<JsonObject> sysMsgs(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : list("sysmsgs")) {
            if (!s(m, "uid").equals(s(u, "id"))) continue;
            JsonObject c = m.deepCopy();
            c.addProperty("read", read(u, SYS_KINDS.get(m.get("type").getAsInt()), s(m, "data_id")));
            out.add(c);
        }
        out.sort(Comparator.comparing((JsonObject o) -> s(o, "time")).reversed());
        return out;
    }

    private JsonElement homeSysMessage(JsonObject u) {
        List<JsonObject> all = sysMsgs(u);
        if (all.isEmpty()) return null;
        JsonObject newest = all.get(0);
        JsonObject out = obj("message_title", s(newest, "title"), "message_content", s(newest, "content"),
                "create_time", s(newest, "time").substring(0, 16));
        out.addProperty("count_sum", unread(all));
        return out;
    }

    private JsonObject sysMsgList(JsonObject u, Map<String, String> p) {
        List<JsonObject> all = sysMsgs(u);
        int type = number(p.getOrDefault("type", "0"));
        List<JsonObject> chosen = filter(all, m -> type == 0 || m.get("type").getAsInt() == type);
        int index = Math.max(1, number(p.getOrDefault("pageIndex", "1"))), size = Math.max(1, number(p.getOrDefault("pageSize", "10")));
        JsonArray data = new JsonArray();
        for (JsonObject m : page(chosen, String.valueOf(index), String.valueOf(size))) {
            JsonObject out = obj("message_title", s(m, "title"), "message_content", s(m, "content"),
                    "data_id", s(m, "data_id"), "annex", s(m, "annex"));
            out.addProperty("create_time", LocalDateTime.parse(s(m, "time"), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            out.addProperty("is_status", m.get("read").getAsBoolean() ? 1 : 2);
            out.addProperty("type", m.get("type").getAsInt());
            out.add("approval", m.get("approval"));
            data.add(out);
        }
        JsonObject list = obj("pageIndex", index, "pageSize", size, "count", chosen.size(), "data", data);
        return obj("count", obj("count_sum", unread(all)), "list", list);
    }

    // ---- contacts and schedules ---------------------------------------------------------------

    private Reply mail(String act, JsonObject me, Map<String, String> p) {
        switch (act) {
            case "search_new": {
                String words = p.getOrDefault("name", "").trim();
                List<JsonObject> found = filter(list("users"), u -> s(u, "name").contains(words)
                        || s(u, "phone").contains(words) || departmentName(u).contains(words) || s(u, "position").contains(words));
                return new Reply(obj("data", array(map(page(found, p.get("page"), "10"), u -> contact(u, null))),
                        "count", String.valueOf(found.size()), "read_count", 0));
            }
            case "list":
            case "newlist": {
                JsonObject u = user(p, "id", me);
                JsonArray recent = new JsonArray();
                for (JsonElement call : recentCalls(s(u, "id")))
                    recent.add(contact(find("users", call.getAsJsonArray().get(0).getAsString()), call.getAsJsonArray().get(1).getAsString()));
                return new Reply(contactList(departments("0"), recent, array(map(list("users"), c -> contact(c, null)))));
            }
            case "phone": {
                JsonObject u = user(p, "uid", me), callee = find("users", need(p, "cid"));
                if (callee == null) throw new Refusal("-1", "联系人不存在");
                JsonArray calls = recentCalls(s(u, "id")), kept = new JsonArray();
                String now = LocalDateTime.now().format(TIME);
                JsonArray call = new JsonArray();
                call.add(s(callee, "id"));
                call.add(now);
                kept.add(call);
                for (JsonElement c : calls)
                    if (!c.getAsJsonArray().get(0).getAsString().equals(s(callee, "id")) && kept.size() < 10) kept.add(c);
                db.getAsJsonObject("recent_calls").add(s(u, "id"), kept);
                return new Reply(obj("cid", s(callee, "id"), "time", now));
            }
            case "workdate":
                return new Reply(schedule(user(p, "id", me), day(need(p, "time"))));
            case "department":
                return new Reply(departments("0"));
            case "departmentList":
                return new Reply(array(map(members(need(p, "departementid")), c -> contact(c, null))));
            case "newdepartmentList": {
                String id = need(p, "departementid");
                if (find("departments", id) == null) throw new Refusal("-1", "部门不存在");
                return new Reply(contactList(departments(id), array(map(members(id), c -> contact(c, null))), null));
            }
            default:
                throw new Refusal("-1", "unknown do: " + act);
        }
    }

    private JsonArray recentCalls(String uid) {
        JsonObject all = db.getAsJsonObject("recent_calls");
        return all.has(uid) ? all.getAsJsonArray(uid) : new JsonArray();
    }

    private static JsonObject contactList(JsonArray departments, JsonArray user, JsonArray all) {
        return obj("department", departments, "user", user, "user_all", all == null ? JsonNull.INSTANCE : all);
    }

    private JsonObject contact(JsonObject u, String time) {
        JsonObject c = pick(u, "id", "name", "phone", "pic", "position", "departmentid");
        c.addProperty("time", time);
        c.addProperty("http", base);
        c.addProperty("departmen", departmentName(u));
        return c;
    }

    /** The departments under father, each with its sub-tree, member count and sum over the sub-tree. */
    private JsonArray departments(String father) {
        JsonArray out = new JsonArray();
        for (JsonObject d : filter(list("departments"), d -> s(d, "father").equals(father))) {
            JsonObject dep = pick(d, "id", "name", "father");
            dep.addProperty("count", members(s(d, "id")).size());
            JsonArray idList = new JsonArray();
            idList.add(s(d, "id"));
            dep.addProperty("sum", filter(list("users"), u -> inDepartments(u, idList)).size());
            dep.add("children", departments(s(d, "id")));
            out.add(dep);
        }
        return out;
    }

    private List<JsonObject> members(String departmentId) {
        return filter(list("users"), u -> Arrays.asList(s(u, "departmentid").split(",")).contains(departmentId));
    }

    private JsonObject schedule(JsonObject u, LocalDate date) {
        String day = date.format(DAY), uid = s(u, "id");
        JsonArray work = new JsonArray(), conference = new JsonArray();
        for (JsonObject w : list("schedules")) {
            if (!s(w, "uid").equals(uid) || !s(w, "date").equals(day)) continue;
            JsonObject out = pick(w, "id", "otype", "content", "date", "uid", "workdate");
            out.addProperty("startdate", s(w, "start"));
            out.addProperty("enddate", s(w, "end"));
            work.add(out);
        }
        for (JsonObject m : list("meetings")) {
            if (!s(m, "date").equals(day) || !receives("meetings", m, u)) continue;
            JsonObject out = pick(m, "id", "title", "subject", "content", "date", "uid");
            out.addProperty("appperson", m.getAsJsonArray("users").size());
            out.addProperty("attendance", names(m.getAsJsonArray("users")));
            out.addProperty("startdate", day + " " + s(m, "start"));
            out.addProperty("enddate", day + " " + s(m, "end"));
            out.addProperty("conferenceroom", s(m, "room"));
            out.addProperty("type", m.has("approval") ? "2" : "1");
            out.addProperty("otype", "会议");
            out.addProperty("staffid", String.join(",", strings(m.getAsJsonArray("users"))));
            out.addProperty("recorduser", s(find("users", s(m, "recorder")), "name"));
            conference.add(out);
        }
        return obj("workdate", work, "conference", conference);
    }

    // ---- attendance ---------------------------------------------------------------------------

    private Reply attendance(String act, JsonObject me, Map<String, String> p) {
        switch (act) {
            case "addreadlog": {
                JsonObject u = user(p, "user_id", me);
                String file = need(p, "fileid");
                marks(s(u, "id")).add("rules:" + file);
                return new Reply(obj("fileid", file, "readdate", LocalDateTime.now().format(TIME)));
            }
            case "attendancenstalled": {
                JsonObject u = user(p, "id", me), group = group(u);
                JsonObject today = record(s(u, "id"), LocalDate.now().format(DAY));
                return new Reply(obj("user", userOut(u, p.get("token")), "nstalled", nstalled(group),
                        "attendance", today == null ? JsonNull.INSTANCE : attendanceOut(today, group)));
            }
            case "attendanceadd":
                return new Reply(punch(user(p, "uid", me), p));
            case "attendancelist":
                return new Reply(statistic(user(p, "uid", me), day(need(p, "time"))));
            default:
                throw new Refusal("-1", "unknown do: " + act);
        }
    }

    private JsonObject group(JsonObject u) {
        JsonObject g = first(list("attendance.groups"), o -> o.get("users").isJsonPrimitive() || contains(o, "users", s(u, "id")));
        if (g == null) throw new Refusal("-1", "您未加入考勤组");
        return g;
    }

    private JsonObject nstalled(JsonObject g) {
        JsonObject out = pick(g, "id", "name", "m", "address", "getlocation", "sdate", "edate", "type", "date");
        out.addProperty("user", g.get("users").isJsonPrimitive() ? s(g, "users") : String.join(",", strings(g.getAsJsonArray("users"))));
        return out;
    }

    private JsonObject record(String uid, String day) {
        return first(list("attendance.records"), r -> s(r, "uid").equals(uid) && s(r, "date").equals(day));
    }

    private JsonObject punchPlace(JsonObject r, JsonObject g, String which) {
        String[] xy = (r.has(which + "_xy") ? s(r, which + "_xy") : s(g, "getlocation")).split(",");
        return obj("x", xy[0], "y", xy.length > 1 ? xy[1] : "", "addtess", r.has(which + "_addr") ? s(r, which + "_addr") : s(g, "address"));
    }

    private JsonObject attendanceOut(JsonObject r, JsonObject g) {
        String date = s(r, "date"), on = date + " " + s(r, "on");
        String off = r.get("off").isJsonNull() ? null : date + " " + s(r, "off");
        JsonObject out = obj("id", s(r, "id"), "name", s(g, "name"), "uid", s(r, "uid"), "sdate", on, "note", s(r, "note"),
                "latedate", late(r, g) > 0 ? "1" : "0", "date", date, "a_time", s(g, "sdate"), "d_time", s(g, "edate"),
                "m_sdate", on, "addr", s(g, "address"));
        out.addProperty("edate", off);
        out.addProperty("m_edate", off);
        out.addProperty("type", late(r, g) > 0 || early(r, g) > 0 ? "2" : "1");
        out.addProperty("ledate", early(r, g) > 0 ? "1" : "0");
        out.add("work", punchPlace(r, g, "on"));
        out.add("off_work", off == null ? JsonNull.INSTANCE : punchPlace(r, g, "off"));
        return out;
    }

    /** Minutes late (0 when on time). */
    private static long late(JsonObject r, JsonObject g) {
        return Math.max(0, java.time.Duration.between(LocalTime.parse(s(g, "sdate")), LocalTime.parse(s(r, "on"))).toMinutes());
    }

    /** Minutes left early (0 when on time or not yet punched out). */
    private static long early(JsonObject r, JsonObject g) {
        if (r.get("off").isJsonNull()) return 0;
        return Math.max(0, java.time.Duration.between(LocalTime.parse(s(r, "off")), LocalTime.parse(s(g, "edate"))).toMinutes());
    }

    private JsonObject punch(JsonObject u, Map<String, String> p) {
        JsonObject g = group(u);
        String[] at = need(p, "gpsxy").split(","), home = s(g, "getlocation").split(",");
        double metres;
        try {
            metres = distance(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(home[0]), Double.parseDouble(home[1]));
        } catch (RuntimeException e) {
            throw new Refusal("-1", "定位信息有误");
        }
        if (metres > Double.parseDouble(s(g, "m"))) throw new Refusal("-1", "不在考勤范围");
        LocalDateTime now = LocalDateTime.now();
        String day = now.toLocalDate().format(DAY), time = now.toLocalTime().withNano(0).toString();
        if (time.length() == 5) time += ":00";
        JsonObject r = record(s(u, "id"), day);
        String which;
        if (r == null) {
            int id = list("attendance.records").stream().mapToInt(o -> number(s(o, "id"))).max().orElse(0) + 1;
            r = obj("id", String.valueOf(id), "uid", s(u, "id"), "date", day, "on", time);
            r.add("off", JsonNull.INSTANCE);
            db.getAsJsonObject("attendance").getAsJsonArray("records").add(r);
            which = "on";
        } else {
            r.addProperty("off", time);
            which = "off";
        }
        r.addProperty(which + "_xy", need(p, "gpsxy"));
        r.addProperty(which + "_addr", p.getOrDefault("gpsaddress", ""));
        if (!p.getOrDefault("note", "").isEmpty()) r.addProperty("note", p.get("note"));
        return obj("id", s(r, "id"), "punch", which, "time", day + " " + time);
    }

    private static double distance(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The month of the given day: counts and totals, a mark for each day punched, and that day's punches. */
    private JsonObject statistic(JsonObject u, LocalDate day) {
        JsonObject g = group(u);
        String month = day.format(DAY).substring(0, 7);
        List<JsonObject> records = filter(list("attendance.records"), r -> s(r, "uid").equals(s(u, "id")) && s(r, "date").startsWith(month));
        long lateCount = 0, lateMinutes = 0, earlyCount = 0, earlyMinutes = 0;
        JsonArray time = new JsonArray();
        for (JsonObject r : records) {
            long l = late(r, g), e = early(r, g);
            lateCount += l > 0 ? 1 : 0;
            lateMinutes += l;
            earlyCount += e > 0 ? 1 : 0;
            earlyMinutes += e;
            JsonObject mark = new JsonObject();
            // 1 normal day, 2 late, early or missing a punch
            mark.addProperty("type", l > 0 || e > 0 || r.get("off").isJsonNull() ? 2 : 1);
            mark.addProperty("date", LocalDate.parse(s(r, "date")).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            time.add(mark);
        }
        JsonObject r = record(s(u, "id"), day.format(DAY));
        JsonObject out = obj("id", s(g, "id"), "name", s(g, "name"), "uid", s(u, "id"), "sdate", s(g, "sdate"),
                "edate", s(g, "edate"), "latedate", String.valueOf(lateCount), "xy", s(g, "getlocation"),
                "addr", s(g, "address"), "date", day.format(DAY), "a_time", s(g, "sdate"), "d_time", s(g, "edate"));
        out.addProperty("a_num", String.valueOf(records.size()));
        out.addProperty("ledates", earlyMinutes + "分钟");
        out.addProperty("latedates", lateMinutes + "分钟");
        out.addProperty("ledate", String.valueOf(earlyCount));
        out.add("time", time);
        if (r == null) {
            out.add("type", JsonNull.INSTANCE);
            for (String k : new String[]{"note", "m_sdate", "m_edate", "a_addtess", "d_addtess"}) out.addProperty(k, "");
        } else {
            JsonObject a = attendanceOut(r, g);
            out.addProperty("type", number(s(a, "type")));
            out.addProperty("note", s(r, "note"));
            out.addProperty("m_sdate", s(a, "sdate"));
            out.addProperty("m_edate", s(a, "edate"));
            out.addProperty("a_addtess", s(a.getAsJsonObject("work"), "addtess"));
            out.addProperty("d_addtess", a.get("off_work").isJsonNull() ? "" : s(a.getAsJsonObject("off_work"), "addtess"));
        }
        return out;
    }

    // ---- H5 pages -----------------------------------------------------------------------------

    /** The plain page behind an H5 link: its title, the query it got, and the item it shows (marked read). */
    String page(String key, Map<String, String> q) {
        JsonObject titles = db.getAsJsonObject("h5");
        String title = titles.has(key) ? s(titles, key) : key;
        StringBuilder body = new StringBuilder("<h1>").append(html(title)).append("</h1>\n<table>\n");
        for (Map.Entry<String, String> e : q.entrySet())
            body.append("<tr><th>").append(html(e.getKey())).append("</th><td>").append(html(e.getValue())).append("</td></tr>\n");
        body.append("</table>\n");
        String kind = PAGE_KINDS.get(key), id = q.containsKey("workid") ? q.get("workid") : q.get("id");
        if (kind != null && id != null) {
            JsonObject item = db.has(kind) ? find(kind, id) : kind.equals("news") ? find("notices", id) : null;
            if (item != null)
                body.append("<h2>").append(html(s(item, "title"))).append("</h2>\n<p>").append(html(s(item, "date")))
                        .append("</p>\n<p>").append(html(item.has("comment") ? s(item, "comment") : s(item, "content"))).append("</p>\n");
            String uid = tokens.get(q.get("token"));
            if (uid != null && uid.equals(q.get("userid"))) marks(uid).add(kind + ":" + id);
        }
        return document(title, body.toString());
    }

    /** /h5/ with a hash route (#/about?id=N, as the agreement dialog opens it): the about items, one shown. */
    String hashPage() {
        StringBuilder body = new StringBuilder("<h1 id=\"t\">H5</h1>\n<p id=\"q\"></p>\n");
        for (JsonObject a : filter(list("about"), a -> s(a, "is_del").equals("0")))
            body.append("<section id=\"about-").append(html(s(a, "id"))).append("\" hidden><h2>").append(html(s(a, "title")))
                    .append("</h2><p>").append(html(s(a, "comment"))).append("</p></section>\n");
        body.append("<script>var h=location.hash;document.getElementById('q').textContent=h;")
                .append("var m=/about\\?id=(\\w+)/.exec(h);var s=m&&document.getElementById('about-'+m[1]);")
                .append("if(s){s.hidden=false;document.getElementById('t').textContent=s.firstChild.textContent;}</script>\n");
        return document("H5", body.toString());
    }

    private static String document(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + html(title) + "</title></head>\n<body>\n" + body + "</body></html>\n";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Weather of a city as the weather query answers it: today and the next days. */
    JsonObject weather(String city) {
        JsonObject all = db.getAsJsonObject("weather");
        String name = city == null ? "" : city.trim().replaceAll("市$", "");
        if (!all.has(name)) return obj("status", 1002, "desc", "unknown city: " + city);
        JsonArray forecast = new JsonArray();
        LocalDate day = LocalDate.now();
        String[] week = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
        for (JsonElement e : all.getAsJsonArray(name)) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.addProperty("date", day.getDayOfMonth() + "日" + week[day.getDayOfWeek().getValue() - 1]);
            forecast.add(f);
            day = day.plusDays(1);
        }
        JsonObject data = obj("city", name, "wendu", String.valueOf(number(s(forecast.get(0).getAsJsonObject(), "high"))),
                "forecast", forecast);
        return obj("status", 1000, "desc", "OK", "data", data);
    }

    /** A shipped file (assets) or a text file of the data (files), by served path. */
    String asset(String path) {
        JsonObject assets = db.getAsJsonObject("assets");
        return assets.has(path) ? s(assets, path) : null;
    }

    String textFile(String path) {
        JsonObject files = db.getAsJsonObject("files");
        return files.has(path) ? s(files, path) : null;
    }

    // ---- helpers ------------------------------------------------------------------------------

    private Set<String> marks(String uid) {
        return marks.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    private int readers(String kind, String id) {
        return (int) marks.values().stream().filter(m -> m.contains(kind + ":" + id)).count();
    }

    /** The user a call names in field (the app sends its own id), else the session's. */
    private JsonObject user(Map<String, String> p, String field, JsonObject me) {
        String id = p.get(field);
        if (id == null || id.isEmpty()) return me;
        JsonObject u = find("users", id);
        if (u == null) throw new Refusal("-1", "用户不存在");
        return u;
    }

    private String departmentName(JsonObject u) {
        JsonObject d = find("departments", s(u, "departmentid").split(",")[0]);
        return s(d, "name");
    }

    /** Whether one of u's departments lies in the sub-tree of one of the given departments. */
    private boolean inDepartments(JsonObject u, JsonArray departments) {
        Set<String> wanted = new HashSet<>(strings(departments));
        for (String d : s(u, "departmentid").split(",")) {
            for (JsonObject dep = find("departments", d); dep != null; dep = find("departments", s(dep, "father")))
                if (wanted.contains(s(dep, "id"))) return true;
        }
        return false;
    }

    private String names(JsonArray ids) {
        return strings(ids).stream().map(id -> s(find("users", id), "name")).collect(Collectors.joining(","));
    }

    private static LocalDate day(String text) {
        String[] parts = text.trim().split("\\D+");
        try {
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            throw new Refusal("-1", "日期格式错误: " + text);
        }
    }

    /** The objects of an array of the data, by key ("a.b" for a nested one). */
    private List<JsonObject> list(String key) {
        JsonObject o = db;
        String[] path = key.split("\\.");
        for (int i = 0; i < path.length - 1; i++) o = o.getAsJsonObject(path[i]);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(path[path.length - 1])) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject find(String key, String id) {
        return id == null ? null : first(list(key), o -> id.equals(s(o, "id")));
    }

    private static JsonObject first(List<JsonObject> items, Predicate<JsonObject> test) {
        for (JsonObject o : items) if (test.test(o)) return o;
        return null;
    }

    private static List<JsonObject> filter(List<JsonObject> items, Predicate<JsonObject> test) {
        return items.stream().filter(test).collect(Collectors.toList());
    }

    private static List<JsonObject> map(List<JsonObject> items, java.util.function.Function<JsonObject, JsonObject> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }

    /** One page (1-based) of limit items; limit defaults to 10. */
    private static List<JsonObject> page(List<JsonObject> items, String page, String limit) {
        int size = limit == null || number(limit) <= 0 ? 10 : number(limit);
        int from = (Math.max(1, page == null ? 1 : number(page)) - 1) * size;
        return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + size));
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    private static boolean contains(JsonObject o, String key, String value) {
        return o.has(key) && o.get(key).isJsonArray() && strings(o.getAsJsonArray(key)).contains(value);
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) out.addProperty(k, s(from, k));
        return out;
    }

    /** An object of key, value pairs: a JSON value as it is, a number as a number, else its text. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    /** The approval state of a workflow or document ("0" not yet approved ... "5" ended); "0" for other items. */
    static String pertype(JsonObject o) {
        return o.has("pertype") ? s(o, "pertype") : "0";
    }

    static String s(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new Refusal("-1", "缺少参数: " + key);
        return v;
    }

    private static void expect(String act, String wanted) {
        if (!act.equals(wanted)) throw new Refusal("-1", "unknown do: " + act);
    }
}
