/*
 * Runs one HTTP request on a background thread and delivers the response text to a callback on the
 * main thread, optionally behind a progress dialog. The two flags pick one of four ApiClient
 * calls, and the first execute argument is an optional JSON body. An exception or a
 * failed-to-connect reply reaches the callback as the failed-to-connect string.
 */
package app.renmevel;

import android.content.Context;
import android.os.AsyncTask;

import app.network.ApiClient;

import com.ril.rilpass.R;

import org.json.JSONObject;

public class RequestTask extends AsyncTask<String, Integer, String> {

    Context context;
    String url;
    boolean showProgress, useHttps, withJsonBody;
    ResultCallback callback;
    ProgressDialogHelper progressDialog;

    public RequestTask(Context context, String url, ResultCallback callback, boolean showProgress, boolean useHttps, boolean withJsonBody) {
        this.context = context;
        this.url = url;
        this.showProgress = showProgress;
        this.callback = callback;
        this.useHttps = useHttps;
        this.withJsonBody = withJsonBody;

        this.progressDialog = new ProgressDialogHelper(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {

            // With no network, the no-internet string becomes the result and reaches the callback
            // unchanged, since only null and the failed-to-connect text are mapped.
            if (!IpUpdater.isNetworkConnected(context)) {
                return context.getResources().getString(R.string.nointernet);
            }

            // useHttps picks postVerified or getText over postForm or httpGet; withJsonBody picks
            // the body-carrying call of each pair.
            if (useHttps) {

                if (withJsonBody) {
                    JSONObject request = new JSONObject();
                    // params[0] is read, so execute needs at least one argument in body mode; null
                    // sends an empty object, and malformed JSON throws into the catch below.
                    if (params[0] != null) {
                        request = new JSONObject(params[0]);
                    }
                    return ApiClient.getInstance().postVerified(context, url, request);
                } else {
                    return ApiClient.getInstance().getText(context, url);
                }


            } else {
                if (withJsonBody) {
                    JSONObject request = new JSONObject();
                    if (params[0] != null) {
                        request = new JSONObject(params[0]);
                    }
                    return ApiClient.getInstance().postForm(context, url, request);
                } else {
                    return ApiClient.getInstance().httpGet(context, url);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            // onPostExecute turns this null into the failed-to-connect message.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (showProgress) {
            progressDialog.dismiss();
        }
        // The comparison ignores case, so a reply matching the failed-to-connect text in any
        // casing is handled like a null result.
        if (result == null || result.equalsIgnoreCase(context.getString(R.string.failedtoconnect))) {
            if (callback != null) {
                callback.onResult(context.getString(R.string.failedtoconnect));
            }
        } else {
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }
}
