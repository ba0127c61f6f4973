/*
 * Fetches the store listing page for this app's package in the background and looks for the text
 * beside a "Current Version" label. It passes that text, or null, to the listener on the main
 * thread. Network errors are printed and yield null rather than an exception.
 */
package app.renmevel;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Iterator;

import callback.UpdateCallback;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class VersionChecker extends AsyncTask<Void, String, String> {

    Context context;
    UpdateCallback listener;

    public VersionChecker(Context context, UpdateCallback listener) {
        this.listener = listener;
        this.context = context;
    }


    @Override
    protected String doInBackground(Void... voids) {

        String newVersion = null;
        try {
            // Waits up to 30 seconds and sends a desktop-browser user agent with a fixed referrer.
            Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get();
            if (document != null) {
                // Every element siblingElements() yields overwrites newVersion, so the text of the last one
                // visited wins; no match leaves null.
                for (Element ver : document.getElementsContainingOwnText("Current Version")) {
                    if (ver.siblingElements() != null) {
                        Iterator<Element> iterator = ver.siblingElements().iterator();

                        while (iterator.hasNext()) {
                            Element el = iterator.next();
                            newVersion = el.ownText();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null when the page could not be fetched or had no element containing the label.
        return newVersion;
    }

    @Override
    protected void onPostExecute(String version) {
        super.onPostExecute(version);
        if (listener != null) {
            // The listener is called on the main thread, with null as well.
            listener.onVersionFetched(version);
        }
    }
}
