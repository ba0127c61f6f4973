/*
 * Plain holder for the fields of the old credential row: each setter is filled from the version 1
 * database, and the getters are read while the data is carried into the new form. uname can be set
 * but has no getter here.
 */
package auth.store;

/**
 * The single credential row of a version 1 database, read during the upgrade.
 */
public class LegacyCredential {

    private String pass;
    private String key;
    private String appIp;
    private String appPort;
    private String pushIp;
    private String pushPort;
    /**
     * The int fields stay 0 unless a setter is called.
     */
    private int secureFlag;
    private String seed;
    private int counter;
    private String uname;

    public String getPass() { return pass; }
    public void setPass(String pass) { this.pass = pass; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getAppIp() { return appIp; }
    public void setAppIp(String appIp) { this.appIp = appIp; }
    public String getAppPort() { return appPort; }
    public void setAppPort(String appPort) { this.appPort = appPort; }
    public String getPushIp() { return pushIp; }
    public void setPushIp(String pushIp) { this.pushIp = pushIp; }
    public String getPushPort() { return pushPort; }
    public void setPushPort(String pushPort) { this.pushPort = pushPort; }
    public int getSecureFlag() { return secureFlag; }
    public void setSecureFlag(int secureFlag) { this.secureFlag = secureFlag; }
    public String getSeed() { return seed; }
    public void setSeed(String seed) { this.seed = seed; }
    public int getCounter() { return counter; }
    public void setCounter(int counter) { this.counter = counter; }
    public void setUname(String uname) { this.uname = uname; }
}
