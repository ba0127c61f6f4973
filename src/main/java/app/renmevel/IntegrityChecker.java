package app.renmevel;

import android.content.Context;

public class IntegrityChecker {

    Context context;

    public IntegrityChecker(Context context) {
        this.context = context;
    }

    /**
     * Returns false only for the two caught exception types; any other exception reaches the
     * caller.
     */
    public boolean tryInit() {

        try {
            z2.a_2.a(this.context);
            return true;
        } catch (i2.k_2 e) {
            return false;
        } catch (i2.j_2 e) {
            return false;
        }
    }
}
