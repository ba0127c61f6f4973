package listener;

public interface EulaListener {

    /**
     * A screen reports an action ("Agree", "notifyScreen", "noQRCode") to its activity.
     */
    void onAction(Object sender, String action);
}
