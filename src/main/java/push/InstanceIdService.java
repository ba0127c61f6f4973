package push;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.renmevel.AppUtils;

/**
 * Keeps the push token: a refreshed token is saved as regId.
 */
public class InstanceIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        AppUtils.getInstance().saveRegId(this, token);
    }
}
