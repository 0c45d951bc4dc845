// Replacement for the a_vcard library's VCardComposer (a_vcard.android.syncml.pim.vcard): writes a
// ContactStruct as vCard text, version 2.1 (VERSION_VCARD21_INT) or 3.0 (VERSION_VCARD30_INT), lines
// ending in CRLF. 2.1 values that are not plain ASCII are written as UTF-8 quoted-printable
// (CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE), so the text stays ASCII; 3.0 values are escaped and
// lines folded at 75 UTF-8 octets. IM accounts become X-<LABEL> (X-QQ, X-MSN, ...), or X-IM when the
// label is not a plain word.
package a_vcard.android.syncml.pim.vcard;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class VCardComposer {
	public static final int VERSION_VCARD21_INT = 1;
	public static final int VERSION_VCARD30_INT = 2;

	private static final String CRLF = "\r\n";

	public String createVCard(ContactStruct struct, int version) {
		// An unknown version throws IllegalArgumentException in this stub, unlike the library's
		// VCardComposer, which throws its checked VCardException.
		if (version != VERSION_VCARD21_INT && version != VERSION_VCARD30_INT) {
			throw new IllegalArgumentException("unknown vCard version " + version);
		}
		boolean v30 = version == VERSION_VCARD30_INT;
		StringBuilder sb = new StringBuilder();
		// Version 3.0 lines also end in CRLF in this stub, unlike the library, which ends 3.0
		// lines with a bare LF.
		sb.append("BEGIN:VCARD").append(CRLF);
		sb.append("VERSION:").append(v30 ? "3.0" : "2.1").append(CRLF);
		// A null or blank name gives empty N and FN lines in this stub, unlike the library, which
		// throws VCardException when the name has no value.
		String name = struct.name == null ? "" : struct.name.trim();
		property(sb, v30, "N", null, escape(name, v30) + ";;;;");
		property(sb, v30, "FN", null, escape(name, v30));
		for (ContactStruct.OrganizationData o : struct.organizationList) {
			if (!isEmpty(o.companyName)) {
				property(sb, v30, "ORG", null, escape(o.companyName, v30));
			}
			if (!isEmpty(o.positionName)) {
				property(sb, v30, "TITLE", null, escape(o.positionName, v30));
			}
		}
		for (ContactStruct.PhoneData p : struct.phoneList) {
			if (!isEmpty(p.data)) {
				property(sb, v30, "TEL", phoneTypes(p.type), escape(p.data, v30));
			}
		}
		for (ContactStruct.ContactMethod m : struct.contactmethodList) {
			if (isEmpty(m.data)) {
				continue;
			}
			String value = escape(m.data, v30);
			switch (m.kind) {
			case 1:
				property(sb, v30, "EMAIL", m.type == 1 ? new String[] { "INTERNET", "HOME" }
						: m.type == 2 ? new String[] { "INTERNET", "WORK" } : new String[] { "INTERNET" }, value);
				break;
			case 2:
				property(sb, v30, "ADR", m.type == 1 ? new String[] { "HOME" } : m.type == 2 ? new String[] { "WORK" }
						: null, ";;" + value + ";;;;");
				break;
			case 3:
				String label = m.label == null ? "" : m.label.trim();
				property(sb, v30, label.matches("[A-Za-z][A-Za-z0-9]*") ? "X-" + label.toUpperCase(Locale.US) : "X-IM",
						null, value);
				break;
			case 6:
				property(sb, v30, "URL", null, value);
				break;
			default:
				break;
			}
		}
		for (String note : struct.notes) {
			if (!isEmpty(note)) {
				property(sb, v30, "NOTE", null, escape(note, v30));
			}
		}
		sb.append("END:VCARD").append(CRLF);
		return sb.toString();
	}

	private static String[] phoneTypes(int type) {
		switch (type) {
		case 1:
			return new String[] { "HOME" };
		case 2:
			return new String[] { "CELL" };
		case 3:
			return new String[] { "WORK" };
		case 4:
			return new String[] { "WORK", "FAX" };
		case 5:
			return new String[] { "HOME", "FAX" };
		case 6:
			return new String[] { "PAGER" };
		default:
			return new String[] { "VOICE" };
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Escapes a value (or one component of N/ADR); newlines stay for 2.1 (quoted-printable). */
	private static String escape(String s, boolean v30) {
		if (v30) {
			return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replaceAll("\r\n|\r|\n", "\\\\n");
		}
		return s.replace(";", "\\;").replaceAll("\r\n|\r|\n", "\r\n");
	}

	private static void property(StringBuilder sb, boolean v30, String name, String[] types, String value) {
		StringBuilder line = new StringBuilder(name);
		if (types != null && types.length > 0) {
			line.append(v30 ? ";TYPE=" : ";");
			for (int k = 0; k < types.length; k++) {
				if (k > 0) {
					line.append(v30 ? "," : ";");
				}
				line.append(types[k]);
			}
		}
		if (v30) {
			line.append(':').append(value);
			// fold at 75 octets (UTF-8), continuation lines start with a space
			int octets = 0;
			for (int k = 0; k < line.length(); ) {
				int cp = line.codePointAt(k);
				int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
				if (octets + len > 75) {
					sb.append(CRLF).append(' ');
					octets = 1;
				}
				sb.appendCodePoint(cp);
				octets += len;
				k += Character.charCount(cp);
			}
			sb.append(CRLF);
			return;
		}
		if (!isPlainAscii(value)) {
			line.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
			quotedPrintable(line, value);
		} else {
			line.append(':').append(value);
		}
		sb.append(line).append(CRLF);
	}

	private static boolean isPlainAscii(String s) {
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			if (ch < 0x20 || ch > 0x7e) {
				return false;
			}
		}
		return true;
	}

	/** UTF-8 quoted-printable, soft line breaks keep lines within 76 characters. */
	private static void quotedPrintable(StringBuilder line, String value) {
		int col = line.length();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			String piece = c >= 0x21 && c <= 0x7e && c != '=' ? String.valueOf((char) c)
					: String.format(Locale.US, "=%02X", c);
			if (col + piece.length() > 75) {
				line.append('=').append(CRLF);
				col = 0;
			}
			line.append(piece);
			col += piece.length();
		}
	}
}
