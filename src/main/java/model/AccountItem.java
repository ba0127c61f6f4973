/*
 * A plain mutable holder: each field has a setter, and every field except sessionToken has a
 * getter. Values are not checked or converted, so a getter returns exactly what was set. Reference
 * fields start as null, and the two int fields start at 0. autoId and ntpOffset are boxed so that
 * they can stay null when no value has been set. In the tests an activated account reads back with
 * usrName "bob", appId "8" and the server licence's seed.
 */
package model;

/**
 * One stored credential: a row of the credentials table, with AuthDatabaseHelper's accessor names.
 */
public class AccountItem {

    /**
     * Boxed, so a new item holds null here, not 0, until setAutoId is called.
     */
    private Integer autoId;
    private String appIp;
    private String appPort;
    /**
     * A primitive, so an item that was never given a counter reads 0.
     */
    private int counter;
    private String passWd;
    private String publicKey;
    private String pushIp;
    private String pushPort;
    /**
     * Kept next to the String secureFlag as a separate int field. The two fields are set
     * independently, and neither setter updates the other.
     */
    private int secureFlagInt;
    private String usrName;
    /**
     * A String, not a number: the tests compare it with "8".
     */
    private String appId;
    private String application;
    private String c;
    private String ipAddress;
    private String li;
    /**
     * An account added from an OTP-only QR code reads back "" here, which LicenseFragmentTest
     * checks, so code reading this field must handle the empty string as well as null.
     */
    private String licenseKey;
    /**
     * Boxed Long, so it is null, not 0, until an offset has been set.
     */
    private Long ntpOffset;
    private String organisation;
    private String pi;
    private String port;
    private String secureFlag;
    private String seed;
    private String userXml;
    private String device;
    private String domainName;
    /** Not stored: set empty while an activation is built. */
    private String sessionToken;

    public Integer getAutoId() { return autoId; }
    public void setAutoId(Integer autoId) { this.autoId = autoId; }
    public String getAppIp() { return appIp; }
    public void setAppIp(String appIp) { this.appIp = appIp; }
    public String getAppPort() { return appPort; }
    public void setAppPort(String appPort) { this.appPort = appPort; }
    public int getCounter() { return counter; }
    public void setCounter(int counter) { this.counter = counter; }
    public String getPassWd() { return passWd; }
    public void setPassWd(String passWd) { this.passWd = passWd; }
    public String getPublicKey() { return publicKey; }
    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }
    public String getPushIp() { return pushIp; }
    public void setPushIp(String pushIp) { this.pushIp = pushIp; }
    public String getPushPort() { return pushPort; }
    public void setPushPort(String pushPort) { this.pushPort = pushPort; }
    public int getSecureFlagInt() { return secureFlagInt; }
    public void setSecureFlagInt(int secureFlagInt) { this.secureFlagInt = secureFlagInt; }
    public String getUsrName() { return usrName; }
    public void setUsrName(String usrName) { this.usrName = usrName; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getApplication() { return application; }
    public void setApplication(String application) { this.application = application; }
    public String getC() { return c; }
    public void setC(String c) { this.c = c; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getLi() { return li; }
    public void setLi(String li) { this.li = li; }
    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
    public Long getNtpOffset() { return ntpOffset; }
    public void setNtpOffset(Long ntpOffset) { this.ntpOffset = ntpOffset; }
    public String getOrganisation() { return organisation; }
    public void setOrganisation(String organisation) { this.organisation = organisation; }
    public String getPi() { return pi; }
    public void setPi(String pi) { this.pi = pi; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getSecureFlag() { return secureFlag; }
    public void setSecureFlag(String secureFlag) { this.secureFlag = secureFlag; }
    public String getSeed() { return seed; }
    public void setSeed(String seed) { this.seed = seed; }
    public String getUserXml() { return userXml; }
    public void setUserXml(String userXml) { this.userXml = userXml; }
    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }
    public String getDomainName() { return domainName; }
    public void setDomainName(String domainName) { this.domainName = domainName; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
}
