/* School-server stand-in for this app: the shape of its seed data (stubs/server/seed.json), read with Gson. */
package stub.server;

import java.util.List;
import java.util.Map;

class Seed {
    List<School> schools;
    Map<String, App> apps;
    List<Area> areas;
    List<Roster> roster;
    List<User> users;
    List<Course> courses;
    List<Lesson> lessons;
    List<Topic> threads;
    Map<String, String> files; // path on the server -> its bytes in Base64, served by GET (post images)
    int dailyLimitMins;
    boolean regNeedFace;

    static class School { String prefix, name, logo; Map<String, String> auth; }
    static class App { String min, androidVersion, updateInfo, updateUrl; }
    static class Area { String name, code; }
    static class Roster { String idcard, name; List<String> areas; List<Integer> courses; }
    static class User {
        int id;
        String username, nickname, mobile, idcard, password, area, email, cash, approval, face;
        boolean needFace;
        List<Enrol> courses;
    }
    static class Enrol { int id, passed, revoked, offline; String loop, status; }
    static class Course {
        int id, certId;
        String title, certName, certType, price, start, deadline;
        double hours;
        boolean sequential;
        List<Integer> lessons;
    }
    static class Lesson {
        int id, courseId;
        String title, type, content, mediaUri, length, areaName, categoryName;
        int[] faceMarkers;
    }
    static class Topic { int id, courseId, lessonId, userId; String type, title, content, createdTime; List<Post> posts; }
    static class Post { int id, userId; String content, createdTime; }
    static class Learn { int uid, lessonId, watched; String loop, status; long last; }
}
