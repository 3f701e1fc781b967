/*
 * Holds one channel record from the Twitch API as Gson maps it. Each @SerializedName equals its
 * field's own name, so the JSON keys must match those names exactly. The fields are
 * package-private and read through getters, and AccountFragment uses only the email and the stream
 * key.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch;

import com.google.gson.annotations.SerializedName;

public class TwitchResponseContent {

    /**
     * Takes the values in field order, from _id to views, and assigns them without checks.
     */
    public TwitchResponseContent(long _id, String broadcaster_language, String created_at, String display_name, String email, String followers, String game, String language, String logo, Boolean mature, String name, Boolean partner, String profile_banner, String profile_banner_background_color, String status, String stream_key, String updated_at, String url, String video_banner, int views) {
        this._id = _id;
        this.broadcaster_language = broadcaster_language;
        this.created_at = created_at;
        this.display_name = display_name;
        this.email = email;
        this.followers = followers;
        this.game = game;
        this.language = language;
        this.logo = logo;
        this.mature = mature;
        this.name = name;
        this.partner = partner;
        this.profile_banner = profile_banner;
        this.profile_banner_background_color = profile_banner_background_color;
        this.status = status;
        this.stream_key = stream_key;
        this.updated_at = updated_at;
        this.url = url;
        this.video_banner = video_banner;
        this.views = views;
    }

    /**
     * Primitive, so when the key is absent from the JSON it reads as 0, and views behaves the same
     * way.
     */
    @SerializedName("_id")
    long _id;

    @SerializedName("broadcaster_language")
    String broadcaster_language;

    @SerializedName("created_at")
    String created_at;

    @SerializedName("display_name")
    String display_name;

    @SerializedName("email")
    String email;

    /**
     * Kept as a String, like created_at and updated_at; no parsing happens in this class.
     */
    @SerializedName("followers")
    String followers;

    @SerializedName("game")
    String game;

    @SerializedName("language")
    String language;

    @SerializedName("logo")
    String logo;

    /**
     * Boxed Boolean, so a missing or null value stays null rather than false, and callers of
     * getMature and getPartner must allow for null.
     */
    @SerializedName("mature")
    Boolean mature;

    @SerializedName("name")
    String name;

    @SerializedName("partner")
    Boolean partner;

    @SerializedName("profile_banner")
    String profile_banner;

    @SerializedName("profile_banner_background_color")
    String profile_banner_background_color;

    @SerializedName("status")
    String status;

    /**
     * AccountFragment stores this under "twitch_stream_key".
     */
    @SerializedName("stream_key")
    String stream_key;

    @SerializedName("updated_at")
    String updated_at;

    @SerializedName("url")
    String url;

    @SerializedName("video_banner")
    String video_banner;

    /**
     * A JSON count above Integer.MAX_VALUE cannot fit this int and fails to parse.
     */
    @SerializedName("views")
    int views;

    public String getBroadcaster_language() {
        return broadcaster_language;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getEmail() {
        return email;
    }

    public String getFollowers() {
        return followers;
    }

    public String getGame() {
        return game;
    }

    public String getLanguage() {
        return language;
    }

    public String getLogo() {
        return logo;
    }

    public Boolean getMature() {
        return mature;
    }

    public String getName() {
        return name;
    }

    public Boolean getPartner() {
        return partner;
    }

    public String getProfile_banner() {
        return profile_banner;
    }

    public String getProfile_banner_background_color() {
        return profile_banner_background_color;
    }

    public String getStatus() {
        return status;
    }

    public String getStream_key() {
        return stream_key;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getUrl() {
        return url;
    }

    public String getVideo_banner() {
        return video_banner;
    }

    public int getViews() {
        return views;
    }

    public long get_id() {
        return _id;
    }
}
