/*
 * Holds one haul record as a plain mutable bean: every field is public and also has a matching
 * getter and setter, so callers may use either form. Most fields are boxed types, so null can mark
 * a value that is absent, whereas uid is a primitive int. Several field names line up with the
 * column names in HaulReaderContract, such as speaker_id, group_start_at and probability_json.
 */
package com.rh.database.entity;

/**
 * Carries no logic of its own: no validation, no defaults beyond Java's, and no link between
 * fields such as groupStartAt and groupEndAt, so any ordering of those times must be kept by the
 * code that fills the object.
 */
public class HaulEntity {

    /**
     * Primitive, so an entity that was never given a uid reports 0 rather than null.
     */
    public int uid;
    public Integer speakerId;
    public String speakerTitle;
    public String speakerIcon;
    public Double speakerMaxProbability;
    public Integer isMy;
    public Integer stationId;
    public String stationTitle;
    public String groupId;
    /**
     * groupStartAt, groupEndAt and haulAt are Long values; this class fixes no unit or epoch for
     * them.
     */
    public Long groupStartAt;
    public Long groupEndAt;
    public Integer haulId;
    public Long haulAt;
    public Double maxProbability;
    public Double syntheticalProbability;
    /**
     * Kept as raw text; nothing here parses or checks it, so a malformed value passes through
     * unchanged.
     */
    public String probabilityJson;
    public String url;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public Integer getSpeakerId() {
        return speakerId;
    }

    public void setSpeakerId(Integer speakerId) {
        this.speakerId = speakerId;
    }

    public String getSpeakerTitle() {
        return speakerTitle;
    }

    public void setSpeakerTitle(String speakerTitle) {
        this.speakerTitle = speakerTitle;
    }

    public String getSpeakerIcon() {
        return speakerIcon;
    }

    public void setSpeakerIcon(String speakerIcon) {
        this.speakerIcon = speakerIcon;
    }

    public Double getSpeakerMaxProbability() {
        return speakerMaxProbability;
    }

    public void setSpeakerMaxProbability(Double speakerMaxProbability) {
        this.speakerMaxProbability = speakerMaxProbability;
    }

    public Integer getIsMy() {
        return isMy;
    }

    public void setIsMy(Integer isMy) {
        this.isMy = isMy;
    }

    public Integer getStationId() {
        return stationId;
    }

    public void setStationId(Integer stationId) {
        this.stationId = stationId;
    }

    public String getStationTitle() {
        return stationTitle;
    }

    public void setStationTitle(String stationTitle) {
        this.stationTitle = stationTitle;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Long getGroupStartAt() {
        return groupStartAt;
    }

    public void setGroupStartAt(Long groupStartAt) {
        this.groupStartAt = groupStartAt;
    }

    public Long getGroupEndAt() {
        return groupEndAt;
    }

    public void setGroupEndAt(Long groupEndAt) {
        this.groupEndAt = groupEndAt;
    }

    public Integer getHaulId() {
        return haulId;
    }

    public void setHaulId(Integer haulId) {
        this.haulId = haulId;
    }

    public Long getHaulAt() {
        return haulAt;
    }

    public void setHaulAt(Long haulAt) {
        this.haulAt = haulAt;
    }

    public Double getMaxProbability() {
        return maxProbability;
    }

    public void setMaxProbability(Double maxProbability) {
        this.maxProbability = maxProbability;
    }

    public Double getSyntheticalProbability() {
        return syntheticalProbability;
    }

    public void setSyntheticalProbability(Double syntheticalProbability) {
        this.syntheticalProbability = syntheticalProbability;
    }

    public String getProbabilityJson() {
        return probabilityJson;
    }

    public void setProbabilityJson(String probabilityJson) {
        this.probabilityJson = probabilityJson;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
