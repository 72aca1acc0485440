/*
 * School-server stand-in for this app: a small HTTP server on this machine that answers every path the
 * client calls ({school prefix}/mapi_v2/{Controller}/{action} and /api/...), keeping its state in memory,
 * seeded from stubs/server/seed.json. SMS codes are not sent: they are printed and kept (lastSms).
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SchoolServer {
    private static final Set<String> RAW_ERRORS = Set.of("User/login", "User/sendPasswordBySms", "User/regist",
            "User/sendVerifyCodeForFindPass", "User/resetPassPerVerifyCode", "User/resetPassword", "User/bindMobileSms",
            "User/bindMobile", "User/getUserCoin", "User/submitUserApproval", "Course/commitCourse");
    private static final Pattern USER_API = Pattern.compile("/api/user/(\\d+)/(\\w+)");
    private static final Pattern COURSES_API = Pattern.compile("/api/course/(\\d+)/allCertificationCourses");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Seed db;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private final Map<Integer, Map<String, String>> approvals = new HashMap<>();
    private final Map<String, Seed.Learn> learns = new HashMap<>();
    private final List<Seed.Learn> lessonViews = new ArrayList<>();
    private final Map<String, Integer> dailySeconds = new HashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();
    private final List<Map<String, Object>> reviews = new ArrayList<>();
    private int nextId = 1000;

    private Map<String, String> p;
    private HttpExchange ex;
    private String base;

    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private SchoolServer(int port, String seedPath) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(seedPath), UTF_8)) {
            db = gson.fromJson(r, Seed.class);
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
    }

    public static SchoolServer start(int port, String seedPath) {
        try {
            SchoolServer s = new SchoolServer(port, seedPath);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String lastSms(String mobile) {
        return sms.get(mobile);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port, args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("School server stand-in on http://localhost:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        ex = exchange;
        p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery());
        parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        Seed.School school = db.schools.get(0);
        String rest = path;
        for (Seed.School s : db.schools) {
            if (!s.prefix.isEmpty() && path.startsWith(s.prefix + "/")) {
                school = s;
                rest = path.substring(s.prefix.length());
            }
        }
        if (db.files != null && db.files.containsKey(path)) {
            sendFile(path);
            return;
        }
        String style = "json";
        int status = 200;
        Object out;
        try {
            if (rest.startsWith("/mobile/") && "GET".equals(ex.getRequestMethod())) {
                send(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + school.name
                        + "</title></head><body><h1>" + school.name + "</h1><p>" + rest + "</p>" + coursePages()
                        + "</body></html>");
                return;
            } else if (rest.startsWith("/mapi_v2/")) {
                String action = rest.substring("/mapi_v2/".length());
                style = RAW_ERRORS.contains(action) ? "raw" : "json";
                out = school(school, action);
            } else if (path.startsWith("/api/")) {
                style = path.endsWith("/faceDetect") ? "message" : "json";
                out = api(path);
            } else {
                throw new Fail(404, "not_found", "接口不存在");
            }
        } catch (Fail f) {
            if (style.equals("raw")) {
                out = f.getMessage();
            } else if (style.equals("message")) {
                out = map("message", f.getMessage());
            } else {
                status = f.status;
                out = map("error", map("code", f.code, "message", f.getMessage()));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = "Server error";
        }
        if (out instanceof String) {
            send(status, "text/plain", (String) out);
        } else {
            send(status, "application/json", gson.toJson(out));
        }
    }

    private void send(int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void sendFile(String path) throws IOException {
        byte[] bytes = Base64.getDecoder().decode(db.files.get(path));
        ex.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(path));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void parse(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            p.put(URLDecoder.decode(k, UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private Object school(Seed.School school, String action) {
        switch (action) {
            case "School/getClientVersion": {
                Seed.App app = db.apps.get(param("code"));
                if (app == null) {
                    throw new Fail(404, "app_not_found", "应用不存在");
                }
                return map("min", app.min, "androidVersion", app.androidVersion, "updateInfo", app.updateInfo,
                        "updateUrl", base + app.updateUrl);
            }
            case "School/getSchoolSite":
                return map("site", map("host", base + school.prefix, "url", base + school.prefix + "/mapi_v2",
                        "name", school.name, "logo", school.logo), "auth", school.auth);
            case "School/registDevice":
                devices.put(need("deviceSn"), new HashMap<>(p));
                return "true";
            case "User/getAreaCode":
                return areasOf(param("username"));
            case "User/login": {
                String name = need("_username"), password = need("_password"), area = param("_areaCode");
                for (Seed.User u : db.users) {
                    if (isNamed(u, name) && (area.isEmpty() || area.equals(u.area)) && password.equals(u.password)) {
                        return login(u);
                    }
                }
                throw fail("用户名或密码错误");
            }
            case "User/sendPasswordBySms": {
                String idcard = need("idcard"), phone = need("phone");
                if (roster(idcard) == null) {
                    throw fail("身份证号码不在报名名单中");
                }
                for (Seed.User u : db.users) {
                    if (idcard.equals(u.idcard)) {
                        throw fail("该身份证号码已注册");
                    } else if (phone.equals(u.mobile)) {
                        throw fail("该手机号码已被使用");
                    }
                }
                text(phone);
                return "\"true\"";
            }
            case "User/regist":
                return register();
            case "User/sendVerifyCodeForFindPass": {
                String mobile = need("mobile");
                if (db.users.stream().noneMatch(u -> mobile.equals(u.mobile))) {
                    throw fail("该手机号码未绑定任何帐号");
                }
                text(mobile);
                String token = UUID.randomUUID().toString();
                resetTokens.put(token, mobile);
                return map("token", token);
            }
            case "User/resetPassPerVerifyCode": {
                String mobile = resetTokens.get(param("token"));
                if (mobile == null) {
                    throw fail("验证码已经失效，请重新获取验证码");
                } else if (!need("verifyCode").equals(sms.get(mobile))) {
                    throw fail("验证码错误");
                }
                String password = need("password");
                for (Seed.User u : db.users) {
                    if (mobile.equals(u.mobile)) {
                        u.password = password;
                    }
                }
                resetTokens.remove(param("token"));
                sms.remove(mobile);
                return "true";
            }
            case "User/resetPassword": {
                Seed.User u = auth();
                if (!u.password.equals(param("oldPassword"))) {
                    throw fail("原始密码不正确");
                }
                u.password = need("newPassword");
                return "true";
            }
            case "User/bindMobileSms": {
                Seed.User u = checkPassword();
                String mobile = need("mobile");
                for (Seed.User other : db.users) {
                    if (mobile.equals(other.mobile)) {
                        throw fail(other == u ? "该手机号码已是当前绑定的号码" : "该手机号码已被其他帐号绑定");
                    }
                }
                text(mobile);
                return "true";
            }
            case "User/bindMobile": {
                Seed.User u = checkPassword();
                String mobile = need("mobile");
                if (!need("smsCode").equals(sms.get(mobile))) {
                    throw fail("短信验证码错误");
                }
                if (u.username.equals(u.mobile)) {
                    u.username = mobile;
                }
                u.mobile = mobile;
                u.nickname = mobile;
                sms.remove(mobile);
                return "true";
            }
            case "User/getUserCoin":
                return map("cash", auth().cash);
            case "User/getUserApprovalStatus":
                return map("status", auth().approval);
            case "User/submitUserApproval": {
                Seed.User u = auth();
                if (param("faceImg").isEmpty() || param("backImg").isEmpty()) {
                    throw fail("请上传身份证正反面照片");
                } else if ("approving".equals(u.approval) || "approved".equals(u.approval)) {
                    throw fail("实名认证资料已提交");
                }
                approvals.put(u.id, new HashMap<>(p));
                u.approval = "approving";
                return "true";
            }
            case "Course/commitCourse": {
                Seed.User u = auth();
                int courseId = number("courseId");
                double rating = param("rating").matches("\\d+(\\.\\d+)?") ? Double.parseDouble(param("rating")) : 0;
                if (enrolment(u, courseId) == null) {
                    throw fail("您不是该课程的学员");
                } else if (rating <= 0 || rating > 5) {
                    throw fail("评分不正确");
                }
                reviews.add(map("userId", u.id, "courseId", courseId, "rating", rating, "content", need("content"),
                        "currentLoopTime", param("currentLoopTime"), "createdTime", now()));
                return "true";
            }
            case "Order/createOrder":
            case "Order/createCertificationOrder": {
                Seed.User u = auth();
                Seed.Course c = course(number("targetId"));
                Map<String, Object> order = map("id", nextId++, "sn", "O" + System.currentTimeMillis() + nextId,
                        "userId", u.id, "targetId", c.id, "targetType", need("targetType"), "title", c.title,
                        "amount", c.price, "payment", param("payment"), "currentLoopTime", param("currentLoopTime"),
                        "status", "created", "createdTime", now());
                orders.add(order);
                return order;
            }
            case "Lesson/getLesson":
            case "Lesson/getLearnStatus":
            case "Lesson/learnLesson":
                return lessonAction(action);
            case "Thread/getThread": {
                auth();
                return threadJson(thread(number("threadId")));
            }
            case "Thread/getThreadPost": {
                auth();
                Seed.Topic t = thread(number("threadId"));
                List<Object> posts = new ArrayList<>();
                for (Seed.Post post : t.posts) {
                    posts.add(postJson(t, post));
                }
                Collections.reverse(posts);
                return map("start", 0, "limit", posts.size(), "total", posts.size(), "resources", posts);
            }
            case "Thread/createThreadPost": {
                Seed.User u = auth();
                Seed.Topic t = thread(number("threadId"));
                if (param("content").trim().isEmpty()) {
                    throw new Fail(400, "content_empty", "回复内容不能为空");
                }
                Seed.Post post = new Seed.Post();
                post.id = nextId++;
                post.userId = u.id;
                post.content = param("content");
                post.createdTime = now();
                t.posts.add(post);
                return postJson(t, post);
            }
            default:
                throw new Fail(404, "not_found", "接口不存在");
        }
    }

    private Object api(String path) {
        Matcher m = USER_API.matcher(path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(1));
            if (m.group(2).equals("validateToken")) {
                Integer owner = tokens.get(token());
                return owner != null && owner == id ? "true" : "false";
            }
            Seed.User u = self(id);
            switch (m.group(2)) {
                case "faceDetectStatus":
                    return map("isNeedFaceDetected", u.needFace, "isFaceCollected", u.face != null,
                            "faceImgPath", u.face == null ? null : "/files/face/" + u.id + ".jpg");
                case "updateUserFaceImg":
                    if (!isImage(param("base64ImgData"))) {
                        return "false";
                    }
                    u.face = param("base64ImgData");
                    return "true";
                case "faceDetect":
                    if (u.face == null) {
                        throw new Fail(400, "face_not_collected", "尚未采集人脸，请先采集人脸");
                    } else if (!isImage(param("base64ImgData"))) {
                        throw new Fail(400, "image_invalid", "图片不符合要求，请重新拍摄");
                    }
                    return "true";
                default:
                    throw new Fail(404, "not_found", "接口不存在");
            }
        }
        m = COURSES_API.matcher(path);
        if (m.matches()) {
            Seed.User u = self(Integer.parseInt(m.group(1)));
            List<Object> list = new ArrayList<>();
            for (Seed.Enrol e : u.courses) {
                list.add(certificationCourse(u, e));
            }
            return list;
        }
        if (path.equals("/api/course/lessonView/addLearnRecordDetail")) {
            Seed.User u = auth();
            Seed.Lesson lesson = lesson(number("lessonId"));
            Seed.Learn learn = learn(u, lesson, param("currentLoopTime"));
            learn.last = System.currentTimeMillis() / 1000;
            lessonViews.add(learn);
            return map("lessonViewId", lessonViews.size());
        }
        if (path.equals("/api/course/lessonView/updateLearnRecordDetail")) {
            Seed.User u = auth();
            int seconds = Math.max(0, number("watchTime"));
            dailySeconds.merge(u.id + "@" + LocalDate.now(), seconds, Integer::sum);
            int viewId = number("lessonViewId");
            if (viewId > 0 && viewId <= lessonViews.size() && lessonViews.get(viewId - 1).uid == u.id) {
                Seed.Learn learn = lessonViews.get(viewId - 1);
                learn.watched += seconds;
                learn.last = System.currentTimeMillis() / 1000;
            }
            return "true";
        }
        throw new Fail(404, "not_found", "接口不存在");
    }

    private Object register() {
        String idcard = need("idcard"), phone = need("phone"), password = need("password");
        Seed.Roster r = roster(idcard);
        if (r == null || !password.equals(sms.get(phone))) {
            throw fail("密码错误，请输入短信中收到的密码");
        }
        for (Seed.User u : db.users) {
            if (idcard.equals(u.idcard) || phone.equals(u.mobile)) {
                throw fail("该身份证号码或手机号码已注册");
            }
        }
        String area = param("areaCode").isEmpty() ? r.areas.get(0) : param("areaCode");
        if (!r.areas.contains(area)) {
            throw fail("所选地区不正确");
        }
        Seed.User u = new Seed.User();
        u.id = nextId++;
        u.username = u.nickname = u.mobile = phone;
        u.idcard = idcard;
        u.password = password;
        u.area = area;
        u.cash = "0.00";
        u.approval = "unapprove";
        u.needFace = db.regNeedFace;
        u.courses = new ArrayList<>();
        for (int courseId : r.courses) {
            Seed.Enrol e = new Seed.Enrol();
            e.id = courseId;
            e.loop = "1";
            e.status = "learning";
            u.courses.add(e);
        }
        db.users.add(u);
        sms.remove(phone);
        return login(u);
    }

    private Object lessonAction(String action) {
        Seed.User u = auth();
        Seed.Lesson lesson = lesson(number("lessonId"));
        Seed.Enrol e = enrolment(u, lesson.courseId);
        if (e == null || "unPaied".equals(e.status)) {
            throw new Fail(403, "not_member", "您尚未购买该课程");
        }
        String loop = param("currentLoopTime").matches("[1-9]\\d*") ? param("currentLoopTime") : e.loop;
        Seed.Learn learn = learns.get(u.id + "_" + lesson.id + "_" + loop);
        if (action.equals("Lesson/learnLesson")) {
            learn(u, lesson, loop).status = "finished";
            return map("learnStatus", "finished");
        } else if (action.equals("Lesson/getLearnStatus")) {
            return map("learnStatus", learn == null ? null : learn.status);
        } else if (!"true".equals(param("ignoreStartLesson"))) {
            learn = learn(u, lesson, loop);
        }
        Seed.Course c = course(lesson.courseId);
        int i = c.lessons.indexOf(lesson.id);
        Map<String, Object> json = map("id", lesson.id, "courseId", lesson.courseId, "title", lesson.title,
                "type", lesson.type, "content", lesson.content, "length", lesson.length, "areaName", lesson.areaName,
                "categoryName", lesson.categoryName, "certificatedId", c.certId, "isSequentialLearning", c.sequential,
                "previousLessonId", i > 0 ? c.lessons.get(i - 1) : 0,
                "nextLessonId", i < c.lessons.size() - 1 ? c.lessons.get(i + 1) : 0,
                "lastWatchTime", learn == null || learn.last == 0 ? "" : String.valueOf(learn.last),
                "maxLearningMins", db.dailyLimitMins,
                "todayLearnedSeconds", dailySeconds.getOrDefault(u.id + "@" + LocalDate.now(), 0));
        if (lesson.mediaUri != null) {
            json.put("mediaUri", base + lesson.mediaUri);
            json.put("headUrl", "");
            json.put("faceMarkers", lesson.faceMarkers);
        }
        return json;
    }

    private Map<String, Object> certificationCourse(Seed.User u, Seed.Enrol e) {
        Seed.Course c = course(e.id);
        int done = 0;
        for (int lessonId : c.lessons) {
            Seed.Learn learn = learns.get(u.id + "_" + lessonId + "_" + e.loop);
            done += learn != null && "finished".equals(learn.status) ? 1 : 0;
        }
        boolean all = done == c.lessons.size();
        boolean approved = "approved".equals(u.approval);
        String status = e.status;
        if ("learning".equals(status) && all) {
            status = e.passed == 1 && approved ? "completion" : "finished";
        }
        return map("courseId", c.id, "courseName", c.title, "certifitaionId", c.certId, "certificationName",
                c.certName, "certificationType", c.certType, "price", c.price, "startTime", c.start,
                "deadline", c.deadline, "leftDays", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(),
                        LocalDate.parse(c.deadline))), "currentLoopTime", e.loop, "learningStatus", status,
                "totalHours", c.hours, "learnedHours", Math.round(c.hours * done * 100 / c.lessons.size()) / 100.0,
                "learnedLessonCount", done, "totalLessonCount", c.lessons.size(), "isAllLessonsFinished", all ? 1 : 0,
                "isTestpaperPassed", e.passed, "isCompleted", approved ? 1 : 0, "isRevoked", e.revoked,
                "isCompletedOffline", e.offline, "buyable", "unPaied".equals(e.status));
    }

    /**
     * The course page's part of mobile/main: each course hidden, and a script that shows the one its
     * "#/course/N?currentLoopTime=L" names; links open app screens through the web view's "app" interface.
     */
    private String coursePages() {
        StringBuilder html = new StringBuilder();
        for (Seed.Course c : db.courses) {
            html.append("<div id=\"course-").append(c.id).append("\" hidden><h2>").append(c.title).append("</h2><ul>");
            for (int id : c.lessons) {
                html.append(link("CertificateVideoActivity", "{courseId:" + c.id + ",lessonId:" + id
                        + ",currentLoopTime:+loop}", lesson(id).title));
            }
            for (Seed.Topic t : db.threads) {
                if (t.courseId == c.id) {
                    html.append(link("NewQuestionDiscussActivity", "{thread_id:" + t.id + ",target_id:" + c.id
                            + ",lesson_id:" + t.lessonId + ",target_type:'course',currentLoopTime:loop}", t.title));
                }
            }
            html.append(link("ReviewCourseActivity", "{target_id:" + c.id + ",currentLoopTime:loop}", "评价课程"))
                    .append("<li class=\"reviewed\" hidden>已评价</li>")
                    .append(link("CertificationPageActivity", "{certification_name:'" + c.certName
                            + "',certification_start_time:'" + c.start + "',certification_end_time:'" + c.deadline
                            + "'}", c.certName)).append("</ul></div>");
        }
        return html + "<script>var m = /^#\\/course\\/(\\d+)\\?currentLoopTime=(.*)$/.exec(location.hash);"
                + "var page = m && document.getElementById('course-' + m[1]), loop = m ? m[2] : '';"
                + "if (page) page.hidden = false;"
                + "function go(name, extras) { app.openScreen(name, JSON.stringify(extras)); }"
                + "document.addEventListener('reviewSuccessEvent', function () {"
                + " if (page) page.querySelector('.reviewed').hidden = false; });</script>";
    }

    private static String link(String screen, String extras, String text) {
        return "<li><a href=\"javascript:void 0\" onclick=\"go('" + screen + "'," + extras + ")\">" + text + "</a></li>";
    }

    private Map<String, Object> threadJson(Seed.Topic t) {
        return map("id", t.id, "courseId", t.courseId, "lessonId", t.lessonId, "type", t.type, "title", t.title,
                "content", t.content, "createdTime", t.createdTime, "postNum", t.posts.size(),
                "user", userBrief(t.userId), "courseTitle", course(t.courseId).title);
    }

    private Map<String, Object> postJson(Seed.Topic t, Seed.Post post) {
        return map("id", post.id, "threadId", t.id, "courseId", t.courseId, "lessonId", t.lessonId,
                "user", userBrief(post.userId), "content", post.content.replace("src=\"/", "src=\"" + base + "/"), "createdTime", post.createdTime);
    }

    private Map<String, Object> userBrief(int id) {
        Seed.User u = user(id);
        return map("id", u.id, "nickname", u.nickname, "mediumAvatar", "", "avatar", "");
    }

    private Map<String, Object> login(Seed.User u) {
        tokens.values().removeIf(id -> id == u.id);
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return map("token", token, "user", map("id", u.id, "username", u.username, "nickname", u.nickname,
                "mobile", u.mobile, "email", u.email, "areaCode", u.area, "mediumAvatar", "", "avatar", ""));
    }

    private List<Seed.Area> areasOf(String name) {
        List<Seed.Area> list = new ArrayList<>();
        if (name.isEmpty()) {
            return list;
        }
        List<String> codes = new ArrayList<>();
        for (Seed.User u : db.users) {
            if (isNamed(u, name)) {
                codes.add(u.area);
            }
        }
        if (roster(name) != null) {
            codes.addAll(roster(name).areas);
        }
        for (Seed.Area a : db.areas) {
            if (codes.contains(a.code)) {
                list.add(a);
            }
        }
        if (list.isEmpty()) {
            throw new Fail(404, "user_not_found", "帐号不存在");
        }
        return list;
    }

    private boolean isNamed(Seed.User u, String name) {
        return name.equals(u.username) || name.equals(u.mobile) || name.equals(u.idcard);
    }

    private void text(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        sms.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
    }

    private String token() {
        String t = ex.getRequestHeaders().getFirst("token");
        return t != null ? t : ex.getRequestHeaders().getFirst("Auth-Token");
    }

    private Seed.User auth() {
        Integer id = tokens.get(token());
        if (id == null) {
            throw new Fail(401, "token_invalid", "用户未登录或登录已失效");
        }
        return user(id);
    }

    private Seed.User self(int id) {
        Seed.User u = auth();
        if (u.id != id) {
            throw new Fail(403, "forbidden", "无权访问其他用户的数据");
        }
        return u;
    }

    private Seed.User checkPassword() {
        Seed.User u = auth();
        if (!u.password.equals(param("password"))) {
            throw fail("登录密码不正确");
        }
        return u;
    }

    private Seed.Learn learn(Seed.User u, Seed.Lesson lesson, String loop) {
        return learns.computeIfAbsent(u.id + "_" + lesson.id + "_" + loop, k -> {
            Seed.Learn learn = new Seed.Learn();
            learn.uid = u.id;
            learn.lessonId = lesson.id;
            learn.loop = loop;
            learn.status = "learning";
            return learn;
        });
    }

    private Seed.User user(int id) {
        return find(db.users, u -> u.id == id, "user_not_found", "用户不存在");
    }

    private Seed.Course course(int id) {
        return find(db.courses, c -> c.id == id, "course_not_found", "课程不存在");
    }

    private Seed.Lesson lesson(int id) {
        return find(db.lessons, l -> l.id == id, "lesson_not_found", "课时不存在");
    }

    private Seed.Topic thread(int id) {
        return find(db.threads, t -> t.id == id, "thread_not_found", "问题不存在");
    }

    private Seed.Enrol enrolment(Seed.User u, int courseId) {
        return u.courses.stream().filter(e -> e.id == courseId).findFirst().orElse(null);
    }

    private Seed.Roster roster(String idcard) {
        return db.roster.stream().filter(r -> r.idcard.equals(idcard)).findFirst().orElse(null);
    }

    private static <T> T find(List<T> list, Predicate<T> test, String code, String message) {
        return list.stream().filter(test).findFirst().orElseThrow(() -> new Fail(404, code, message));
    }

    private static boolean isImage(String base64) {
        try {
            return !base64.isEmpty() && Base64.getMimeDecoder().decode(base64).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String param(String key) {
        return p.getOrDefault(key, "");
    }

    private String need(String key) {
        if (param(key).isEmpty()) {
            throw fail("缺少参数：" + key);
        }
        return param(key);
    }

    private int number(String key) {
        try {
            return Integer.parseInt(need(key));
        } catch (NumberFormatException e) {
            throw fail("参数不正确：" + key);
        }
    }

    private static Fail fail(String message) {
        return new Fail(400, "invalid_argument", message);
    }

    private static String now() {
        return ZonedDateTime.now().format(TIME);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
