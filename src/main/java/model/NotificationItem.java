/*
 * Gson fills the fields from a push message. An annotated field is read from its SerializedName
 * key, and an unannotated one (appId, userLogonId) from a key spelled like the field itself.
 * region, actionFlag, userLogonId and key have no setters, so they get values only from the JSON.
 */
package model;

import com.google.gson.annotations.SerializedName;

/**
 * A pending sign-in request, mapped by Gson to the push message's JSON keys.
 */
public class NotificationItem {

    /**
     * JSON keys are matched case-sensitively, so the field is filled only from "User", not from
     * "user".
     */
    @SerializedName("User")
    private String userName;
    @SerializedName("Organization")
    private String organization;
    @SerializedName("IP")
    private String ipAddress;
    private String appId;
    /**
     * The JSON "city" goes into location, and "country" goes into region below, so the field names
     * do not match the keys.
     */
    @SerializedName("city")
    private String location;
    @SerializedName("country")
    private String region;
    @SerializedName("Date")
    private String date;
    @SerializedName("AppName")
    private String appName;
    /** null for a plain request, "true" for extra security, "deny" for an address update. */
    @SerializedName("extraSecurity")
    private String actionFlag;
    /**
     * Not annotated, so Gson reads it from the JSON key "userLogonId".
     */
    private String userLogonId;
    /** The request's log row (ran_key), answered by NotifyScreen. */
    @SerializedName("Key")
    private String key;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getOrganization() { return organization; }
    public void setOrganization(String organization) { this.organization = organization; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getRegion() { return region; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getActionFlag() { return actionFlag; }
    public String getUserLogonId() { return userLogonId; }
    public String getKey() { return key; }
}
