/*
 * Answers speaker-model requests from per-user state and the stub's fixed data: route matches
 * method and path, hands each request to one handler, and gives null when no path matches.
 * Handlers throw Problem on bad input and call stub.changed() after edits. Own models are listed
 * beside public ones, which are rebuilt from data on every call. diarize spends a quota and
 * reserves a speakerId, and candidates and train need that diarization before train adds the
 * model. Recordings are derived again on each haul call from the tracking start time and a seeded
 * haulId.
 */
package com.rh.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.rh.stub.BackendStub.Problem;
import com.rh.stub.BackendStub.Reply;
import com.rh.stub.BackendStub.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.rh.stub.BackendStub.json;
import static com.rh.stub.BackendStub.obj;

/**
 * The speaker-AI endpoints of the stand-in: models, tracking, quotas, recordings (haul) and the
 * training chain (YouTube info, diarization, training). See BackendStub for what is done plainly.
 */
final class Speakers {
    /** Length of one recording, as the app's Consts.SPEAKERAI_HAUL_DURATION_MS. */
    static final long RECORDING_MS = 306_000;
    /** What the app adds to a group's last recording for its end (SPEAKERAI_HAUL_USER_DURATION_MS). */
    private static final long USER_DURATION_MS = 300_000;
    /** One probability per 6 s of a recording, as HaulHasteUtils reads them. */
    private static final int FRAGMENTS = 51;
    private static final Pattern[] VIDEO_LINKS = {
        Pattern.compile("youtube\\.com/watch\\?(?:[^#]*&)?v=([\\w-]{11})"),
        Pattern.compile("youtu\\.be/([\\w-]{11})"),
        Pattern.compile("youtube\\.com/shorts/([\\w-]{11})"),
    };

    private final BackendStub stub;

    Speakers(BackendStub stub) {
        this.stub = stub;
    }

    /** A model as one user sees it: own, or another user's public one. */
    private static final class Entry {
        final State.Model model;
        final boolean mine;

        Entry(State.Model model, boolean mine) {
            this.model = model;
            this.mine = mine;
        }
    }

    Reply route(Req r) {
        String[] m;
        if (r.match("GET", "/v1/speaker/quotas") != null) {
            return json(obj("available", quota(r, "available"), "ytinfo", quota(r, "ytinfo"),
                    "diarize", quota(r, "diarize"), "track", quota(r, "track")));
        }
        if (r.match("GET", "/v1/speaker/models") != null) {
            return speakersInfo(r);
        }
        if (r.match("POST", "/v1/speaker/models/train") != null) {
            return train(r);
        }
        if ((m = r.match("GET", "/v1/speaker/models/(-?\\d+)/stations")) != null) {
            List<Object> content = new ArrayList<>();
            for (Integer id : entry(r, Integer.parseInt(m[0])).model.tracked.keySet()) {
                content.add(stub.stationJson(stub.station(id)));
            }
            return json(BackendStub.page(content, 0, content.size()));
        }
        if ((m = r.match("POST", "/v1/speaker/models/(-?\\d+)/(track|stop|maxprobability|title)")) != null) {
            return change(r, own(r, Integer.parseInt(m[0])), m[1]);
        }
        if ((m = r.match("POST", "/v1/speaker/models/(-?\\d+)/image/(png|jpg)")) != null) {
            return image(r, own(r, Integer.parseInt(m[0])), m[1]);
        }
        if ((m = r.match("POST", "/v1/speaker/models/public/(-?\\d+)/showhide")) != null) {
            return showHide(r, Integer.parseInt(m[0]));
        }
        if (r.match("GET", "/v1/speaker/haul") != null) {
            return haul(r);
        }
        if (r.match("GET", "/v1/speaker/haul/usage") != null) {
            r.user.haulUsage.add(BackendStub.usage(r, "speakerHaulId"));
            stub.changed();
            return BackendStub.value(r.user.haulUsage.size());
        }
        if (r.match("GET", "/v1/speaker/youtube/available") != null) {
            return json(obj("available", quota(r, "available") > 0 && quota(r, "ytinfo") > 0));
        }
        if (r.match("POST", "/v1/speaker/youtube/info") != null) {
            return youtubeInfo(r);
        }
        if (r.match("POST", "/v1/speaker/diarization/diarize") != null) {
            return diarize(r);
        }
        if (r.match("GET", "/v1/speaker/diarization/candidates") != null) {
            return candidates(r);
        }
        return null;
    }

