/*
 * Builds an about screen that shows the app name with its installed version and the registered
 * device ID, styled through the shared MyApplication singleton. All the work happens once in
 * onCreateView. The back arrow hides the NotifyScreen floating button and navigates back only when
 * the host activity is a NotifyScreen.
 */
package app.license;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import androidx.core.content.ContextCompat;

public class AboutUsFragment extends Fragment{
    View rootView;
    Context context;
    TextView appNameText,deviceIdText,footerText;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frag_aboutus, container, false);
        context = getActivity();
        // Fonts are applied to the whole about container first, so the bold typeface given to the
        // device ID view further down overrides it for that view.
        MyApplication.getInstance().applyFontRecursively(context, rootView.findViewById(R.id.aboutus));
        ImageView backButton = rootView.findViewById(R.id.nav);
        backButton.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        backButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
        backButton.setVisibility(View.VISIBLE);
        // In any other host activity the arrow stays visible but gets no click listener.
        if (getActivity() instanceof NotifyScreen) {
            ((NotifyScreen) context).getFloatingButton().hide();

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof NotifyScreen) {
                        getActivity().onBackPressed();
                    }
                }
            });

        }

        appNameText = rootView.findViewById(R.id.textview1);
        deviceIdText = rootView.findViewById(R.id.textview2);
        footerText = rootView.findViewById(R.id.textview3);
        try {
            // The version name comes from the package manager, so a version "1.2" renders as the
            // app name, a newline, then " v 1.2". If the lookup throws, the text is left empty and
            // the view is still returned.
            appNameText.setText(getActivity().getString(R.string.app_name)+"\n v "+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
            appNameText.setText("");
        }
        MyApplication.getInstance().applyTypefaceStyle(context,"fonts/segoeuisl.ttf",deviceIdText,Typeface.BOLD);
        deviceIdText.setText("Registered Device ID:\n"+MyApplication.getInstance().getDeviceId(context));

        return rootView;
    }
}
