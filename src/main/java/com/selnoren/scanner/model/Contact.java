/*
 * A contact record that holds a name, nickname and notepad, lists of emails, phones,
 * organizations, postal addresses, websites, notes, name cards and IMs, plus pinyin search keys,
 * card source, creation time and sync metadata. Child entries are not removed from their lists.
 * The remove methods and update() set their delete mark instead, and the getPrimary and
 * getFirstCard readers skip marked entries, so the lists keep rows that still need deleting.
 * getSyncId() creates a random id the first time it is read, and the default picture paths are
 * built from that id. toSearchString() and toShareString() turn the record into a search key and a
 * shareable text block.
 */
package com.selnoren.scanner.model;

import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Email;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Im;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.NameCard;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Nickname;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Note;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Notepad;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Organization;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredPostal;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Website;
import com.selnoren.scanner.db.attribution.AttributionQuery;
import com.selnoren.scanner.util.ArrayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class Contact implements Serializable, Syncable {

	private static final long serialVersionUID = 1L;
	/**
	 * Maps the integer codes 0 to 3 to the contact field that a search runs against.
	 */
	public static enum SearchFieldColumns {

		NAME(0), PHONE(1), ORGNAZITION(2), EMAIL(3);

		private SearchFieldColumns(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}

		/**
		 * Overloads the built-in valueOf(String). Any code outside 0 to 3 falls back to NAME, so
		 * valueOf(7) returns NAME instead of throwing.
		 */
		public static SearchFieldColumns valueOf(int value) {

			switch (value) {
			case 0:
				return NAME;
			case 1:
				return PHONE;
			case 2:
				return ORGNAZITION;
			case 3:
				return EMAIL;

			default:
				return NAME;
			}

		}
	}
	/** _id */
	private long mId;

	/** name , null if not exist */
	private StructuredName mName;

	/** nick name, null if not exist */
	private Nickname mNickname;

	/** email list, null if not exist */
	private ArrayList<Email> mEmails;

	/** phone list, null if not exist */
	private ArrayList<Phone> mPhones;

	/** company/title, null if not exist */
	private ArrayList<Organization> mOrganizations;

	/**
	 * Postal addresses, null until set or until the first addStructuredPostal call.
	 */
	private ArrayList<StructuredPostal> mStructuredPostals;

	/**
	 * Web sites, null until set or until the first addWebSite call.
	 */
	private ArrayList<Website> mWebsites;

	/** note contents, null if not exist */
	private ArrayList<Note> mNotes;

	/** note, null if not exsit */
	private Notepad mNotepad;

	/** name cards, null if not exist */
	private ArrayList<NameCard> mNameCards;

	/** instant messenger, null if not exsit */
	private ArrayList<Im> mIms;
	/** name pin yin */
	private String mNamePinYin;

	/** company pin yin */
	private String mCompanyPinYin;
	/** the source from where we get this card */
	private int cardSource;

	/**
	 * A value of 0 means no creation time has been stored; getCreateTime() fills in the clock for
	 * that case.
	 */
	private long createTime;

	/**
	 * Marked transient, so it is not serialized and reads as 0 after deserialization.
	 */
	private transient int syncExtraState;

	public int getCardSource() {
		return cardSource;
	}

	public void setCardSource(int cardSource) {
		this.cardSource = cardSource;
	}

	/**
	 * When no time is stored, this returns the current clock on each call without saving it, so
	 * two calls can give different values.
	 */
	public long getCreateTime() {
		return createTime == 0L ? System.currentTimeMillis() : createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * Merges another contact into this one and leaves mId and the sync fields unchanged. For
	 * single values such as name, nickname and notepad, an existing object is updated in place, or
	 * marked deleted if the incoming contact lacks it. If there is no existing object, the
	 * incoming one is adopted. For lists, stored entries are marked deleted and the incoming
	 * entries are appended, so the list holds both the old rows to delete and the new rows to
	 * insert.
	 */
	public void update(Contact contact) {
		if (contact == null) {
			return;
		}

		if (mName != null) {
			if (contact.getName() != null) {
				// Only the display name is copied; the other fields of the existing StructuredName
				// keep their values.
				this.mName.setDisplayName(contact.getName().getDisplayName());
			} else {
				this.mName.markAsDelete();
			}
		} else {
			this.mName = contact.getName();
		}

		if (mEmails != null) {
			// Only entries with a positive id are marked, so entries with id 0 or less stay active
			// beside the appended ones.
			for (Email email : mEmails) {
				if (email != null && email.getId() > 0) {
					email.markAsDelete();
				}
			}
			if (contact.getEmails() != null) {
				mEmails.addAll(contact.getEmails());
			}
		} else {
			// The incoming list is adopted by reference, so later add or remove calls on either
			// contact change the same list.
			this.mEmails = contact.getEmails();
		}

		if (mIms != null) {
			for (Im im : mIms) {
				if (im != null && im.getId() > 0) {
					im.markAsDelete();
				}
			}
			if (contact.getIms() != null) {
				mIms.addAll(contact.getIms());
			}
		} else {
			this.mIms = contact.getIms();
		}

		if (mOrganizations != null) {
			for (Organization organization : mOrganizations) {
				if (organization != null && organization.getId() > 0) {
					organization.markAsDelete();
				}
			}
			if (contact.getOrganizations() != null) {
				mOrganizations.addAll(contact.getOrganizations());
			}
		} else {
			this.mOrganizations = contact.getOrganizations();
		}

		if (mPhones != null) {
			for (Phone phone : mPhones) {
				if (phone != null && phone.getId() > 0) {
					phone.markAsDelete();
				}
			}
			if (contact.getPhones() != null) {
				mPhones.addAll(contact.getPhones());
			}
		} else {
			this.mPhones = contact.getPhones();
		}

		if (mNameCards != null) {
			for (NameCard nameCard : mNameCards) {
				if (nameCard != null && nameCard.getId() > 0) {
					nameCard.markAsDelete();
				}
			}
			if (contact.getNameCards() != null) {
				mNameCards.addAll(contact.getNameCards());
			}
		} else {
			this.mNameCards = contact.getNameCards();
		}

		if (mNotes != null) {
			for (Note note : mNotes) {
				if (note != null && note.getId() > 0) {
					note.markAsDelete();
				}
			}
			if (contact.getNote() != null) {
				mNotes.addAll(contact.getNote());
			}
		} else {
			this.mNotes = contact.getNote();
		}

		if (mStructuredPostals != null) {
			for (StructuredPostal sPostal : mStructuredPostals) {
				if (sPostal != null && sPostal.getId() > 0) {
					sPostal.markAsDelete();
				}
			}
			if (contact.getStructuredPostals() != null) {
				mStructuredPostals.addAll(contact.getStructuredPostals());
			}
		} else {
			this.mStructuredPostals = contact.getStructuredPostals();
		}
		if (mWebsites != null) {
			for (Website website : mWebsites) {
				if (website != null && website.getId() > 0) {
					website.markAsDelete();
				}
			}
			if (contact.getWebsites() != null) {
				mWebsites.addAll(contact.getWebsites());
			}
		} else {
			this.mWebsites = contact.getWebsites();
		}

		// Reads the other contact's field directly rather than through getNickname(); both give
		// the same object.
		if (mNickname != null) {
			if (contact.mNickname != null) {
				this.mNickname.setLabel(contact.mNickname.getLabel());
				this.mNickname.setName(contact.mNickname.getName());
			} else {
				mNickname.markAsDelete();
			}
		} else {
			this.mNickname = contact.getNickname();
		}

		if (mNotepad != null) {
			if (contact.mNotepad != null) {
				this.mNotepad.setNotepad(contact.mNotepad.getNotepad());
			} else {
				this.mNotepad.markAsDelete();
			}
		} else {
			this.mNotepad = contact.mNotepad;
		}

		// These scalars are overwritten even when the incoming contact holds 0 or null, which
		// clears an existing createTime or pinyin.
		cardSource = contact.cardSource;
		createTime = contact.createTime;
		mNamePinYin = contact.mNamePinYin;
		mCompanyPinYin = contact.mCompanyPinYin;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public StructuredName getName() {
		return mName;
	}

	public void setName(StructuredName mName) {
		this.mName = mName;
	}

	public Nickname getNickname() {
		return mNickname;
	}

	public void setNickname(Nickname mNickname) {
		this.mNickname = mNickname;
	}

	public ArrayList<Email> getEmails() {
		return mEmails;
	}

	/**
	 * Returns the first entry that is non-null, not marked deleted and has a non-empty address, or
	 * "" if there is none. For example, [deleted a@x, null, b@y] gives b@y.
	 */
	public String getPrimaryEmail() {
		if (!ArrayUtils.isEmpty(this.mEmails)) {
			for (Email email : mEmails) {
				if (email == null) {
					continue;
				}
				if (!email.isMarkedAsDeleted()
						&& !TextUtils.isEmpty(email.getAddress())) {
					return email.getAddress();
				}
			}
		}
		return "";
	}

	public void setEmails(ArrayList<Email> mEmails) {
		this.mEmails = mEmails;
	}

	public ArrayList<Phone> getPhones() {
		return mPhones;
	}

	/**
	 * Same rule as getPrimaryEmail, applied to phone numbers.
	 */
	public String getPrimaryPhone() {
		if (!ArrayUtils.isEmpty(this.mPhones)) {
			for (Phone phone : mPhones) {
				if (phone == null) {
					continue;
				}
				if (!phone.isMarkedAsDeleted()
						&& !TextUtils.isEmpty(phone.getNumber())) {
					return phone.getNumber();
				}
			}
		}
		return "";
	}

	public void setPhones(ArrayList<Phone> mPhones) {
		this.mPhones = mPhones;
	}

	public ArrayList<Organization> getOrganizations() {
		return mOrganizations;
	}

	/**
	 * Returns the first non-null organization whether or not it is marked deleted. The company and
	 * title getters check the mark themselves.
	 */
	public Organization getPrimaryOrganization() {
		if (!ArrayUtils.isEmpty(this.mOrganizations)) {
			for (Organization organ : mOrganizations) {
				if (organ != null) {
					return organ;
				}
			}
		}
		return null;
	}

	/**
	 * Checks only the first organization, so if that one is marked deleted this returns "" even
	 * when a later organization is live.
	 */
	public String getPrimaryCompany() {
		Organization organ = getPrimaryOrganization();
		if (organ == null || organ.isMarkedAsDeleted()
				|| TextUtils.isEmpty(organ.getCompany())) {
			return "";
		}
		return organ.getCompany();
	}

	public String getPrimaryTitle() {
		Organization organ = getPrimaryOrganization();
		if (organ == null || organ.isMarkedAsDeleted()
				|| TextUtils.isEmpty(organ.getTitle())) {
			return "";
		}
		return organ.getTitle();
	}

	public void setOrganizations(ArrayList<Organization> mOrganizations) {
		this.mOrganizations = mOrganizations;
	}

	public ArrayList<StructuredPostal> getStructuredPostals() {
		return mStructuredPostals;
	}

	public void setStructuredPostals(
			ArrayList<StructuredPostal> mStructuredPostal) {
		this.mStructuredPostals = mStructuredPostal;
	}

	public ArrayList<Website> getWebsites() {
		return mWebsites;
	}

	public void setWebsites(ArrayList<Website> mWebsite) {
		this.mWebsites = mWebsite;
	}

	public ArrayList<Note> getNote() {
		return mNotes;
	}

	public void setNote(ArrayList<Note> mNote) {
		this.mNotes = mNote;
	}

	public Notepad getNotepad() {
		return mNotepad;
	}

	public void setNotepad(Notepad mNotepad) {
		this.mNotepad = mNotepad;
	}

	public ArrayList<NameCard> getNameCards() {
		return mNameCards;
	}

	public void setNameCards(ArrayList<NameCard> mNameCards) {
		this.mNameCards = mNameCards;
	}

	public ArrayList<Im> getIms() {
		return mIms;
	}

	public void setIms(ArrayList<Im> mIms) {
		this.mIms = mIms;
	}

	/**
	 * Unlike the front and back picture getters, this returns the thumbnail of the first unmarked
	 * card even when that thumbnail is null or empty.
	 */
	public String getFirstCardThumbnail() {
		if (!ArrayUtils.isEmpty(this.mNameCards)) {
			for (NameCard nameCard : mNameCards) {
				if (nameCard == null) {
					continue;
				}
				if (!nameCard.isMarkedAsDeleted()) {
					return nameCard.getThumbnail();
				}
			}
		}
		return null;
	}

	public String getFirstCardFrontPicture() {
		if (!ArrayUtils.isEmpty(mNameCards)) {
			for (NameCard nameCard : mNameCards) {
				if (nameCard == null) {
					continue;
				}
				if (!nameCard.isMarkedAsDeleted()
						&& !TextUtils.isEmpty(nameCard.getFrontPicture())) {
					return nameCard.getFrontPicture();
				}
			}
		}
		return null;
	}

	/**
	 * Calls getSyncId(), which may create and store a new id, so the picture paths stay tied to
	 * this contact from then on.
	 */
	public String getDefaultFrontPicPath() {
		return Constants.PIC_PATH_IN_SDCARD + getSyncId() + ".jpg";
	}

	public String getDefaultBackPicPath() {
		return Constants.PIC_PATH_IN_SDCARD + getSyncId() + "_b.jpg";
	}

	public String getDefaultThumbPicPath() {
		return Constants.PIC_PATH_IN_SDCARD + getSyncId() + "_t.jpg";
	}

	public String getFirstCardBackPicture() {
		if (!ArrayUtils.isEmpty(mNameCards)) {
			for (NameCard nameCard : mNameCards) {
				if (nameCard == null) {
					continue;
				}
				if (!nameCard.isMarkedAsDeleted()
						&& !TextUtils.isEmpty(nameCard.getBackPicture())) {
					return nameCard.getBackPicture();
				}
			}
		}
		return null;
	}

	public String getNamePY() {
		return mNamePinYin;
	}

	public void setNamePY(String namePY) {
		mNamePinYin = namePY;
	}

	public String getCompanyPY() {
		return mCompanyPinYin;
	}

	public void setCompanyPY(String companyPY) {
		mCompanyPinYin = companyPY;
	}

	/**
	 * Creates the list on first use. The capacity of 4 is only a starting size, and null entries
	 * are accepted.
	 */
	public void addPhone(Phone phone) {
		if (mPhones == null) {
			mPhones = new ArrayList<Phone>(4);
		}
		mPhones.add(phone);
	}

	/**
	 * Marks only the first entry whose id matches, and the entry stays in the list. The int
	 * argument is widened to compare against the long id. With no list or no match, nothing
	 * happens.
	 */
	public void removePhone(int phoneId) {
		if (mPhones != null) {
			for (Phone phone : mPhones) {
				if (phone != null && phone.getId() == phoneId) {
					phone.markAsDelete();
					break;
				}

			}

		}

	}

	public void addEmail(Email email) {
		if (mEmails == null) {
			mEmails = new ArrayList<Email>(4);
		}
		mEmails.add(email);
	}

	public void removeEmail(int emailId) {
		if (mEmails != null) {
			for (Email email : mEmails) {
				if (email != null && email.getId() == emailId) {
					email.markAsDelete();
					break;
				}

			}

		}
	}

	/**
	 * Creates the list on first use with room for 2 entries and appends without checking for
	 * duplicates.
	 */
	public void addOrganization(Organization organization) {
		if (mOrganizations == null) {
			mOrganizations = new ArrayList<Organization>(2);
		}
		mOrganizations.add(organization);
	}

	public void removeOrganization(int organizationId) {
		if (mOrganizations != null) {
			for (Organization organization : mOrganizations) {
				if (organization != null && organization.getId() == organizationId) {
					organization.markAsDelete();
					break;
				}

			}

		}
	}

	public void addNote(Note note) {
		if (mNotes == null) {
			mNotes = new ArrayList<Note>();
		}
		mNotes.add(note);
	}

	public void removeNote(int noteId) {
		if (mNotes != null) {
			for (Note note : mNotes) {
				if (note != null && note.getId() == noteId) {
					note.markAsDelete();
					break;
				}

			}

		}
	}

	public void addStructuredPostal(StructuredPostal sp) {
		if (mStructuredPostals == null) {
			mStructuredPostals = new ArrayList<StructuredPostal>(2);
		}
		mStructuredPostals.add(sp);

	}

	/**
	 * Works like removePhone, marking the first address whose id matches.
	 */
	public void removeStructuredPostal(int structuredPostalId) {
		if (mStructuredPostals != null) {
			for (StructuredPostal sp : mStructuredPostals) {
				if (sp.getId() == structuredPostalId) {
					sp.markAsDelete();
					break;
				}
			}
		}
	}

	public void addWebSite(Website website) {
		if (mWebsites == null) {
			mWebsites = new ArrayList<Website>(2);
		}
		mWebsites.add(website);
	}

	public void removeWebSite(int websiteId) {
		if (mWebsites != null) {
			for (Website website : mWebsites) {
				if (website.getId() == websiteId) {
					website.markAsDelete();
					break;
				}
			}
		}
	}

	public void addNameCard(NameCard nameCard) {
		if (mNameCards == null) {
			mNameCards = new ArrayList<NameCard>(2);
		}
		mNameCards.add(nameCard);
	}

	public void removeNameCard(int nameCardId) {
		if (mNameCards != null) {
			for (NameCard nameCard : mNameCards) {
				if (nameCard.getId() == nameCardId) {
					nameCard.markAsDelete();
					break;
				}
			}
		}
	}

	public void addIm(Im im) {
		if (mIms == null) {
			mIms = new ArrayList<Im>(4);
		}
		mIms.add(im);
	}

	public void removeIm(int imId) {
		if (mIms != null) {
			for (Im im : mIms) {
				if (im != null && im.getId() == imId) {
					im.markAsDelete();
					break;
				}
			}
		}
	}

	@Override
	public String toString() {
		// Gives the display name, or "" when there is no name object.
		return mName == null ? "" : mName.getDisplayName();
	}

	public int getSyncExtraState() {
		return syncExtraState;
	}

	public void setSyncExtraState(int syncExtraState) {
		this.syncExtraState = syncExtraState;
	}

	/**
	 * Builds four sections joined by '|' in the fixed order name, phones, organizations, emails.
	 * An empty section still writes its separator, so a contact with no data gives "|||". For
	 * example, name Li with pinyin li, phone 123, organization Acme/CEO with company pinyin acme,
	 * and email a@b give "Li,li|123|Acme,acme,,CEO,|a@b".
	 */
	public String toSearchString() {

		// Name,NamePinYin|
		// Phone1,Phone2|
		// Company,CompanyPY,,Title,JobDescription#Company,,Title,JobDescription|
		// Email1,Email2

		StringBuilder sb = new StringBuilder();
		// If there is a display name, the name pinyin is appended after it, and a null pinyin is
		// written as "".
		if (mName != null && !TextUtils.isEmpty(mName.getDisplayName())) {
			sb.append(mName.getDisplayName()).append(",").append(mNamePinYin == null ? "" : mNamePinYin);
		}
		sb.append("|");

		if (mPhones != null) {
			int i = 0;
			int size = mPhones.size();
			for (Phone phone : mPhones) {
				if (phone != null) {
					if (!TextUtils.isEmpty(phone.getNumber())) {
						sb.append(phone.getNumber());
					}
					// Separators depend on an index compared with the list size. With phones 123
					// and 456 the size is 2, so only the first number gets a comma, giving
					// "123,456".
					if (i < size - 1) {
						sb.append(",");
					}
					i++;
				}
			}
		}
		sb.append("|");

		if (mOrganizations != null) {
			int i = 0;
			int size = mOrganizations.size();
			for (Organization org : mOrganizations) {
				if (org != null) {

					if (!TextUtils.isEmpty(org.getCompany())) {
						sb.append(org.getCompany());

					}
					// Each organization always writes three commas, and a fourth after the pinyin
					// when a company is present. For example, a title CEO with no company gives
					// ",,CEO,".
					sb.append(",");

					if (!TextUtils.isEmpty(org.getCompany())) {
						// The same contact-wide company pinyin is written for every organization
						// that has a company.
						sb.append(mCompanyPinYin == null ? "" : mCompanyPinYin).append(",");
					}
					sb.append(",");
					if (!TextUtils.isEmpty(org.getTitle())) {
						sb.append(org.getTitle());
					}
					sb.append(",");
					if (!TextUtils.isEmpty(org.getJobDescription())) {
						sb.append(org.getJobDescription());
					}
					if (i < size - 1)
						sb.append("#");
					i++;
				}
			}
		}
		sb.append("|");
		if (mEmails != null) {
			int i = 0;
			int size = mEmails.size();
			for (Email email : mEmails) {
				if (email != null) {
					if (!TextUtils.isEmpty(email.getAddress())) {
						sb.append(email.getAddress());
					}
					if (i < size - 1)
						sb.append(",");
					i++;
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Filled in by getSyncId() when empty. It can also be set with setSyncCid or the chainable
	 * syncCid.
	 */
	private String syncCid;

    /**
     * Boxed so that null can mean no sync status or revision has been recorded.
     */
    private  Integer syncStatus;
    private Integer revisionNumber;



	@Override
	public Integer getSyncStatus() {
		return syncStatus;
	}
	public void setSyncStatus(final Integer status) {
		this.syncStatus = status;
	}
	@Override
	public Integer getRevisionNumber() {
		return revisionNumber;
	}
	public void setRevisionNumber(final Integer revision) {
		this.revisionNumber = revision;
	}
	/**
	 * When the id is null or empty, a random UUID is created and stored, so later calls and the
	 * default picture paths get the same value. Setting it back to null or "" makes the next read
	 * create a new id.
	 */
	@Override
	public String getSyncId() {
		if (TextUtils.isEmpty(syncCid)) {
			syncCid = genSyncId();
		}
		return syncCid;
	}

	public void setSyncCid(String syncCid) {
		this.syncCid = syncCid;
	}

	/**
	 * Returns a random type-4 UUID in its 36-character hyphenated text form.
	 */
	public static String genSyncId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Sets the id and returns this contact so the call can be chained with construction.
	 */
	public Contact syncCid(String id) {
		syncCid = id;
		return this;
	}

	/**
	 * Sets the province of each non-null phone from a lookup on its number, including phones that
	 * are marked deleted.
	 */
	public void queryAttribution() {
		if (mPhones != null) {
			for (Phone phone : mPhones) {
				if (phone != null) {
					phone.setProvince(AttributionQuery.query(phone.getNumber()));
				}
			}
		}
	};
	/**
	 * Writes one line per value. Organizations write an optional "label:" before the company, and
	 * titles are prefixed with the localized position label. Entries marked deleted are still
	 * included. For example, a phone labelled Mobile with number 123 adds "Mobile:123\n".
	 */
	public String toShareString() {

		StringBuilder builder = new StringBuilder();

		if (mName != null && !TextUtils.isEmpty(mName.getDisplayName())) {
			builder.append(mName.getDisplayName()).append("\n");
		}
		if (mOrganizations != null) {
			for (Organization org : mOrganizations) {

				// If an organization has a label but no company, "label:" is written with no
				// newline, and the next line starts on the same line of text.
				if (!TextUtils.isEmpty(org.getLabel())) {
					builder.append(org.getLabel()).append(":");
				}
				if (!TextUtils.isEmpty(org.getCompany())) {
					builder.append(org.getCompany()).append("\n");
				}
				if (!TextUtils.isEmpty(org.getTitle())) {
					// Reads the position label from application resources through App.get(), so
					// this needs the application to be set up.
					builder.append(App.get().getString(R.string.lable_position))
							.append(":").append(org.getTitle()).append("\n");
				}
			}
		}
		if (mPhones != null) {
			for (Phone phone : mPhones) {
				if (!TextUtils.isEmpty(phone.getNumber())) {
					builder.append(phone.getLabel()).append(":")
							.append(phone.getNumber()).append("\n");

				}
			}
		}
		if (mIms != null) {
			for (Im im : mIms) {
				if (!TextUtils.isEmpty(im.getCustomProtocal())) {
					builder.append(im.getLabel()).append(":")
							.append(im.getCustomProtocal()).append("\n");
				}
			}
		}
		if (mStructuredPostals != null) {
			for (StructuredPostal sp : mStructuredPostals) {

				if (!TextUtils.isEmpty(sp.getFomattedAddress())) {
					builder.append(sp.getLabel()).append(":")
							.append(sp.getFomattedAddress()).append("\n");

				}
			}
		}
		if (mEmails != null) {
			for (Email email : mEmails) {
				if (!TextUtils.isEmpty(email.getAddress())) {
					builder.append(email.getLabel()).append(":")
							.append(email.getAddress()).append("\n");

				}
			}
		}
		if (mWebsites != null) {
			for (Website website : mWebsites) {
				if (!TextUtils.isEmpty(website.getUrl())) {
					builder.append(website.getLabel()).append(":")
							.append(website.getUrl()).append("\n");
				}
			}
		}
		return builder.toString();

	}
}
