/*
 * Models the rows of a contact as serializable entities, each able to render itself as column
 * values and as batch operations for two stores: the system contacts data table at
 * ContactsContract.Data.CONTENT_URI (the Sys side) and the table at ContactDataUris.CONTACT_DATA
 * (the Kok side). Each entity subclass supplies only its two ContentValues builders, and the
 * shared base turns those into insert, update or delete operations. Inserts for a new contact link
 * each row to an earlier insert in the same batch by back reference. Updates for an existing
 * contact pick insert, update or delete per row from its id and delete flag, so id() and
 * markAsDelete() must be called before an update operation is built.
 */
package com.selnoren.scanner.db.accessor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.selnoren.scanner.db.ContactDataUris;

import java.io.Serializable;

/**
 * Holder for the entity types; it has no members of its own besides the nested types.
 */
public final class ContactsContractEntities {

	/**
	 * Contract every entity fulfils: two value builders and four operation builders, one insert
	 * and one update per store. The insert variants take the index of an earlier operation in the
	 * same batch, while the update variants take a real, already stored contact id.
	 */
	public interface BaseEntityOperation {

		/**
		 * Values for the system data table; each implementation that builds values sets the mime
		 * type string column itself.
		 */
		ContentValues toSysContentValues();

		/**
		 * Values for the Kok store, keyed by the numeric mimetype_id column rather than a mime
		 * type string.
		 */
		ContentValues toKokContentValues();

		ContentProviderOperation toInsertSysOperation(final int backRefContactId);

		ContentProviderOperation toUpdateSysOperation(final int refContactId);

		ContentProviderOperation toInsertKokOperation(final int backRefContactId);

		ContentProviderOperation toUpdateKokOperation(final int refContactId);

		/**
		 * Kok-side column that receives each entity's numeric MIMETYPE_ID, where the Sys side
		 * writes a mime type string instead.
		 */
		final String COL_MIMETYPE_ID = "mimetype_id";
	}

	/**
	 * The self-referencing type parameter lets id() return the concrete subclass, so new
	 * Phone("123", "work").id(5) is still typed as Phone. The private constructor means only
	 * classes nested in ContactsContractEntities can extend it.
	 */
	public static abstract class BaseEntity<T extends BaseEntity<?>> implements
			BaseEntityOperation, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Row id in the target table, where 0 means the row has not been stored yet. Being
		 * transient, this and mToDelete are dropped by Java serialization and read back as 0 and
		 * false, which the update builders then treat as a new row.
		 */
		protected transient int mId;
		/**
		 * Set only through markAsDelete in the code shown; once true, both update builders emit a
		 * delete instead of an insert or update.
		 */
		protected transient boolean mToDelete;

		private BaseEntity() {
		}

		public int getId() {
			return mId;
		}

		public boolean isMarkedAsDeleted() {
			return mToDelete;
		}

		/**
		 * The unchecked cast holds as long as each subclass passes itself as T, as every subclass
		 * here does.
		 */
		@SuppressWarnings("unchecked")
		public T id(int id) {
			mId = id;
			return (T) this;
		}

		/**
		 * Only a stored row can be deleted, so an entity whose id is still 0 is refused with an
		 * IllegalStateException; callers must call id() first.
		 */
		public void markAsDelete() {
			if (mId == 0) {
				throw new IllegalStateException("illegal entity state,"
						+ "you can't delete a row without an id,"
						+ "id can't be less than 1");
			}
			mToDelete = true;
		}

