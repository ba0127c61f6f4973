/*
 * A mutable holder for one log row. id and timeStamp have setters only. A new entry starts with
 * result 0, which the rule on result reads as denied until setResult is called, and its String
 * fields start as null.
 */
package model;

/**
 * One row of the logDetails table: a sign-in request and its answer.
 */
public class LogEntry {

    /**
     * Write-only here: the row id can be set but not read back through this class.
     */
    private int id;
    private String userName;
    private String applicationName;
    private String organization;
    private String dateTime;
    private String ipAddress;
    private String ranKey;
    private String appId;
    private String location;
    /** 1 accepted, 0 denied, anything else unanswered. */
    private int result;
    private String formatDate;
    /**
     * SettingsFragmentTest stores an entry whose pushQuery is "" rather than null before showing
     * the log list.
     */
    private String pushQuery;
    private String timeStamp;

    public void setId(int id) { this.id = id; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getApplicationName() { return applicationName; }
    public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
    public String getOrganization() { return organization; }
    public void setOrganization(String organization) { this.organization = organization; }
    public String getDateTime() { return dateTime; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getRanKey() { return ranKey; }
    public void setRanKey(String ranKey) { this.ranKey = ranKey; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public int getResult() { return result; }
    public void setResult(int result) { this.result = result; }
    public String getFormatDate() { return formatDate; }
    public void setFormatDate(String formatDate) { this.formatDate = formatDate; }
    public String getPushQuery() { return pushQuery; }
    public void setPushQuery(String pushQuery) { this.pushQuery = pushQuery; }
    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
}
