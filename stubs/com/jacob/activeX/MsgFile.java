// Part of the Outlook stand-in (see OutlookStandIn): MailItem.SaveAs writes an Outlook .msg file,
// a compound file ([MS-OXMSG]) written with POI's POIFS: the message's properties in
// "__properties_version1.0" (fixed-size values inline, the sizes of the others), each string or
// binary value in a "__substg1.0_IIIITTTT" stream, one storage a recipient and one an attachment,
// and the named-property mapping storage (empty: no named properties here).
package com.jacob.activeX;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

class MsgFile {
	static final int PT_LONG = 0x0003, PT_BOOLEAN = 0x000B, PT_SYSTIME = 0x0040, PT_UNICODE = 0x001F, PT_BINARY = 0x0102;

	/** One storage's properties: its property stream and the streams of its variable-size values. */
	static class Props {
		final DirectoryEntry dir;
		final ByteBuffer bb = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

		Props(DirectoryEntry dir, int nHeader) {
			this.dir = dir;
			bb.position(nHeader);
		}

		Props fixed(int id, int type, long value) {
			bb.putInt(id << 16 | type).putInt(6).putLong(value); // flags: readable, writable
			return this;
		}

		Props string(int id, String str) throws Exception {
			return str == null || str.isEmpty() ? this : bytes(id, PT_UNICODE, str.getBytes(StandardCharsets.UTF_16LE));
		}

		Props bytes(int id, int type, byte[] data) throws Exception {
			dir.createDocument(String.format("__substg1.0_%04X%04X", id, type), new ByteArrayInputStream(data));
			// a string's size counts its terminating null, which its stream leaves out
			bb.putInt(id << 16 | type).putInt(6).putInt(data.length + (type == PT_UNICODE ? 2 : 0)).putInt(0);
			return this;
		}

		void write() throws Exception {
			dir.createDocument("__properties_version1.0", new ByteArrayInputStream(bb.array(), 0, bb.position()));
		}
	}

	static void write(OutlookStandIn.Mail mail, File file) throws Exception {
		try (POIFSFileSystem fs = new POIFSFileSystem()) {
			int nRecipients = mail.recipients.size(), nAttachments = mail.attachments.size();
			Props msg = new Props(fs.getRoot(), 32);
			msg.bb.putLong(8, nRecipients | (long) nAttachments << 32).putLong(16, nRecipients | (long) nAttachments << 32);
			msg.string(0x001A, "IPM.Note").string(0x0037, str(mail, "Subject"))
				.bytes(0x1000, PT_UNICODE, str(mail, "Body").getBytes(StandardCharsets.UTF_16LE)) // even when empty
				.string(0x0C1A, str(mail, "SenderName")).string(0x0C1F, str(mail, "SenderEmailAddress"))
				.string(0x0E04, str(mail, "To")).string(0x0E03, str(mail, "CC")).string(0x0E02, str(mail, "BCC"))
				.fixed(0x0017, PT_LONG, Variant.toInt(mail.getProperty("Importance")))
				.fixed(0x0029, PT_BOOLEAN, Boolean.TRUE.equals(mail.getProperty("ReadReceiptRequested")) ? 1 : 0);
			if (!str(mail, "HTMLBody").isEmpty())
				msg.bytes(0x1013, PT_BINARY, str(mail, "HTMLBody").getBytes(StandardCharsets.UTF_8));
			if (mail.dateSent != null) {
				// FILETIME: 100-ns ticks since 1601
				msg.fixed(0x0039, PT_SYSTIME, (mail.dateSent.getTime() + 11644473600000L) * 10000);
				msg.string(0x007D, headers(mail));
			}
			msg.write();
			for (int i = 0; i < nRecipients; i++) {
				Dispatch r = mail.recipients.get(i);
				DirectoryEntry dir = fs.getRoot().createDirectory(String.format("__recip_version1.0_#%08X", i));
				new Props(dir, 8).fixed(0x3000, PT_LONG, i).fixed(0x0C15, PT_LONG, Variant.toInt(r.getProperty("Type")))
					.string(0x3001, str(r, "Name")).string(0x3002, "SMTP").string(0x3003, str(r, "Address"))
					.string(0x39FE, str(r, "Address")).write();
			}
			for (int i = 0; i < nAttachments; i++) {
				OutlookStandIn.Attachment a = mail.attachments.get(i);
				String strName = str(a, "FileName");
				String strMime = URLConnection.guessContentTypeFromName(strName);
				DirectoryEntry dir = fs.getRoot().createDirectory(String.format("__attach_version1.0_#%08X", i));
				new Props(dir, 8).fixed(0x0E21, PT_LONG, i).fixed(0x3705, PT_LONG, 1) // attached by value
					.string(0x3001, str(a, "DisplayName")).string(0x3704, strName).string(0x3707, strName)
					.string(0x3703, strName.contains(".") ? strName.substring(strName.lastIndexOf('.')) : "")
					.string(0x370E, strMime == null ? "application/octet-stream" : strMime)
					.bytes(0x3701, PT_BINARY, a.data).write();
			}
			DirectoryEntry nameId = fs.getRoot().createDirectory("__nameid_version1.0");
			for (String str : new String[] { "00020102", "00030102", "00040102" })
				nameId.createDocument("__substg1.0_" + str, new ByteArrayInputStream(new byte[0]));
			try (OutputStream os = new FileOutputStream(file)) {
				fs.writeFilesystem(os);
			}
		}
	}

	/** The transport headers of a sent message, its From line first. */
	static String headers(OutlookStandIn.Mail mail) {
		StringBuilder sb = new StringBuilder();
		sb.append("From: ").append(str(mail, "SenderName")).append(" <").append(str(mail, "SenderEmailAddress")).append(">\r\n");
		String[] astr = { "To", "Cc" };
		for (int n = 0; n < astr.length; n++) {
			StringBuilder sbA = new StringBuilder();
			for (Dispatch r : mail.recipients)
				if (Variant.toInt(r.getProperty("Type")) == n + 1)
					sbA.append(sbA.length() > 0 ? ", " : "").append(str(r, "Address"));
			if (sbA.length() > 0) sb.append(astr[n]).append(": ").append(sbA).append("\r\n");
		}
		sb.append("Subject: ").append(str(mail, "Subject")).append("\r\n");
		sb.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(mail.dateSent)).append("\r\n");
		return sb.append("MIME-Version: 1.0\r\n").toString();
	}

	static String str(Dispatch d, String name) {
		Object o = d.getProperty(name);
		return o == null ? "" : String.valueOf(o);
	}
}
