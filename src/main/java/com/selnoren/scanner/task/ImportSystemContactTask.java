/*
 * Copies every row of the system contacts data table into the app's own contact store on a
 * background thread, behind a horizontal progress dialog. Rows come sorted by raw contact id.
 * Consecutive rows with the same id are merged into one Contact by loadData according to their
 * MIME type. The collected contact is saved through DB whenever the id changes, and once more
 * after the last row. Dismissing the dialog cancels the task, and both normal completion and
 * cancellation end in the finish listener.
 */
package com.selnoren.scanner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.FileHelper;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PinyinConverter;

import java.util.ArrayList;

public class ImportSystemContactTask extends BaseAsyncTask<Object, Integer, Object> {

    private static final String TAG = ImportSystemContactTask.class.getSimpleName();
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private OnFinishListener mFinishListener;

    public interface OnFinishListener {
        void OnFinish();
    }

    /**
     * The dialog is created and shown as soon as the task is constructed, before execute is
     * called, so the context must be able to host a dialog.
     */
    public ImportSystemContactTask(Context context, OnFinishListener onFinishListener) {
        L.d(TAG, "ImportSystemContactTask");
        mContext = context;
        mFinishListener = onFinishListener;
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.import_system_contacts);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The cancel button only dismisses the dialog; the dismiss listener below does the actual
        // cancelling.
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, App.get().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mProgressDialog != null) {
                    // Resets the bar each time the dialog appears.
                    mProgressDialog.setProgress(0);
                }
            }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal cancels the task, possibly interrupting the worker. When
                // onPostExecute dismisses the dialog, the task has already finished and this
                // cancel has no effect.
                cancel(true);
                // Cleared so later progress updates and onPostExecute skip the dialog.
                mProgressDialog = null;
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        L.d(TAG, "onProgressUpdate:" + progress[0]);
        super.onProgressUpdate(progress);
        // Updates queued before a dismissal can still arrive after it; the null check drops them.
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        L.d(TAG, "doInBackground");
        // Without a context nothing is imported, yet onPostExecute still runs and notifies the
        // listener.
        if (mContext != null) {
            QueryAllSystemContact(mContext);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(100);
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Reached only after a normal finish. A cancelled task gets onCancelled instead, so the
        // listener hears of exactly one outcome.
        mFinishListener.OnFinish();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mFinishListener.OnFinish();
        L.d(TAG, "onCancelled");
    }

    /**
     * Relies on the sort by RAW_CONTACT_ID: the rows of one raw contact must be adjacent, or one
     * person would be saved as several contacts.
     */
    private void QueryAllSystemContact(Context context) {
        Uri uri = Data.CONTENT_URI;
        // The kind-specific columns read later, such as Phone.NUMBER or Organization.COMPANY, are
        // aliases of these generic DATA columns. They can only be read because DATA1 to DATA15 are
        // all in the projection.
        String[] projection = new String[]{
                Data.RAW_CONTACT_ID, Phone.CONTACT_ID,
                Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
                Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11,
                Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15
        };
        String sortOrder = Data.RAW_CONTACT_ID;

        Cursor cursor = context.getContentResolver().query(uri, projection,
                null, null, sortOrder);

        // A null cursor imports nothing; onPostExecute still closes the dialog and calls the
        // listener.
        if (cursor == null) {
            L.d(TAG, "cursor is null");
            return;
        }

        // no rows: nothing to import
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // Seeds the current id with the first row's raw contact, so the first row does not trigger
        // a save of an empty Contact.
        long sysContactID = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
        int items = 0;
        long id = sysContactID;
        Contact tmpContact = new Contact();
        // Nonzero here because moveToFirst succeeded, so the progress division below cannot divide
        // by zero.
        int size = cursor.getCount();
        L.d(TAG, "cursor size : " + size);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Dismissing the dialog cancels the task, and the loop stops at the next row.
            if (isCancelled()) {
                // Returning here drops the contact still being collected; contacts saved earlier
                // stay in the store.
                cursor.close();
                return;
            }
            id = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));

            // a new raw contact begins: store the collected one
            if (id != sysContactID) {
                L.d(TAG, "addContact id : " + id);
                String tmpContactID = "";

                if (!TextUtils.isEmpty(tmpContactID)) {
                	ArrayList<ContactsContractEntities.NameCard> tmpCardList = tmpContact.getNameCards();
                	if (ArrayUtils.isEmpty(tmpCardList)) {
                		tmpContact.addNameCard(new ContactsContractEntities.NameCard("", tmpContactID, ""));
                	} else if (tmpCardList.get(0) != null) {
                		tmpCardList.get(0).setFrontPicture(tmpContactID);
                	}
                }
                // Saves the finished contact before the current row, which already belongs to the
                // new id, is loaded into a fresh Contact.
                DB.get().addContact(tmpContact, false);
                tmpContact = new Contact();
                sysContactID = id;
            }
            String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
            loadData(cursor, tmpContact, mimeType, id);
            items++;
            // Integer percentage of rows read: with 250 rows, progress is 0 after the first row,
            // 50 after the 125th and 100 after the last.
            publishProgress(items * 100 / size);
        }
        L.d(TAG, "addContact end id : " + id);
        // The loop only saves on an id change, so the last raw contact is saved here, after the
        // loop ends.
        DB.get().addContact(tmpContact, false);

        cursor.close();
    }

    /**
     * Adds the current row's data to contact, chosen by MIME type. IM, group membership, nickname,
     * website, event and relation rows are ignored, as are rows of any unlisted type. Rows with an
     * empty MIME type are only logged.
     */
    private void loadData(Cursor cursor, Contact contact, String mimeType, long systemContactId) {
        if (TextUtils.isEmpty(mimeType)) {
            L.v("query contacts:", " empty mimetype! ");
        } else if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
            // DATA1 is the display name column for this kind; an empty name leaves the contact's
            // name untouched.
            String displayName = cursor.getString(cursor.getColumnIndex(Data.DATA1));
            if (!TextUtils.isEmpty(displayName)) {
                contact.setName(new ContactsContractEntities.StructuredName(displayName));
            }
        } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
            String emailAddr = cursor.getString(cursor.getColumnIndex(Data.DATA1));
            // DATA3 holds the email's custom label, which may be null and is passed on as is.
            String emailLable = cursor.getString(cursor.getColumnIndex(Data.DATA3));
            if (!TextUtils.isEmpty(emailAddr) && !TextUtils.isEmpty(emailAddr)) {
                contact.addEmail(new ContactsContractEntities.Email(emailAddr, emailLable));
            }
        } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
            int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
            // A missing label becomes an empty string, while rows without a number are skipped.
            String phoneLable = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
            if (TextUtils.isEmpty(phoneLable)) {
                phoneLable = "";
            }
            String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            if (!TextUtils.isEmpty(phoneNumber)) {
                contact.addPhone(new ContactsContractEntities.Phone(phoneNumber, phoneType, phoneLable));
            }
        } else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
            // do nothing
        } else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
            // do nothing
        } else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
            // do nothing
        } else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
            String noteStr = cursor.getString(cursor.getColumnIndex(Note.NOTE));
            if (!TextUtils.isEmpty(noteStr)) {
                contact.addNote(new ContactsContractEntities.Note(noteStr));
            }
        } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
            String company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
            String title = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
            String label = cursor.getString(cursor.getColumnIndex(Organization.LABEL));
            String description = cursor
                    .getString(cursor.getColumnIndex(Organization.JOB_DESCRIPTION));
            // Organization rows are added even when every field is null.
            contact.addOrganization(new ContactsContractEntities.Organization(company, title, label, description));

            if (!TextUtils.isEmpty(company)) {
                // When a company is present, its PinyinConverter spelling is also stored on the
                // contact.
                contact.setCompanyPY(PinyinConverter.cnToSpell(company));
            }
        } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
            String formattedAddress = cursor.getString(cursor
                    .getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
            String street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
            String city = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
            // The value read from REGION is passed in the postOfceAddress slot of the postal
            // entry.
            String postOfceAddress = cursor.getString(cursor
                    .getColumnIndex(StructuredPostal.REGION));
            String postcode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
            int type = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
            String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
            contact.addStructuredPostal(new ContactsContractEntities.StructuredPostal(formattedAddress, street, city,
                    postOfceAddress, postcode, type, label));
        } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
            byte[] bufPhoto = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
            // The photo is kept only when the row has a blob, the raw contact id is nonzero and
            // the contact already has a sync id. It is written as "<syncId>.jpg" under
            // Constants.PIC_PATH_IN_SDCARD, and a name card with the contact's default front
            // picture path is added.
            if ((bufPhoto != null) && (systemContactId != 0)) {
                String filename = contact.getSyncId();
                if (!TextUtils.isEmpty(filename)) {
                    filename += ".jpg";
                    contact.addNameCard(new ContactsContractEntities.NameCard("", contact.getDefaultFrontPicPath(), ""));
                    FileHelper.writeDataToFile(Constants.PIC_PATH_IN_SDCARD, filename,
                            bufPhoto);
                }
            }
        } else if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
            // do nothing
        } else if (mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
            // do nothing
        } else if (mimeType.equals(Relation.CONTENT_ITEM_TYPE)) {
            // do nothing
        }
    }
}
