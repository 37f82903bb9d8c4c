/*
 * Stand-in for the app's web API server and for the fixed hosts the app names (update files,
 * static pages, cube maps, downloads). One small HTTP server on this machine: the API keeps its
 * accounts and projects in memory, and every other request is served from a folder that holds one
 * sub-folder per host. The app reaches it through ApiService.baseUrl and, for the fixed hosts,
 * through the JVM's http.proxyHost/http.proxyPort (see proxyThisJvm). Verification codes are
 * generated and logged, as an SMS gateway would send them; smsTo reads the last one a phone got.
 */
package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    /** Projects in one GetContents page. */
    public static final int PAGE_SIZE = 10;

    private final HttpServer http;
    private final File hosts;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final Map<String, String> sms = new HashMap<>();

    public static class Account {
        public String mobile = "";
        public String password;
        public String name;
        public String token;
        public String authCode;
        boolean verified;
        String pendingMobile;
        String pendingPassword;
        String code;
        final List<JSONObject> projects = new ArrayList<>();
    }

    /** Starts on a free port of 127.0.0.1; files for the fixed hosts come from hosts/<host>/. */
    public ApiServer(File hosts) throws IOException {
        this.hosts = hosts;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Sends this JVM's plain HTTP requests for other hosts here. */
    public void proxyThisJvm() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
    }

    public void stop() {
        http.stop(0);
    }

    public File hostFolder(String host) {
        return new File(hosts, host);
    }

    public List<Account> accounts() {
        return accounts;
    }

    public Account accountByToken(String token) {
        for (Account account : accounts) {
            if (account.token != null && account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    /** The last verification code sent to a phone. */
    public synchronized String smsTo(String mobile) {
        return sms.get(mobile);
    }

    /** Adds a project to an account's store; returns its id. */
    public String addProject(Account account, String title, String summary, String preview, int status) {
        JSONObject project = new JSONObject();
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        try {
            project.put("_id", id);
            project.put("Title", title);
            project.put("Summary", summary);
            project.put("Preview", preview);
            project.put("PublishDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            project.put("Status", status);
            project.put("Statistic", JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (account.projects) {
            account.projects.add(project);
        }
        return id;
    }

    public int statusOf(Account account, String id) {
        synchronized (account.projects) {
            for (JSONObject project : account.projects) {
                if (project.optString("_id").equals(id)) {
                    return project.optInt("Status");
                }
            }
        }
        return -1;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            if (path.startsWith("/Accounts/") || path.startsWith("/Contents/")) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                JSONObject params = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                Account caller = authorized(exchange.getRequestHeaders().getFirst("x-API-Token"),
                        exchange.getRequestHeaders().getFirst("x-API-AuthCode"));
                send(exchange, 200, api(path, params, caller, query(uri)).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                String host = uri.getHost() != null ? uri.getHost()
                        : exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
                File file = new File(hostFolder(host), path);
                if (!file.getCanonicalPath().startsWith(hosts.getCanonicalPath() + File.separator) || !file.isFile()) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, failure("request.invalid", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONObject api(String path, JSONObject params, Account caller, Map<String, String> query) throws JSONException {
        switch (path) {
            case "/Accounts/Register": {
                Account account = new Account();
                account.password = params.optString("Password");
                account.name = "用户" + (1000 + accounts.size());
                accounts.add(account);
                return signedIn(account);
            }
            case "/Accounts/Authenticate": {
                Account account = byMobile(params.optString("Name"));
                if (account == null) {
                    return failure("user.login.user_not_found", "User not found");
                }
                if (!account.password.equals(params.optString("Password"))) {
                    return failure("user.login.invalid_password", "Invalid password");
                }
                return signedIn(account);
            }
            case "/Accounts/FindPassword": {
                Account account = byMobile(params.optString("Identity"));
                if (account == null) {
                    return failure("user.login.user_not_found", "User not found");
                }
                sendCode(account, account.mobile);
                return success(1); // codes sent
            }
            case "/Accounts/ResetPassword": {
                Account account = byMobile(params.optString("Mobile"));
                if (account == null) {
                    return failure("user.login.user_not_found", "User not found");
                }
                if (account.code == null || !account.code.equals(params.optString("Token"))) {
                    return failure("validation.mismatch_login", "Wrong code");
                }
                account.code = null;
                account.password = params.optString("Password");
                return signedIn(account);
            }
            default:
                break;
        }
        if (caller == null) {
            return failure("user.unauthorized", "Unauthorized");
        }
        switch (path) {
            case "/Accounts/ModifyToken": {
                String mobile = params.optString("Mobile");
                if (!caller.password.equals(params.optString("Password"))) {
                    return failure("user.login.invalid_password", "Invalid password");
                }
                Account owner = byMobile(mobile);
                if (owner != null && owner != caller) {
                    return failure("user.save.duplicate_login", "Mobile taken");
                }
                caller.pendingMobile = mobile;
                caller.pendingPassword = params.optString("NewPassword");
                sendCode(caller, mobile);
                return signedIn(caller);
            }
            case "/Accounts/VerifyToken": {
                if (caller.code == null || !caller.code.equals(params.optString("Token"))
                        || !params.optString("Mobile").equals(caller.pendingMobile)) {
                    return failure("validation.mismatch_login", "Wrong code");
                }
                caller.mobile = caller.pendingMobile;
                caller.password = caller.pendingPassword;
                caller.verified = true;
                caller.code = null;
                return signedIn(caller);
            }
            case "/Accounts/Profile":
                return success(new JSONObject().put("Name", caller.name).put("Mobile", caller.mobile));
            case "/Accounts/ModifyName":
                caller.name = params.optString("Name");
                return success(new JSONObject().put("Name", caller.name));
            case "/Contents/GetContents": {
                int page = params.optInt("Page");
                JSONArray shown = new JSONArray();
                int count = 0;
                synchronized (caller.projects) {
                    for (JSONObject project : caller.projects) {
                        if (project.optInt("Status") != 2) {
                            if (count / PAGE_SIZE == page) {
                                shown.put(project);
                            }
                            count++;
                        }
                    }
                }
                return success(new JSONObject().put("Data", shown).put("Count", count));
            }
            case "/Contents/UpdateContents": {
                JSONArray ids = params.optJSONArray("Contents");
                int status = params.optInt("Status");
                int changed = 0;
                synchronized (caller.projects) {
                    for (JSONObject project : caller.projects) {
                        for (int i = 0; ids != null && i < ids.length(); i++) {
                            if (project.optString("_id").equals(ids.optString(i))) {
                                project.put("Status", status);
                                changed++;
                            }
                        }
                    }
                }
                return success(changed);
            }
            case "/Contents/GetCubemaps": {
                String folder = query.get("Folder");
                String name = query.get("Name");
                String extension = "." + query.get("Extension");
                JSONArray files = new JSONArray();
                String[] names = new File(hostFolder("cubemaps.panoapp.example"), folder).list();
                for (int i = 0; names != null && i < names.length; i++) {
                    if (names[i].startsWith(name) && names[i].endsWith(extension)) {
                        files.put("/" + folder + "/" + names[i]);
                    }
                }
                return success(files);
            }
            default:
                return failure("request.not_found", "No such API: " + path);
        }
    }

    private Account authorized(String token, String authCode) {
        Account account = accountByToken(token);
        return account != null && account.authCode.equals(authCode) ? account : null;
    }

    private Account byMobile(String mobile) {
        for (Account account : accounts) {
            if (account.verified && account.mobile.equals(mobile)) {
                return account;
            }
        }
        return null;
    }

    private synchronized void sendCode(Account account, String mobile) {
        account.code = String.format("%06d", random.nextInt(1000000));
        sms.put(mobile, account.code);
        System.out.println("[SMS to " + mobile + "] verification code " + account.code);
    }

    private JSONObject signedIn(Account account) throws JSONException {
        if (account.authCode == null) {
            account.token = UUID.randomUUID().toString();
            account.authCode = UUID.randomUUID().toString();
        }
        return new JSONObject().put("Type", "Succeeded").put("Token", account.token).put("AuthCode", account.authCode);
    }

    private static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("Type", "Succeeded").put("Data", data);
    }

    private static JSONObject failure(String error, String message) {
        try {
            return new JSONObject().put("Type", "Failed").put("Message", message)
                    .put("Data", new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Type", body.length > 0 && body[0] == '{'
                ? "application/json; charset=utf-8" : "application/octet-stream");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
