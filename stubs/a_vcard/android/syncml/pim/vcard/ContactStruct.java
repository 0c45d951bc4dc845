// Replacement for the a_vcard library's ContactStruct (a_vcard.android.syncml.pim.vcard): one contact as
// VCardComposer writes it. Type codes are those of the old android.provider.Contacts:
//   phone: 0 custom, 1 home, 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager, 7 other;
//   contact method kind: 1 e-mail, 2 postal address, 3 IM, 6 website;
//   contact method type: 0 custom (label), 1 home, 2 work, 3 other.
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class ContactStruct {
	static class PhoneData {
		int type;
		String data;
		String label;
	}

	static class ContactMethod {
		int kind;
		int type;
		String data;
		String label;
	}

	static class OrganizationData {
		int type;
		String companyName;
		String positionName;
	}

	public String name;
	public List<String> notes = new ArrayList<String>();
	final List<PhoneData> phoneList = new ArrayList<PhoneData>();
	final List<ContactMethod> contactmethodList = new ArrayList<ContactMethod>();
	final List<OrganizationData> organizationList = new ArrayList<OrganizationData>();

	public void addPhone(int type, String data, String label, boolean isPrimary) {
		PhoneData p = new PhoneData();
		p.type = type;
		p.data = data;
		p.label = label;
		phoneList.add(p);
	}

	public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
		ContactMethod m = new ContactMethod();
		m.kind = kind;
		m.type = type;
		m.data = data;
		m.label = label;
		contactmethodList.add(m);
	}

	public void addOrganization(int type, String companyName, String positionName, boolean isPrimary) {
		OrganizationData o = new OrganizationData();
		o.type = type;
		o.companyName = companyName;
		o.positionName = positionName;
		organizationList.add(o);
	}
}
