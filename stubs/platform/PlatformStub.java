// Stand-in for the learning platform's servers, for tests and tries: an in-memory HTTP server seeded from /platform/seed.json.
package platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PlatformStub {
    private static final String JSON_T = "application/json;charset=utf-8", HTML_T = "text/html;charset=utf-8", TEXT_T = "text/plain;charset=utf-8";
    private static final Set<String> AUTH = Set.of("/apis/login/userLogin4Uname.do", "/mycourse/backclazzdata", "/gas/clazz",
            "/ppt/activeAPI/taskactivelist", "/pptSign/stuSignajax", "/pptAnswer/stuAnswer", "/widget/pcpick/stu/index",
            "/exam/phone/examcode", "/upload");
    private static final Pattern IMAGE = Pattern.compile("/(photo|course|active)/(\\d+)\\.png");
    private static final SecureRandom RND = new SecureRandom();

    record Req(String path, Map<String, String> q, Map<String, String> cookies, String contentType, byte[] body) {}
    record Resp(int code, String type, byte[] body, List<String> cookies) {}
    record Part(String filename, byte[] bytes) {}
    record Upload(byte[] bytes, String fileName, String folder, long uid) {}
    static final class Qr { final String enc; final long order; Long uid; Qr(String enc, long order) { this.enc = enc; this.order = order; } }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private JSONArray users, classes;
    private final List<JSONObject> activities = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<Long, Map<Long, String[]>> signIns = new HashMap<>();
    private final Map<Long, List<Long>> ranks = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Qr> qrs = new HashMap<>();
    private long qrSeq;

    private PlatformStub(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static PlatformStub start(int port) throws IOException { return new PlatformStub(port); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.getInteger("stub.port", 8089)).url());
    }

    private synchronized void reset() {
        try (InputStream in = PlatformStub.class.getResourceAsStream("/platform/seed.json")) {
            if (in == null) throw new IllegalStateException("/platform/seed.json not on the class path");
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
            users = seed.getJSONArray("users");
            classes = seed.getJSONArray("classes");
            activities.clear();
            for (Object a : seed.getJSONArray("activities")) { JSONObject o = new JSONObject(true); o.putAll((JSONObject) a); activities.add(o); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        sessions.clear(); signIns.clear(); ranks.clear(); uploads.clear(); qrs.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            URI u = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
            Map<String, String> q = form(u.getRawQuery());
            if (ct.startsWith("application/x-www-form-urlencoded")) q.putAll(form(new String(body, UTF_8)));
            Map<String, String> cookies = new HashMap<>();
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String kv : h.split(";")) { int i = kv.indexOf('='); if (i > 0) cookies.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim()); }
            r = answer(new Req(Objects.requireNonNullElse(u.getPath(), ""), q, cookies, ct, body));
        } catch (IllegalArgumentException e) {
            r = text(400, "bad request");
        } catch (Exception e) {
            r = text(500, String.valueOf(e));
        }
        for (String c : r.cookies()) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body()); }
    }

    private synchronized Resp answer(Req r) throws IOException {
        String p = r.path();
        Map<String, String> q = r.q();
        switch (p) {
            case "/v11/loginregister": {
                String un = q.getOrDefault("uname", ""), code = q.getOrDefault("code", "");
                if (un.isEmpty() || code.isEmpty()) return json(obj("status", false, "mes", "用户名或密码不能为空"));
                JSONObject u = find(users, "phone", un);
                if (u == null || !code.equals(u.getString("password"))) return json(obj("status", false, "mes", "用户名或密码错误"));
                return json(obj("status", true, "mes", "验证通过"), loginCookies(u.getLongValue("uid")));
            }
            case "/login": {
                String uuid = hex(16), enc = hex(16);
                qrs.put(uuid, new Qr(enc, ++qrSeq));
                return html(page("登录", "<img id=\"quickCode\" src=\"/createqr?uuid=" + uuid + "&fid=-1\"/>"
                        + "<input type=\"hidden\" id=\"uuid\" name=\"uuid\" value=\"" + uuid + "\"/>"
                        + "<input type=\"hidden\" id=\"enc\" name=\"enc\" value=\"" + enc + "\"/>"));
            }
            case "/createqr":
                return qrs.containsKey(q.get("uuid")) ? png(200, Color.WHITE, true) : notFound();
            case "/getauthstatus": {
                Qr x = qrs.get(q.get("uuid"));
                if (x == null || !x.enc.equals(q.get("enc"))) return json(obj("status", false, "mes", "二维码已失效"));
                if (x.uid == null) return json(obj("status", false, "mes", "未登录", "type", "3"));
                qrs.remove(q.get("uuid"));
                return json(obj("status", true, "mes", "验证通过"), loginCookies(x.uid));
            }
            case "/page/active": {
                JSONObject a = find(activities, "id", q.get("activeId"));
                return a == null ? notFound() : html(page(esc(a.getString("name")), "<h1>" + esc(a.getString("name")) + "</h1>"));
            }
            case "/stub/reset":
                reset();
                return text(200, "ok");
            case "/stub/start": {
                JSONObject c = find(classes, "classId", q.get("classId"));
                if (c == null) return notFound();
                int type = Integer.parseInt(q.get("type"));
                long id = activities.stream().mapToLong(a -> a.getLongValue("id")).max().orElse(10000000L) + 1;
                activities.add(obj("id", id, "classId", c.getLongValue("classId"), "type", type,
                        "name", q.getOrDefault("name", label(type)), "status", 1, "startTime", System.currentTimeMillis()));
                return text(200, String.valueOf(id));
            }
            case "/stub/end": {
                JSONObject a = find(activities, "id", q.get("id"));
                if (a == null) return notFound();
                a.put("status", 2);
                return text(200, "ok");
            }
            case "/stub/confirmqr": {
                JSONObject u = find(users, "phone", q.get("phone"));
                Qr newest = null;
                for (Qr x : qrs.values()) if (x.uid == null && (newest == null || x.order > newest.order)) newest = x;
                if (u == null || newest == null) return notFound();
                newest.uid = u.getLongValue("uid");
                return text(200, "ok");
            }
            default:
        }
        Matcher m = IMAGE.matcher(p);
        if (m.matches()) return png(64, Color.decode(switch (m.group(1)) { case "photo" -> "#1E88E5"; case "course" -> "#43A047"; default -> "#FB8C00"; }), false);
        if (!AUTH.contains(p)) return notFound();
        Long uid = sessions.get(r.cookies().get("vc3"));
        if (uid == null) return json(obj("result", 0, "msg", "请重新登录"));
        return authed(p, q, uid, r);
    }

    private synchronized Resp authed(String p, Map<String, String> q, long uid, Req r) {
        switch (p) {
            case "/apis/login/userLogin4Uname.do": {
                JSONObject u = find(users, "uid", String.valueOf(uid));
                return json(obj("result", 1, "msg", obj("uid", uid, "name", u.getString("name"), "phone", u.getString("phone"),
                        "schoolname", u.getString("schoolname"), "pic", url() + "/photo/" + uid + ".png")));
            }
            case "/mycourse/backclazzdata": {
                JSONArray list = new JSONArray();
                for (Object o : classes) {
                    JSONObject c = (JSONObject) o;
                    int role = member(c, "teachers", uid) ? 1 : member(c, "students", uid) ? 3 : 0;
                    if (role == 0) continue;
                    list.add(obj("cataid", "100000002", "content", obj("roletype", role, "id", c.getLongValue("classId"),
                            "cpi", c.getLongValue("cpi"), "name", c.getString("courseName") + "班",
                            "course", obj("data", arr(obj("id", c.getLongValue("courseId"), "name", c.getString("courseName"),
                                    "teacherfactor", c.getString("teacherfactor"), "imageurl", url() + "/course/" + c.getLongValue("courseId") + ".png"))))));
                }
                return json(obj("result", 1, "msg", "获取成功", "channelList", list));
            }
            case "/gas/clazz": {
                JSONObject c = find(classes, "classId", q.get("id"));
                if (c == null) return json(obj("data", new JSONArray()));
                JSONArray k = new JSONArray();
                long id = c.getLongValue("classId") * 1000;
                int ci = 0;
                for (Object co : c.getJSONArray("chapters")) {
                    JSONObject ch = (JSONObject) co;
                    JSONArray secs = ch.getJSONArray("sections");
                    int sum = secs.stream().mapToInt(s -> ((JSONObject) s).getIntValue("jobs")).sum();
                    k.add(obj("id", ++id, "name", ch.getString("name"), "label", String.valueOf(++ci), "layer", 1, "jobcount", sum));
                    int si = 0;
                    for (Object so : secs) {
                        JSONObject s = (JSONObject) so;
                        k.add(obj("id", ++id, "name", s.getString("name"), "label", ci + "." + ++si, "layer", 2, "jobcount", s.getIntValue("jobs")));
                    }
                }
                return json(obj("data", arr(obj("id", c.getLongValue("classId"), "course", obj("data", arr(obj("id", c.getLongValue("courseId"),
                        "name", c.getString("courseName"), "knowledge", obj("data", k))))))));
            }
            case "/ppt/activeAPI/taskactivelist": {
                JSONArray list = new JSONArray();
                for (JSONObject a : activitiesOf(q.get("classId")))
                    list.add(obj("id", a.getLongValue("id"), "nameOne", a.getString("name"), "activeType", a.getIntValue("type"),
                            "status", a.getIntValue("status"), "startTime", a.getLongValue("startTime"),
                            "picUrl", url() + "/active/" + a.getIntValue("type") + ".png", "url", url() + "/page/active?activeId=" + a.getLongValue("id")));
                return json(obj("status", 1, "errorMsg", null, "activeList", list));
            }
            case "/pptSign/stuSignajax": {
                JSONObject a = find(activities, "id", q.get("activeId"));
                if (a == null) return text(200, "活动不存在");
                if (a.getIntValue("type") != 2) return text(200, "非签到活动");
                if (a.getIntValue("status") == 2) return text(200, "签到已结束");
                Map<Long, String[]> signed = signIns.computeIfAbsent(a.getLongValue("id"), x -> new LinkedHashMap<>());
                if (signed.containsKey(uid)) return text(200, "您已签到过了");
                signed.put(uid, new String[]{q.get("address"), q.get("objectId")});
                return text(200, "success");
            }
            case "/pptAnswer/stuAnswer": {
                JSONObject a = find(activities, "id", q.get("answerId"));
                if (a == null || a.getIntValue("type") != 4) return html(page("抢答", "<p>活动不存在</p>"));
                List<Long> rank = ranks.computeIfAbsent(a.getLongValue("id"), x -> new ArrayList<>());
                if (!rank.contains(uid)) rank.add(uid);
                return html(page("抢答", "<p>我的排名：" + (rank.indexOf(uid) + 1) + "</p>"));
            }
            case "/widget/pcpick/stu/index": {
                StringBuilder open = new StringBuilder(), ended = new StringBuilder();
                for (JSONObject a : activitiesOf(q.get("jclassId")))
                    (a.getIntValue("status") == 1 ? open : ended).append("<div class=\"Mct\" onclick=\"activeDetail(").append(a.getLongValue("id"))
                            .append(",").append(a.getIntValue("type")).append(",null)\"><div class=\"Mct_center\"><a href=\"javascript:;\">")
                            .append(esc(a.getString("name"))).append("</a><span class=\"green\">").append(label(a.getIntValue("type")))
                            .append("</span></div></div>");
                return html(page("活动", "<div id=\"startList\">" + open + "</div><div id=\"endList\">" + ended + "</div>"));
            }
            case "/exam/phone/examcode":
                return html(page("考试", "<a id=\"examlist\" href=\"/exam/phone/examcode/examlist?uid=" + uid + "&enc=" + md5(uid + "exam") + "\">考试列表</a>"));
            case "/upload": {
                Map<String, Part> parts = multipart(r.contentType(), r.body());
                Part f = parts.get("file"), folder = parts.get("folder");
                if (f == null || f.filename() == null) return json(obj("result", false, "msg", "没有文件"));
                String id = hex(16);
                uploads.put(id, new Upload(f.bytes(), f.filename(), folder == null ? "" : new String(folder.bytes(), UTF_8), uid));
                return json(obj("result", true, "msg", "success", "objectId", id));
            }
            default:
                return notFound();
        }
    }

    private synchronized List<String> loginCookies(long uid) {
        String token = hex(16);
        sessions.put(token, uid);
        return List.of("_uid=" + uid + "; Path=/", "UID=" + uid + "; Path=/", "vc3=" + token + "; Path=/");
    }

    private synchronized List<JSONObject> activitiesOf(String classId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : activities) if (a.getString("classId").equals(classId)) list.add(a);
        list.sort(Comparator.comparingLong((JSONObject a) -> a.getLongValue("startTime")).thenComparingLong(a -> a.getLongValue("id")).reversed());
        return list;
    }

    private static JSONObject find(List<?> list, String key, String value) {
        for (Object o : list) if (String.valueOf(((JSONObject) o).get(key)).equals(value)) return (JSONObject) o;
        return null;
    }

    private static boolean member(JSONObject c, String key, long uid) {
        return c.getJSONArray(key).stream().anyMatch(x -> ((Number) x).longValue() == uid);
    }

    private static String label(int type) { return type == 2 ? "签到" : type == 4 ? "抢答" : "活动"; }

    // Multipart parsed over ISO-8859-1 so every byte maps to one char and back.
    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !bm.find()) return parts;
        String b = "--" + bm.group(2).trim(), s = new String(body, ISO_8859_1);
        for (int i = s.indexOf(b); i >= 0 && !s.startsWith("--", i + b.length()); ) {
            int start = i + b.length(), next = s.indexOf("\r\n" + b, start);
            if (next < 0) break;
            String part = s.substring(start, next);
            int h = part.indexOf("\r\n\r\n");
            if (h >= 0) {
                String headers = new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8);
                Matcher n = Pattern.compile("(?<!\\w)name=\"([^\"]*)\"").matcher(headers), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (n.find()) parts.putIfAbsent(n.group(1), new Part(fn.find() ? fn.group(1) : null, part.substring(h + 4).getBytes(ISO_8859_1)));
            }
            i = next + 2;
        }
        return parts;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONArray arr(Object... items) { return new JSONArray(new ArrayList<>(Arrays.asList(items))); }

    private static Resp json(Object o) { return json(o, List.of()); }

    private static Resp json(Object o, List<String> cookies) {
        return new Resp(200, JSON_T, JSON.toJSONString(o, SerializerFeature.WriteMapNullValue).getBytes(UTF_8), cookies);
    }

    private static Resp html(String s) { return new Resp(200, HTML_T, s.getBytes(UTF_8), List.of()); }

    private static Resp text(int code, String s) { return new Resp(code, TEXT_T, s.getBytes(UTF_8), List.of()); }

    private static Resp notFound() { return text(404, "not found"); }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Resp png(int size, Color color, boolean square) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        if (square) { g.setColor(Color.BLACK); g.fillRect(size * 3 / 8, size * 3 / 8, size / 4, size / 4); }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Resp(200, "image/png", out.toByteArray(), List.of());
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
