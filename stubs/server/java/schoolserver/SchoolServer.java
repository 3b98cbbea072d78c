/*
 * SchoolServer: a stand-in for the school's server (App.API_SERVER), for tests and local runs.
 *
 * It answers the app's 18 API calls (POST /api/studentportal/<endpoint>, form-encoded, JSON
 * replies with Status "OK" or Status "ERROR" and a Message) from the data file
 * stubs/server/data/school.json, and serves the files the data links to (GET /files/<name> from
 * stubs/server/files). Links in the data file are relative ("files/notice.png"); replies carry
 * them as absolute links to this server. Changes (passwords, profile revision requests, signed
 * out accounts) live in memory only. Listens on 127.0.0.1.
 *
 * Each student has its own AccountId; an account (a parent's login) holds one or more students.
 * login.php signs in as the account's first student, students.php switches to a sibling, and every
 * other call answers for the student its AccountId names. logout.php ends the account's session:
 * its AccountIds get Status ERROR until the account logs in again.
 *
 * Run: java -cp <classes>:<android-all jar> -Dschool.port=18765 schoolserver.SchoolServer
 * Properties: school.port (main only, default 18765), school.data (default
 * stubs/server/data/school.json), school.files (default stubs/server/files).
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SchoolServer {

    static final String API_PATH = "/api/studentportal/";
    static final String FILES_PATH = "/files/";
    static final List<String> ENDPOINTS = Arrays.asList("login.php", "students.php", "logout.php",
            "version.php", "update-password.php", "weekly-overview.php", "notices.php", "events.php",
            "homework.php", "exams.php", "attendance.php", "facebook.php", "gallery-albums.php",
            "gallery-items.php", "get-student-profile.php", "save-student-profile.php",
            "get-parents-profile.php", "save-parents-profile.php");

    private final HttpServer http;
    private final ExecutorService pool;
    private final File filesDir;
    private final JSONObject data;
    private final Set<String> signedOut = new HashSet<>();

    private SchoolServer(int port) throws IOException, JSONException {
        File dataFile = new File(System.getProperty("school.data", "stubs/server/data/school.json"));
        filesDir = new File(System.getProperty("school.files", "stubs/server/files"));
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext(API_PATH, this::serveApi);
        http.createContext(FILES_PATH, this::serveFile);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the given port (0: any free port). */
    public static SchoolServer start(int port) {
        try {
            return new SchoolServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad data file: " + e.getMessage(), e);
        }
    }

    /** The server's address, e.g. "http://127.0.0.1:18765/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The value App.API_SERVER should take (system property studentportal.api). */
    public String apiUrl() {
        return url() + API_PATH.substring(1);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        SchoolServer server = start(Integer.getInteger("school.port", 18765));
        System.out.println("SchoolServer at " + server.url() + " (API " + server.apiUrl() + ")");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP

    private void serveApi(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring(API_PATH.length());
        int code = 200;
        JSONObject reply;
        try {
            if (!ENDPOINTS.contains(endpoint)) {
                code = 404;
                reply = error("Unknown endpoint: " + endpoint);
            } else if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                code = 405;
                reply = error("Use POST");
            } else {
                Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                synchronized (this) {
                    reply = (JSONObject) absolute(handle(endpoint, form));
                }
            }
        } catch (Exception e) {
            code = 500;
            reply = new JSONObject();
            try { reply.put("Status", "ERROR").put("Message", "Server error: " + e); } catch (JSONException ignore) { }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** GET (or HEAD) /files/<name>, with simple support for one "Range: bytes=a-b". */
    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(FILES_PATH.length());
        File file = new File(filesDir, name);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()
                || !(head || "GET".equalsIgnoreCase(ex.getRequestMethod()))) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int from = 0, to = body.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-") && body.length > 0) {
            String[] r = range.substring(6).split("-", -1);
            int a = r[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
            int b = r[0].isEmpty() || r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
            if (a <= b) {   // an unsatisfiable range is ignored: the whole file is sent
                from = a;
                to = b;
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + body.length);
            }
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".pdf") ? "application/pdf"
                : lower.endsWith(".mp4") ? "video/mp4" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        int length = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body, from, length); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /** application/x-www-form-urlencoded, UTF-8. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** A deep copy in which every string starting with "files/" becomes a link to this server. */
    Object absolute(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value, out = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, absolute(in.get(key)));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value, out = new JSONArray();
            for (int i = 0; i < in.length(); i++) out.put(absolute(in.get(i)));
            return out;
        }
        if (value instanceof String && ((String) value).startsWith("files/")) return url() + value;
        return value;
    }

    // ---------------------------------------------------------------- API

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("Status", "OK");
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("Status", "ERROR").put("Message", message);
    }

    private JSONObject handle(String endpoint, Map<String, String> f) throws JSONException {
        if (endpoint.equals("version.php")) {
            JSONObject v = data.getJSONObject("version");
            return ok().put("Version", v.getString("Version")).put("Code", v.getString("Code"));
        }
        if (endpoint.equals("login.php")) {
            JSONObject account = findAccount(f.getOrDefault("Username", "").trim());
            if (account == null || !account.getString("Password").equals(f.getOrDefault("Password", "").trim()))
                return error("Invalid Username or Password");
            account.put("TokenId", f.getOrDefault("TokenId", ""));
            return session(account, account.getJSONArray("Students").getJSONObject(0));
        }

        // Every other call is made for the student its AccountId names.
        String accountId = f.getOrDefault("AccountId", "");
        JSONObject account = null, student = null;
        for (JSONObject a : objects(data.getJSONArray("accounts")))
            for (JSONObject s : objects(a.getJSONArray("Students")))
                if (s.getString("AccountId").equals(accountId)) { account = a; student = s; }
        if (student == null) return error("Unknown account, please login again");
        if (signedOut.contains(accountId)) return error("You have been logged out, please login again");
        JSONObject profile = student.getJSONObject("Profile");

        switch (endpoint) {
            case "students.php":
                for (JSONObject s : objects(account.getJSONArray("Students")))
                    if (s.getJSONObject("Profile").getString("Id").equals(f.getOrDefault("StudentId", "")))
                        return session(account, s);
                return error("This student is not linked to your account");
            case "logout.php":
                for (JSONObject s : objects(account.getJSONArray("Students"))) signedOut.add(s.getString("AccountId"));
                account.put("TokenId", "");
                return ok();
            case "update-password.php":
                if (!account.getString("Username").equalsIgnoreCase(f.getOrDefault("Username", "").trim()))
                    return error("Username does not match this account");
                if (!account.getString("Password").equals(f.getOrDefault("OldPassword", "")))
                    return error("Current Password is not correct");
                if (f.getOrDefault("NewPassword", "").trim().length() < 3)
                    return error("Please enter a valid New Password");
                account.put("Password", f.get("NewPassword").trim());
                return ok().put("Message", "Password updated");
            case "weekly-overview.php": return ok().put("Overview", student.getJSONArray("Overview"));
            case "notices.php": return ok().put("Notices", student.getJSONArray("Notices"));
            case "events.php": return ok().put("Events", student.getJSONArray("Events"));
            case "homework.php": return ok().put("Homework", student.getJSONArray("Homework"));
            case "exams.php": return ok().put("Exams", student.getJSONArray("Exams"));
            case "facebook.php": return posts(student);
            case "attendance.php": return attendance(student, f.getOrDefault("YearMonth", "").trim());
            case "gallery-albums.php": {
                JSONArray albums = new JSONArray();
                for (JSONObject album : objects(student.getJSONArray("Albums"))) {
                    if (!album.getString("Type").equalsIgnoreCase(f.getOrDefault("Type", ""))) continue;
                    JSONObject copy = (JSONObject) absolute(album);
                    copy.remove("Items");
                    albums.put(copy);
                }
                return ok().put("Albums", albums);
            }
            case "gallery-items.php":
                for (JSONObject album : objects(student.getJSONArray("Albums")))
                    if (String.valueOf(album.getInt("Id")).equals(f.getOrDefault("Album", "").trim())
                            && album.getString("Type").equalsIgnoreCase(f.getOrDefault("Type", "")))
                        return ok().put("Items", album.getJSONArray("Items"));
                return error("Album not found");
            case "get-student-profile.php": return studentProfile(profile);
            case "save-student-profile.php":
                addRequest(student, "Student", f);
                profile.getJSONObject("PersonalInfo").put("RevisionRequest", "Y");
                return ok().put("Message", "Your Request has been Submitted successfully");
            case "get-parents-profile.php": {
                String type = f.getOrDefault("Type", "");
                if (!type.equals("F") && !type.equals("M")) return error("Unknown parent Type");
                return parentProfile(profile.getJSONObject(type.equals("F") ? "FatherInfo" : "MotherInfo"));
            }
            case "save-parents-profile.php": {
                String type = f.getOrDefault("Type", "");
                if (!type.equals("F") && !type.equals("M")) return error("Unknown parent Type");
                if (f.getOrDefault("Name", "").trim().isEmpty()) return error("Please enter the Name");
                addRequest(student, type.equals("F") ? "Father" : "Mother", f);
                profile.getJSONObject(type.equals("F") ? "FatherInfo" : "MotherInfo").put("RevisionRequest", "Y");
                return ok().put("Message", "Your Request has been Submitted successfully");
            }
            default:
                return error("Unknown endpoint: " + endpoint);
        }
    }

    private JSONObject findAccount(String username) throws JSONException {
        for (JSONObject a : objects(data.getJSONArray("accounts")))
            if (a.getString("Username").equalsIgnoreCase(username)) return a;
        return null;
    }

    /** login.php / students.php reply: the chosen student first (Sibling "No"), the others "Yes". */
    private JSONObject session(JSONObject account, JSONObject chosen) throws JSONException {
        JSONArray students = new JSONArray();
        students.put(((JSONObject) absolute(chosen.getJSONObject("Profile"))).put("Sibling", "No"));
        for (JSONObject s : objects(account.getJSONArray("Students"))) {
            signedOut.remove(s.getString("AccountId"));
            if (s != chosen) students.put(((JSONObject) absolute(s.getJSONObject("Profile"))).put("Sibling", "Yes"));
        }
        return ok().put("Username", account.getString("Username")).put("AccountId", chosen.getString("AccountId"))
                .put("Students", students).put("Schools", data.getJSONArray("schools")).put("Policies", data.getJSONArray("policies"));
    }

    /** Feed posts, newest first, each with its Index (0, 1, ...). */
    private JSONObject posts(JSONObject student) throws JSONException {
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject p : objects(student.getJSONArray("Posts"))) posts.add((JSONObject) absolute(p));
        posts.sort((a, b) -> b.optString("DateTime").compareTo(a.optString("DateTime")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < posts.size(); i++) out.put(posts.get(i).put("Index", i));
        return ok().put("Posts", out);
    }

    /**
     * One month as a Monday-first grid of 42 cells; blank cells have Day " ". A month the data
     * does not hold is answered with no records; PrevMonth / NextMonth are the nearest held months.
     */
    private JSONObject attendance(JSONObject student, String yearMonth) throws JSONException {
        // The data keys its months by their distance from the current one ("0", "-1", ...).
        JSONObject held = student.getJSONObject("Attendance");
        JSONObject months = new JSONObject();
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = held.keys(); it.hasNext(); ) {
            String offset = it.next();
            String key = YearMonth.now().plusMonths(Integer.parseInt(offset)).toString();
            months.put(key, held.getString(offset));
            keys.add(key);
        }
        Collections.sort(keys);
        if (keys.isEmpty()) return error("No attendance found");
        if (yearMonth.isEmpty()) yearMonth = keys.get(keys.size() - 1);
        YearMonth month;
        try {
            month = YearMonth.parse(yearMonth);
        } catch (DateTimeParseException e) {
            return error("Invalid month: " + yearMonth);
        }
        String prev = "", next = "";
        for (String key : keys) {
            if (key.compareTo(yearMonth) < 0) prev = key;
            else if (key.compareTo(yearMonth) > 0 && next.isEmpty()) next = key;
        }
        String days = months.optString(yearMonth, "");
        int[] counts = new int[4];   // P, A, L, H
        JSONArray cells = new JSONArray();
        for (int i = 1; i < month.atDay(1).getDayOfWeek().getValue(); i++) cells.put(cell(" ", ""));
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            char c = day <= days.length() ? Character.toUpperCase(days.charAt(day - 1)) : '-';
            int kind = "PALH".indexOf(c);
            if (kind >= 0) counts[kind]++;
            cells.put(cell(String.valueOf(day), kind >= 0 ? String.valueOf(c) : ""));
        }
        while (cells.length() < 42) cells.put(cell(" ", ""));

        return ok().put("MonthYear", month.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + month.getYear())
                .put("PrevMonth", prev).put("NextMonth", next)
                .put("Presents", String.valueOf(counts[0])).put("Absents", String.valueOf(counts[1]))
                .put("Leaves", String.valueOf(counts[2])).put("Holidays", String.valueOf(counts[3]))
                .put("Attendance", cells);
    }

    static JSONObject cell(String day, String status) throws JSONException {
        return new JSONObject().put("Day", day).put("Status", status);
    }

    /** The edit form's data: stored values, with Religion, Nationality and TaxPayer as ids. */
    private JSONObject studentProfile(JSONObject profile) throws JSONException {
        JSONObject reply = ok();
        for (String key : new String[]{"PersonalInfo", "EmergencyInfo", "EmergencyInfo2", "MedicalInfo", "TaxPayerInfo", "VehiclesInfo"})
            reply.put(key, absolute(profile.getJSONObject(key)));
        JSONObject personal = reply.getJSONObject("PersonalInfo");
        personal.put("Religion", choiceId("Religions", personal.optString("Religion"), "0"));
        personal.put("Nationality", choiceId("Nationalities", personal.optString("Nationality"), "0"));
        JSONObject taxPayer = reply.getJSONObject("TaxPayerInfo");
        taxPayer.put("TaxPayer", choiceId("TaxPayers", taxPayer.optString("TaxPayer"), ""));
        JSONObject choices = data.getJSONObject("choices");
        for (String key : new String[]{"Hands", "EmergencyRelations", "BloodGroups", "Immunizations", "Illness", "Religions", "Nationalities", "TaxPayers"})
            reply.put(key, choices.getJSONArray(key));
        return reply;
    }

    /** The parent edit form's data, with Occupation as an id. */
    private JSONObject parentProfile(JSONObject info) throws JSONException {
        JSONObject reply = ok();
        for (String key : new String[]{"Name", "CnicNo", "Ntn", "Phone", "Mobile", "Email", "Address", "Qualification",
                "Company", "Designation", "AnnualIncome", "MaritalStatus"})
            reply.put(key, info.optString(key, ""));
        JSONObject choices = data.getJSONObject("choices");
        return reply.put("Occupation", choiceId("Occupations", info.optString("Occupation"), ""))
                .put("MaritalStatuses", choices.getJSONArray("MaritalStatuses"))
                .put("Occupations", choices.getJSONArray("Occupations"));
    }

    /** The id of a {id, name} choice given its name or id, else the default. */
    private String choiceId(String list, String value, String otherwise) throws JSONException {
        for (JSONObject c : objects(data.getJSONObject("choices").getJSONArray(list)))
            if (c.getString("name").equalsIgnoreCase(value) || c.getString("id").equals(value)) return c.getString("id");
        return otherwise;
    }

    /** Keeps a revision request (the sent values) in the student's "Requests" list, in memory. */
    private void addRequest(JSONObject student, String type, Map<String, String> form) throws JSONException {
        JSONObject request = new JSONObject().put("Type", type)
                .put("DateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        for (Map.Entry<String, String> e : form.entrySet())
            if (!e.getKey().equals("Device") && !e.getKey().equals("AccountId") && !e.getKey().equals("Type"))
                request.put(e.getKey(), e.getValue());
        if (!student.has("Requests")) student.put("Requests", new JSONArray());
        student.getJSONArray("Requests").put(request);
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }
}
