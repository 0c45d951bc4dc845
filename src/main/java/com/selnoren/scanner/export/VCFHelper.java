/*
 * Writes one contact as a vCard file in the VCF folder and returns its path, or null when nothing
 * was written. exportAsVcard first picks a free file name. It then copies the contact's name,
 * phones, emails, addresses, organizations, notes, IMs and websites into a ContactStruct, and
 * VCardComposer turns that into text. The private mappers turn each stored label into a numeric
 * type by comparing it with localized label arrays that the static block loads once.
 */
package com.selnoren.scanner.export;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;

import android.content.res.Resources;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.RegexUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class VCFHelper {

    /**
     * Label arrays read from resources; the mappers compare stored labels with these strings for
     * exact equality.
     */
    private static String[] phoneLabels;
    private static String faxLabel;
    private static String[] emailLabels;
    private static String[] addressLabels;
    private static String[] orgLabels;
    private static String[] imLabels;

    static {
        // Labels load once when the class is first used. The mappers read fixed indexes, so the
        // arrays need at least 4 phone, 3 email, 3 address, 4 organization and 7 IM entries.
        Resources resource = App.get().getResources();
        phoneLabels = resource.getStringArray(R.array.type_phone);
        faxLabel = resource.getString(R.string.fax);
        emailLabels = resource.getStringArray(R.array.type_email);
        addressLabels = resource.getStringArray(R.array.type_address);
        orgLabels = resource.getStringArray(R.array.type_organization);
        imLabels = resource.getStringArray(R.array.type_im);
    }

    /**
     * Returns null for a null contact, for a file name taken between choosing it and creating it,
     * or for any exception while composing or writing.
     */
    public static String exportAsVcard(Contact contact) {
        if (contact == null) {
            return null;
        }

        // Creates the folder and its parents so that the name checks and createNewFile below run
        // inside an existing directory.
        File file = new File(Constants.VCF_PATH_IN_SDCARD);
        if (!file.exists())
            file.mkdirs();

        String vcfPath = null;
        // This name becomes the file name once any characters that RegexUtil.isIllegalChar rejects
        // are dropped.
        String namepy = contact.getNamePY();

        StringBuilder strBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(namepy)) {
            for (int i = 0; i < namepy.length(); i++) {
                char cha = namepy.charAt(i);
                if (!RegexUtil.isIllegalChar(cha)) {
                    strBuilder.append(cha);
                }
            }
            namepy = strBuilder.toString();
        }

        // With no usable name, the file is named from RegexUtil.formatDate(), and a new name is
        // tried while that file exists.
        if (TextUtils.isEmpty(namepy)) {
            vcfPath = Constants.VCF_PATH_IN_SDCARD + RegexUtil.formatDate() + ".vcf";
            File f = new File(vcfPath);
            while (f.exists()) {
                vcfPath = Constants.VCF_PATH_IN_SDCARD + RegexUtil.formatDate() + ".vcf";
                f = new File(vcfPath);
            }
        } else {
            // The builder is reused for the path, and a taken name gets a counter before the
            // extension; with "abc.vcf" and "abc1.vcf" present, the loop settles on "abc2.vcf".
            strBuilder.delete(0, strBuilder.length());
            strBuilder.append(Constants.VCF_PATH_IN_SDCARD).append(namepy).append(".vcf");
            File f = new File(strBuilder.toString());
            int sup = 1;
            while (f.exists()) {
                strBuilder.delete(0, strBuilder.length());
                strBuilder.append(Constants.VCF_PATH_IN_SDCARD).append(namepy).append(sup)
                        .append(".vcf");
                f = new File(strBuilder.toString());
                sup++;
            }
            vcfPath = strBuilder.toString();
        }

        // Each contact section below is copied only when its list is non-null.
        VCardComposer mComposer = new VCardComposer();
        ContactStruct contactStruct = new ContactStruct();

        if (contact.getName() != null) {
            // Only the display name goes into the card.
            contactStruct.name = contact.getName().getDisplayName();
        }

        if (contact.getPhones() != null) {
            for (ContactsContractEntities.Phone item : contact.getPhones()) {
                int type = getPhoneType(item.getLabel());
                // The type comes from getPhoneType; for example, a label equal to the fax label
                // gives 4.
                contactStruct.addPhone(type, item.getNumber(), null, true);
            }
        }

        // contact method kinds: 1 email, 2 postal, 3 im, 6 website
        if (contact.getEmails() != null) {
            for (ContactsContractEntities.Email item : contact.getEmails()) {
                int type = getEmailType(item.getLabel());
                contactStruct.addContactmethod(1, type,
                        item.getAddress(), null, true);
            }
        }

        if (contact.getStructuredPostals() != null) {
            for (ContactsContractEntities.StructuredPostal item : contact.getStructuredPostals()) {
                int type = getAddressType(item.getLabel());
                // The formatted address goes in as a single value, typed by getAddressType.
                contactStruct.addContactmethod(2, type,
                        item.getFomattedAddress(), null, true);
            }
        }

        if (contact.getOrganizations() != null) {
            for (ContactsContractEntities.Organization item : contact.getOrganizations()) {
                int type = getOrgType(item.getLabel());
                // Company and title are added together as one organization entry, typed by
                // getOrgType.
                contactStruct.addOrganization(type, item.getCompany(), item.getTitle(), true);
            }
        }

        if (contact.getNote() != null) {
            for (ContactsContractEntities.Note item : contact.getNote()) {
                contactStruct.notes.add(item.getNote());
            }
        }

        if (contact.getIms() != null) {
            for (ContactsContractEntities.Im item : contact.getIms()) {
                int type = getImType(item.getLabel());
                // For IMs the custom protocol is the value and the raw label is passed along with
                // it; the type is 0 for a known label and 3 otherwise.
                contactStruct.addContactmethod(3, type,
                        item.getCustomProtocal(), item.getLabel(), true);
            }
        }

        if (contact.getWebsites() != null) {
            for (ContactsContractEntities.Website item : contact.getWebsites()) {
                // Websites always carry type 0, whatever their label.
                contactStruct.addContactmethod(6, 0,
                        item.getUrl(), null, true);
            }
        }

        OutputStreamWriter writer = null;
        try {
            // The text is composed before the file is created, so a failure while composing leaves
            // no file behind.
            String msg = mComposer.createVCard(contactStruct, 2);
            file = new File(vcfPath);
            // createNewFile returns false if the file appeared after the name was chosen; the
            // method then returns null without writing.
            if (!file.createNewFile())
                vcfPath = null;
            else {
                // Writes the text in GBK encoding, followed by a newline.
                writer = new OutputStreamWriter(new FileOutputStream(file),
                        "GBK");
                writer.write(msg);
                writer.write("\n");
            }
        } catch (Exception e) {
            L.e("vcf", e.getLocalizedMessage());
            vcfPath = null;
        } finally {
            // The writer is closed in every case, and a failure to close is logged without
            // changing the returned path.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                    L.e("vcf", e.getLocalizedMessage());
                }
        }
        return vcfPath;
    }

    /**
     * A label equal to any of the first seven IM labels gives 0; a null or any other label gives
     * 3.
     */
    private static int getImType(String label) {
        if (label != null && (label.equals(imLabels[0]) || label.equals(imLabels[1])
                || label.equals(imLabels[2]) || label.equals(imLabels[3])
                || label.equals(imLabels[4]) || label.equals(imLabels[5])
                || label.equals(imLabels[6]))) {
            return 0;
        } else {
            return 3;
        }
    }

    /**
     * The first four organization labels give 0, any other label gives 2, and null gives 3.
     */
    private static int getOrgType(String label) {
        if (label != null) {
            if (label.equals(orgLabels[0]) || label.equals(orgLabels[1])
                    || label.equals(orgLabels[2]) || label.equals(orgLabels[3])) {
                return 0;
            } else {
                return 2;
            }
        } else {
            return 3;
        }
    }

    /**
     * Address labels 0 and 1 give 1, label 2 gives 2, and null or any other label gives 3.
     */
    private static int getAddressType(String label) {
        if (label != null) {
            if (label.equals(addressLabels[0]) || label.equals(addressLabels[1])) {
                return 1;
            } else if (label.equals(addressLabels[2])) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return 3;
        }
    }

    /**
     * Email labels 0 and 1 give 2, label 2 gives 1, and null or any other label gives 3.
     */
    private static int getEmailType(String label) {
        if (label != null) {
            if (label.equals(emailLabels[0]) || label.equals(emailLabels[1])) {
                return 2;
            } else if (label.equals(emailLabels[2])) {
                return 1;
            } else {
                return 3;
            }
        } else {
            return 3;
        }
    }

    /**
     * Labels 0 and 1 map to 2, label 2 to 1, label 3 to 3 and the fax label to 4. Null or any
     * other label, "other" (label 4) among them, maps to 7.
     */
    private static int getPhoneType(String label) {
        if (label != null) {
            if (label.equals(phoneLabels[0]) || label.equals(phoneLabels[1])) {
                return 2;
            } else if (label.equals(phoneLabels[2])) {
                return 1;
            } else if (label.equals(phoneLabels[3])) {
                return 3;
            } else if (label.equals(faxLabel)) {
                return 4;
            } else {
                return 7;
            }
        } else {
            return 7;
        }

    }

}
