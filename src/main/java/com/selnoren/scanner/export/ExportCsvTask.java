/*
 * Exports a list of contact ids to CSV files on a background thread while a horizontal progress
 * dialog counts them. onPreExecute builds and shows the dialog. doInBackground loads each contact
 * from the database and hands it to one shared CSVHelper, and onProgressUpdate moves the bar.
 * onPostExecute either sends the helper's path to the caller's Message or, when there is no
 * Message, shows a finish dialog. The dialog field is set only in onPreExecute, so the background
 * step relies on execute() running that first.
 */
package com.selnoren.scanner.export;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.io.File;
import java.util.ArrayList;

public class ExportCsvTask extends AsyncTask<Object, Integer, Object> {

    /**
     * Context used to build both dialogs and to read their strings.
     */
    private Context         mContext;

    /**
     * One helper serves every contact in the run; its getPath() is what the Message carries at the
     * end.
     */
    private CSVHelper       mCsvHelper;

    private ProgressDialog  mProgressDialog;

    /**
     * Holds the contact loaded most recently and is overwritten for each id.
     */
    private Contact         mContact;

    /**
     * When set, the finished result goes to this Message's target instead of a dialog.
     */
    private Message         mMessage;

    public ExportCsvTask(Context context) {
        mContext = context;
        mCsvHelper = new CSVHelper();
    }

    public ExportCsvTask(Context context, Message message) {
        mContext = context;
        mCsvHelper = new CSVHelper();
        mMessage = message;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Object... params) {
        // params[0] must be an ArrayList of Long ids, or this cast fails. The bar's maximum is the
        // id count, so 10 ids fill it at progress 10.
        ArrayList<Long> mIds = (ArrayList<Long>) params[0];
        int progress = 0;
        mProgressDialog.setMax(mIds.size());
        
        // Creates the CSV folder and any missing parents before the first file is written.
        File file = new File(Constants.CSV_PATH_IN_SDCARD);
        if (!file.exists()) file.mkdirs();
        
        for (Long id : mIds) {
            doExport(id);
            // Counts every id, found or not, so the bar reaches its maximum even when some
            // contacts are missing.
            publishProgress(++progress);
        }

        return null;
    }

    private void doExport(long id) {
        // An id with no stored contact is skipped and nothing is written for it.
        mContact = DB.get().getContact(id);
        if (mContact != null) mCsvHelper.exportAsCSV(mContact);
    }

    @Override
    protected void onPreExecute() {
        initProgressDialog();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mProgressDialog.setProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Object result) {
        mProgressDialog.dismiss();
        if (mMessage != null) {
            // The reported path is whatever the shared helper holds after the last export.
            mMessage.obj = mCsvHelper.getPath();
            mMessage.sendToTarget();
        } else {
            Dialog dialog = CustomizedDialog.Builder(mContext,
                    mContext.getString(R.string.finish), mContext.getString(R.string.export_csv_finish),
                    new CustomizedDialog.CustomizeDialogClickListener() {

                        @Override
                        public void onPositiveClick(View v, Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick(View v, Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
            // Hides the cancel button, so the finish dialog offers only the positive button.
            dialog.getWindow().findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
            dialog.show();

            super.onPostExecute(result);
        }

    }

    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.exporting);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls cancel() rather than dismiss() so the cancel listener below fires
                        // and cancels the task.
                        mProgressDialog.cancel();
                    }
                });

        // Touches outside the dialog are ignored, which leaves the button or the back key as the
        // ways to cancel.
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                ExportCsvTask.this.cancel(true);
            }
        });

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mProgressDialog.show();
    }

}
