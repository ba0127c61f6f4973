/*
 * Shows pending notification items as RecyclerView rows and turns a tap into an action. A tap
 * first tells the ChoiceCallback whether this was the only item left. It then serializes the item
 * to JSON and starts the screen chosen by the item's action flag, passing the JSON as an extra.
 * Finally the tapped item is removed from the shared items list and its row is animated out, so
 * each notification is acted on once.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsavo.authshield.activity.ExtraLayerSecurity;
import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.activity.UpdateMail;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import app.renmevel.AppConfig;
import app.renmevel.AppUtils;

import model.NotificationItem;

import java.util.ArrayList;

import org.json.JSONObject;

import com.google.gson.Gson;

import callback.ChoiceCallback;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    Context context;
    ArrayList<NotificationItem> items;
    ChoiceCallback listener;
    Handler handler = new Handler();

    public NotificationAdapter(Context context, ArrayList<NotificationItem> items, ChoiceCallback listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int i) {
        // Fonts are applied on every bind, including recycled rows, and before the null check.
        MyApplication.getInstance().applyFontRecursively(context, holder.itemView);
        final NotificationItem item = items.get(i);
        // A null entry returns before the views are filled and before a click listener is set, so
        // the row keeps whatever its previous bind left.
        if (item == null) {
            return;
        }
        holder.dateView.setText(item.getDate() != null ? item.getDate() : "");
        holder.nameView.setText(item.getUserName() != null ? item.getUserName() : "");
        holder.orgView.setText(item.getOrganization() != null ? item.getOrganization() : "");
        holder.ipView.setText(item.getIpAddress() != null ? item.getIpAddress() : "");
        // Joins location and region with a comma only when location is non-empty: loc and reg give
        // loc,reg; loc alone gives loc with a trailing comma; reg alone gives reg.
        holder.locationView.setText((item.getLocation() != null && !item.getLocation().isEmpty() ? item.getLocation() + "," : "") + (item.getRegion() != null && !item.getRegion().isEmpty() ? item.getRegion() : ""));
        holder.appView.setText(item.getAppName() != null ? item.getAppName() : "");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Counted before the removal below, so yes means the tapped item was the last
                    // one.
                    if (getItemCount() == 1) {
                        listener.onChoice("yes");
                    } else {
                        listener.onChoice("no");
                    }

                    // The same JSON string goes into each Intent. The JSONObject copy is needed
                    // only for AppUtils.saveNotification but is built on every tap, so a parse
                    // failure skips both navigation and removal.
                    Gson jsonMapper = new Gson();
                    String jsonData = jsonMapper.toJson(item, NotificationItem.class);
                    JSONObject obj = new JSONObject(jsonData);
                    Intent intent;
                    // A null action flag saves the notification and opens NotifyScreen marked as
                    // coming from a pull; true opens ExtraLayerSecurity; deny opens UpdateMail;
                    // any other value, such as false, starts nothing but still removes the row.
                    if (item.getActionFlag() == null) {
                        AppUtils.saveNotification(context, obj);
                        intent = new Intent(context, NotifyScreen.class);
                        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target and
                        // closes the activities above it, instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Notification_Details", jsonData);
                        intent.putExtra("from", context.getString(R.string.pull));
                        context.startActivity(intent);
                    } else if (item.getActionFlag().equalsIgnoreCase("true")) {
                        intent = new Intent(context, ExtraLayerSecurity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Notification_Details", jsonData);
                        context.startActivity(intent);
                    } else if (item.getActionFlag().equalsIgnoreCase("deny")) {
                        intent = new Intent(context, UpdateMail.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Notification_Details", jsonData);
                        context.startActivity(intent);
                    }

                    // Read at click time because earlier removals shift positions; the bind-time
                    // index would point at the wrong item after one deletion.
                    int position = holder.getAdapterPosition();
                    items.remove(position);
                    notifyItemRemoved(position);

                } catch (Exception e) {
                    if (AppConfig.debug)
                        e.printStackTrace();
                }

            }
        });

    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated without a parent, so the row gets no layout params from the RecyclerView; the
        // next line sets them to fill the width and wrap the height.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.items_message, null, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new NotificationViewHolder(view);
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, orgView, ipView, locationView, dateView, appView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.txt_date);
            nameView = itemView.findViewById(R.id.txt_name_value);
            ipView = itemView.findViewById(R.id.txt_ip_value);
            orgView = itemView.findViewById(R.id.txt_org_value);
            appView = itemView.findViewById(R.id.txt_app_value);
            locationView = itemView.findViewById(R.id.txt_location_value);
        }
    }
}
