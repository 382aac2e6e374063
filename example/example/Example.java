/*
 * Runs a small host program that uses the mail library end to end. It sets a mail account on the
 * local machine as the library-wide default sender. It writes three sample documents into a fresh
 * temporary folder and builds one or three messages, each carrying all three documents. It then
 * hands the messages to the library's editor on the Swing event thread. Context gives the editor
 * its host callbacks (subject adjustment, send notice, printing), and Book gives it address-book
 * lookups.
 */
package example;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import valdetor.email.EMail;
import valdetor.email.IAddress;
import valdetor.email.IAddressLookup;
import valdetor.email.IApplicationContext;
import valdetor.email.IMessage;
import valdetor.email.IMessageChanged;
import valdetor.email.IMessageSender;
import valdetor.email.Util;
import valdetor.email.editor.IContentViewer;
import valdetor.email.mw.JavaMail.JavaMailAccount;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;

/**
 * The library's short example, a host application's part: it sends through the mail server on
 * localhost (start the stand-ins first: bash stubs/run standin.StandIns), opens the single editor
 * with one message, or, given any argument, the multiple editor with three, and ends when the
 * editor closes.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		JavaMailAccount account = new JavaMailAccount();
		account.setServerHost("localhost");
		account.setServerPort(25);
		account.setServerUser("");   // no login: host and port go to the session
		account.setFromEMailAddress("me@localhost");
		EMail.getInstance().setDefaultSender(account);

		// All messages share the same three files, and the temporary folder is new on each run, so
		// the fixed file names never meet an earlier run's files.
		File[] files = sampleFiles(Files.createTempDirectory("example").toFile());
		ArrayList<IMessage> msgs = new ArrayList<>();
		// Any argument at all, whatever its value, gives n = 1, 2, 3, and no argument gives n = 1
		// only; n also numbers the subject and the body text.
		for (int n = 1; n <= (args.length > 0 ? 3 : 1); n++) {
			SMessage msg = new SMessage();
			msg.addTo(new SAddress("Alice Archer<alice@localhost>"));
			msg.setSubject("Quarterly report " + n);
			msg.setContent("text/plain", "Hello Alice,\n\nhere are the figures for quarter " + n + ".\n\nRegards\n");
			// Every file becomes its own item on every message, so with an argument three messages
			// carry three items each, nine in all, pointing at the same three files.
			for (File f : files)
				msg.addItem().setContent(null, f);
			msgs.add(msg);
		}

		// The frame is created on the main thread, but it is sized and shown only inside
		// invokeAndWait, so its Swing work runs on the event thread.
		JFrame frame = new JFrame("Host application");
		// invokeAndWait blocks main until the lambda, and with it the modal editor, has returned;
		// an exception thrown inside surfaces here as InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			frame.setSize(320, 120);
			frame.setVisible(true);
			// Modal: returns once the editor has closed
			EMail.getInstance().send(frame, true, new Context(), new Book(), null, msgs);
		});
		// The host frame is never disposed, so the AWT event thread would keep the JVM running
		// after the editor closes; the explicit exit ends it.
		System.exit(0);
	}

	/** The host's hooks: closes the editor on send and tells what was sent. */
	static class Context implements IApplicationContext {
		/**
		 * Appends a fixed tag to the current subject, then reports the message through the
		 * callback; the method declares no checked exceptions, so any failure is only printed.
		 */
		public void adjustSubject(Component cmp, IMessage msg, IMessageChanged changed) {
			try {
				msg.setSubject(msg.getSubject() + " [case 1001]");
				changed.changed(msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		/**
		 * Prints one line per sent message, built from the sender's description, the from address,
		 * the joined to list, the subject and the sent date as the message reports them.
		 */
		public void messageSent(IMessageSender sender, IMessage msg) throws Exception {
			System.out.println("Sent by " + sender.getDescription() + " from " + msg.getFromAddress() + " to "
				+ Util.getAddressList(msg.getToList()) + ": " + msg.getSubject() + " (" + msg.getDateSent() + ")");
		}
		public boolean isCloseOnSend() { return true; }
		public Component getContentViewerControl(String strType, IContentViewer viewer) { return null; }
		/**
		 * Printing here only writes the subject to standard output; an error while reading it is
		 * printed, not thrown.
		 */
		public void print(Component cmp, IMessage msg) {
			try {
				System.out.println("Print: " + msg.getSubject());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/** The host's address book. */
	static class Book implements IAddressLookup {
		/**
		 * The fixed entries that both lookups offer; they are filled once in the constructor and
		 * never changed afterwards.
		 */
		ArrayList<IAddress> al = new ArrayList<>();
		Book() {
			for (String str : new String[] { "Alice Archer<alice@localhost>", "Bob Baker<bob@localhost>", "Carol Cole<carol@localhost>" })
				al.add(new SAddress(str));
		}
		public ArrayList<IAddress> getAddress(Component cmp) {
			ArrayList<IAddress> alRC = new ArrayList<>();
			// Passing the array as selection values makes the dialog offer a choice among the
			// entries, each shown by its toString; it returns the chosen entry, or null when
			// cancelled.
			Object o = JOptionPane.showInputDialog(cmp, "Address:", "Address book", JOptionPane.PLAIN_MESSAGE, null, al.toArray(), null);
			// So the returned list is empty on cancel and otherwise holds exactly one address.
			if (o != null)
				alRC.add((IAddress) o);
			return alRC;
		}
		/**
		 * Matches case-insensitively anywhere in the full name, so "ar" finds every name
		 * containing "ar" or "Ar"; an empty partial returns all entries, and a null one throws
		 * NullPointerException.
		 */
		public ArrayList<IAddress> getAddressLike(Component cmp, String strPartial) {
			ArrayList<IAddress> alRC = new ArrayList<>();
			for (IAddress a : al)
				if (a.getFullName().toLowerCase().contains(strPartial.toLowerCase()))
					alRC.add(a);
			return alRC;
		}
	}

	/** Writes the host's documents into the folder: a PDF, a PNG and an XLSX. */
	public static File[] sampleFiles(File dir) throws Exception {
		// The names are fixed, so a second call on the same folder overwrites the earlier files.
		File pdf = new File(dir, "report.pdf"), png = new File(dir, "chart.png"), xlsx = new File(dir, "figures.xlsx");
		// The content stream is closed by its own try block before doc.save, because the page text
		// is complete only once that stream is closed.
		try (PDDocument doc = new PDDocument()) {
			// A PDPage made without arguments has the US Letter size, 612 by 792 points, with its
			// origin at the bottom left.
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 28);
				// The offset 72, 680 puts the baseline one inch from the left edge and 112 points
				// below the top of the 792-point page.
				cs.newLineAtOffset(72, 680);
				cs.showText("Quarterly report");
				cs.endText();
			}
			doc.save(pdf);
		}
		// TYPE_INT_RGB has no alpha channel, so the white fill gives an opaque background.
		BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 160);
		g.setColor(Color.BLUE);
		for (int n = 0; n < 4; n++)
			g.fillRect(20 + n * 55, 140 - 30 * (n + 1), 40, 30 * (n + 1));
		g.dispose();
		ImageIO.write(img, "png", png);
		// The workbook and the stream close in reverse order after wb.write, so the file is
		// complete before the method returns.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			Sheet sheet = wb.createSheet("Figures");
			for (int n = 0; n <= 4; n++) {
				Row row = sheet.createRow(n);
				// Row 0 holds the two headers; rows 1 to 4 hold Q1 to Q4 with 100n+20, that is
				// 120, 220, 320 and 420.
				row.createCell(0).setCellValue(n == 0 ? "Quarter" : "Q" + n);
				if (n == 0)
					row.createCell(1).setCellValue("Sales");
				else
					row.createCell(1).setCellValue(100 * n + 20);
			}
			wb.write(out);
		}
		// Returned in the order PDF, PNG, XLSX, which is the order the items are added to each
		// message.
		return new File[] { pdf, png, xlsx };
	}
}
