package model;

/**
 * One token as the server's associated-user sync describes it (Gson, the server's field names).
 */
public class SeedInfo {

    private String appId;
    private String username;
    private String deviceName;
    private String accountName;
    private String hash;
    private int status;
    private String activeFlag;
    /** Days left before the token expires. */
    private int attempts;
    private String remindFlag;

    public String getAppId() { return appId; }
    public String getUsername() { return username; }
    public String getDeviceName() { return deviceName; }
    public String getAccountName() { return accountName; }
    public String getHash() { return hash; }
    public void setStatus(int status) { this.status = status; }
    public String getActiveFlag() { return activeFlag; }
    public int getAttempts() { return attempts; }
    public String getRemindFlag() { return remindFlag; }
}
