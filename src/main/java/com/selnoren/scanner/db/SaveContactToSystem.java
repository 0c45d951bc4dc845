/*
 * Turns one scanned card's form data into a saved contact. The caller passes a string-map list for
 * each field kind, keyed by "fieldName", "fieldType" and similar keys. Each free-text label is
 * matched against a label array loaded from resources in the constructor, giving a
 * ContactsContract type constant. The built Contact is written through DB.get(), then linked to
 * each checked group and account. The method changes two of the caller's lists: it appends a date
 * note to mNoteList and drops unchecked accounts from mUserAccountList. Per-account save results
 * go into ArrSaveStatus.
 */
package com.selnoren.scanner.db;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Email;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Im;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.NameCard;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Nickname;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Note;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Organization;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredPostal;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Website;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.localaccount.AccountInfo;
import com.selnoren.scanner.localaccount.GroupInfo;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SaveContactToSystem {

	private final static String TAG="SaveContactToSystem";
    /**
     * field type labels
     */

    private String mPhoneTypes[];
    private String mEmailTypes[];
    private String mOrganizationTypes[];
    private String mWebsiteTypes[];


    /**
     * The type-mapping methods read fixed positions in these arrays, so the phone resource needs
     * at least 5 labels, email 4, organization 1 and website 7.
     */
    public SaveContactToSystem(){

        mPhoneTypes=App.get().getResources().getStringArray(R.array.type_phone);
        mEmailTypes=App.get().getResources().getStringArray(R.array.type_email);
        mOrganizationTypes=App.get().getResources().getStringArray(R.array.type_organization);
        mWebsiteTypes=App.get().getResources().getStringArray(R.array.type_website);

    }
    public Contact saveContact(
            String mName,
            String mNikeName,
            String mSaveCid ,
            String mImageUri ,
            ArrayList<HashMap<String,String>> mPhoneList,
            ArrayList<HashMap<String,String>> mOrganizeList,
            ArrayList<HashMap<String,String>> mEmailList ,
            ArrayList<HashMap<String,String>> mWebList,
            ArrayList<HashMap<String,String>> mAddressList ,
            ArrayList<HashMap<String,String>> mNoteList ,
            ArrayList<HashMap<String,String>> mQQList ,
            ArrayList<GroupInfo> groupInfo,
            ArrayList<AccountInfo> mUserAccountList,
            ArrayList<Boolean> ArrSaveStatus
            ){

        Contact c = new Contact();
        c.setCardSource(4);
        // 1)name
        if (mName != null) {
            c.setName(new StructuredName(mName));
        }
        // The extra sync state is set only when an image URI is present. The same test later adds
        // the NameCard that carries that image.
        if (!TextUtils.isEmpty(mImageUri)) {
                c.setSyncExtraState(2);
        }
        // 2)phone
        if (mPhoneList != null) {
            ArrayList<Phone> plist = new ArrayList<Phone>();
            // Each map gives the number under "fieldName" and the label under "fieldType". The raw
            // label goes to Phone with the mapped type, so a label mapped to 0 (TYPE_CUSTOM) keeps
            // its text.
            for (HashMap<String,String> _phoneInfo : mPhoneList) {
                String _number = _phoneInfo.get("fieldName");
                String _type = _phoneInfo.get("fieldType");
                // phoneType calls trim() on the label, so every phone map needs a non-null
                // "fieldType".
                int ptype = phoneType(_type);
                plist.add(new Phone(_number, ptype, _type));
            }
            c.setPhones(plist);
        }
        // 3)email
        if (mEmailList != null) {
            for (HashMap<String,String> _emailInfo : mEmailList) {
                String _type = _emailInfo.get("fieldType");
                String _email = _emailInfo.get("fieldName");
                int etype = emailType(_type);
                c.addEmail(new Email(_email, etype, _type));
            }
        }

        // 4)address
        if (mAddressList != null) {
            for (HashMap<String,String> _addressInfo : mAddressList) {
                String _type = _addressInfo.get("fieldType");
                String _street = _addressInfo.get("fieldStreet");
                String _city = _addressInfo.get("fieldCITY");
                String _state = _addressInfo.get("fieldProvince");
                String _zip = _addressInfo.get("fieldPostcode");
                // addressType ignores its argument, so every address is stored as TYPE_WORK,
                // whatever its label.
                int atype = addressType(_type);
                StructuredPostal sp = new StructuredPostal(_street, _street,
                        _city, _state, _zip, atype, _type);
                c.addStructuredPostal(sp);
            }
        }
        // 5)company
        if (mOrganizeList != null) {
            for (HashMap<String,String> _companyInfo: mOrganizeList) {
                String _type = _companyInfo.get("fieldType");
                String _companyName = _companyInfo.get("fieldCompany");
                String _job = _companyInfo.get("fieldJobtitle");
                int type = organizationType(_type);
                Organization org = new Organization(_companyName, _job, type,
                        _type);
                c.addOrganization(org);
                L.i(TAG, "org: save===>" + _type + "," + _companyName
                        + "," + _job);
            }
        }

        // remark, with the current date appended as an extra note
        if (mNoteList == null){
        	mNoteList = new ArrayList<HashMap<String,String>>();
        }
        HashMap<String,String> _note = new HashMap<String,String>();
        _note.put("fieldName", "**" + TimeUtil.getCurrentDate() + "**");
        mNoteList.add(_note);
        

        for (HashMap<String,String> item : mNoteList) {
            String note = item.get("fieldName");
            c.addNote(new Note(note));
        }

        // 6)IM
        if(mQQList != null){
            for (HashMap<String,String> _imInfo : mQQList) {
                String _type = _imInfo.get("fieldType");
                String _qqNum = _imInfo.get("fieldName");
                // The audit's IM section holds QQ numbers: the type is the protocol, the label stays.
                Im im = new Im(ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ, _type, _qqNum);
                c.addIm(im);
            }
        }
        if(mNikeName!=null){
            // The nickname is set whenever it is non-null, even if it is empty.
            c.setNickname(new Nickname(mNikeName));
        }
        // ---------Website
        if(mWebList!=null){
            for (HashMap<String,String> _webInfo : mWebList) {
                String _type = _webInfo.get("fieldType");
                String _web = _webInfo.get("fieldName");
                int wtype = websiteType(_type);
                c.addWebSite(new Website(_web, wtype, _type));
            }
        }
        if (!TextUtils.isEmpty(mImageUri)) {
            // Only the image URI is set; the other two NameCard arguments are empty strings.
            c.addNameCard(new NameCard("", mImageUri, ""));
        }
        // The sync cid is passed through unchanged and may be null.
        c.setSyncCid(mSaveCid);

        // Groups and accounts are linked only after this save and use c. The method returns the
        // Contact that addContact returned.
        Contact contact = DB.get().addContact(c,false);

        //add to group
        if (!ArrayUtils.isEmpty(groupInfo)) {
            for (GroupInfo group : groupInfo) {
                // Integer.MAX_VALUE marks the "do not save to a group" entry
                if (group.isChecked() && group.getGroupId() != DB.GROUP_NOT_IN_ANY) {
                    L.i("SAVE", "contact:" + c.getId() + " in " + group);
                    DB.get().addContactToGroup(c.getId(),group.getGroupId());
                }
            }
        }

        // add to account
        if (!ArrayUtils.isEmpty(mUserAccountList)) {
            // Null and unchecked accounts are removed from the caller's list in place. After the
            // call it holds only the checked accounts.
            Iterator<AccountInfo> iterator = mUserAccountList.iterator();
            while (iterator.hasNext()) {
                AccountInfo account = iterator.next();
                if (account == null || !account.isChecked())
                {
                    iterator.remove();
                }
            }
        }
        // ArrSaveStatus gets one addContactToAccount result per checked account. When no account
        // is left, it gets a single true. Example: three accounts with two checked add two
        // booleans.
        if (!ArrayUtils.isEmpty(mUserAccountList)) {
            for (AccountInfo accountInfo : mUserAccountList){
                if (accountInfo != null && accountInfo.isChecked()){
                    boolean bStatus=DB.get().addContactToAccount(c, accountInfo);
                    if(ArrSaveStatus!=null){
                        ArrSaveStatus.add(bStatus);
                    }
                }
            }
        } else if (ArrSaveStatus != null) {
            ArrSaveStatus.add(true);
        }
        L.d(TAG, ArrSaveStatus);

        return contact;
    }

    /**
     * Returns 0 (TYPE_CUSTOM) when no label matches. Labels follow R.array.type_phone (custom 0,
     * mobile 1, home 2, work 3, other 4); the first three compared are trimmed, the last as given.
     */
    private int phoneType(String data){
        int type = 0;
        if (mPhoneTypes[3].equals(data.trim())) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if (mPhoneTypes[1].equals(data.trim())) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (mPhoneTypes[2].equals(data.trim())) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }else if (mPhoneTypes[4].equals(data)){
        	type= ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
        return type;
    }

    /**
     * A null or unknown label gives 0 (TYPE_CUSTOM), since equals(null) is false. Labels follow
     * R.array.type_email (custom 0, work 1, home 2, other 3).
     */
    public int emailType(String data) {
        int type = 0;
        if (mEmailTypes[1].equals(data)) {
            type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        } else if (mEmailTypes[2].equals(data)) {
            type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        } else if (mEmailTypes[3].equals(data)) {
            type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }
        return type;
    }

    public int addressType(String data) {
        return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
    }

    /**
     * Only the label at index 0 of R.array.type_organization maps to TYPE_WORK. Any other label,
     * including null, gives 0.
     */
    public int organizationType(String data) {
        int type = 0;
        if (mOrganizationTypes[0].equals(data)) {
            type = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
        }
        return type;
    }

    /**
     * Labels at indexes 0 to 6 map to work, blog, ftp, homepage, profile, home and other, in that
     * order. Anything else, including null, gives 0. Example: the label at index 3 gives
     * TYPE_HOMEPAGE.
     */
    public int websiteType(String data){
        int type =0;
        if (mWebsiteTypes[0].equals(data)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
        } else if (mWebsiteTypes[1].equals(data)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
        } else if (mWebsiteTypes[2].equals(data)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_FTP;
        } else if (mWebsiteTypes[3].equals(data)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
        } else if (mWebsiteTypes[4].equals(data)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
        } else if (mWebsiteTypes[5].equals(data)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
        } else if (mWebsiteTypes[6].equals(data)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
        }
        return type;
    }

    // Returns the id of the last system contact group.
    public int queryGroupSys() {
        // With no rows the result stays 1. Otherwise each row overwrites it, so the last row in
        // the provider's default order wins.
        int groupId = 1;
        String[] projection = new String[] { Groups._ID, Groups.TITLE };
        Cursor c = App.get().getContentResolver().query(Groups.CONTENT_URI, projection, null, null, null);
        while (c.moveToNext()) {
            groupId = c.getInt(0);
        }
        c.close();
        return groupId;
    }
}
