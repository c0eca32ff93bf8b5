package com.rh.stub;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST backend and its Cognito-style sign-in service, for tests and local
 * runs. One HTTP server on 127.0.0.1. The app's client sends every request here with path and
 * query unchanged, whatever placeholder host the app wrote: the same path on any host is the same
 * endpoint. Answers carry only the JSON fields the app's pojo classes hold (its Jackson reader
 * fails on unknown fields); errors are ApiErrorResponse bodies with 400/404, and a missing or
 * unknown bearer gets 401.
 *
 * <p>What it does for real: it registers users, signs them in and keeps, per user, favourites,
 * alarms, station and recording usage, FCM token, error logs, contact messages, speaker models,
 * tracking and quotas. The catalogue, search and every list come from the data file (data.json).
 * With a state file, state is loaded at start and saved after each change, so a second run on the
 * same app data can still sign in.
 *
 * <p>What it does plainly instead of for real:
 * <ul>
 * <li>Sign-in: POST / with x-amz-target AWSCognitoIdentityProviderService.InitiateAuth and
 * AuthFlow USER_PASSWORD_AUTH. The tokens are random strings, not JWTs; the IdToken is the bearer
 * for tokenExpiresInSeconds. ClientId is not checked. Anything else: 400 with a Cognito-like body.
 * <li>Media: every stream and candidate audio is a 4 s sine tone, 16-bit PCM WAV made in memory
 * (pitch from the file name); a recording (haul) is the same tone as long as a recording (306 s,
 * at 4 kHz), so the app's excerpts lie inside it; every image is a 32x32 solid-colour PNG made in memory.
 * URLs in the data file are paths ("/media/...") answered with this server's base URL in front.
 * <li>onlineradiobox.com: a station whose stream URL is
 * &lt;base&gt;/onlineradiobox.com/json/&lt;a&gt;/&lt;b&gt;/&lt;c&gt; is answered with a 302 to
 * &lt;base&gt;/media/audio/orb-&lt;a&gt;-&lt;b&gt;.wav; the app follows that one redirect and
 * posts the target as the station's audio URL. GET /v1/catalog/station/orb offers the first such
 * station with no audio URL kept yet (404 when none is left).
 * <li>YouTube info: the video id is taken from the pasted link (watch?v=, youtu.be/, shorts/);
 * title and length come from the data file; a video is acceptable when its length lies between
 * youtubeLength.minSeconds and maxSeconds.
 * <li>Diarization is done at once: diarize hands out a new speaker id, and the candidates are the
 * ones the data file lists for that video.
 * <li>Training: the new model reads TRAINING_START until trainingSeconds after the train call,
 * TRAINING_END from then on.
 * <li>Recordings (haul): no voice is looked for in any audio. For each trained model tracked on a
 * station (own models, and the data file's public models unless hidden) there is one recording
 * group every haul.groupEveryMinutes since tracking started (the latest haul.groupsKept), with up
 * to haul.recordingsPerGroup recordings 306 s apart, none in the future. Their 51 probabilities
 * (one per 6 s) are pseudo-random, seeded by haulId, with one run above 0.5; a recording is listed
 * only when its highest probability reaches the model's maxProbability.
 * <li>Quotas start from the data file: available (models to train), ytinfo, diarize, track. Each
 * youtube info, diarize, train and start-tracking call takes one; stopping tracking gives the
 * track one back; a call whose count is 0 gets 400. YouTube training is available while both
 * available and ytinfo are above 0.
 * <li>Contact us: the operator writes the reply with POST /operator/contactus/{id}/reply (plain
 * text body, no bearer); until then GET /v1/contactus/{id} answers response null.
 * <li>No push messages are sent (alarms, diarization or training end).
 * </ul>
 */
public class BackendStub {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String COGNITO_TARGET = "AWSCognitoIdentityProviderService.InitiateAuth";
    private static final String ORB_PREFIX = "/onlineradiobox.com/json/";
    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonNode data;
    final State state;
    private final Path stateFile;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Speakers speakers;
    private final Map<String, JsonNode> countryByCode = new HashMap<>();
    private final Map<Integer, String> cityTitles = new HashMap<>();
    private final Map<Integer, JsonNode> stations = new LinkedHashMap<>();
    private boolean changed;

    private BackendStub(int port, Path dataFile, Path stateFile) throws IOException {
        this.data = JSON.readTree(dataFile.toFile());
        this.stateFile = stateFile;
        if (stateFile != null && Files.exists(stateFile)) {
            this.state = JSON.readerFor(State.class)
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(stateFile.toFile());
        } else {
            this.state = new State();
        }
        for (JsonNode c : data.get("countries")) {
            countryByCode.put(c.get("code2").asText(), c);
            for (JsonNode city : c.get("cities")) {
                cityTitles.put(city.get("id").asInt(), city.get("title").asText());
            }
        }
        for (JsonNode s : data.get("stations")) {
            stations.put(s.get("id").asInt(), s);
        }
        if (state.nextModelId == 0) {
            int max = 0;
            for (JsonNode m : data.get("publicModels")) {
                max = Math.max(max, m.get("speakerId").asInt());
            }
            state.nextModelId = max + 1;
        }
        this.speakers = new Speakers(this);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static BackendStub start(int port, Path dataFile, Path stateFile) {
        try {
            return new BackendStub(port, dataFile, stateFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: BackendStub <port> <data.json> [state.json]");
            System.exit(2);
        }
        BackendStub stub = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? Paths.get(args[2]) : null);
        System.out.println("backend stand-in at " + stub.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- plumbing

    /** Refusal of a request: becomes an ApiErrorResponse with this status. */
    static class Problem extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Problem(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;
        String errorType;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static class Req {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final HttpExchange exchange;
        final byte[] body;
        String username;
        State.User user;

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            body = ex.getRequestBody().readAllBytes();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    try {
                        query.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8),
                                URLDecoder.decode(v, StandardCharsets.UTF_8));
                    } catch (IllegalArgumentException e) {
                        throw new Problem(400, "Malformed query: " + pair);
                    }
                }
            }
        }

        /** Path groups when method and path match, else null. */
        String[] match(String m, String regex) {
            if (!method.equals(m)) {
                return null;
            }
            Matcher mt = Pattern.compile(regex).matcher(path);
            if (!mt.matches()) {
                return null;
            }
            String[] groups = new String[mt.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = mt.group(i + 1);
            }
            return groups;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return query.get(name);
        }

        int intParam(String name, int def) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Problem(400, name + " is not a number: " + v);
            }
        }

        JsonNode json() {
            try {
                JsonNode n = JSON.readTree(body);
                if (n == null || !n.isObject()) {
                    throw new Problem(400, "Expected a JSON object");
                }
                return n;
            } catch (IOException e) {
                throw new Problem(400, "Malformed JSON: " + e.getMessage());
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getRawPath();
        try {
            Req req = new Req(ex);
            synchronized (this) {
                changed = false;
                try {
                    reply = route(req);
                } finally {
                    if (changed) {
                        save();
                    }
                }
            }
        } catch (Problem p) {
            reply = error(p.status, p.getMessage(), path);
        } catch (Exception e) {
            reply = error(500, String.valueOf(e), path);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        if (reply.errorType != null) {
            ex.getResponseHeaders().set("x-amzn-ErrorType", reply.errorType);
        }
        boolean noBody = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    void changed() {
        changed = true;
    }

    private void save() throws IOException {
        if (stateFile == null) {
            return;
        }
        Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        if (stateFile.toAbsolutePath().getParent() != null) {
            Files.createDirectories(stateFile.toAbsolutePath().getParent());
        }
        JSON.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), state);
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Reply json(Object body) {
        try {
            return new Reply(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Reply value(Object v) {
        return json(obj("value", String.valueOf(v)));
    }

    static Reply error(int status, String message, String path) {
        String type = status == 400 ? "BAD_REQUEST" : status == 401 ? "UNAUTHORIZED"
                : status == 404 ? "NOT_FOUND" : "INTERNAL_ERROR";
        Reply r = json(obj("message", message, "payload", path, "timestamp", Instant.now().toString(), "type", type));
        return new Reply(status, r.type, r.body);
    }

    /** Data paths ("/media/...") get this server's address in front. */
    String abs(String url) {
        return url != null && url.startsWith("/") ? baseUrl + url : url;
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static Map<String, Object> page(List<?> content, int page, int pageSize) {
        return obj("content", content, "page", page, "pageSize", pageSize);
    }

    private static Reply paged(Req r, List<?> all, int defaultSize) {
        int page = r.intParam("page", 0);
        int size = r.intParam("pageSize", Math.max(1, defaultSize));
        if (page < 0 || size < 1) {
            throw new Problem(400, "page must be >= 0 and pageSize >= 1");
        }
        int from = (int) Math.min(all.size(), (long) page * size);
        int to = (int) Math.min(all.size(), (long) from + size);
        return json(page(all.subList(from, to), page, size));
    }

    // ---------------------------------------------------------------- routes

    private Reply route(Req r) {
        String[] m;
        if (r.path.startsWith("/media/")) {
            return media(r);
        }
        if (r.path.startsWith(ORB_PREFIX)) {
            return orbSite(r);
        }
        if (r.match("POST", "/") != null) {
            return signIn(r);
        }
        if (r.match("GET", "/register2") != null) {
            return register(r);
        }
        if ((m = r.match("POST", "/operator/contactus/(\\d+)/reply")) != null) {
            return operatorReply(r, Integer.parseInt(m[0]));
        }
        authenticate(r);
        if (r.match("GET", "/v1/catalog/countries") != null) {
            return countries(r);
        }
        if (r.match("GET", "/v1/catalog/cities") != null) {
            return cities(r);
        }
        if (r.match("GET", "/v1/catalog/genres") != null) {
            List<Object> all = new ArrayList<>();
            data.get("genres").forEach(g -> all.add(genre(g)));
            return paged(r, all, all.size());
        }
        if (r.match("GET", "/v1/top_genres") != null) {
            return topGenres(r);
        }
        if (r.match("GET", "/v1/catalog/languages") != null) {
            return languages(r);
        }
        if (r.match("GET", "/v1/search") != null) {
            return search(r);
        }
        if (r.match("GET", "/v1/catalog/station/orb") != null) {
            return notScannedOrb();
        }
        if ((m = r.match("GET", "/v1/catalog/station/(-?\\d+)")) != null) {
            JsonNode s = station(Integer.parseInt(m[0]));
            return json(obj("id", s.get("id").asInt(), "title", s.get("title").asText(),
                    "imageUrl", abs(s.get("imageUrl").asText()), "mediaUrl", abs(s.get("mediaUrl").asText())));
        }
        if ((m = r.match("POST", "/v1/catalog/station/(-?\\d+)/audiourl")) != null) {
            return audioUrl(r, Integer.parseInt(m[0]));
        }
        if (r.match("GET", "/v1/user/favorites") != null) {
            String csv = r.param("stations");
            return favorites(csv == null ? r.user.favorites : ids(csv));
        }
        if (r.match("POST", "/v1/user/favorites") != null) {
            return saveFavorites(r);
        }
        if (r.match("GET", "/v1/user/stationUsage") != null) {
            r.user.stationUsage.add(usage(r, "stationId"));
            changed();
            return value(r.user.stationUsage.size());
        }
        if (r.match("POST", "/v1/alarm") != null) {
            JsonNode b = r.json();
            r.user.timezone = b.path("timezone").asText(null);
            r.user.alarms = b.get("alarms");
            changed();
            return value(r.user.alarms == null ? 0 : r.user.alarms.size());
        }
        if (r.match("GET", "/v1/user/fcm") != null) {
            r.user.fcmToken = r.param("token");
            changed();
            return value(r.user.fcmToken);
        }
        if (r.match("POST", "/v1/log/error") != null) {
            r.user.errorLogs.add(r.json());
            changed();
            return value(r.user.errorLogs.size());
        }
        if (r.match("POST", "/v1/contactus") != null) {
            return contactUs(r);
        }
        if ((m = r.match("GET", "/v1/contactus/(-?\\d+)")) != null) {
            int id = Integer.parseInt(m[0]);
            State.ContactMessage c = state.contactUs.get(id);
            if (c == null || !r.username.equals(c.username)) {
                throw new Problem(404, "No such message: " + id);
            }
            return json(obj("contactUsId", id, "response", c.response));
        }
        Reply reply = speakers.route(r);
        if (reply != null) {
            return reply;
        }
        throw new Problem(404, "No such endpoint: " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- account

    private Reply register(Req r) {
        String username;
        do {
            username = "stub-" + random(6);
        } while (state.users.containsKey(username));
        JsonNode country = countryByCode.get(data.get("registrationCountry").asText());
        State.User u = new State.User();
        u.password = random(12);
        u.countryCode = country.get("code2").asText();
        u.manufacturer = r.param("manufacturer");
        u.sdkApi = r.param("sdkApi");
        u.model = r.param("model");
        u.registeredAt = System.currentTimeMillis();
        data.get("quotas").properties().forEach(q -> u.quotas.put(q.getKey(), q.getValue().asInt()));
        state.users.put(username, u);
        changed();
        return json(obj("username", username, "password", u.password,
                "countryCode", u.countryCode, "countryText", country.get("title").asText()));
    }

    private Reply signIn(Req r) {
        if (!COGNITO_TARGET.equals(r.header("x-amz-target"))) {
            return cognitoError("UnknownOperationException", "Unknown operation " + r.header("x-amz-target"));
        }
        JsonNode b;
        try {
            b = JSON.readTree(r.body);
        } catch (IOException e) {
            return cognitoError("SerializationException", "Malformed request body");
        }
        if (b == null || !"USER_PASSWORD_AUTH".equals(b.path("AuthFlow").asText())) {
            return cognitoError("InvalidParameterException", "Initiate Auth method not supported.");
        }
        String username = b.path("AuthParameters").path("USERNAME").asText(null);
        String password = b.path("AuthParameters").path("PASSWORD").asText(null);
        State.User u = username == null ? null : state.users.get(username);
        if (u == null || !u.password.equals(password)) {
            return cognitoError("NotAuthorizedException", "Incorrect username or password.");
        }
        long now = System.currentTimeMillis();
        state.tokens.values().removeIf(t -> t.expiresAt < now);
        int expiresIn = data.get("tokenExpiresInSeconds").asInt();
        State.Token t = new State.Token();
        t.username = username;
        t.expiresAt = now + expiresIn * 1000L;
        String idToken = random(32);
        state.tokens.put(idToken, t);
        changed();
        Reply reply = json(obj("AuthenticationResult", obj("AccessToken", random(32), "ExpiresIn", expiresIn,
                "IdToken", idToken, "RefreshToken", random(32), "TokenType", "Bearer"),
                "ChallengeParameters", obj()));
        return new Reply(200, "application/x-amz-json-1.1", reply.body);
    }

    private static Reply cognitoError(String type, String message) {
        Reply r = json(obj("__type", type, "message", message));
        Reply reply = new Reply(400, "application/x-amz-json-1.1", r.body);
        reply.errorType = type;
        return reply;
    }

    private void authenticate(Req r) {
        String h = r.header("Authorization");
        State.Token t = h != null && h.startsWith("Bearer ") ? state.tokens.get(h.substring(7).trim()) : null;
        if (t == null || t.expiresAt < System.currentTimeMillis() || !state.users.containsKey(t.username)) {
            throw new Problem(401, "Unauthorized");
        }
        r.username = t.username;
        r.user = state.users.get(t.username);
    }

    // ---------------------------------------------------------------- catalogue and search

    JsonNode station(int id) {
        JsonNode s = stations.get(id);
        if (s == null) {
            throw new Problem(404, "No such station: " + id);
        }
        return s;
    }

    private String countryTitle(JsonNode s) {
        JsonNode c = countryByCode.get(s.get("country").asText());
        return c == null ? null : c.get("title").asText();
    }

    /** A station as the app's Station class holds it. */
    Map<String, Object> stationJson(JsonNode s) {
        List<String> genres = new ArrayList<>();
        s.get("genres").forEach(g -> genres.add(g.asText()));
        return obj("id", s.get("id").asInt(), "title", s.get("title").asText(), "imageUrl", abs(s.get("imageUrl").asText()),
                "country", countryTitle(s), "genres", genres, "fmFrequency", s.path("fmFrequency").asText(null));
    }

    private static Map<String, Object> genre(JsonNode g) {
        return obj("id", g.get("id").asInt(), "title", g.get("title").asText());
    }

    private Reply countries(Req r) {
        List<Object> all = new ArrayList<>();
        for (JsonNode c : data.get("countries")) {
            all.add(obj("id", c.get("id").asInt(), "code2", c.get("code2").asText(), "title", c.get("title").asText()));
        }
        return paged(r, all, all.size());
    }

    private Reply cities(Req r) {
        String countryId = r.param("countryId");
        if (countryId == null || countryId.isEmpty()) {
            throw new Problem(400, "countryId is required");
        }
        List<Object> all = new ArrayList<>();
        for (JsonNode c : data.get("countries")) {
            if (c.get("id").asText().equals(countryId.trim())) {
                c.get("cities").forEach(city -> all.add(obj("id", city.get("id").asInt(), "title", city.get("title").asText())));
            }
        }
        return paged(r, all, all.size());
    }

    private Reply topGenres(Req r) {
        List<Object> all = new ArrayList<>();
        for (JsonNode id : data.get("topGenres")) {
            for (JsonNode g : data.get("genres")) {
                if (g.get("id").asInt() == id.asInt()) {
                    all.add(genre(g));
                }
            }
        }
        return paged(r, all, all.size());
    }

    private Reply languages(Req r) {
        List<Object> all = new ArrayList<>();
        for (JsonNode l : data.get("languages")) {
            long count = stations.values().stream().filter(s -> s.get("language").asText().equals(l.asText())).count();
            all.add(obj("title", l.asText(), "count", count));
        }
        return paged(r, all, all.size());
    }

    private static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || (value != null && value.equalsIgnoreCase(filter));
    }

    private Reply search(Req r) {
        String title = r.param("title");
        String genre = r.param("genre");
        List<Object> found = new ArrayList<>();
        for (JsonNode s : stations.values()) {
            boolean genreOk = genre == null || genre.isEmpty();
            for (JsonNode g : s.get("genres")) {
                genreOk |= g.asText().equalsIgnoreCase(genre);
            }
            if (genreOk && matches(r.param("country"), countryTitle(s))
                    && matches(r.param("city"), cityTitles.get(s.get("cityId").asInt()))
                    && matches(r.param("language"), s.get("language").asText())
                    && (title == null || s.get("title").asText().toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT)))) {
                found.add(stationJson(s));
            }
        }
        return paged(r, found, data.get("searchPageSize").asInt());
    }

    // ---------------------------------------------------------------- favourites

    private static List<Integer> ids(String csv) {
        List<Integer> ids = new ArrayList<>();
        for (String part : csv.split(",")) {
            if (!part.trim().isEmpty()) {
                try {
                    ids.add(Integer.valueOf(part.trim()));
                } catch (NumberFormatException e) {
                    throw new Problem(400, "Not a station id: " + part);
                }
            }
        }
        return ids;
    }

    private Reply favorites(List<Integer> ids) {
        List<Object> content = new ArrayList<>();
        for (Integer id : ids) {
            JsonNode s = stations.get(id);
            if (s != null) {
                content.add(stationJson(s));
            }
        }
        return json(page(content, 0, content.size()));
    }

    private Reply saveFavorites(Req r) {
        JsonNode list = r.json().get("favoritesIds");
        if (list == null || !list.isArray()) {
            throw new Problem(400, "favoritesIds is required");
        }
        List<Integer> ids = new ArrayList<>();
        list.forEach(id -> ids.add(id.asInt()));
        r.user.favorites = ids;
        changed();
        return favorites(ids);
    }

    // ---------------------------------------------------------------- player

    static State.Usage usage(Req r, String idParam) {
        State.Usage u = new State.Usage();
        u.id = r.param(idParam);
        u.status = r.param("status");
        u.details = r.param("details");
        u.source = r.param("source");
        u.at = System.currentTimeMillis();
        return u;
    }

    private Reply audioUrl(Req r, int stationId) {
        station(stationId);
        String url = r.json().path("url").asText(null);
        if (url == null || url.isEmpty()) {
            throw new Problem(400, "url is required");
        }
        state.audioUrls.put(stationId, url);
        changed();
        return value(url);
    }

    private Reply notScannedOrb() {
        for (JsonNode s : stations.values()) {
            int id = s.get("id").asInt();
            if (s.get("mediaUrl").asText().startsWith(ORB_PREFIX) && !state.audioUrls.containsKey(id)) {
                return json(obj("stationId", id, "mediaUrl", abs(s.get("mediaUrl").asText())));
            }
        }
        throw new Problem(404, "No station left to scan");
    }

    /** The outside site: a stream page answers with a redirect to the stream itself. */
    private Reply orbSite(Req r) {
        String[] parts = r.path.substring(ORB_PREFIX.length()).split("/");
        if (parts.length < 2 || !parts[0].matches("[\\w-]+") || !parts[1].matches("[\\w-]+")) {
            throw new Problem(404, "No such stream");
        }
        Reply reply = new Reply(302, "text/plain", new byte[0]);
        reply.location = baseUrl + "/media/audio/orb-" + parts[0] + "-" + parts[1] + ".wav";
        return reply;
    }

    // ---------------------------------------------------------------- contact us

    private Reply contactUs(Req r) {
        String message = r.json().path("message").asText(null);
        if (message == null) {
            throw new Problem(400, "message is required");
        }
        State.ContactMessage c = new State.ContactMessage();
        c.message = message;
        c.at = System.currentTimeMillis();
        c.username = r.username;
        int id = state.nextContactUsId++;
        state.contactUs.put(id, c);
        changed();
        return json(obj("contactUsId", id));
    }

    private Reply operatorReply(Req r, int id) {
        State.ContactMessage c = state.contactUs.get(id);
        if (c == null) {
            throw new Problem(404, "No such message: " + id);
        }
        c.response = new String(r.body, StandardCharsets.UTF_8);
        changed();
        return json(obj("contactUsId", id, "response", c.response));
    }

    // ---------------------------------------------------------------- media

    private Reply media(Req r) {
        Matcher m = Pattern.compile("/media/(audio|image|upload)/([\\w.-]+)").matcher(r.path);
        if (m.matches()) {
            String name = m.group(2);
            if (m.group(1).equals("audio") && name.startsWith("haul-") && name.endsWith(".wav")) {
                return new Reply(200, "audio/wav", Media.wav(name, (int) (Speakers.RECORDING_MS / 1000), 4000));
            }
            if (m.group(1).equals("audio") && name.endsWith(".wav")) {
                return new Reply(200, "audio/wav", Media.wav(name));
            }
            if (m.group(1).equals("image") && name.endsWith(".png")) {
                return new Reply(200, "image/png", Media.png(name));
            }
            byte[] upload = state.uploads.get(name);
            if (m.group(1).equals("upload") && upload != null) {
                return new Reply(200, name.endsWith(".png") ? "image/png" : "image/jpeg", upload);
            }
        }
        throw new Problem(404, "No such media: " + r.path);
    }
}
