/*
 * Copies stored contacts into the device accounts the user ticked, on a background thread behind a
 * horizontal progress dialog. Each constructor supplies the dialog in its own way. One builds the
 * dialog with a cancel button wired to cancel the task; the other reuses a caller's dialog and
 * takes the application context. execute() needs the id list first and the account list second,
 * and a success toast follows a loop that is not cancelled.
 */
package com.selnoren.scanner.export;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.localaccount.AccountInfo;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.Common;

import java.util.ArrayList;

public class ExportToSystemTask extends AsyncTask<Object, Integer, Object> {

    private Context        mContext;

    private ProgressDialog mProgressDialog;

    public ExportToSystemTask(Context context) {
        mContext = context;

        // Built here but shown only in onPreExecute.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.exporting);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.cancel();
                    }
                });

        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog, by its button or the back key, sets the cancelled flag
                // that the export loop checks.
                ExportToSystemTask.this.cancel(true);
            }
        });

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }
    
    /**
     * The caller's dialog is used as given; its title, style and cancel handling are left to the
     * caller.
     */
    public ExportToSystemTask(ProgressDialog progressDialog) {
        mProgressDialog = progressDialog;
        mContext = App.get();
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog.show();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Object... params) {
        ArrayList<Long> idsList = (ArrayList<Long>) params[0];
        // Both lists come from execute(ids, accounts); the casts fail if the two are passed in the
        // other order.
        ArrayList<AccountInfo> accountsList = (ArrayList<AccountInfo>) params[1];
        int progress = 0;
        mProgressDialog.setMax(idsList.size());
        
        for (Long id : idsList) {
            // Cancel stops the export before the next contact.
            if (isCancelled()) {
                break;
            }
            Contact contact = DB.get().getContact(id);
            if (contact != null) {
                for (AccountInfo account : accountsList) {
                    // Only ticked accounts receive the contact; with three accounts and one
                    // ticked, each contact is added once.
                    if (account.isChecked())
                        DB.get().addContactToAccount(contact, account);
                }
                // Only found contacts are counted, so missing ids leave the bar short of its
                // maximum.
                publishProgress(++progress);
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mProgressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        mProgressDialog.dismiss();

        // AsyncTask calls onCancelled instead of this after cancel, so the toast appears only for
        // a run that was not cancelled.
        Common.longToast(R.string.detail_msg_export_suc);
    }

}
