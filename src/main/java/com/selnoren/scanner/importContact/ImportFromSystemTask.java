/*
 * Imports the selected device contacts into the app's own database, one raw contact at a time. For
 * each item it queries every ContactsContract.Data row with that raw contact id, builds a Contact
 * by dispatching on each row's mimetype, and stores it through DB.get(), including group
 * membership. A horizontal ProgressDialog is created and shown in the constructor, so the task
 * must be built on the UI thread before execute. Cancelling the dialog cancels the task, which
 * stops between contacts. On completion or cancellation, the activity's onImportFinished runs only
 * if at least one contact was saved.
 */
package com.selnoren.scanner.importContact;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.task.BaseAsyncTask;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.DefaultCard;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.FileHelper;
import com.selnoren.scanner.util.PinyinConverter;

import java.io.File;
import java.util.ArrayList;

public class ImportFromSystemTask extends BaseAsyncTask<Object, Integer, Object> {
	
	private ImportFromSystemActivity mContext;
	private ArrayList<ImportFromSystemItem> items;
	private ProgressDialog mProgressDialog;
	/**
	 * Number of contacts saved so far; drives progress and decides whether the activity is
	 * notified.
	 */
	private int count;
    
	public ImportFromSystemTask(ImportFromSystemActivity context)
	{
		this.mContext = context;
		initProgressDialog();
	}
	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(Object... params) {
		// params[0] is the list of checked items built by the activity's importContacts.
		items = (ArrayList<ImportFromSystemItem>) params[0];
		// Max equals the number of selected items, so the bar is full when count reaches that
		// size.
		mProgressDialog.setMax(items.size());
		Cursor c = null;
		Uri uri = ContactsContract.Data.CONTENT_URI;
		count = 0;
		for(ImportFromSystemItem item : items)
		{
			// Cancellation is only checked between contacts; a contact already being saved is
			// finished.
			if(this.isCancelled())
				break;
			try
			{
				// A null projection returns all columns, which saveContactToKok needs because it
				// reads different columns for each mimetype.
				c = mContext.getContentResolver().query(uri,
						null,
						ContactsContract.Data.RAW_CONTACT_ID + "=?",
						new String[]{item.getId()},
						null);
				saveContactToKok(c);
			}finally
			{
				// saveContactToKok closes the cursor itself too, hence the isClosed check.
				if(c != null && !c.isClosed())
					c.close();
			}
			
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		mProgressDialog.setProgress(values[0]);
	}
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		mProgressDialog.dismiss();
		// When nothing was saved, the dialog just closes and the activity stays open.
		if(count > 0)
		{
			mContext.onImportFinished();
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		mProgressDialog.dismiss();
		if(count > 0)
		{
			mContext.onImportFinished();
		}
	}
	
	private void initProgressDialog()
	{
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(R.string.importing);
		// The Cancel button cancels the dialog, which fires the OnCancelListener below; the button
		// and any other dialog cancel both end in cancel(true).
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mProgressDialog.cancel();
			}});
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}});
		
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();
	}

	/**
	 * Walks every data row of one raw contact. Repeated rows of a list type (phone, email, IM,
	 * note, address, website, organization) each add an entry, while a later name row replaces an
	 * earlier one. Nickname, event and relation rows are read but not stored, and unknown
	 * mimetypes are skipped.
	 */
	private void saveContactToKok(Cursor c) {

		Contact contact = new Contact();
		ArrayList<String> groups = new ArrayList<String>();
		while (c.moveToNext()) {
			String mimetype = c.getString(c
					.getColumnIndex(ContactsContract.Data.MIMETYPE));

			if (mimetype
					.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				String name = c
						.getString(c
								.getColumnIndex(Data.DATA1));
				if (!TextUtils.isEmpty(name)) {
					contact.setName(new ContactsContractEntities.StructuredName(name));
				}
			} else if (mimetype
					.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				int type = c
						.getInt(c
								.getColumnIndex(CommonDataKinds.Email.TYPE));
				String address = c
						.getString(c
								.getColumnIndex(CommonDataKinds.Email.DATA));
				String lable = getEmailLabel(type);
				if (!TextUtils.isEmpty(address)
						&& !TextUtils.isEmpty(address)) {
					contact.addEmail(new ContactsContractEntities.Email(address, type, lable));

				}
			} else if (mimetype
					.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

				int type = c
						.getInt(c
								.getColumnIndex(CommonDataKinds.Phone.TYPE));
				String lable = getPhoneLable(type);
				String number = c
						.getString(c
								.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				if (!TextUtils.isEmpty(number)) {
					contact.addPhone(new ContactsContractEntities.Phone(number, type, lable));
				}
			} else if (mimetype
					.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
				int protocol = c
						.getInt(c
								.getColumnIndex(CommonDataKinds.Im.PROTOCOL));
				String lable = getImLabel(protocol);
				String data = c
						.getString(c
								.getColumnIndex(CommonDataKinds.Im.DATA));
				if (!TextUtils.isEmpty(data)) {
					contact.addIm(new ContactsContractEntities.Im(protocol, lable, data));
				}
			} else if (mimetype
					.equals(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
				// DATA1 of a membership row holds the group's row id, which is looked up in Groups
				// to get its title.
				String group_id = c.getString(c.getColumnIndex(
						ContactsContract.Data.DATA1));
				Cursor c2 = null;
				try
				{
					c2 = mContext.getContentResolver().query(
							ContactsContract.Groups.CONTENT_URI,
							new String[] { ContactsContract.Groups.TITLE },
							ContactsContract.Groups._ID + "=?",
							new String[] { group_id }, null);
					if (c2 != null && c2.moveToNext()) {
						String group_name = c2.getString(0);
						// Only titles shorter than 10 characters are kept, e.g. a 9-character
						// title is collected and a 10-character one is dropped.
						if (group_name.length() < 10)
							groups.add(group_name);
					}
				}finally
				{
					if(c2 != null && !c2.isClosed())
						c2.close();
				}
			} else if (mimetype
					.equals(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
				// TODO 昵称字段处理.

			} else if (mimetype
					.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
				String note = c
						.getString(c
								.getColumnIndex(CommonDataKinds.Note.NOTE));
				if (!TextUtils.isEmpty(note)) {
					contact.addNote(new ContactsContractEntities.Note(note));
				}
			} else if (mimetype
					.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {// 组织，公司，职称
				String company = c
						.getString(c
								.getColumnIndex(CommonDataKinds.Organization.COMPANY));
				String title = c
						.getString(c
								.getColumnIndex(CommonDataKinds.Organization.TITLE));
				String lable = getOrgnizationLabel();
				String jobDescription = c
						.getString(c
								.getColumnIndex(CommonDataKinds.Organization.JOB_DESCRIPTION));
				// Added even when every field is empty; the company pinyin is set only when a
				// company name exists.
				contact.addOrganization(new ContactsContractEntities.Organization(
						company, title, lable, jobDescription));

				if (!TextUtils.isEmpty(company)) {
					contact.setCompanyPY(PinyinConverter.cnToSpell(company));
				}
			} else if (mimetype
					.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
				String address = c
						.getString(c
								.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
				String street = c
						.getString(c
								.getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
				String city = c
						.getString(c
								.getColumnIndex(CommonDataKinds.StructuredPostal.CITY));
				String region = c
						.getString(c
								.getColumnIndex(CommonDataKinds.StructuredPostal.REGION));
				String postcode = c
						.getString(c
								.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
				int type = c
						.getInt(c
								.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
				String label = getPostalLabel(type);
				contact.addStructuredPostal(new ContactsContractEntities.StructuredPostal(
						address, street, city, region, postcode, type,
						label));
			} else if (mimetype
					.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
				// With an SD card, the photo bytes are written as syncId + "_t.jpg", and a default
				// card image is generated at syncId + ".jpg". Nothing is written when the
				// contact's sync id is empty. A name card is added only if generation returns a
				// non-empty result; e.g. sync id "abc" gives abc_t.jpg and abc.jpg.
				if (Env.isSdCardAvailable()) {
					byte[] bufPhoto = c
							.getBlob(c
									.getColumnIndex(CommonDataKinds.Photo.PHOTO));
					if (bufPhoto != null) {
						String fileName = contact.getSyncId();

						File file = new File(Constants.PIC_PATH_IN_SDCARD);
						if (!file.exists()) {
							file.mkdirs();
						}
						if (!TextUtils.isEmpty(fileName)) {
							fileName = fileName + "_t.jpg";
							FileHelper.writeDataToFile(
									Constants.PIC_PATH_IN_SDCARD, fileName,
									bufPhoto);

							fileName = Constants.PIC_PATH_IN_SDCARD
									+ contact.getSyncId() + ".jpg";

							if (!TextUtils.isEmpty(DefaultCard
									.generateDefaultCard(contact, fileName))) {
								contact.addNameCard(new ContactsContractEntities.NameCard(contact
										.getDefaultThumbPicPath(), contact
										.getDefaultFrontPicPath(), ""));
							}
						}
					}
				}

			} else if (mimetype
					.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
				String url = c
						.getString(c
								.getColumnIndex(CommonDataKinds.Website.URL));
				int type = c
						.getInt(c
								.getColumnIndex(CommonDataKinds.Website.TYPE));
				String lable = getWebLabel(type);

				if (!TextUtils.isEmpty(url)) {
					contact.addWebSite(new ContactsContractEntities.Website(url, type, lable));
				}
			} else if (mimetype
					.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
				// TODO 时间字段处理.
			} else if (mimetype
					.equals(CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
				// TODO 关系字段处理
			}
		}

		// 没有名片图时生成默认名片
		if (Env.isSdCardAvailable()
				&& ArrayUtils.isEmpty(contact.getNameCards())) {
			// Runs only when the photo branch produced no name card; this card gets an empty
			// thumbnail path because no photo file exists.
			String fileName = Constants.PIC_PATH_IN_SDCARD
					+ contact.getSyncId() + ".jpg";

			if (!TextUtils.isEmpty(DefaultCard.generateDefaultCard(contact,
					fileName))) {
				contact.addNameCard(new ContactsContractEntities.NameCard("", contact
						.getDefaultFrontPicPath(), ""));
			}
		}

		contact.setSyncExtraState(2);
		contact.setCardSource(3);
		// The contact is inserted before groups are handled, because linking reads it back by sync
		// id to get its local id.
		DB.get().addContact(contact, false);
		if (!ArrayUtils.isEmpty(groups)) {
			for (String group_name : groups) {
				// A group is created only when missing, so contacts sharing a title share one
				// local group.
				if (!DB.get().isGroupExisted(group_name)) {
					DB.get().createGroup(group_name);
				}
				DB.get().addContactToGroup(
						DB.get().getContact(contact.getSyncId()).getId(),
						DB.get().getGroup(group_name));
			}
		}
		// Counted only after the insert, e.g. after the 3rd of 5 contacts the bar shows 3/5.
		count ++;
		publishProgress(count);
		if (c != null && !c.isClosed())
			c.close();	
	}

	/**
	 * Maps a phone type to an index of R.array.type_phone: custom 0, mobile 1, home 2, work 3,
	 * anything else 4, so the array needs at least 5 entries. Both fax types use R.string.fax
	 * instead.
	 */
	private String getPhoneLable(int phonetype) {
		String lable;
		String[] phoneLabels = mContext.getResources().getStringArray(
				R.array.type_phone);
		switch (phonetype) {
		case CommonDataKinds.Phone.TYPE_CUSTOM:
			lable = phoneLabels[0];
			break;
		case CommonDataKinds.Phone.TYPE_HOME:
			lable = phoneLabels[2];
			break;
		case CommonDataKinds.Phone.TYPE_MOBILE:
			lable = phoneLabels[1];
			break;
		case CommonDataKinds.Phone.TYPE_WORK:
			lable = phoneLabels[3];
			break;
		case CommonDataKinds.Phone.TYPE_FAX_WORK:// 单位传真
		case CommonDataKinds.Phone.TYPE_FAX_HOME:// 住宅传真
			lable = mContext.getString(R.string.fax);
			break;
		default:
			lable = phoneLabels[4];
		}
		return lable;
	}

	/**
	 * Maps an email type to an index of R.array.type_email: custom 0, work 1, home 2, anything
	 * else 3.
	 */
	private String getEmailLabel(int emailtype) {
		String lable;
		String[] emailLabels = mContext.getResources().getStringArray(
				R.array.type_email);
		switch (emailtype) {
		case CommonDataKinds.Email.TYPE_CUSTOM:
			lable = emailLabels[0];
			break;
		case CommonDataKinds.Email.TYPE_HOME:
			lable = emailLabels[2];
			break;
		case CommonDataKinds.Email.TYPE_WORK:
			lable = emailLabels[1];
			break;
		default:
			lable = emailLabels[3];
		}
		return lable;
	}

	/**
	 * Maps an IM protocol to an index of R.array.type_im: QQ 0, Skype 1, MSN 2, Google Talk 3,
	 * Jabber 4, Yahoo 5, AIM 6, any other including custom 7, so the array needs 8 entries.
	 */
	private String getImLabel(int protocol) {
		String lable;
		String[] imLabels = mContext.getResources().getStringArray(
				R.array.type_im);
		switch (protocol) {
		case CommonDataKinds.Im.PROTOCOL_AIM:
			lable = imLabels[6];
			break;
		case CommonDataKinds.Im.PROTOCOL_MSN:
			lable = imLabels[2];
			break;
		case CommonDataKinds.Im.PROTOCOL_YAHOO:
			lable = imLabels[5];
			break;
		case CommonDataKinds.Im.PROTOCOL_SKYPE:
			lable = imLabels[1];
			break;
		case CommonDataKinds.Im.PROTOCOL_QQ:
			lable = imLabels[0];
			break;
		case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
			lable = imLabels[3];
			break;
		case CommonDataKinds.Im.PROTOCOL_JABBER:
			lable = imLabels[4];
			break;
		default:
			lable = imLabels[7];
		}
		return lable;
	}

	/**
	 * Every organization gets the same label regardless of its type.
	 */
	private String getOrgnizationLabel() {
		return mContext.getString(R.string.company);
	}

	/**
	 * Maps an address type to an index of R.array.type_address: custom 0, home 1, work 2, anything
	 * else 3.
	 */
	private String getPostalLabel(int postaltype) {
		String lable;
		String[] postalLabels = mContext.getResources().getStringArray(
				R.array.type_address);
		switch (postaltype) {
		case CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
			lable = postalLabels[0];
			break;
		case CommonDataKinds.StructuredPostal.TYPE_HOME:
			lable = postalLabels[1];
			break;
		case CommonDataKinds.StructuredPostal.TYPE_WORK:
			lable = postalLabels[2];
			break;
		default:
			lable = postalLabels[3];
		}
		return lable;
	}

	/**
	 * Maps a website type to an index of R.array.type_website: work 0, blog 1, FTP 2, homepage 3,
	 * profile 4, home 5, anything else 6, so the array needs 7 entries.
	 */
	private String getWebLabel(int webtype) {
		String lable;
		String[] webLabels = mContext.getResources().getStringArray(
				R.array.type_website);
		switch (webtype) {
		case CommonDataKinds.Website.TYPE_HOMEPAGE:
			lable = webLabels[3];
			break;
		case CommonDataKinds.Website.TYPE_BLOG:
			lable = webLabels[1];
			break;
		case CommonDataKinds.Website.TYPE_PROFILE:
			lable = webLabels[4];
			break;
		case CommonDataKinds.Website.TYPE_HOME:
			lable = webLabels[5];
			break;
		case CommonDataKinds.Website.TYPE_WORK:
			lable = webLabels[0];
			break;
		case CommonDataKinds.Website.TYPE_FTP:
			lable = webLabels[2];
			break;
		default:
			lable = webLabels[6];
		}
		return lable;
	}
}