    // ---------------------------------------------------------------- models

    private static int quota(Req r, String name) {
        return r.user.quotas.getOrDefault(name, 0);
    }

    private void use(Req r, String name) {
        int left = quota(r, name);
        if (left <= 0) {
            throw new Problem(400, "Quota used up: " + name);
        }
        r.user.quotas.put(name, left - 1);
        stub.changed();
    }

    private List<Entry> models(Req r) {
        List<Entry> all = new ArrayList<>();
        r.user.models.values().forEach(m -> all.add(new Entry(m, true)));
        for (JsonNode p : stub.data.get("publicModels")) {
            State.Model m = new State.Model();
            m.speakerId = p.get("speakerId").asInt();
            m.title = p.get("title").asText();
            m.icon = p.get("icon").asText();
            m.maxProbability = p.get("maxProbability").asDouble();
            m.showHaul = r.user.publicShow.getOrDefault(m.speakerId, true);
            p.get("tracked").forEach(t -> m.tracked.put(t.get("stationId").asInt(), t.get("trackedAt").asLong()));
            all.add(new Entry(m, false));
        }
        return all;
    }

    private Entry entry(Req r, int id) {
        for (Entry e : models(r)) {
            if (e.model.speakerId == id) {
                return e;
            }
        }
        throw new Problem(404, "No such speaker model: " + id);
    }

    private State.Model own(Req r, int id) {
        State.Model m = r.user.models.get(id);
        if (m == null) {
            throw new Problem(404, "No such speaker model of yours: " + id);
        }
        return m;
    }

    private Reply speakersInfo(Req r) {
        long now = System.currentTimeMillis();
        List<Object> speakers = new ArrayList<>();
        for (Entry e : models(r)) {
            State.Model m = e.model;
            speakers.add(obj("speakerId", m.speakerId, "title", m.title, "icon", stub.abs(m.icon),
                    "status", now < m.trainEndsAt ? "TRAINING_START" : "TRAINING_END",
                    "trackedStations", m.tracked.keySet().stream().map(String::valueOf).collect(Collectors.joining(",")),
                    "trackedStationsCount", m.tracked.size(), "maxProbability", m.maxProbability,
                    "isMy", e.mine, "showHaul", m.showHaul));
        }
        return json(obj("speakers", speakers));
    }

    private Reply change(Req r, State.Model m, String what) {
        JsonNode b = r.json();
        if (what.equals("track") || what.equals("stop")) {
            if (!b.path("stationId").canConvertToInt()) {
                throw new Problem(400, "stationId is required");
            }
            int stationId = b.get("stationId").asInt();
            stub.station(stationId);
            if (what.equals("track") && !m.tracked.containsKey(stationId)) {
                use(r, "track");
                m.tracked.put(stationId, System.currentTimeMillis());
            } else if (what.equals("stop") && m.tracked.remove(stationId) != null) {
                r.user.quotas.put("track", quota(r, "track") + 1);
            }
        } else if (what.equals("maxprobability")) {
            if (!b.path("maxProbability").isNumber()) {
                throw new Problem(400, "maxProbability is required");
            }
            m.maxProbability = b.get("maxProbability").asDouble();
        } else {
            if (!b.path("title").isTextual()) {
                throw new Problem(400, "title is required");
            }
            m.title = b.get("title").asText();
        }
        stub.changed();
        return speakersInfo(r);
    }

    private Reply image(Req r, State.Model m, String ext) {
        byte[] file = filePart(r);
        if (m.icon != null && m.icon.startsWith("/media/upload/")) {
            stub.state.uploads.remove(m.icon.substring("/media/upload/".length()));
        }
        String name = "speaker-" + m.speakerId + "-" + stub.state.nextUploadId++ + "." + ext;
        stub.state.uploads.put(name, file);
        m.icon = "/media/upload/" + name;
        stub.changed();
        return speakersInfo(r);
    }

