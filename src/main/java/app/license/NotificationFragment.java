/*
 * Shows the host activity's pending notifications in a vertical list, or a no-pending-notification
 * text in its place. onCreateView inflates the layout and hides the host's floating button. When
 * the host is NotifyScreen, it also binds a NotificationAdapter over getPendingNotifications and
 * passes this fragment in as the ChoiceCallback. The view starts with the list shown and the text
 * hidden. onResume, which runs after onCreateView, then picks one of the two depending on whether
 * that list is null or empty.
 */
package app.license;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.NotificationAdapter;
import app.renmevel.AppConfig;
import callback.ChoiceCallback;
import listener.EulaListener;
import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

public class NotificationFragment extends Fragment implements ChoiceCallback {
    String tag = getClass().getSimpleName();

    /**
     * Captured in onCreateView. Every NotifyScreen check in this class goes through this reference
     * rather than calling getContext again.
     */
    Context context;
    RecyclerView recyclerView;
    NotificationAdapter adapter;

    TextView emptyText;

    private EulaListener pendingTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_message, container, false);
        context = this.getContext();
        // The font is applied to the subtree under frag_message, not only to the root view.
        MyApplication.getInstance().applyFontRecursively(getContext(), view.findViewById(R.id.frag_message));

        if (context instanceof NotifyScreen) {
            ((NotifyScreen) context).getFloatingButton().hide();
        }

        ImageView navImage = view.findViewById(R.id.nav);
        navImage.setVisibility(View.GONE);

        navImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        emptyText = view.findViewById(R.id.tv_nopendingnotification);

        // With any other host no adapter is set, so the RecyclerView stays empty.
        if (context instanceof NotifyScreen) {

            adapter = new NotificationAdapter(context, ((NotifyScreen) context).getPendingNotifications(), this);

            recyclerView.setAdapter(adapter);
        }

        // This is the default state until onResume decides. With a non-NotifyScreen host, onResume
        // leaves it untouched, so the (empty) list stays visible.
        emptyText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pendingTask = null;
    }

    @Override
    public void onChoice(String choice) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // A null list and an empty list are treated alike. For example, size 0 shows the empty
        // text and hides the RecyclerView, while size 3 does the reverse.
        try {
            if (context instanceof NotifyScreen) {
                if (((NotifyScreen) context).getPendingNotifications() != null) {
                    if (((NotifyScreen) context).getPendingNotifications().size() != 0) {
                        emptyText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Failures while reading the host's list only leave the visibility as it was; the
            // trace prints only in debug builds.
            if (AppConfig.debug)
                e.printStackTrace();
        }
    }
}
