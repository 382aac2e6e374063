// Stand-in for Microsoft Outlook as its COM objects show it to JACOB (see ActiveXComponent), kept
// in memory: the MAPI namespace with the accounts and the "Contacts" address list of the data
// file stubs/outlook.txt (beside the locator settings; system property outlook.standin.data
// names another), new mail items that Send moves to Sent Items and SaveAs writes as .msg files
// (MsgFile), and the active explorer whose selection is every item in Sent Items.
package com.jacob.activeX;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class OutlookStandIn {
	static final List<Mail> sent = new ArrayList<>();
	static final Dispatch application = application();

	static Dispatch application() {
		Dispatch ns = new Dispatch()
			.method("Accounts", a -> coll(entries("account", "DisplayName", "SmtpAddress")))
			.method("AddressLists", a -> {
				if (!"Contacts".equalsIgnoreCase(String.valueOf(a[0])))
					throw new ComFailException("The attempted operation failed. An object could not be found.");
				return new Dispatch().method("AddressEntries", b -> coll(entries("contact", "Name", "Address")));
			});
		Dispatch explorer = new Dispatch().prop("CurrentFolder", new Dispatch().prop("Name", "Sent Items"))
			.method("Selection", a -> coll(new ArrayList<>(sent)));
		return new Dispatch().prop("Session", ns).method("ActiveExplorer", a -> explorer)
			.method("GetNameSpace", a -> {
				if (!"MAPI".equalsIgnoreCase(String.valueOf(a[0]))) throw new ComFailException("Invalid namespace: " + a[0]);
				return ns;
			})
			.method("CreateItem", a -> {
				// Outlook also creates other item types, such as appointments (1), but here only
				// mail items can be made.
				if (Variant.toInt(a[0]) != 0) throw new ComFailException("Only mail items (0) here: " + a[0]);
				return new Mail();
			});
	}

	/**
	 * Makes an Outlook .msg file as a COM client would: a new mail item with the subject, text body,
	 * recipient and attachments, sent, then saved.
	 * Arguments: FILE SUBJECT BODY TO [ATTACHMENT...]
	 */
	public static void main(String[] args) {
		Dispatch mail = Dispatch.invoke(application, "CreateItem", Dispatch.Method, new Object[] { 0 }, new int[1]).toDispatch();
		Dispatch.put(mail, "Subject", args[1]);
		Dispatch.put(mail, "Body", args[2]);
		Dispatch.call(Dispatch.get(mail, "Recipients").toDispatch(), "Add", args[3]);
		for (int i = 4; i < args.length; i++)
			Dispatch.call(Dispatch.get(mail, "Attachments").toDispatch(), "Add", new File(args[i]).getAbsolutePath());
		Dispatch.call(mail, "Send");
		Dispatch.call(mail, "SaveAs", new File(args[0]).getAbsolutePath());
	}

	/** A COM collection over the list: Count, and Item(n) counted from 1. */
	static Dispatch coll(List<? extends Dispatch> list) {
		return new Dispatch().method("Count", a -> list.size()).method("Item", a -> {
			int n = Variant.toInt(a[0]);
			if (n < 1 || n > list.size()) throw new ComFailException("Array index out of bounds: " + n);
			return list.get(n - 1);
		});
	}

	/** The data file's lines "kind=Name <address>", as objects with the name and the address. */
	static List<Dispatch> entries(String kind, String nameProp, String addressProp) {
		String path = System.getProperty("outlook.standin.data");
		File file = path != null ? new File(path) : new File(new File(System.getProperty("valdetor.locator",
			"stubs/locator.properties")).getAbsoluteFile().getParentFile(), "outlook.txt");
		List<Dispatch> list = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(file.toPath())) {
				if (!line.startsWith(kind + "=")) continue;
				String str = line.substring(kind.length() + 1);
				int n = str.indexOf('<');
				list.add(new Dispatch().prop(nameProp, str.substring(0, n).trim())
					.prop(addressProp, str.substring(n + 1, str.indexOf('>', n))));
			}
		} catch (Exception ex) {
			throw new ComFailException("Cannot read the stand-in's data file " + file + ": " + ex);
		}
		return list;
	}

	/** An attachment added by value: the file's bytes as they were when it was added. */
	static class Attachment extends Dispatch {
		final byte[] data;

		Attachment(File file, String strDisplayName) throws Exception {
			data = Files.readAllBytes(file.toPath());
			prop("FileName", file.getName()).prop("DisplayName", strDisplayName == null ? file.getName() : strDisplayName);
		}
	}

	/** A MailItem. To, CC and BCC are the names of its recipients of type 1, 2 and 3. */
	static class Mail extends Dispatch {
		final List<Dispatch> recipients = new ArrayList<>();
		final List<Attachment> attachments = new ArrayList<>();
		Date dateSent = null;

		Mail() {
			prop("Subject", "").prop("Body", "").prop("HTMLBody", "").prop("Importance", 1)
				.prop("ReadReceiptRequested", false).prop("SenderName", "").prop("SenderEmailAddress", "")
				.prop("SentOn", "01/01/4501 12:00:00 AM")
				.prop("Recipients", coll(recipients).method("Add", a -> {
					// The argument becomes both Name and Address, of type To, and is never
					// resolved against an address book, as Outlook's Resolve or Send would do.
					Dispatch r = new Dispatch().prop("Name", a[0]).prop("Address", a[0]).prop("Type", 1);
					recipients.add(r);
					return r;
				}))
				.prop("Attachments", coll(attachments).method("Add", a -> {
					try {
						// Only Source and DisplayName (the first and fourth arguments) are read,
						// so Outlook's Type and Position arguments are ignored.
						Attachment att = new Attachment(new File(String.valueOf(a[0])), a.length > 3 ? (String) a[3] : null);
						attachments.add(att);
						return att;
					} catch (Exception ex) {
						throw new ComFailException("Cannot add the attachment " + a[0] + ": " + ex);
					}
				}));
			// To, CC and BCC are methods only, so Dispatch.put on them fails, while Outlook lets a
			// client set them as strings.
			method("To", a -> names(1)).method("CC", a -> names(2)).method("BCC", a -> names(3));
			method("Send", a -> {
				if (recipients.isEmpty()) throw new ComFailException("There must be at least one name or contact group in the To, Cc, or Bcc box.");
				List<Dispatch> accounts = entries("account", "DisplayName", "SmtpAddress");
				if (!accounts.isEmpty()) // the default account, the first one
					prop("SenderName", accounts.get(0).getProperty("DisplayName"))
						.prop("SenderEmailAddress", accounts.get(0).getProperty("SmtpAddress"));
				dateSent = new Date();
				prop("SentOn", new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US).format(dateSent));
				sent.add(this);
				return null;
			});
			// SaveAs ignores its Type argument and always writes a .msg file, where Outlook can
			// also save as text, HTML and other formats.
			method("SaveAs", a -> {
				try {
					MsgFile.write(this, new File(String.valueOf(a[0])));
					return null;
				} catch (Exception ex) {
					throw new ComFailException("Cannot save " + a[0] + ": " + ex);
				}
			});
		}

		String names(int nType) {
			StringBuilder sb = new StringBuilder();
			for (Dispatch r : recipients)
				if (Variant.toInt(r.getProperty("Type")) == nType)
					sb.append(sb.length() > 0 ? "; " : "").append(r.getProperty("Name"));
			return sb.toString();
		}
	}
}
