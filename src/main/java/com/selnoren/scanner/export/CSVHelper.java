/*
 * Writes contacts as rows of a new GBK-encoded CSV file named by the time the helper was created.
 * The constructor loads the column labels from resources and opens the writer. Each exportAsCSV
 * call copies the contact's detail lists into fields, writes the header row on the first call,
 * then builds one row in exportCsv. getItemString spreads multi-valued details over fixed label
 * columns, and CSVItem quotes each cell. A null mPath marks the helper as unusable after an open
 * or header failure, and later calls then write nothing.
 */
package com.selnoren.scanner.export;

import android.content.res.Resources;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CSVHelper
{
	private static final String TAG = "CSVHelper";
	/**
	 * Joins several values in one cell; the newline stays inside the quoted cell, so it does not
	 * start a new row.
	 */
	private static final String DETAIL_DIVIDER = ";\n";
	private Resources resources = App.get().getResources();

	private FileOutputStream fos;
	private OutputStreamWriter osw;
	private BufferedWriter bw;

	public String getPath()
	{
		return mPath;
	}

	private String mPath;

	private String[] mPhoneLabels;
	private String[] mEmailLabels;
	private String[] mAddressLabels;
	private String[] mOrgLabels;
	private String[] mImLabels;
	private String[] mWebsiteLabels;

	private ArrayList<ContactsContractEntities.Phone> mPhones;
	private ArrayList<ContactsContractEntities.Email> mEmails;
	private ArrayList<ContactsContractEntities.StructuredPostal> mPostals;
	private ArrayList<ContactsContractEntities.Im> mIms;
	private ArrayList<ContactsContractEntities.Website> mWebsites;
	private ArrayList<ContactsContractEntities.Organization> mOrgs;
	private ArrayList<ContactsContractEntities.Note> mNotes;
	private ContactsContractEntities.Notepad mNotepad;

	/**
	 * Cleared after the first contact, so the header row is written once per file.
	 */
	private boolean mIsFirstData = true;

	public CSVHelper()
	{
		initLabels();

		// The name is the creation time to the second; a second helper created within the same
		// second opens the same path, and FileOutputStream without append replaces its contents.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String file_name = df.format(new Date());

		File outFile = new File(Constants.CSV_PATH_IN_SDCARD + file_name + ".csv");
		try
		{
			// If the directories cannot be created, the FileOutputStream below throws
			// FileNotFoundException, which the catch handles.
			outFile.getParentFile().mkdirs();
			fos = new FileOutputStream(outFile);
			osw = new OutputStreamWriter(fos, "GBK");
			bw = new BufferedWriter(osw);
			mPath = outFile.getAbsolutePath();
		}
		catch (IOException e)
		{
			L.e(TAG, " " + e.getLocalizedMessage());
			// A null path makes exportAsCSV return at once for every later contact, and getPath
			// reports null.
			mPath = null;
		}
	}

	public void exportAsCSV(Contact contact)
	{
		if (mPath == null || contact == null)
			return;

		// Replaced for every contact because exportCsv reads these fields rather than the contact,
		// so they must be set before it runs.
		mPhones = contact.getPhones();
		mOrgs = contact.getOrganizations();
		mPostals = contact.getStructuredPostals();
		mEmails = contact.getEmails();
		mIms = contact.getIms();
		mNotes = contact.getNote();
		mWebsites = contact.getWebsites();
		mNotepad = contact.getNotepad();

		if (mIsFirstData)
		{
			generateFirstLine();
			mIsFirstData = false;
			// generateFirstLine nulls mPath on a write error, so no row follows a missing header.
			if (mPath == null)
				return;
		}

		exportCsv(contact);

	}

	private void generateFirstLine()
	{
		CSVItem item = new CSVItem();
		// The column order here must match the cell order in exportCsv: name, organisation labels,
		// position, phone labels, email labels, address labels, postcode, IM labels, two website
		// labels, remark and notepad.
		item.add(resources.getString(R.string.name)).add(mOrgLabels)
				.add(resources.getString(R.string.position)).add(mPhoneLabels).add(mEmailLabels)
				.add(mAddressLabels).add(resources.getString(R.string.postcode))
				.add(mImLabels).add(mWebsiteLabels).add(resources.getString(R.string.remark))
				.add(resources.getString(R.string.detail_indicator_note));

		try
		{
			bw.write(item.toString());
			bw.newLine();

			bw.flush();
		}
		catch (IOException e)
		{
			// Without a header the rows cannot be read correctly, so no further rows are written.
			L.e(TAG, " " + e.getLocalizedMessage());
			mPath = null;
		}

	}

	/**
	 * Gives one cell per sample label: each value joins the cell whose sample label equals its own
	 * label, and any unmatched value joins the last cell. Example: labels Mobile, Mobile, X with
	 * values 1, 2, 3 against samples Mobile, Work, Other give 1 and 2 joined by DETAIL_DIVIDER,
	 * then null, then 3, and the null later becomes an empty cell. Nulls in the caller's arrays
	 * are replaced with empty strings in place, and itemContents needs at least as many entries as
	 * itemLabels.
	 */
	private String[] getItemString(String[] itemLabels, String[] sampleLabels, String[] itemContents)
	{
		String[] item_by_labels = new String[sampleLabels.length];
		boolean has_label = false;

		for (int i = 0; i < itemLabels.length; i++)
		{
			if (itemContents[i] == null)
			{
				itemContents[i] = "";
			}
			if (itemLabels[i] == null)
			{
				itemLabels[i] = "";
			}

			has_label = false;
			String label_i = itemLabels[i];
			for (int j = 0; j < sampleLabels.length; j++)
			{
				if (sampleLabels[j].equals(label_i))
				{
					// The divider is added only when the cell already holds text, so an empty
					// value leaves no divider behind.
					if (!TextUtils.isEmpty(item_by_labels[j]))
					{
						item_by_labels[j] += DETAIL_DIVIDER;
					}
					if (item_by_labels[j] == null)
					{
						item_by_labels[j] = "";
					}
					item_by_labels[j] += itemContents[i];
					has_label = true;
					break;
				}
			}
			// 未匹配的标签归入最后一列
			if (!has_label)
			{
				if (!TextUtils.isEmpty(item_by_labels[sampleLabels.length - 1]))
				{
					item_by_labels[sampleLabels.length - 1] += DETAIL_DIVIDER;
				}
				else
				{
					item_by_labels[sampleLabels.length - 1] = "";
				}
				item_by_labels[sampleLabels.length - 1] += itemContents[i];
			}
		}
		return item_by_labels;
	}

	private void initLabels()
	{
		mPhoneLabels = resources.getStringArray(R.array.type_phone);
		mEmailLabels = resources.getStringArray(R.array.type_email);
		mAddressLabels = resources.getStringArray(R.array.type_address);
		mOrgLabels = resources.getStringArray(R.array.type_organization);
		mImLabels = resources.getStringArray(R.array.type_im);
		// There are only two website columns, so a website whose label matches neither lands in
		// the second, other, column.
		mWebsiteLabels = new String[2];
		mWebsiteLabels[0] = resources.getString(R.string.web);
		mWebsiteLabels[1] = resources.getString(R.string.other);
	}

	private void exportCsv(Contact c)
	{
		CSVItem item = new CSVItem();
		// A missing or empty display name still fills the cell with the no-name text, keeping the
		// column count.
		if (c.getName() != null && !TextUtils.isEmpty(c.getName().getDisplayName()))
			item.add(c.getName().getDisplayName());
		else
			item.add(resources.getString(R.string.no_name));

		String[] org_labels;
		String[] org_contents;
		String[] org_titles;

		if (!ArrayUtils.isEmpty(mOrgs))
		{

			org_labels = new String[mOrgs.size()];
			org_contents = new String[mOrgs.size()];
			org_titles = new String[mOrgs.size()];

			for (int i = 0; i < mOrgs.size(); i++)
			{
				org_labels[i] = mOrgs.get(i).getLabel();
				org_contents[i] = mOrgs.get(i).getCompany();
				org_titles[i] = mOrgs.get(i).getTitle();
			}

			String[] companyStrings = getItemString(org_labels, mOrgLabels, org_contents);
			item.add(companyStrings);

			// All titles share the single position column; empty ones are skipped and the rest are
			// joined by DETAIL_DIVIDER.
			String titleString = "";
			for (String string : org_titles)
			{
				if (!TextUtils.isEmpty(string))
				{
					if (!TextUtils.isEmpty(titleString))
					{
						titleString += DETAIL_DIVIDER;
					}
					titleString += string;
				}
			}
			item.add(titleString);

		}
		else
		{
			// Placeholders keep the row aligned with the header: one per organisation label plus
			// one for position.
			for (int i = 0; i < mOrgLabels.length + 1; i++)
			{
				item.add("");
			}
		}

		String[] phone_labels;
		String[] phone_numbers;
		if (!ArrayUtils.isEmpty(mPhones))
		{

			phone_labels = new String[mPhones.size()];
			phone_numbers = new String[mPhones.size()];
			for (int i = 0; i < mPhones.size(); i++)
			{
				phone_labels[i] = mPhones.get(i).getLabel();
				phone_numbers[i] = mPhones.get(i).getNumber();

				String province = mPhones.get(i).getProvince();
				if (!TextUtils.isEmpty(province))
				{
					// For example, number 12345 with province P becomes 12345( P ).
					phone_numbers[i] = phone_numbers[i] + "( " + province + " )";
				}
			}

			String[] phoneStrings = getItemString(phone_labels, mPhoneLabels, phone_numbers);
			item.add(phoneStrings);

		}
		else
		{
			for (int i = 0; i < mPhoneLabels.length; i++)
			{
				item.add("");
			}
		}

		String[] email_labels;
		String[] email_adds;
		if (!ArrayUtils.isEmpty(mEmails))
		{

			email_labels = new String[mEmails.size()];
			email_adds = new String[mEmails.size()];
			for (int i = 0; i < mEmails.size(); i++)
			{
				email_labels[i] = mEmails.get(i).getLabel();
				email_adds[i] = mEmails.get(i).getAddress();
			}

			String[] emailStrings = getItemString(email_labels, mEmailLabels, email_adds);
			item.add(emailStrings);

		}
		else
		{
			for (int i = 0; i < mEmailLabels.length; i++)
			{
				item.add("");
			}
		}

		String[] add_labels;
		String[] add_contents;
		String[] postcodes;

		if (!ArrayUtils.isEmpty(mPostals))
		{

			add_labels = new String[mPostals.size()];
			add_contents = new String[mPostals.size()];
			postcodes = new String[mPostals.size()];

			for (int i = 0; i < mPostals.size(); i++)
			{
				add_labels[i] = mPostals.get(i).getLabel();
				add_contents[i] = mPostals.get(i).getFomattedAddress();
				postcodes[i] = mPostals.get(i).getPostcode();
			}

			String[] addStrings = getItemString(add_labels, mAddressLabels, add_contents);
			item.add(addStrings);

			String postcodeString = "";
			for (String string : postcodes)
			{
				if (!TextUtils.isEmpty(string))
				{
					if (!TextUtils.isEmpty(postcodeString))
					{
						postcodeString += DETAIL_DIVIDER;
					}
					postcodeString += string;
				}
			}
			item.add(postcodeString);

		}
		else
		{
			// One empty cell per address label plus one for postcode.
			for (int i = 0; i < mAddressLabels.length + 1; i++)
			{
				item.add("");
			}
		}

		String[] im_labels;
		String[] im_numbers;
		if (!ArrayUtils.isEmpty(mIms))
		{

			im_labels = new String[mIms.size()];
			im_numbers = new String[mIms.size()];
			for (int i = 0; i < mIms.size(); i++)
			{
				im_labels[i] = mIms.get(i).getLabel();
				im_numbers[i] = mIms.get(i).getCustomProtocal();
			}

			String[] imStrings = getItemString(im_labels, mImLabels, im_numbers);
			item.add(imStrings);

		}
		else
		{
			for (int i = 0; i < mImLabels.length; i++)
			{
				item.add("");
			}
		}

		String[] website_labels;
		String[] website_adds;
		if (!ArrayUtils.isEmpty(mWebsites))
		{

			website_labels = new String[mWebsites.size()];
			website_adds = new String[mWebsites.size()];
			for (int i = 0; i < mWebsites.size(); i++)
			{
				website_labels[i] = mWebsites.get(i).getLabel();
				website_adds[i] = mWebsites.get(i).getUrl();
			}

			String[] websiteStrings = getItemString(website_labels, mWebsiteLabels, website_adds);
			item.add(websiteStrings);

		}
		else
		{
			for (int i = 0; i < mWebsiteLabels.length; i++)
			{
				item.add("");
			}
		}

		// Every note goes into the single remark cell, empty ones included.
		if (!ArrayUtils.isEmpty(mNotes))
		{
			String noteString = "";
			for (ContactsContractEntities.Note note : mNotes)
			{
				if (!TextUtils.isEmpty(noteString))
				{
					noteString += DETAIL_DIVIDER;
				}
				noteString += note.getNote();
			}
			item.add(noteString);
		}
		else
		{
			item.add("");
		}

		if (mNotepad != null)
		{
			item.add(mNotepad.getNotepad());
		}
		else
		{
			item.add("");
		}

		try
		{
			bw.write(item.toString());
			bw.newLine();
			bw.flush();
		}
		catch (IOException e)
		{
			// A failed row write is only printed; mPath stays set, so later contacts are still
			// tried.
			e.printStackTrace();
		}

	}

	private class CSVItem
	{
		private StringBuffer msb = new StringBuffer();

		public CSVItem add(String s)
		{
			// Each cell starts with a tab, has its double quotes doubled and is wrapped in quotes,
			// so commas and divider newlines stay inside it; every cell, the last included, is
			// followed by a comma.
			String ss = "\t" + (s == null ? "" : s);
			ss = ss.replace("\"", "\"\"");
			msb = msb.append("\"").append(ss).append("\"").append(",");

			return this;
		}

		/**
		 * Null entries from getItemString become empty cells through add(String).
		 */
		public CSVItem add(String[] s)
		{
			for (String string : s)
			{
				add(string);
			}
			return this;
		}

		@Override
		public String toString()
		{
			return msb.toString();
		}
	}
}
