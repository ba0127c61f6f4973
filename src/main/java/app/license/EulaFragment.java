/*
 * Shows the end-user license text and records acceptance. Either the accept button or a successful
 * result for request code 454 writes agree=true to the private "My_Pref" preferences. It then
 * reports "Agree" to the EulaListener passed to setListener, giving this fragment as the source.
 * The listener must be set before either path runs, and onDetach clears it.
 */
package app.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import app.renmevel.AppConfig;
import listener.EulaListener;

public class EulaFragment extends Fragment {

    TextView headingText, bodyText;
    Button acceptButton;
    Context context;
    /**
     * Holds this fragment, set in onCreateView, so the anonymous click handler can hand it to the
     * listener.
     */
    Object fragment;
    private EulaListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 454) {
            SharedPreferences prefs = getActivity().
                    getSharedPreferences("My_Pref", getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("agree", true);
            // commit writes synchronously, so the flag is already stored when the listener reacts.
            editor.commit();
            // Requires setListener to have been called. listener is null again once onDetach has run.
            listener.onAction(fragment, "Agree");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_launch, container, false);
        context = getActivity();
        fragment = this;
        MyApplication.getInstance().applyFontRecursively(getActivity(), v.findViewById(R.id.eula_frag));
        headingText = v.findViewById(R.id.heading);
        bodyText = v.findViewById(R.id.text);
        acceptButton = v.findViewById(R.id.but_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().
                        getSharedPreferences("My_Pref", getActivity().MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("agree", true);
                editor.commit();
                // This is the same preference write and callback as the result path, so both ways
                // of accepting leave the same state and carry the same listener precondition.
                listener.onAction(fragment, "Agree");
            }
        });

        headingText.setText(Html.fromHtml("<html><body><b>" + getString(R.string.eula) + "</b></body></html>"));
        // The EULA text from AppConfig is wrapped in HTML and passed through Html.fromHtml, so any
        // markup inside it is rendered rather than shown literally.
        bodyText.setText(Html.fromHtml("<html><body><p align=\"center|right\">" + AppConfig.eulaText + "</p></body></html>"));
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops a detached fragment from keeping the host's listener alive.
        listener = null;
    }

    public void setListener(EulaListener listener) {
        this.listener = listener;
    }


}
