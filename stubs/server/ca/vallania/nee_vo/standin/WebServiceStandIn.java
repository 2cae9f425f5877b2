/*
 * Stand-in for the telematics web service and the weather service, which the app calls but which
 * can't be reached here. It answers for real from an in-memory copy of stubs/server/standin-data.json
 * (or -Dstandin.data=<file>): what a call changes, later calls see. HTTPS with the key store that
 * build/android.sh makes (target/standin.p12, password "standin"): the web service on port 4432 at
 * each address given to start(), the weather on 127.0.0.1:443. On its own:
 * java -cp <android-all jar, for org.json>:<classes> ca.vallania.nee_vo.standin.WebServiceStandIn [keystore [address...]]
 */
package ca.vallania.nee_vo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WebServiceStandIn {

    /**
     * PORT carries the telematics web service on every address given to start(); WEATHER_PORT
     * carries only the weather answer, and only on 127.0.0.1.
     */
    public static final int PORT = 4432, WEATHER_PORT = 443;
    /**
     * Every stored date (voucher expiry, fill request, authorization) is written and parsed with
     * this pattern, which has no zone; now() always produces UTC values for it.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[] PROFILE = {"Email", "FirstName", "LastName", "PhoneNumber", "Language",
            "UnitMeasurementSystem", "MustChangePassword", "TermOfUseAccepted"};
    /**
     * Shared by random() for voucher codes, temporary passwords and authorization ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Ends a call with an HTTP status and no body. */
    private static class Status extends RuntimeException {
        /**
         * Sent as the response status; handle() catches Status before its general Exception
         * branch, so no body is written.
         */
        final int code;

        /**
         * An unchecked exception, so answer() and helpers such as need() and held() can end a call
         * from any depth without declaring it.
         */
        Status(int code) {
            this.code = code;
        }
    }

    /**
     * Server-side only: it carries the key store's key and no trust managers, so clients are not
     * asked for certificates.
     */
    private final SSLContext ssl;
    /**
     * Both the loopback HttpServers (wrapped as Closeable) and the TLS server sockets, in the
     * order listen() made them; stop() closes them all.
     */
    private final List<Closeable> servers = new ArrayList<>();
    /**
     * One accept loop per listening address; stop() joins these, but not the per-connection pipe
     * threads.
     */
    private final List<Thread> acceptors = new ArrayList<>();
    /**
     * Mails from sendTemporaryPassword(), kept until reset(); outbox() hands out a copy.
     */
    private final List<JSONObject> outbox = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    /**
     * The live store, replaced wholesale by reset(); every call reads and changes it under this
     * object's lock.
     */
    private JSONObject data;
    /**
     * Zero means no failure pending; a nonzero status is consumed by the next web service call
     * only.
     */
    private int failNext;

    /**
     * Fails if the key store cannot be opened with the password "standin" or if the seed data
     * cannot be read, since reset() runs last.
     */
    public WebServiceStandIn(String keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "standin".toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Loads the seed data, so a fresh instance answers calls before any explicit reset().
        reset();
    }

    /** The web service at each address (e.g. "127.0.0.1", "127.0.0.2"), the weather at 127.0.0.1. */
    public WebServiceStandIn start(String... addresses) throws IOException {
        // Each address gets its own TLS socket on PORT, all feeding the same handler state, so a
        // change made through one address is seen through the others.
        for (String address : addresses)
            listen(address, PORT, false);
        // Returns this so main() and callers can chain construction and start.
        listen("127.0.0.1", WEATHER_PORT, true);
        return this;
    }

    /** Returns once every listening socket is released, so that a start() right after binds again. */
    public synchronized void stop() throws IOException {
        // Closing the TLS sockets makes their blocked accept() throw, and the loops in listen()
        // then see isClosed() and end, which lets the joins below return.
        for (Closeable server : servers)
            server.close();
        servers.clear();
        try {
            for (Thread acceptor : acceptors)
                acceptor.join();
        } catch (InterruptedException e) {
            // The interrupt flag is kept for the caller; the acceptor list is still cleared, even
            // though some threads may not have ended.
            Thread.currentThread().interrupt();
        }
        acceptors.clear();
    }

    /** Back to the seed data, with an empty outbox and request log. */
    public synchronized void reset() throws IOException, JSONException {
        // Path from the system property standin.data, else the seed file relative to the working
        // directory; any change made by earlier calls is lost.
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.data", "stubs/server/standin-data.json"))), UTF_8));
        outbox.clear();
        requests.clear();
        failNext = 0;
    }

    // Test hooks.
    /** The next web service call, on either address, answers this status with no body (e.g. 302, 500). */
    public synchronized void failNext(int status) {
        // Replaces any status already pending; weather calls leave it in place (see handle()).
        failNext = status;
    }

    /** Mails sent: {"To", "Subject", "Body", "Password"}. */
    public synchronized List<JSONObject> outbox() {
        // Copies, so a test can hold the list while later calls add to the live one.
        return new ArrayList<>(outbox);
    }

    /** "METHOD path?query" of every call, weather included. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The live data, keyed as the seed file; a change acts on later calls. */
    public synchronized JSONObject data() {
        // Not a copy: edits to the returned object reach later calls, but they are made outside
        // this object's lock.
        return data;
    }

    public synchronized JSONObject user(String email) throws JSONException {
        // Email is matched ignoring case; null when no such user.
        return find("Users", "Email", email);
    }

    /** {"RegistrationId", "Language"} last sent by the user, or null. */
    public synchronized JSONObject registration(String email) throws JSONException {
        // Throws NullPointerException for an unknown email, since user() then gives null.
        return user(email).optJSONObject("Registration");
    }

    /** Open fill requests: {"UnitId", "Email", "Date"}. */
    public synchronized JSONArray fillRequests() throws JSONException {
        // The live array, created empty if the seed data had none.
        return list("FillRequests");
    }

    public synchronized int clickCount(String campaignId) throws JSONException {
        // An unknown campaign makes find() give null and this throw NullPointerException.
        return find("Campaigns", "Id", campaignId).getInt("ClickCount");
    }

    /**
     * The JDK's HttpsServer fails its handshakes under Robolectric's security providers, so TLS ends
     * at an SSLServerSocket that pipes each connection to a plain HttpServer on a free loopback port.
     */
    private void listen(String address, int port, boolean weather) throws IOException {
        // Port 0 lets the system choose a free port, which the acceptor reads back through
        // getAddress() for each new connection.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> handle(exchange, weather));
        server.start();
        // Backlog of 50, bound to the one address; binding fails here if another instance still
        // holds the port.
        ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address));
        servers.add(() -> server.stop(0));
        servers.add(tls);
        // For each TLS client a new plain connection is opened to the HttpServer, and two pipe
        // threads copy bytes one way each, so the HttpServer only ever sees decrypted HTTP.
        acceptors.add(daemon(() -> {
            while (!tls.isClosed()) {
                try {
                    Socket client = tls.accept();
                    Socket plain = new Socket("127.0.0.1", server.getAddress().getPort());
                    daemon(() -> pipe(client, plain));
                    daemon(() -> pipe(plain, client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }));
    }

    /**
     * Daemon threads so that open connections and accept loops never keep the JVM alive once the
     * main thread ends.
     */
    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Copies until end of stream, then closes both sockets; the thread running the opposite
     * direction then fails on the closed socket and ends too.
     */
    private static void pipe(Socket from, Socket to) {
        try (Socket in = from; Socket out = to) {
            in.getInputStream().transferTo(out.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        }
    }

    /**
     * The lock covers logging, reading the body and building the answer, so calls run one at a
     * time against the data; writing the response happens after the lock is released.
     */
    private void handle(HttpExchange exchange, boolean weather) throws IOException {
        int status = 200;
        String body = null;
        synchronized (this) {
            URI uri = exchange.getRequestURI();
            requests.add(exchange.getRequestMethod() + " " + uri);
            try {
                String in = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                // Web service call: take failNext and clear it. Weather call: fail stays 0 and
                // failNext is kept. So failNext(500) followed by a weather call and then a login
                // fails the login, not the weather.
                int fail = weather ? 0 : failNext;
                failNext = weather ? failNext : 0;
                if (fail != 0)
                    throw new Status(fail);
                // A blank body becomes an empty object; a non-JSON body throws JSONException and
                // answers 400.
                body = (weather ? weather(uri) : answer(uri.getPath(), exchange.getRequestHeaders().getFirst("Authorization"),
                        in.trim().isEmpty() ? new JSONObject() : new JSONObject(in))).toString();
            } catch (Status s) {
                status = s.code;
            } catch (JSONException | IllegalArgumentException e) {
                status = 400;
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
            }
        }
        // A null body comes from a Status or error path; length -1 tells HttpExchange there is no
        // response body at all.
        byte[] bytes = body == null ? null : body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null)
            exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String path, String authorization, JSONObject in) throws Exception {
        // "/v1.5/DataService.svc/GetPropaneLevels/U1" splits into five parts with argument "U1";
        // split drops a trailing empty part, so a path ending in "/" still gives four.
        String[] parts = path.split("/"); // "", "v1.5", service, call[, argument]
        if (parts.length < 4 || parts.length > 5 || !parts[1].equals("v1.5"))
            throw new Status(404);
        String service = parts[2], call = parts[3], arg = parts.length > 4 ? parts[4] : null;
        // Only these two calls skip authentication; every DataService call, even an unknown one,
        // authenticates first, so bad credentials give 401 before 404.
        if (service.equals("AccountService.svc") && call.equals("CreateUser"))
            return createUser(in);
        if (service.equals("AccountService.svc") && call.equals("SendTemporaryPassword"))
            return sendTemporaryPassword(in);
        if (!service.equals("DataService.svc"))
            throw new Status(404);
        JSONObject user = authenticate(authorization), unit;
        String email = user.getString("Email");
        // Shared scratch array for the cases that answer a list or build one.
        JSONArray list = new JSONArray();
        switch (call) {
            case "Login":
            case "User":
                return profile(user);
            case "UpdateUser":
                // A key absent from the request leaves the stored value; a key sent as null stores
                // JSON null.
                for (String key : PROFILE)
                    if (in.has(key) && !key.equals("Email") && !key.equals("MustChangePassword"))
                        user.put(key, in.get(key));
                return profile(user);
            case "ChangePassword":
                // The old password must match exactly, case included, and the new one must be
                // non-empty; success also ends the forced change set by a temporary password.
                if (!user.getString("Password").equals(in.optString("OldPassword")) || in.optString("NewPassword").isEmpty())
                    throw new Status(400);
                user.put("Password", in.getString("NewPassword")).put("MustChangePassword", false);
                return profile(user);
            case "UpdateRegistrationIdAndLanguage":
                // Only the keys present in the request are copied, and the whole previous
                // registration is replaced, so a call without Language drops the stored one.
                user.put("Registration", new JSONObject(in, new String[]{"RegistrationId", "Language"}));
                return new JSONObject();
            case "GetAllDisplayPropaneDevices":
                // A unit id in the user's list with no unit record makes need() answer 410 for the
                // whole list, not just skip that unit.
                for (int i = 0; i < user.getJSONArray("Units").length(); i++)
                    list.put(view(need(find("Units", "Id", user.getJSONArray("Units").getString(i)))));
                return list;
            case "GetPropaneLevels":
                unit = held(user, arg);
                JSONArray history = unit.getJSONArray("History"); // [date, level or null]
                for (int i = 0; i < history.length(); i++)
                    list.put(new JSONObject().put("Date", history.getJSONArray(i).get(0)).put("Level", history.getJSONArray(i).get(1)));
                // A missing level in the history stays JSON null in Level.
                return new JSONObject().put("CurrentLevel", unit.get("Level")).put("GraphLevelsData", list);
            case "GetPropaneDeviceDetails":
                return view(held(user, arg));
            case "UpdatePropaneDevice":
                // An absent PropaneDeviceId becomes "", which no user holds, so the call answers
                // 410.
                unit = held(user, in.optString("PropaneDeviceId"));
                unit.put("CustomName", in.has("CustomName") ? in.get("CustomName") : JSONObject.NULL); // left out: cleared
                for (String key : new String[]{"NotifyCriticalLevels", "NotifyAt1", "NotifyAt2", "NotifyFillDetection", "NotifyDispatch"})
                    unit.put(key, in.has(key) ? in.get(key) : key.startsWith("NotifyAt") ? JSONObject.NULL : false); // so too
                return view(unit);
            case "SendFillRequest": // 1 recorded, 2 one already open for the unit, 3 the company takes none
                unit = held(user, in.optString("PropaneDeviceId"));
                JSONObject company = need(find("Companies", "Id", unit.getString("CompanyId")));
                // The company check comes first: a company taking no requests answers 3 even when
                // a request is already open. The open check matches UnitId ignoring case, and only
                // answer 1 stores a request.
                int answer = !company.getBoolean("FillRequestAvailable") ? 3 : find("FillRequests", "UnitId", unit.getString("Id")) != null ? 2 : 1;
                if (answer == 1)
                    list("FillRequests").put(new JSONObject().put("UnitId", unit.get("Id")).put("Email", email).put("Date", now(0)));
                // The company's custom message is returned only for answer 1, else an empty
                // string.
                return new JSONObject().put("SendFillRequest", answer)
                        .put("FillRequestCustomMesssage", answer == 1 ? company.optString("FillRequestCustomMessage") : "");
            case "GetPropaneDeviceAuthorizations":
                // Called for its check only: a unit the caller does not hold answers 410 before
                // any authorization is listed.
                held(user, arg);
                for (JSONObject row : all("Authorizations"))
                    if (row.getString("UnitId").equals(arg)) {
                        // An authorization whose holder is no longer a user answers 410 for the
                        // whole list.
                        JSONObject holder = need(find("Users", "Email", row.getString("Email")));
                        list.put(new JSONObject(row, new String[]{"Id", "Email", "CreationDate"})
                                .put("FirstName", holder.get("FirstName")).put("LastName", holder.get("LastName")));
                    }
                return list;
            case "RevokePropaneDeviceAuthorization":
                // Any holder of the unit may revoke any authorization on it; the caller need not
                // be the one who granted it.
                JSONObject row = need(find("Authorizations", "Id", arg));
                held(user, row.getString("UnitId"));
                // Removes by identity the row found above, then takes the unit out of the
                // authorized user's list; the UnitId match there is exact, not case-insensitive.
                drop(list("Authorizations"), o -> o == row);
                drop(need(find("Users", "Email", row.getString("Email"))).getJSONArray("Units"), row.get("UnitId")::equals);
                return new JSONObject();
            case "GenerateAccessAutorizationVoucher":
            case "GenerateTransfertAutorizationVoucher":
                unit = held(user, arg);
                boolean access = call.startsWith("GenerateAccess");
                // Only access vouchers are capped: with MaxAuthorizations 2 and two authorization
                // rows for the unit, the next access voucher answers 409, while transfer vouchers
                // are always issued.
                if (access && authorizations(arg) >= unit.getInt("MaxAuthorizations"))
                    throw new Status(409);
                // Eight characters from an alphabet without I, O, 0 and 1; the voucher expires 24
                // hours from now (UTC) and is single-use.
                String code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
                list("Vouchers").put(new JSONObject().put("Code", code).put("UnitId", arg).put("From", email)
                        .put("Type", access ? "Access" : "Transfer").put("Expires", now(24)).put("Used", false));
                return new JSONObject().put("AutorizationVoucher", code);
            case "DeletePropaneDevice": // from the caller's own list only
                held(user, arg);
                // Removes the unit from the caller's list and the caller's own authorization rows
                // for it; the unit record, its vouchers and other users' access stay.
                drop(user.getJSONArray("Units"), arg::equals);
                drop(list("Authorizations"), o -> arg.equals(((JSONObject) o).optString("UnitId"))
                        && email.equalsIgnoreCase(((JSONObject) o).optString("Email")));
                return new JSONObject();
            case "RegisterPropaneDevice":
                // The code is trimmed; an absent one becomes "" and matches no voucher unless one
                // has an empty code.
                return register(user, in.optString("AuthorizationCode").trim());
            case "GetDealerDetails":
                return need(find("Dealers", "Id", arg));
            case "GetCompanyCampaigns":
                // Campaigns are returned whole, ClickCount included, in stored order.
                for (JSONObject campaign : all("Campaigns"))
                    if (campaign.getString("CompanyId").equals(arg))
                        list.put(campaign);
                return list;
            case "UpdateCampaignClickCount":
                JSONObject campaign = need(find("Campaigns", "Id", arg));
                campaign.put("ClickCount", campaign.getInt("ClickCount") + 1);
                // Only the new count is returned: a stored count of 4 answers {"ClickCount":5}.
                return new JSONObject(campaign, new String[]{"ClickCount"});
            case "GetImage":
                return new JSONObject().put("Image", png(need(find("Images", "Id", arg)).getString("Color")));
            default:
                throw new Status(404);
        }
    }

    private JSONObject createUser(JSONObject in) throws JSONException {
        // The email is trimmed but the password is not; an existing address is found ignoring
        // case.
        String email = in.optString("Email").trim(), password = in.optString("Password");
        if (email.isEmpty() || password.isEmpty() || find("Users", "Email", email) != null)
            throw new Status(400); // address already used
        JSONObject user = new JSONObject();
        // Every profile field starts as a string ("" when absent); the lines below then store the
        // typed ones as boolean and int, with Language "en" and measurement system 0 as defaults.
        for (String key : PROFILE)
            user.put(key, in.optString(key));
        list("Users").put(user.put("Email", email).put("Password", password).put("MustChangePassword", false)
                .put("TermOfUseAccepted", in.optBoolean("TermOfUseAccepted"))
                .put("Language", in.optString("Language", "en"))
                .put("UnitMeasurementSystem", in.optInt("UnitMeasurementSystem", 0))
                .put("Units", new JSONArray()));
        // The answer is the profile, so the password and the empty Units list are not sent back.
        return profile(user);
    }

    /** A new random password replaces the old one and must be changed at the next sign-in; it is mailed to the outbox. */
    private JSONObject sendTemporaryPassword(JSONObject in) throws JSONException {
        // An unknown address answers 410 through need().
        JSONObject user = need(find("Users", "Email", in.optString("Email").trim()));
        // Ten characters; the old password stops working at once.
        String password = random("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789", 10);
        user.put("Password", password).put("MustChangePassword", true);
        JSONObject mail = new JSONObject().put("To", user.get("Email")).put("Subject", "Your temporary password")
                .put("Body", "Your temporary password is " + password + ". Choose a new one when you sign in.")
                .put("Password", password);
        outbox.add(mail);
        System.out.println("Stand-in mail: " + mail);
        return new JSONObject();
    }

    /** "1" accepted, "2" refused (unknown code, unit already held), "3" maximum of authorizations, "4" expired, "5" used. */
    private JSONObject register(JSONObject user, String code) throws JSONException {
        // Checks run in this order, first match wins: no voucher or no unit record gives "2", used
        // "5", past its UTC expiry "4", unit already in the caller's list "2", access cap reached
        // "3", else "1". A used and expired voucher therefore answers "5".
        JSONObject voucher = find("Vouchers", "Code", code);
        JSONObject unit = voucher == null ? null : find("Units", "Id", voucher.getString("UnitId"));
        boolean access = voucher != null && voucher.getString("Type").equals("Access");
        String answer = unit == null ? "2" : voucher.getBoolean("Used") ? "5"
                : LocalDateTime.parse(voucher.getString("Expires"), DATE).isBefore(LocalDateTime.now(ZoneOffset.UTC)) ? "4"
                : holds(user, unit.getString("Id")) ? "2"
                : access && authorizations(unit.getString("Id")) >= unit.getInt("MaxAuthorizations") ? "3" : "1";
        if (!answer.equals("1"))
            return new JSONObject().put("RegisterPropaneDevice", answer);
        String id = unit.getString("Id");
        // Marking the voucher used comes before the grant, so the same code answers "5"
        // afterwards.
        voucher.put("Used", true);
        if (access) {
            // Access adds an authorization row with an id of "A-" and eight digits, and the giver
            // keeps the unit.
            list("Authorizations").put(new JSONObject().put("Id", "A-" + random("0123456789", 8)).put("UnitId", id)
                    .put("Email", user.get("Email")).put("CreationDate", now(0)));
        } else { // a transfer takes the unit from whoever gave the code
            // A giver who no longer exists is skipped; the caller still receives the unit.
            JSONObject from = find("Users", "Email", voucher.optString("From"));
            if (from != null)
                drop(from.getJSONArray("Units"), id::equals);
        }
        // In both cases the unit joins the caller's list, so it now passes held() for this user.
        user.getJSONArray("Units").put(id);
        return new JSONObject().put("RegisterPropaneDevice", "1").put("PropaneDeviceDetails", view(unit));
    }

    /** The place of the data nearest to lat/lon, feels-like in the units asked: metric °C, imperial °F, else K. */
    private JSONObject weather(URI uri) throws JSONException {
        // Any other path answers 404.
        if (!uri.getPath().equals("/data/2.5/weather"))
            throw new Status(404);
        Map<String, String> query = new HashMap<>();
        // With no query, getRawQuery() is null and String.valueOf turns it into "null", which has
        // no '=' and adds nothing; pairs without a name are skipped.
        for (String pair : String.valueOf(uri.getRawQuery()).split("&"))
            if (pair.indexOf('=') > 0)
                query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
        // A missing or non-numeric lat or lon makes parseDouble throw NumberFormatException, which
        // handle() answers with 400.
        double lat = Double.parseDouble(query.getOrDefault("lat", "")), lon = Double.parseDouble(query.getOrDefault("lon", ""));
        JSONObject place = null;
        double best = Double.MAX_VALUE;
        for (JSONObject p : all("Places")) {
            // Longitude differences are scaled by the cosine of the asked latitude: at lat 60, one
            // degree of longitude counts as half a degree. Squared distances are compared, and the
            // strict less-than keeps the first place on a tie.
            double dy = lat - p.getDouble("Lat"), dx = (lon - p.getDouble("Lon")) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                place = p;
            }
        }
        // With no places in the data, place stays null and need() answers 410.
        double celsius = need(place).getDouble("FeelsLike");
        String units = query.getOrDefault("units", "standard");
        // FeelsLike is stored in °C: 20 gives 20 for metric, 68 for imperial, and 293.15 for
        // standard or any other units value.
        double value = units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
        return new JSONObject().put("name", place.get("Name"))
                .put("main", new JSONObject().put("feels_like", Math.round(value * 100) / 100.0))
                .put("weather", new JSONArray().put(new JSONObject().put("id", place.get("Id"))));
    }

    /** The user of the Basic credentials "login:password", or 401. */
    private JSONObject authenticate(String authorization) throws JSONException {
        String credentials = "";
        try {
            // A missing header gives NullPointerException and a short or non-Base64 one an
            // exception from substring or decode; all are caught and leave the credentials empty,
            // so the call answers 401.
            credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), UTF_8);
        } catch (RuntimeException e) {
            // no or bad credentials
        }
        int colon = credentials.indexOf(':');
        // The email is everything before the first colon, so a password may itself contain colons;
        // the password comparison is exact.
        JSONObject user = colon < 0 ? null : find("Users", "Email", credentials.substring(0, colon));
        if (user == null || !user.getString("Password").equals(credentials.substring(colon + 1)))
            throw new Status(401);
        return user;
    }

    private JSONObject profile(JSONObject user) throws JSONException {
        // Copies only the listed keys that are present; absent ones are left out, not sent as
        // null.
        return new JSONObject(user, PROFILE);
    }

    /** A unit as the app reads it: its fields and its company's, without the stand-in's own. */
    private JSONObject view(JSONObject unit) throws JSONException {
        // Copies through text so that removing keys here never changes the stored unit.
        JSONObject view = new JSONObject(unit.toString());
        view.remove("History");
        view.remove("MaxAuthorizations");
        // A unit whose company record is missing answers 410.
        JSONObject company = need(find("Companies", "Id", unit.getString("CompanyId")));
        return view.put("CompanyImageId", company.get("ImageId")).put("CompanyFillRequestAvailable", company.get("FillRequestAvailable"))
                .put("CompanySupportPhoneNumber", company.get("SupportPhoneNumber"));
    }

    private boolean holds(JSONObject user, String unitId) throws JSONException {
        JSONArray units = user.getJSONArray("Units");
        // Exact, case-sensitive match against the ids in the user's Units list, unlike find().
        for (int i = 0; i < units.length(); i++)
            if (units.getString(i).equals(unitId))
                return true;
        return false;
    }

    /** The caller's unit; one not in the caller's list answers 410. */
    private JSONObject held(JSONObject user, String unitId) throws JSONException {
        if (!holds(user, unitId))
            throw new Status(410);
        // A held id with no unit record also answers 410, through need().
        return need(find("Units", "Id", unitId));
    }

    private int authorizations(String unitId) throws JSONException {
        int count = 0;
        for (JSONObject row : all("Authorizations"))
            count += row.getString("UnitId").equals(unitId) ? 1 : 0;
        return count;
    }

    /**
     * Creates a missing array inside data and keeps it there, so later calls and data() see the
     * same array; a seed file without such a list still works.
     */
    private JSONArray list(String name) throws JSONException {
        if (!data.has(name))
            data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    private List<JSONObject> all(String name) throws JSONException {
        List<JSONObject> objects = new ArrayList<>();
        // The objects are the stored ones, so changes made through the returned list reach the
        // data.
        for (int i = 0; i < list(name).length(); i++)
            objects.add(list(name).getJSONObject(i));
        return objects;
    }

    /** The first object of the list whose key equals value, ignoring case, or null. */
    private JSONObject find(String name, String key, String value) throws JSONException {
        // A missing key reads as "", and a null value matches nothing.
        for (JSONObject object : all(name))
            if (object.optString(key).equalsIgnoreCase(value))
                return object;
        return null;
    }

    /** A missing thing answers 410 (never 404, which the app reads as "must update"). */
    private static JSONObject need(JSONObject found) {
        if (found == null)
            throw new Status(410);
        return found;
    }

    /**
     * Walks backwards so that removing an element does not shift the next one past the index.
     */
    private static void drop(JSONArray array, Predicate<Object> match) {
        for (int i = array.length() - 1; i >= 0; i--)
            if (match.test(array.opt(i)))
                array.remove(i);
    }

    private static String now(int plusHours) {
        // Local UTC time in the DATE pattern; plusHours 24 gives the voucher expiry.
        return LocalDateTime.now(ZoneOffset.UTC).plusHours(plusHours).format(DATE);
    }

    private static String random(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++)
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return text.toString();
    }

    /** A 32x32 PNG of one colour ("#RRGGBB"), in Base64. */
    private static String png(String color) throws IOException {
        // "#FF8000" drops its '#' and parses as hex 0xFF8000 for every pixel; a colour not in that
        // form throws NumberFormatException, answered 400.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[32 * 32];
        Arrays.fill(pixels, Integer.parseInt(color.substring(1), 16));
        image.setRGB(0, 0, 32, 32, pixels, 0, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static void main(String[] args) throws Exception {
        new WebServiceStandIn(args.length > 0 ? args[0] : "target/standin.p12")
                .start(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[]{"127.0.0.1", "127.0.0.2"});
        System.out.println("Web service stand-in on port " + PORT + ", weather on port " + WEATHER_PORT);
    }
}