		/**
		 * Builds an insert into the system data table for a brand-new contact. The raw contact id
		 * is not known yet, so withValueBackReference fills it from the result of the operation at
		 * index backRefContactId in the same batch, for example index 0 when the raw contact
		 * insert is the batch's first operation.
		 */
		@Override
		public ContentProviderOperation toInsertSysOperation(
				final int backRefContactId) {
			return ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							backRefContactId).withValues(toSysContentValues())
					.build();
		}

		/**
		 * Same pattern for the Kok store: contact_id is taken from the earlier batch operation at
		 * index backRefContactId, and the remaining columns come from toKokContentValues.
		 */
		@Override
		public ContentProviderOperation toInsertKokOperation(
				final int backRefContactId) {
			return ContentProviderOperation
					.newInsert(ContactDataUris.CONTACT_DATA)
					.withValueBackReference("contact_id",
							backRefContactId).withValues(toKokContentValues())
					.build();
		}

		/**
		 * Chooses the operation for one row of an existing contact. The delete flag is checked
		 * first, so a marked row is removed by its _id even though its id is nonzero. A row with
		 * id 0 is new and is inserted with the known raw contact id written directly rather than
		 * as a back reference. Any other row is updated in place; for example id 12 gives an
		 * update with selection _id = ? and argument "12".
		 */
		@Override
		public ContentProviderOperation toUpdateSysOperation(
				final int refContactId) {
			final ContentProviderOperation op;
			if (mToDelete) {
				op = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection("_id = ?",
								new String[] { String.valueOf(mId) }).build();
			} else if (mId == 0) {
				final ContentValues values = toSysContentValues();
				// The raw contact id is added only on this insert path; the update path below
				// leaves the stored row's link untouched.
				values.put(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						refContactId);
				op = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValues(values).build();
			} else {
				// The update rewrites every column returned by toSysContentValues, including the
				// mime type, so a field that is null is written as a null column.
				op = ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection("_id = ?",
								new String[] { String.valueOf(mId) })
						.withValues(toSysContentValues()).build();
			}
			return op;
		}

		/**
		 * Mirror of toUpdateSysOperation for the Kok store, with the same order of checks: delete
		 * when marked, insert with contact_id when the id is 0, otherwise update by _id.
		 */
		@Override
		public ContentProviderOperation toUpdateKokOperation(
				final int refContactId) {
			final ContentProviderOperation op;
			if (mToDelete) {
				op = ContentProviderOperation
						.newDelete(ContactDataUris.CONTACT_DATA)
						.withSelection("_id = ?",
								new String[] { String.valueOf(mId) }).build();
			} else if (mId == 0) {
				final ContentValues values = toKokContentValues();
				// The contact id is written as a plain value because the contact already exists,
				// unlike the back reference used by toInsertKokOperation.
				values.put("contact_id", refContactId);
				op = ContentProviderOperation
						.newInsert(ContactDataUris.CONTACT_DATA)
						.withValues(values).build();
			} else {
				op = ContentProviderOperation
						.newUpdate(ContactDataUris.CONTACT_DATA)
						.withSelection("_id = ?",
								new String[] { String.valueOf(mId) })
						.withValues(toKokContentValues()).build();
			}
			return op;
		}
	}

	/**
	 * Card images for a contact held as three strings: thumbnail, front picture and back picture.
	 * The Sys row uses a custom mime type string and the Kok row uses MIMETYPE_ID 50, with the
	 * same three data columns in both.
	 */
	public static class NameCard extends BaseEntity<NameCard> {

		public static final int MIMETYPE_ID = 50;

		private static final long serialVersionUID = 1L;

		/**
		 * Column order is thumbnail in data1, back picture in data2 and front picture in data3, so
		 * the back picture comes before the front one.
		 */
		public static final String COL_THUMBNAIL = "data1";

		public static final String COL_BACKPIC = "data2";

		public static final String COL_FRONTPIC = "data3";

		private String mThumbnail;
		private String mFrontPicture;
		private String mBackPicture;

		/**
		 * Leaves both pictures null, so both value builders write them as null columns.
		 */
		public NameCard(String thumbnail) {
			mThumbnail = thumbnail;
		}

		public NameCard(String thumbnail,String frontPicture, String backPicture) {
			mThumbnail = thumbnail;
			mFrontPicture = frontPicture;
			mBackPicture = backPicture;
		}

		public String getThumbnail() {
			return mThumbnail;
		}

		/**
		 * Returns the same field as getThumbnail.
		 */
		public String getRealThumbnail() {
			return mThumbnail;
		}

		public String getFrontPicture() {
			return mFrontPicture;
		}

		public String getBackPicture() {
			return mBackPicture;
		}

		public void setThumbnail(String thumbnail) {
			mThumbnail = thumbnail;
		}

		public void setFrontPicture(String frontPicture) {
			mFrontPicture = frontPicture;
		}

		public void setBackPicture(String backPicture) {
			mBackPicture = backPicture;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			// A custom mime type string is used here rather than one of the CommonDataKinds types.
			values.put(ContactsContract.Data.MIMETYPE,
					"vnd.android.cursor.item/custom");
			values.put(NameCard.COL_THUMBNAIL, mThumbnail);
			values.put(NameCard.COL_FRONTPIC, mFrontPicture);
			values.put(NameCard.COL_BACKPIC, mBackPicture);
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(NameCard.COL_THUMBNAIL, mThumbnail);
			values.put(NameCard.COL_FRONTPIC, mFrontPicture);
			values.put(NameCard.COL_BACKPIC, mBackPicture);
			return values;
		}
	}
	
	/**
	 * A free-text note stored in data1, under the platform Note mime type on the Sys side and
	 * MIMETYPE_ID 11 on the Kok side.
	 */
	public static class Note extends BaseEntity<Note> {

		public static final int MIMETYPE_ID = 11;

		private static final long serialVersionUID = 1L;

		public static final String COL_NOTE = "data1";

		private String mNote;

		public Note(String notes) {
			mNote = notes;
		}

		public String getNote() {
			return mNote;
		}

		public void setNote(String note) {
			mNote = note;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			values.put(Note.COL_NOTE, mNote);
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(Note.COL_NOTE, mNote);
			return values;
		}
	}
	
	/**
	 * Free text stored in data1 on the Kok side under MIMETYPE_ID 51; it shares that column with
	 * Note and is told apart only by the mime type id.
	 */
	public static class Notepad extends BaseEntity<Notepad> {

		public static final int MIMETYPE_ID = 51;

		private static final long serialVersionUID = 1L;

		public static final String COL_NOTE = "data1";

		private String mNotepad;

		public Notepad(String notepad) {
			mNotepad = notepad;
		}

		public String getNotepad() {
			return mNotepad;
		}

		public void setNotepad(String notepad) {
			mNotepad = notepad;
		}

		@Override
		public ContentValues toSysContentValues() {
			return null;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(Notepad.COL_NOTE, mNotepad);
			return values;
		}
	}
	
	/**
	 * Company and job details. Both builders write the same nine data columns; the Sys side adds
	 * the platform Organization mime type and the Kok side MIMETYPE_ID 4.
	 */
	public static class Organization extends BaseEntity<Organization> {

		public static final int MIMETYPE_ID = 4;

		private static final long serialVersionUID = 1L;

		public static final String COL_COMPANY = "data1";
		public static final String COL_DEPARTMENT = "data5";
		public static final String COL_JOB_DESCRIPTION = "data6";
		public static final String COL_OFFICE_LOCATION = "data9";
		public static final String COL_TITLE = "data4";
		public static final String COL_TYPE = "data2";
		public static final String COL_LABEL = "data3";
		public static final String COL_PHONETIC_NAME = "data8";
		public static final String COL_SYMBOL = "data7";

		private String mCompany;
		private String mDepartment;
		private String mOfficeLocation;
		private String mTitle;
		private int mType;
		private String mLabel;
		private String mPhoneticName;
		private String mSymbol;
		private String mJobDescription;

		public Organization(String company, String title, int type,
				String label, String jobDescription) {
			this.mCompany = company;
			this.mTitle = title;
			this.mType = type;
			this.mLabel = label;
			this.mJobDescription = jobDescription;
		}

		/**
		 * Leaves the job description null, so it is written as a null column.
		 */
		public Organization(String company, String title, int type, String label) {
			this.mCompany = company;
			this.mTitle = title;
			this.mType = type;
			this.mLabel = label;
		}

		/**
		 * The type is fixed to 0 for callers that only have a label.
		 */
		public Organization(String company, String title, String label,
				String jobDescription) {
			this.mCompany = company;
			this.mTitle = title;
			this.mType = 0;
			this.mLabel = label;
			this.mJobDescription = jobDescription;
		}

		public String getCompany() {
			return mCompany;
		}

		public void setCompany(String company) {
			mCompany = company;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setLabel(String label) {
			mLabel = label;
		}

		public String getJobDescription() {
			return mJobDescription;
		}

		public void setJobDescription(String jobDescription) {
			mJobDescription = jobDescription;
		}

		public int getType() {
			return mType;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			values.put(Organization.COL_COMPANY, mCompany);
			values.put(Organization.COL_DEPARTMENT, mDepartment);
			values.put(Organization.COL_JOB_DESCRIPTION, mJobDescription);
			values.put(Organization.COL_OFFICE_LOCATION, mOfficeLocation);
			values.put(Organization.COL_TITLE, mTitle);
			values.put(Organization.COL_TYPE, mType);
			values.put(Organization.COL_LABEL, mLabel);
			values.put(Organization.COL_PHONETIC_NAME, mPhoneticName);
			values.put(Organization.COL_SYMBOL, mSymbol);
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(Organization.COL_COMPANY, mCompany);
			values.put(Organization.COL_DEPARTMENT, mDepartment);
			values.put(Organization.COL_JOB_DESCRIPTION, mJobDescription);
			values.put(Organization.COL_OFFICE_LOCATION, mOfficeLocation);
			values.put(Organization.COL_TITLE, mTitle);
			values.put(Organization.COL_TYPE, mType);
			values.put(Organization.COL_LABEL, mLabel);
			values.put(Organization.COL_PHONETIC_NAME, mPhoneticName);
			values.put(Organization.COL_SYMBOL, mSymbol);
			return values;
		}
	}

	/**
	 * Nickname with a numeric type and label. The Kok side stores name, type and label, while the
	 * Sys side stores only the name.
	 */
	public static class Nickname extends BaseEntity<Nickname> {

		public static final int MIMETYPE_ID = 3;

		private static final long serialVersionUID = 1L;

		public static final String COL_NAME = "data1";
		public static final String COL_TYPE = "data2";
		public static final String COL_LABEL = "data3";

		private String mName;
		private int mType;
		private String mLabel;

		public Nickname(String name, int type, String lable) {
			this.mName = name;
			this.mType = type;
			this.mLabel = lable;
		}

		public Nickname(String name, String lable) {
			this.mName = name;
			this.mLabel = lable;
			this.mType = 0;
		}

		/**
		 * The one-argument form uses the platform default nickname type and an empty label rather
		 * than null.
		 */
		public Nickname(String name) {
			this.mName = name;
			this.mType = ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT;
			this.mLabel = "";
		}

		public String getName() {
			return mName;
		}

		public String getLabel() {
			return mLabel;
		}

		public int getType() {
			return mType;
		}

		public void setLabel(String label) {
			mLabel = label;
		}

		public void setName(String name) {
			mName = name;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
			// A single space is appended on the Sys side only; the Kok side keeps the name as
			// given, so "Bo" becomes "Bo " in the system table and stays "Bo" in the Kok table.
			values.put(COL_NAME, mName + " ");
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(Nickname.COL_NAME, mName);
			values.put(Nickname.COL_TYPE, mType);
			values.put(Nickname.COL_LABEL, mLabel);
			return values;
		}
	}

	/**
	 * URL with type and label, written to the same data1 to data3 columns in both stores; only the
	 * mime type column differs.
	 */
	public static class Website extends BaseEntity<Website> {

		public static final int MIMETYPE_ID = 15;

		private static final long serialVersionUID = 1L;

		public static final String COL_URL = "data1";
		public static final String COL_TYPE = "data2";
		public static final String COL_LABEL = "data3";

		private String mUrl;
		private int mType;
		private String mLabel;

		public Website(String url, int type, String lable) {
			this.mUrl = url;
			this.mType = type;
			this.mLabel = lable;
		}

		/**
		 * Type defaults to 0 when only a label is supplied.
		 */
		public Website(String url, String lable) {
			this.mUrl = url;
			this.mLabel = lable;
			this.mType = 0;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			this.mUrl = url;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setLabel(String lable) {
			this.mLabel = lable;
		}

		public int getType() {
			return mType;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			values.put(Website.COL_URL, mUrl);
			values.put(Website.COL_TYPE, mType);
			values.put(Website.COL_LABEL, mLabel);
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(Website.COL_URL, mUrl);
			values.put(Website.COL_TYPE, mType);
			values.put(Website.COL_LABEL, mLabel);
			return values;
		}
	}

	/**
	 * Phone number with type and label. The province is transient, so Java serialization drops it,
	 * and only the Kok side writes it, to data4.
	 */
	public static class Phone extends BaseEntity<Phone> {

		public static final int MIMETYPE_ID = 5;

		private static final long serialVersionUID = 1L;

		public static final String COL_NUMBER = "data1";
		public static final String COL_TYPE = "data2";
		public static final String COL_LABEL = "data3";
		public static final String COL_PROVINCE = "data4";

		private String mNumber;
		private transient String mProvince;
		private int mType;
		private String mLabel;

		public Phone(String number, int type, String lable) {
			this.mNumber = number;
			this.mType = type;
			this.mLabel = lable;
		}

		/**
		 * Type defaults to 0 when only a label is supplied.
		 */
		public Phone(String number, String lable) {
			this.mNumber = number;
			this.mLabel = lable;
			this.mType = 0;
		}

		public String getNumber() {
			return mNumber;
		}

		public void setNumber(final String number) {
			this.mNumber = number;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setLabel(String mlabel) {
			this.mLabel = mlabel;
		}

		public int getType() {
			return mType;
		}

		public String getProvince() {
			return mProvince;
		}

		public void setProvince(String province) {
			this.mProvince = province;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.COL_NUMBER, mNumber);
			values.put(Phone.COL_TYPE, mType);
			values.put(Phone.COL_LABEL, mLabel);
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(Phone.COL_NUMBER, mNumber);
			values.put(Phone.COL_TYPE, mType);
			values.put(Phone.COL_LABEL, mLabel);
			// Province goes only to the Kok row; the Sys row gets no data4 value from this entity.
			values.put(Phone.COL_PROVINCE, mProvince);
			return values;
		}
	}

	/**
	 * Email address with type and label in data1 to data3 for both stores, under the platform
	 * Email mime type on the Sys side and MIMETYPE_ID 1 on the Kok side.
	 */
	public static class Email extends BaseEntity<Email> {

		public static final int MIMETYPE_ID = 1;

		private static final long serialVersionUID = 1L;

		public static final String COL_ADDRESS = "data1";
		public static final String COL_TYPE = "data2";
		public static final String COL_LABEL = "data3";

		private String mAddress;
		private int mType;
		private String mLabel;

		public Email(String address, int type, String lable) {
			this.mAddress = address;
			this.mType = type;
			this.mLabel = lable;
		}

		/**
		 * Type defaults to 0 when only a label is supplied.
		 */
		public Email(String address, String label) {
			this.mAddress = address;
			this.mLabel = label;
			this.mType = 0;
		}

		public String getAddress() {
			return mAddress;
		}

		public void setAddress(String address) {
			this.mAddress = address;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setLabel(String lable) {
			this.mLabel = lable;
		}

		public int getType() {
			return mType;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			values.put(Email.COL_ADDRESS, mAddress);
			values.put(Email.COL_TYPE, mType);
			values.put(Email.COL_LABEL, mLabel);
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(Email.COL_ADDRESS, mAddress);
			values.put(Email.COL_TYPE, mType);
			values.put(Email.COL_LABEL, mLabel);
			return values;
		}
	}

	/**
	 * Only the display name is held; both builders write it to data1 and leave the other name
	 * columns out of the values.
	 */
	public static class StructuredName extends BaseEntity<StructuredName> {

		public static final int MIMETYPE_ID = 7;

		private static final long serialVersionUID = 1L;

		public static final String COL_DISPLAY_NAME = "data1";
		public static final String COL_FAMILY_NAME = "data3";
		public static final String COL_GIVEN_NAME = "data2";
		public static final String COL_MIDDLE_NAME = "data5";
		public static final String COL_PREFIX = "data4";
		public static final String COL_SUFFIX = "data6";
		public static final String COL_PHONETIC_FAMILY_NAME = "data9";
		public static final String COL_PHONETIC_GIVEN_NAME = "data7";
		public static final String COL_PHONETIC_MIDDLE_NAME = "data8";

		private String mDisplayName;

		public StructuredName(String displayName) {
			this.mDisplayName = displayName;
		}

		public String getDisplayName() {
			return mDisplayName;
		}

		public void setDisplayName(String displayName) {
			mDisplayName = displayName;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			// As with Nickname, a trailing space is appended on the Sys side only, so "Ann" is
			// stored as "Ann " there and as "Ann" on the Kok side.
			values.put(StructuredName.COL_DISPLAY_NAME, mDisplayName + " ");
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(StructuredName.COL_DISPLAY_NAME, mDisplayName);
			return values;
		}
	}

	/**
	 * Postal address split into parts plus a full formatted address. Both builders write the same
	 * seven columns: street, city, region, postcode, type, label and the formatted address in
	 * data1.
	 */
	public static class StructuredPostal extends BaseEntity<StructuredPostal> {

		public static final int MIMETYPE_ID = 8;

		private static final long serialVersionUID = 1L;

		public static final String COL_FORMATTED_ADDRESS = "data1"; // full
		// address
		public static final String COL_STREET = "data4";
		public static final String COL_CITY = "data7";
		public static final String COL_REGION = "data8";
		public static final String COL_POSTCODE = "data9";
		public static final String COL_TYPE = "data2";
		public static final String COL_LABEL = "data3";
		public static final String COL_NEIGHBORHOOD = "data6";
		/**
		 * post office box
		 */
		public static final String COL_POBOX = "data5";
		public static final String COL_COUNTRY = "data10";

		private String mFomattedAddress;
		private String mStreet;
		private String mCity;
		private String mRegion;
		private String mPostcode;
		private int mType;
		private String mLabel;
		private String mNeighborhood;
		private String mPobox;
		private String mCountry;

		/**
		 * Sets seven of the ten fields; neighborhood, PO box and country stay null, and neither
		 * builder writes them.
		 */
		public StructuredPostal(String fomattedAddress, String street,
				String city, String region, String postcode, int type,
				String label) {
			this.mFomattedAddress = fomattedAddress;
			this.mStreet = street;
			this.mCity = city;
			this.mRegion = region;
			this.mPostcode = postcode;
			this.mType = type;
			this.mLabel = label;
		}

		public String getFomattedAddress() {
			return mFomattedAddress;
		}

		public void setFomattedAddress(String fomattedAddress) {
			this.mFomattedAddress = fomattedAddress;
		}

		public String getStreet() {
			return mStreet;
		}

		public void setStreet(String street) {
			this.mStreet = street;
		}

		public String getCity() {
			return mCity;
		}

		public void setCity(String city) {
			this.mCity = city;
		}

		public String getRegion() {
			return mRegion;
		}

		public void setRegion(String region) {
			this.mRegion = region;
		}

		public String getPostcode() {
			return mPostcode;
		}

		public void setPostcode(String postcode) {
			this.mPostcode = postcode;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setLabel(String label) {
			this.mLabel = label;
		}

		public int getType() {
			return mType;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			values.put(StructuredPostal.COL_STREET, mStreet);
			values.put(StructuredPostal.COL_CITY, mCity);
			values.put(StructuredPostal.COL_REGION, mRegion);
			values.put(StructuredPostal.COL_POSTCODE, mPostcode);
			values.put(StructuredPostal.COL_TYPE, mType);
			values.put(StructuredPostal.COL_LABEL, mLabel);
			values.put(StructuredPostal.COL_FORMATTED_ADDRESS,
					mFomattedAddress);
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(StructuredPostal.COL_STREET, mStreet);
			values.put(StructuredPostal.COL_CITY, mCity);
			values.put(StructuredPostal.COL_REGION, mRegion);
			values.put(StructuredPostal.COL_POSTCODE, mPostcode);
			values.put(StructuredPostal.COL_TYPE, mType);
			values.put(StructuredPostal.COL_LABEL, mLabel);
			values.put(StructuredPostal.COL_FORMATTED_ADDRESS,
					mFomattedAddress);
			return values;
		}
	}

	/**
	 * Instant messaging entry, laid out differently in the two stores. The Sys row puts the custom
	 * protocol string in data1, fixes the type to TYPE_OTHER and writes mType into the protocol
	 * column. The Kok row writes mType to both the type and protocol columns and keeps the custom
	 * protocol in its own data6 column.
	 */
	public static class Im extends BaseEntity<Im> {

		public static final int MIMETYPE_ID = 2;

		private static final long serialVersionUID = 1L;

		public static final String COL_DATA = "data1";
		public static final String COL_TYPE = "data2";
		public static final String COL_LABEL = "data3";
		public static final String COL_PROTOCOL = "data5";
		public static final String COL_CUSTOM_PROTOCOL = "data6";

		private String mProtocal;
		private String mData;
		private int mType;
		private String mLabel;
		private String mCustomProtocal;

		public Im(int type, String lable, String customProtocal) {
			this.mType = type;
			this.mLabel = lable;
			this.mCustomProtocal = customProtocal;
		}

		/**
		 * Type defaults to 0 when only a label is supplied.
		 */
		public Im(String lable, String customProtocal) {
			this.mLabel = lable;
			this.mType = 0;
			this.mCustomProtocal = customProtocal;
		}

		public String getCustomProtocal() {
			return mCustomProtocal;
		}

		public void setmCustomProtocal(String mCustomProtocal) {
			this.mCustomProtocal = mCustomProtocal;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setLabel(String mlabel) {
			this.mLabel = mlabel;
		}

		public int getType() {
			return mType;
		}

		@Override
		public ContentValues toSysContentValues() {
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			values.put(Im.COL_DATA, mCustomProtocal);
			values.put(Im.COL_TYPE,
					ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
			values.put(Im.COL_LABEL, mLabel);
			values.put(Im.COL_PROTOCOL, mType);
			return values;
		}

		@Override
		public ContentValues toKokContentValues() {
			final ContentValues values = new ContentValues();
			values.put(COL_MIMETYPE_ID, MIMETYPE_ID);
			values.put(Im.COL_DATA, mData);
			values.put(Im.COL_TYPE, mType);
			values.put(Im.COL_LABEL, mLabel);
			values.put(Im.COL_PROTOCOL, mType);
			values.put(Im.COL_CUSTOM_PROTOCOL, mCustomProtocal);
			return values;
		}
	}
}
