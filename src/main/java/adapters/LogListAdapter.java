/*
 * Fills a ListView from a list of LogEntry records, inflating log_list_item once per reusable row
 * and caching its views in a LogViewHolder stored as the row's tag. Each getView call then writes
 * one entry's user, application, IP address, time, query and location, and picks a status icon
 * from the entry's result code.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import app.renmevel.AppUtils;
import app.renmevel.Logger;

import model.LogEntry;

import java.util.ArrayList;

public class LogListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    ArrayList<LogEntry> logs;
    String tag = LogListAdapter.class.getSimpleName();
    Bitmap placeholder = null;

    public LogListAdapter(Context context, ArrayList<LogEntry> logs) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.logs = logs;
    }

    public ArrayList<LogEntry> getLogs() {
        return logs;
    }

    @Override
    public int getCount() {
        // An empty log has no rows; LogFragment shows its no-result text instead.
        return logs.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem and getItemId return fixed values, so callers get entries through getLogs rather
        // than by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LogViewHolder holder = null;
        View v = view;
        // A null view means there is no row to recycle: inflate, find the views once and keep them
        // in the tag; otherwise reuse the holder from the tag.
        if (v == null) {
            v = inflater.inflate(R.layout.log_list_item, null);
            holder = new LogViewHolder();
            holder.userName = v.findViewById(R.id.usrName);
            holder.appName = v.findViewById(R.id.appName);
            holder.ipAddress = v.findViewById(R.id.ipAdd);
            holder.time = v.findViewById(R.id.time);
            holder.email = v.findViewById(R.id.authEmail);
            holder.location = v.findViewById(R.id.locAdd);
            holder.selectIcon = v.findViewById(R.id.usrSelect);
            holder.emailLayout = v.findViewById(R.id.authEmailLayout);
            holder.userIcon = v.findViewById(R.id.usrIcon);
            MyApplication.getInstance().applyFontRecursively(context, v);
            // The user icon is set only when a row is first inflated, so recycled rows keep the
            // image chosen then even if the stored profile image changes.
            if (AppUtils.hasProfileImage(context)) {
                holder.userIcon.setImageBitmap(AppUtils.loadProfileImage(context));
            } else {
                holder.userIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.usericon));
            }
            v.setTag(holder);
        } else {
            holder = (LogViewHolder) v.getTag();
        }
        // Result 1 shows the accept icon and 0 the deny icon; any other value, such as -1 or 2,
        // shows the timeout icon.
        if (logs.get(position).getResult() == 1) {
            holder.selectIcon.setImageResource(R.drawable.naccept);
        } else if (logs.get(position).getResult() == 0) {
            holder.selectIcon.setImageResource(R.drawable.ndeny);
        } else {
            holder.selectIcon.setImageResource(R.drawable.timeout);
        }
        holder.userName.setText(logs.get(position).getUserName());
        holder.appName.setText(logs.get(position).getApplicationName());
        holder.ipAddress.setText(logs.get(position).getIpAddress());
        holder.time.setText(logs.get(position).getDateTime());
        // getPushQuery must not be null. Visibility is set in both branches because a recycled row may
        // still be GONE from an earlier entry.
        if (logs.get(position).getPushQuery().equalsIgnoreCase("")) {
            holder.emailLayout.setVisibility(View.GONE);
        } else {
            holder.emailLayout.setVisibility(View.VISIBLE);
        }
        holder.email.setText(logs.get(position).getPushQuery());
        holder.location.setText(logs.get(position).getLocation());
        // Logging only: both branches log the list size and position and differ only in the label,
        // so size 5 at position 4 logs the Visible label.
        if (logs.size() - 1 == position) {
            Logger.logInfo(tag, "getView+ Visible", "logsList " + logs.size() + " And position "+position);
        } else {
            Logger.logInfo(tag, "getView+ Gone", "logsList " + logs.size() + " And position "+position);
        }
        return v;
    }

    /**
     * A non-static inner class whose fields are filled once in getView when a row is inflated.
     */
    public class LogViewHolder {
        ImageView userIcon;
        TextView userName, appName, ipAddress, time, location, email;
        ImageView selectIcon;
        LinearLayout emailLayout;
    }

}
