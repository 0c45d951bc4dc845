/*
 * Shows a dialog listing the device's accounts so the user can choose where contacts go, then
 * starts ExportToSystemTask with the ids and the account list. Both overloads build the same view
 * and run the same check on confirm. They differ only in which task constructor they call. The
 * first lets the task build its own progress dialog from the context, and the second hands over a
 * caller's progress dialog. The list given to the adapter is the same list the confirm handler
 * scans and the task reads.
 */
package com.selnoren.scanner.export;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.selnoren.scanner.R;
import com.selnoren.scanner.localaccount.AccountAdapter;
import com.selnoren.scanner.localaccount.AccountHelper;
import com.selnoren.scanner.localaccount.AccountInfo;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.util.ArrayList;

public class ExportUtils {

    /**
     * The context must be able to host dialogs; the ids pass to the task unchanged.
     */
    public static void showAccountDialog(final ArrayList<Long> ids, final Context context) {

        final ArrayList<AccountInfo> accountsList = AccountHelper.getSystemAccounts();

        // With no accounts, the method returns without showing anything, so no export starts.
        if (accountsList == null || accountsList.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the view becomes the dialog builder's content.
        View accountView = inflater.inflate(R.layout.select_account, null);
        accountView.setBackgroundColor(Color.WHITE);
        ExpandableListView listWidget = (ExpandableListView) accountView
                .findViewById(R.id.expandList_account);

        View line = accountView.findViewById(R.id.select_account_bottom);
        // The layout's bottom view is not used in this dialog.
        line.setVisibility(View.GONE);

        // The adapter shares accountsList with the confirm handler and the export task.
        AccountAdapter accountAdapter = new AccountAdapter(context, accountsList, true);
        listWidget.setAdapter(accountAdapter);
        listWidget.expandGroup(0);

        Dialog dialog = CustomizedDialog.Builder(context,
                context.getString(R.string.audit_account_kok_group), accountView,
                new CustomizedDialog.CustomizeDialogClickListener() {

                    @Override
                    public void onPositiveClick(View v, Dialog dialog) {
                        // Scans until the first ticked account and skips null entries; for
                        // [unticked, null, ticked] it stops at the third.
                        boolean atLeastOneSelected = false;
                        for (AccountInfo ai : accountsList) {
                            if (ai != null) {
                                atLeastOneSelected |= ai.isChecked();
                                if (atLeastOneSelected) break;
                            }
                        }
                        // The dialog stays open and shows a toast until at least one account is
                        // ticked.
                        if (atLeastOneSelected) {
                            dialog.dismiss();
                            // The task reads the same list and adds each contact only to the
                            // ticked accounts.
                            new ExportToSystemTask(context).execute(ids, accountsList);
                        } else {
                            Common.shortToast(R.string.export_no_account_cheched);
                        }

                    }

                    @Override
                    public void onNegativeClick(View v, Dialog dialog) {
                        dialog.dismiss();
                    }
                });

        // The builder's result is checked for null before it is used.
        if(dialog != null) {
            // Unlike the progress dialogs, this one closes on an outside touch, which starts no
            // export.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }
    
    /**
     * Same flow as above, but the export reports into the given progress dialog instead of
     * building its own.
     */
    public static void showAccountDialog(final ArrayList<Long> ids, final Context context, final ProgressDialog progressDialog) {

        final ArrayList<AccountInfo> accountsList = AccountHelper.getSystemAccounts();

        if (accountsList == null || accountsList.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View accountView = inflater.inflate(R.layout.select_account, null);
        accountView.setBackgroundColor(Color.WHITE);
        ExpandableListView listWidget = (ExpandableListView) accountView
                .findViewById(R.id.expandList_account);

        View line = accountView.findViewById(R.id.select_account_bottom);
        line.setVisibility(View.GONE);

        AccountAdapter accountAdapter = new AccountAdapter(context, accountsList, true);
        listWidget.setAdapter(accountAdapter);
        listWidget.expandGroup(0);

        Dialog dialog = CustomizedDialog.Builder(context,
                context.getString(R.string.audit_account_kok_group), accountView,
                new CustomizedDialog.CustomizeDialogClickListener() {

                    @Override
                    public void onPositiveClick(View v, Dialog dialog) {
                        boolean atLeastOneSelected = false;
                        for (AccountInfo ai : accountsList) {
                            if (ai != null) {
                                atLeastOneSelected |= ai.isChecked();
                                if (atLeastOneSelected) break;
                            }
                        }
                        if (atLeastOneSelected) {
                            dialog.dismiss();
                            // The caller's dialog is handed over, so its setup, cancel handling
                            // included, comes from the caller.
                            new ExportToSystemTask(progressDialog).execute(ids, accountsList);
                        } else {
                            Common.shortToast(R.string.export_no_account_cheched);
                        }

                    }

                    @Override
                    public void onNegativeClick(View v, Dialog dialog) {
                        dialog.dismiss();
                    }
                });

        if(dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

}
