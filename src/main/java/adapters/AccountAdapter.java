/*
 * Binds stored OTP accounts to RecyclerView rows. Each bind asks AppUtils.generateOtp for the
 * code, the timer text and a third value. It then checks the seed list, parsed once in the
 * constructor from a stored JSON preference, to mark a row as expired or near expiry. Row buttons
 * copy the code to the clipboard, open LicenseFragment inside a NotifyScreen host, or confirm a
 * delete that removes the account from AuthDatabaseHelper and then from the accounts list. The
 * adapter stores the caller's list object itself, so removals here are visible to the caller, and
 * the delete action is hidden only on rows matching the first account's autoId.
 */
package adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import app.renmevel.AppConfig;
import app.renmevel.AppUtils;

import app.license.LicenseFragment;

import model.AccountItem;
import model.SeedInfo;

import auth.store.AuthDatabaseHelper;

import java.util.ArrayList;

import com.google.gson.Gson;

import typetoken.TypeToken;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
    Context context;
    /**
     * The same list object the caller passed in; showDeleteDialog removes entries from it
     * directly.
     */
    ArrayList<AccountItem> accounts;
    /**
     * Parsed once in the constructor, so later changes to the stored preference aren't seen until
     * a new adapter is built.
     */
    ArrayList<SeedInfo> seeds;
    /**
     * The last dialog built, kept so showDeleteDialog can skip opening a second one while this one
     * is still showing.
     */
    AlertDialog dialog;
    Fragment fragment;
    /**
     * Starts at 1 and is replaced by the first account's autoId. Rows whose autoId differs show
     * the delete action.
     */
    int firstAutoId = 1;

    /**
     * Reads the seed list as a JSON array through Gson, using an anonymous TypeToken subclass so
     * the element type ArrayList<SeedInfo> survives erasure; an absent or empty preference gives
     * an empty list.
     */
    public AccountAdapter(Context context, ArrayList<AccountItem> accounts, Fragment fragment) {
        this.context = context;
        this.accounts = accounts;
        this.fragment = fragment;
        Gson jsonMapper = new Gson();
        String seedsData = MyApplication.getInstance().getStringPref(AppConfig.TOKENS_KEY, context);
        if (seedsData == null || seedsData.isEmpty()) {
            seeds = new ArrayList<>();
        } else {
            seeds = jsonMapper.fromJson(seedsData, new TypeToken<ArrayList<SeedInfo>>() {
            }.getType());
        }
        // Any failure here is swallowed and firstAutoId stays 1.
        try {
            if (accounts != null) {
                if (accounts.size() > 0) {
                    // Example: accounts with autoIds 7, 9 and 12 set firstAutoId to 7, so only the
                    // first row hides its delete action; an empty list keeps 1.
                    firstAutoId = accounts.get(0).getAutoId();
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Trims the code before copying; the copy icon is hidden when the generated code is empty, so
     * this is reached only with a non-empty value.
     */
    public void copyToClipboard(String otp) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("label", otp.trim());
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(context, "OTP Copied to Clipboard.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, int i) {
        final AccountItem item = accounts.get(i);
        try {
            // values[0] is the displayed code, values[1] the timer button text and values[2] the
            // sMhdText text; all are fixed at bind time and change only when the row is bound
            // again.
            final String[] values = AppUtils.generateOtp(context, item.getSeed(), String.valueOf(item.getCounter()));
            holder.otpText.setText(values[0]);
            holder.otpText.setTextSize(60);
            MyApplication.getInstance().applyTypefaceStyle(context, "fonts/segoeuisl.ttf", holder.otpText, 1);
            holder.timerButton.setText(values[1]);
            // intValue unboxes, so a null autoId throws and falls to the catch below, leaving the
            // row partly bound.
            if (item.getAutoId().intValue() == firstAutoId) {
                holder.deleteSeedLayout.setVisibility(View.GONE);
            } else {
                holder.deleteSeedLayout.setVisibility(View.VISIBLE);
            }
            holder.appName.setText(item.getApplication());
            holder.accountId.setText(item.getUsrName());
            holder.accountName.setText(item.getOrganisation());
            holder.sMhdText.setText(values[2]);
            if (item.getAppId().equalsIgnoreCase("0")) {
                holder.updateSeedLayout.setVisibility(View.GONE);
            } else {
                holder.updateSeedLayout.setVisibility(View.GONE);
            }
            // An empty code shows dashes and hides the copy icon, so copying never receives an
            // empty string.
            if (values[0].equalsIgnoreCase("")) {
                holder.expireText.setText("");
                holder.otpText.setText("------");
                holder.copyIcon.setVisibility(View.GONE);
            } else {
                holder.copyIcon.setVisibility(View.VISIBLE);
            }
            // Scans every seed, so when several active seeds match on app id, username and account
            // name (case-insensitive), the last one wins. getActiveFlag must be non-null on a seed
            // whose other three fields are set, or the loop throws into the catch.
            int index = -1;
            for (int j = 0; j < seeds.size(); j++) {
                SeedInfo info = seeds.get(j);
                if (info.getAppId() != null) {
                    if (info.getUsername() != null) {
                        if (info.getAccountName() != null) {
                            if (info.getAppId().equalsIgnoreCase(item.getAppId()) && info.getUsername().equalsIgnoreCase(item.getUsrName()) && info.getAccountName().equalsIgnoreCase(item.getOrganisation()) && info.getActiveFlag().equalsIgnoreCase("true")) {
                                index = j;
                            }
                        }
                    }
                }
            }
            if (index != -1) {
                // getAttempts is read as days left. For example, 0 or less shows dashes and
                // Expired! and hides the timer, 1 gives Expires in 1 day, and 5 gives Expires in 5
                // days.
                int days = seeds.get(index).getAttempts();
                if (days <= 0) {
                    holder.otpText.setText("------");
                    holder.expiryText.setText("Expired!");
                    holder.timerButton.setVisibility(View.GONE);
                    holder.sMhdText.setVisibility(View.GONE);
                } else {
                    if (days > 1) {
                        holder.expiryText.setText("Expires in " + days + " days");
                        holder.timerButton.setVisibility(View.VISIBLE);
                        holder.sMhdText.setVisibility(View.VISIBLE);
                    } else {
                        holder.expiryText.setText("Expires in " + days + " day");
                        holder.timerButton.setVisibility(View.VISIBLE);
                        holder.sMhdText.setVisibility(View.VISIBLE);
                    }
                }
                // Independent of the text above: 3 days or fewer, including expired, colours the
                // text red, and 4 or more colours it grey.
                if (days <= 3) {
                    holder.expiryText.setTextColor(context.getResources().getColor(R.color.red_color));
                } else {
                    holder.expiryText.setTextColor(Color.parseColor("#4a4b4b"));
                }
            } else {
                // No synced seed: a row recycled from an expired entry shows its timer again.
                holder.timerButton.setVisibility(View.VISIBLE);
                holder.sMhdText.setVisibility(View.VISIBLE);
            }
            // Both views are hidden for every row after being filled, whatever the seed state.
            holder.expiryText.setVisibility(View.GONE);
            holder.appName.setVisibility(View.GONE);
            // Listeners are reassigned on every bind, replacing those of the previous item on a
            // recycled view.
            holder.updateSeedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof NotifyScreen) {
                        NotifyScreen notifyScreen = (NotifyScreen) context;
                        notifyScreen.frameLayout.setVisibility(View.VISIBLE);
                        // The item is handed over through the AppUtils instance before
                        // LicenseFragment is shown.
                        AppUtils.getInstance().setCallbackHandler(item);
                        notifyScreen.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, new LicenseFragment()).commit();
                    }
                }
            });
            holder.copyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyToClipboard(values[0]);
                }
            });
            holder.deleteSeedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than using i, since earlier
                    // deletes shift the row's place in the list.
                    showDeleteDialog(holder, holder.getAdapterPosition(), item);
                }
            });
        } catch (Exception e) {
            // Bind failures are swallowed; the stack trace prints only when AppConfig.debug is
            // set.
            if (AppConfig.debug)
                e.printStackTrace();
        }
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params while
        // leaving attachment to RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.acc_info_row, viewGroup, false);
        return new AccountViewHolder(view);
    }

    private void showDeleteDialog(final AccountViewHolder holder, final int index, final AccountItem item) {

        // Opening is skipped while the previous dialog still shows, so rapid taps don't stack
        // dialogs; setCancelable(false) forces a choice of OK or CANCEL.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog_MyTheme).setCancelable(false).setTitle("Alert!").setMessage("Do you want to delete this account?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    try {
                        dialog.dismiss();
                        // Deletes from storage first, then from the list; notifyDataSetChanged
                        // rebinds all rows, and firstAutoId keeps its constructor value.
                        AuthDatabaseHelper databaseHelper = AuthDatabaseHelper.getInstance(context);
                        databaseHelper.deleteCredential(item);
                        accounts.remove(index);
                        MyApplication.getInstance().showToast(context, "Account deleted successfully.");
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Looks up each row view once per inflated layout, so binds avoid repeated findViewById calls.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView accountName, accountId, expiryText, appName;
        public TextView otpText;
        public ImageView copyIcon;
        public Button timerButton;
        public TextView expireText, sMhdText;
        public RelativeLayout updateSeedLayout, deleteSeedLayout;

        public AccountViewHolder(View itemView) {
            super(itemView);
            accountName = itemView.findViewById(R.id.accName);
            accountId = itemView.findViewById(R.id.accId);
            otpText = itemView.findViewById(R.id.otpText);
            timerButton = itemView.findViewById(R.id.otpTimer);
            copyIcon = itemView.findViewById(R.id.clipBoard);
            appName = itemView.findViewById(R.id.appNme);
            expireText = itemView.findViewById(R.id.expireTxt);
            sMhdText = itemView.findViewById(R.id.sMHD);
            expiryText = itemView.findViewById(R.id.tv_expiryTime);
            updateSeedLayout = itemView.findViewById(R.id.rel_updateSeed);
            deleteSeedLayout = itemView.findViewById(R.id.rel_delSeed);

        }
    }
}
