/*
 * Exports each given contact to its own vCard file on a background thread behind a horizontal
 * progress dialog. onPreExecute builds and shows the dialog. doInBackground loads every contact,
 * passes it to VCFHelper and collects the paths of the files written. onPostExecute sends that
 * path list through the caller's Message if one was given, or else shows a finish dialog. The
 * dialog field is set only in onPreExecute, which execute() runs before the background step.
 */
package com.selnoren.scanner.export;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.util.ArrayList;

public class ExportVcardTask extends AsyncTask<Object, Integer, Object> {

    private Context        mContext;

    private ProgressDialog mProgressDialog;

    /**
     * The contact loaded most recently; it is replaced for every id.
     */
    private Contact        mContact;

    /**
     * When set, the list of written paths goes to this Message's target instead of a dialog.
     */
    private Message        mMessage;

    public ExportVcardTask(Context context) {
        mContext = context;
    }

    public ExportVcardTask(Context context, Message message) {
        mContext = context;
        mMessage = message;
    }

    @Override
    protected void onPreExecute() {
        initProgressDialog();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        mProgressDialog.dismiss();
        if (mMessage != null) {
            // result is the ArrayList of paths from doInBackground; it is empty when no file was
            // written.
            mMessage.obj = result;
            mMessage.sendToTarget();
        } else {
            Dialog dialog = CustomizedDialog.Builder(mContext, mContext.getString(R.string.finish),
                    mContext.getString(R.string.export_vcard_finish), new CustomizedDialog.CustomizeDialogClickListener() {

                        @Override
                        public void onPositiveClick(View v, Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick(View v, Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
            dialog.getWindow().findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
            dialog.show();

            super.onPostExecute(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mProgressDialog.setProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Object... params) {
        // params[0] must be an ArrayList of Long ids, or this cast fails.
        ArrayList<Long> mIds = (ArrayList<Long>) params[0];
        int progress = 0;
        mProgressDialog.setMax(mIds.size());

        ArrayList<String> pathList = new ArrayList<String>(mIds.size());
        for (Long id : mIds) {
            String path = doExport(id);
            // Null or empty paths, from missing contacts or failed writes, are left out, so 5 ids
            // with 1 failure give 4 paths.
            if (!TextUtils.isEmpty(path))
                pathList.add(path);
            // Every id is counted, written or not, so the bar always reaches its maximum.
            publishProgress(++progress);
        }

        return pathList;
    }

    private String doExport(long id) {
        mContact = DB.get().getContact(id);
        // VCFHelper returns null for a null contact, so an id with no stored contact yields no
        // path.
        return VCFHelper.exportAsVcard(mContact);
    }

    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.exporting);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes through cancel() so the cancel listener runs and cancels the task.
                        mProgressDialog.cancel();
                    }
                });

        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                ExportVcardTask.this.cancel(true);
            }
        });

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mProgressDialog.show();
    }
}