    /** The bytes of the multipart/form-data part named "file". */
    private static byte[] filePart(Req r) {
        String type = r.header("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!bm.find()) {
            throw new Problem(400, "Expected multipart/form-data");
        }
        byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[r.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(r.body, 0, body, 2, r.body.length);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headStart = pos + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            if (Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]name=\"file\"").matcher(head).find()) {
                return Arrays.copyOfRange(body, headEnd + 4, next);
            }
            pos = next;
        }
        throw new Problem(400, "No multipart part named file");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Reply showHide(Req r, int id) {
        JsonNode b = r.json();
        if (!b.path("toShow").isBoolean()) {
            throw new Problem(400, "toShow is required");
        }
        Entry e = entry(r, id);
        if (e.mine) {
            e.model.showHaul = b.get("toShow").asBoolean();
        } else {
            r.user.publicShow.put(id, b.get("toShow").asBoolean());
        }
        stub.changed();
        return speakersInfo(r);
    }

    // ---------------------------------------------------------------- recordings

    private int haulId(int speakerId, int stationId, long at) {
        String key = speakerId + ":" + stationId + ":" + at;
        Integer id = stub.state.haulIds.get(key);
        if (id == null) {
            id = stub.state.nextHaulId++;
            stub.state.haulIds.put(key, id);
            stub.changed();
        }
        return id;
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** 51 made-up probabilities: low noise with one run above 0.5, the same for the same haulId. */
    private static double[] probabilities(int haulId) {
        Random rnd = new Random(haulId * 0x9E3779B97F4A7C15L);
        double[] p = new double[FRAGMENTS];
        for (int i = 0; i < FRAGMENTS; i++) {
            p[i] = round(0.03 + rnd.nextDouble() * 0.3);
        }
        int start = rnd.nextInt(FRAGMENTS - 8);
        int length = 2 + rnd.nextInt(7);
        double peak = 0.5 + rnd.nextDouble() * 0.48;
        for (int i = start; i < start + length; i++) {
            p[i] = round(Math.max(0.51, peak * (0.88 + 0.12 * rnd.nextDouble())));
        }
        return p;
    }

    private Reply haul(Req r) {
        long now = System.currentTimeMillis();
        JsonNode h = stub.data.get("haul");
        long every = h.get("groupEveryMinutes").asLong() * 60_000;
        int kept = h.get("groupsKept").asInt();
        int perGroup = h.get("recordingsPerGroup").asInt();
        List<Object> speakers = new ArrayList<>();
        for (Entry e : models(r)) {
            State.Model m = e.model;
            if (!m.showHaul || now < m.trainEndsAt) {
                continue;
            }
            List<Object> stations = new ArrayList<>();
            for (Map.Entry<Integer, Long> t : m.tracked.entrySet()) {
                long since = t.getValue();
                if (now < since) {
                    continue;
                }
                long last = (now - since) / every;
                List<Object> groups = new ArrayList<>();
                for (long k = last; k >= Math.max(0, last - kept + 1); k--) {
                    long groupAt = since + k * every;
                    List<Map<String, Object>> recordings = new ArrayList<>();
                    for (int j = 0; j < perGroup && groupAt + j * RECORDING_MS <= now; j++) {
                        long at = groupAt + j * RECORDING_MS;
                        int haulId = haulId(m.speakerId, t.getKey(), at);
                        double[] p = probabilities(haulId);
                        double max = Arrays.stream(p).max().getAsDouble();
                        if (max < m.maxProbability) {
                            continue;
                        }
                        recordings.add(obj("haulId", haulId, "haulAt", at, "maxProbability", max,
                                "syntheticalProbability", round(Arrays.stream(p).filter(x -> x > 0.5).average().orElse(0)),
                                "probabilityJson", Arrays.stream(p).mapToObj(x -> String.format(Locale.ROOT, "%.2f", x))
                                        .collect(Collectors.joining(",", "[", "]")),
                                "url", stub.abs("/media/audio/haul-" + haulId + ".wav")));
                    }
                    if (!recordings.isEmpty()) {
                        groups.add(obj("groupId", m.speakerId + "-" + t.getKey() + "-" + groupAt,
                                "haulAt", recordings.get(0).get("haulAt"),
                                "haulAtEnd", (Long) recordings.get(recordings.size() - 1).get("haulAt") + USER_DURATION_MS,
                                "recordings", recordings));
                    }
                }
                if (!groups.isEmpty()) {
                    stations.add(obj("stationId", t.getKey(), "title", stub.station(t.getKey()).get("title").asText(),
                            "recordingsGroups", groups));
                }
            }
            if (!stations.isEmpty()) {
                speakers.add(obj("speakerId", m.speakerId, "title", m.title, "icon", stub.abs(m.icon),
                        "maxProbability", m.maxProbability, "isMy", e.mine, "stations", stations));
            }
        }
        return json(obj("speakers", speakers));
    }

    // ---------------------------------------------------------------- training chain

    private JsonNode video(String yid) {
        for (JsonNode v : stub.data.get("youtubeVideos")) {
            if (v.get("yid").asText().equals(yid)) {
                return v;
            }
        }
        throw new Problem(404, "Video not found: " + yid);
    }

    private boolean acceptable(JsonNode v) {
        int length = v.get("length").asInt();
        JsonNode rule = stub.data.get("youtubeLength");
        return length >= rule.get("minSeconds").asInt() && length <= rule.get("maxSeconds").asInt();
    }

    private static String minutes(int seconds) {
        return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    private Reply youtubeInfo(Req r) {
        String link = r.json().path("ylink").asText("");
        String yid = null;
        for (Pattern p : VIDEO_LINKS) {
            Matcher m = p.matcher(link);
            if (yid == null && m.find()) {
                yid = m.group(1);
            }
        }
        if (yid == null) {
            throw new Problem(400, "Not a YouTube video link: " + link);
        }
        JsonNode v = video(yid);
        use(r, "ytinfo");
        int length = v.get("length").asInt();
        JsonNode rule = stub.data.get("youtubeLength");
        String verdict = acceptable(v) ? "The video can be used for training"
                : length < rule.get("minSeconds").asInt() ? "The video is too short: at least " + minutes(rule.get("minSeconds").asInt()) + " is needed"
                : "The video is too long: at most " + minutes(rule.get("maxSeconds").asInt()) + " is allowed";
        return json(obj("yid", yid, "title", v.get("title").asText(), "imageUrl", stub.abs("/media/image/yt-" + yid + ".png"),
                "length", length, "verdict", verdict, "isAcceptable", acceptable(v)));
    }

    private Reply diarize(Req r) {
        String yid = r.json().path("yid").asText("");
        JsonNode v = video(yid);
        if (!acceptable(v)) {
            throw new Problem(400, "The video is not acceptable for training: " + yid);
        }
        use(r, "diarize");
        State.Diarization d = new State.Diarization();
        d.yid = yid;
        d.at = System.currentTimeMillis();
        int speakerId = stub.state.nextModelId++;
        r.user.diarizations.put(speakerId, d);
        stub.changed();
        return json(obj("speakerId", speakerId));
    }

    private State.Diarization diarization(Req r, int speakerId) {
        State.Diarization d = r.user.diarizations.get(speakerId);
        if (d == null) {
            throw new Problem(404, "No diarization for speaker " + speakerId);
        }
        return d;
    }

    private Reply candidates(Req r) {
        String param = r.param("speakerId");
        if (param == null || param.isEmpty()) {
            throw new Problem(400, "speakerId is required");
        }
        int speakerId = r.intParam("speakerId", -1);
        List<Object> candidates = new ArrayList<>();
        for (JsonNode c : video(diarization(r, speakerId).yid).get("candidates")) {
            candidates.add(obj("candidateId", c.get("candidateId").asText(), "duration", c.get("duration").asInt(),
                    "mp3url", stub.abs(c.get("mp3url").asText())));
        }
        return json(obj("speakerId", speakerId, "candidates", candidates));
    }

    private Reply train(Req r) {
        JsonNode b = r.json();
        if (!b.path("speakerId").canConvertToInt() || !b.path("candidateId").isTextual()) {
            throw new Problem(400, "speakerId and candidateId are required");
        }
        int speakerId = b.get("speakerId").asInt();
        String candidateId = b.get("candidateId").asText();
        JsonNode v = video(diarization(r, speakerId).yid);
        boolean known = false;
        for (JsonNode c : v.get("candidates")) {
            known |= c.get("candidateId").asText().equals(candidateId);
        }
        if (!known) {
            throw new Problem(400, "No such candidate: " + candidateId);
        }
        if (r.user.models.containsKey(speakerId)) {
            throw new Problem(400, "A model is already trained for speaker " + speakerId);
        }
        use(r, "available");
        State.Model m = new State.Model();
        m.speakerId = speakerId;
        m.title = v.get("title").asText();
        m.icon = "/media/image/speaker-" + speakerId + ".png";
        m.yid = v.get("yid").asText();
        m.candidateId = candidateId;
        m.trainEndsAt = System.currentTimeMillis() + stub.data.get("trainingSeconds").asLong() * 1000;
        m.maxProbability = stub.data.get("modelMaxProbability").asDouble();
        r.user.models.put(speakerId, m);
        stub.changed();
        return speakersInfo(r);
    }
}
