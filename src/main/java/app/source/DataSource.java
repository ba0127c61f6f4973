/*
 * Supplies a string through an asynchronous Task, a token, and listener registration.
 */
package app.source;

import com.google.android.gms.tasks.Task;

public interface DataSource {

    Task<String> fetch();

    void addListener(Listener listener);

    String getToken();

    interface Listener {

    }
}
