package callback;

public interface UpdateCallback {

    /**
     * Receives the store's version name, or null when it could not be read.
     */
    void onVersionFetched(String version);
}
