package com.rh.stub;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Everything the stand-in remembers between calls (and, with a state file, between runs). Plain
 * public fields, written and read as JSON by Jackson.
 */
public class State {
    public int nextModelId;
    public int nextHaulId = 1;
    public int nextContactUsId = 1;
    public int nextUploadId = 1;
    /** By username. */
    public Map<String, User> users = new LinkedHashMap<>();
    /** IdToken -> who and until when. */
    public Map<String, Token> tokens = new HashMap<>();
    /** Station id -> resolved stream URL the app sent (POST .../audiourl). */
    public Map<Integer, String> audioUrls = new TreeMap<>();
    /** "model:station:haulAt" -> haulId, so a recording keeps its id across calls. */
    public Map<String, Integer> haulIds = new HashMap<>();
    public Map<Integer, ContactMessage> contactUs = new TreeMap<>();
    /** Uploaded speaker images: file name -> bytes (Base64 in the state file). */
    public Map<String, byte[]> uploads = new HashMap<>();

    public static class User {
        public String password;
        public String countryCode;
        public String manufacturer;
        public String sdkApi;
        public String model;
        public long registeredAt;
        public List<Integer> favorites = new ArrayList<>();
        public String timezone;
        public JsonNode alarms;
        public String fcmToken;
        public List<Usage> stationUsage = new ArrayList<>();
        public List<Usage> haulUsage = new ArrayList<>();
        public List<JsonNode> errorLogs = new ArrayList<>();
        public Map<String, Integer> quotas = new LinkedHashMap<>();
        /** speakerId handed out by diarize -> the video it was started for. */
        public Map<Integer, Diarization> diarizations = new TreeMap<>();
        public Map<Integer, Model> models = new TreeMap<>();
        /** Other users' public models this user hid (false) or showed (true) in recordings. */
        public Map<Integer, Boolean> publicShow = new HashMap<>();
    }

    public static class Token {
        public String username;
        public long expiresAt;
    }

    public static class Usage {
        /** stationId or speakerHaulId, as sent. */
        public String id;
        public String status;
        public String details;
        public String source;
        public long at;
    }

    public static class Diarization {
        public String yid;
        public long at;
    }

    public static class Model {
        public int speakerId;
        public String title;
        public String icon;
        public String yid;
        public String candidateId;
        public long trainEndsAt;
        public double maxProbability;
        public boolean showHaul = true;
        /** Tracked station id -> when tracking started (ms). */
        public Map<Integer, Long> tracked = new LinkedHashMap<>();
    }

    public static class ContactMessage {
        public String username;
        public String message;
        public long at;
        public String response;
    }
}
