/*
 * Drives the real email editor dialogs on a display through the Swing event thread, sending
 * messages to a GreenMail server on localhost. Modal boxes would block the test, so a Swing timer
 * started in start calls answer every 100 ms: it records each box's title in asked and answers it
 * from answers, or cancels or fills a file chooser from chosen. Tests act through edt, which runs
 * code on the event thread and waits for it, and check results with waitFor, which polls for up to
 * 20 seconds. reset and close give every test a fresh EMail factory and default sender, an empty
 * mailbox and no leftover windows.
 */
package valdetor.email.editor;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.swing.*;

import javafx.application.Platform;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import example.Example;
import standin.MailServer;
import valdetor.email.*;
import valdetor.email.editor.viewers.*;
import valdetor.email.mw.JavaMail.JavaMailAccount;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.io.RWFile;

/** The editor dialogs under a display, their modal boxes answered from a timer. */
public class EditorDialogsTest {
	static GreenMail mail;
	/**
	 * pdf, png and xlsx come from Example.sampleFiles; tiff and bin are written in start.
	 */
	static File dir, pdf, png, xlsx, tiff, bin;
	static JFrame frame;
	/** Titles of the boxes shown; the answer given to a box by its title (else it is closed). */
	static final List<String> asked = Collections.synchronizedList(new ArrayList<>());
	/**
	 * A concurrent map, because the test thread puts answers while the timer reads them on the
	 * event thread.
	 */
	static final Map<String, String> answers = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * The files a file chooser should approve; null makes answer cancel the chooser.
	 */
	static File[] chosen;
	/**
	 * JUnit creates a new instance for each test, so host.calls starts empty every time.
	 */
	Host host = new Host();

	/**
	 * Act and Check let lambdas throw checked exceptions: edt rethrows them unchecked, and ok
	 * turns them into false.
	 */
	interface Act { void run() throws Exception; }
	interface Check { boolean ok() throws Exception; }

	/** The host application's hooks, recording each call. */
	static class Host implements IApplicationContext, IAddressLookup {
		List<String> calls = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Appends a marker to the subject and reports it through changed;
		 * menuSubjectButtonAndWindowBounds waits for that marker.
		 */
		public void adjustSubject(Component cmp, IMessage msg, IMessageChanged changed) {
			try { msg.setSubject(msg.getSubject() + " [case 7]"); } catch (Exception ex) { throw new RuntimeException(ex); }
			changed.changed(msg);
		}
		public void messageSent(IMessageSender sender, IMessage msg) throws Exception { calls.add("sent " + msg.getSubject()); }
		/**
		 * False keeps the editor open after sending, so tests can inspect its sent state.
		 */
		public boolean isCloseOnSend() { return false; }
		public Component getContentViewerControl(String strType, IContentViewer viewer) { return null; }
		public void print(Component cmp, IMessage msg) { calls.add("print"); }
		/**
		 * Every address-book call returns Bob, so each of Add To, Add CC and Add BCC adds exactly
		 * one address.
		 */
		public ArrayList<IAddress> getAddress(Component cmp) { calls.add("book"); return list("Bob Baker<bob@localhost>"); }
		/**
		 * Filters by full-name prefix, case-sensitively: "Ca" keeps both names with Carol Cole
		 * first, which hintsAndAddressBook relies on, while "Carl" keeps only Carl Cox.
		 */
		public ArrayList<IAddress> getAddressLike(Component cmp, String str) {
			calls.add("like " + str);
			ArrayList<IAddress> al = list("Carol Cole<carol@localhost>", "Carl Cox<carl@localhost>");
			al.removeIf(x -> !x.getFullName().startsWith(str));
			return al;
		}
	}

	/**
	 * Builds SAddress objects from display strings of the form Name<email>.
	 */
	static ArrayList<IAddress> list(String... strs) {
		ArrayList<IAddress> al = new ArrayList<>();
		for (String s : strs) al.add(new SAddress(s));
		return al;
	}

	@BeforeClass public static void start() throws Exception {
		mail = MailServer.start();
		dir = Files.createTempDirectory("editor").toFile();
		File[] f = Example.sampleFiles(dir);
		pdf = f[0]; png = f[1]; xlsx = f[2];
		// ImageIO writes a 60 by 40 image as TIFF so that the TIFF viewer has a real file to open.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "tiff", tiff = new File(dir, "scan.tiff"));
		// A one-character file with a .bin extension, for which viewersForEachKind expects no
		// viewer.
		RWFile.writeString(bin = new File(dir, "data.bin"), "?");
		edt(() -> {
			frame = new JFrame("Host");
			frame.setSize(200, 80);
			frame.setVisible(true);
			// The timer fires on the event thread, and a modal box keeps dispatching events while
			// it is open, so answer still runs while a click made through edt is waiting inside
			// that box.
			new javax.swing.Timer(100, e -> answer()).start();
		});
	}

	@AfterClass public static void stop() { mail.stop(); edt(frame::dispose); }

	@Before public void reset() throws Exception {
		// A new EMail factory for each test, so settings such as the default sender do not carry
		// over from one test to the next.
		EMail.setFactory(new EMail());
		EMail.getInstance().setDefaultSender(account(25));
		asked.clear(); answers.clear(); chosen = null;
		// Empties GreenMail so that each test's received messages start at index 0.
		mail.purgeEmailFromAllMailboxes();
	}

	@After public void close() {
		// Disposes every window except the host frame; opensTheSingleEditorOrSaysNotConfigured
		// also calls this in the middle of the test.
		edt(() -> { for (Window w : Window.getWindows()) if (w != frame) w.dispose(); });
	}

	/**
	 * An account for the local server with an empty user name; failedSendLeavesTheMessageEditable
	 * passes port 2599 so that the send fails.
	 */
	static JavaMailAccount account(int nPort) {
		JavaMailAccount a = new JavaMailAccount();
		a.setServerHost("localhost");
		a.setServerPort(nPort);
		a.setServerUser("");
		a.setFromEMailAddress("me@localhost");
		return a;
	}

	static SMessage msg(String strSubject, String strTo) throws Exception {
		SMessage m = new SMessage();
		// A null strTo still calls addTo, with null; the tests that use this expect the message to
		// start with no TO address.
		m.addTo(strTo == null ? null : new SAddress(strTo));
		m.setSubject(strSubject);
		m.setContent("text/plain", "Body of " + strSubject);
		return m;
	}

	/** Answers a box by the answer set for its title, or closes it; picks `chosen` in a file dialog. */
	static void answer() {
		for (Window w : Window.getWindows()) {
			// Only showing windows count, so a box that has already been disposed but is still
			// listed by getWindows is not answered again.
			JFileChooser fc = find(w, JFileChooser.class, c -> w.isShowing());
			JOptionPane op = find(w, JOptionPane.class, c -> w.isShowing());
			if (fc != null) {
				asked.add(fc.getDialogTitle());
				// Cancelling or approving closes the chooser, and its title is recorded the same
				// way as a box's.
				if (chosen == null) fc.cancelSelection();
				else { fc.setSelectedFiles(chosen); fc.approveSelection(); }
			} else if (op != null) {
				asked.add(((Dialog) w).getTitle());
				// A box without custom options gets 0, its first standard button. With custom
				// options, the value is the answer set for the title, or "", which matches no
				// option, so the box closes as if it had been dismissed.
				op.setValue(op.getOptions() == null ? 0 : answers.getOrDefault(((Dialog) w).getTitle(), ""));
			}
		}
	}

	/**
	 * invokeAndWait blocks until the code has run on the event thread, and exceptions come back
	 * wrapped so the test fails. It throws when called from the event thread itself, so it is only
	 * called from the test thread.
	 */
	static void edt(Act a) {
		try {
			SwingUtilities.invokeAndWait(() -> { try { a.run(); } catch (Exception ex) { throw new RuntimeException(ex); } });
		} catch (Exception ex) { throw new RuntimeException(ex); }
	}

	/**
	 * Any exception, such as one from a component that is not built yet, counts as not yet true.
	 */
	static boolean ok(Check c) {
		try { return c.ok(); } catch (Exception ex) { return false; }
	}

	static void waitFor(String strWhat, Check c) {
		// Polls every 50 ms for up to 20 seconds; the failure message names what was awaited and
		// lists the box titles asked so far.
		for (long t = System.currentTimeMillis() + 20000; !ok(c); ) {
			assertTrue("waiting for " + strWhat + " " + asked, System.currentTimeMillis() < t);
			ok(() -> { Thread.sleep(50); return true; });
		}
	}

	static <T extends Component> T find(Component c, Class<T> cls, Predicate<T> p) {
		List<T> al = all(c, cls, p);
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * Searches depth-first over the component tree, parent before children, so find returns the
	 * first match in that order.
	 */
	static <T extends Component> List<T> all(Component c, Class<T> cls, Predicate<T> p) {
		List<T> al = new ArrayList<>();
		if (cls.isInstance(c) && p.test(cls.cast(c))) al.add(cls.cast(c));
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) al.addAll(all(k, cls, p));
		return al;
	}

	/**
	 * Only showing buttons count, so a button that has been hidden or removed makes this return
	 * null.
	 */
	static JButton button(Component c, String str) { return find(c, JButton.class, b -> str.equals(b.getText()) && b.isShowing()); }

	static <T extends Window> T window(Class<T> cls) {
		waitFor(cls.getSimpleName(), () -> Arrays.stream(Window.getWindows()).anyMatch(w -> cls.isInstance(w) && w.isShowing()));
		return cls.cast(Arrays.stream(Window.getWindows()).filter(w -> cls.isInstance(w) && w.isShowing()).findFirst().get());
	}

	/** Opens the single editor through EMail.send and waits for its first viewer. */
	EditorPanel open(IMessage m, IAddAttachment add) {
		// host serves as both the application context and the address lookup, and add supplies
		// files for the Add Attachment menu item.
		edt(() -> EMail.getInstance().send(frame, false, host, host, add, m));
		EditorPanel ep = find(window(SingleEditorDialog.class), EditorPanel.class, x -> true);
		// thComponent is the editor's loading thread; the viewer counts as ready once itemShowing
		// is set and that thread has finished.
		waitFor("viewer", () -> ep.itemShowing != null && !ep.thComponent.isAlive());
		return ep;
	}

	static JTextField field(EditorPanel ep, int n) { return all(ep, JTextField.class, x -> true).get(n); }   // 0 subject, 1 from

	static EditorPanelAddress addr(EditorPanel ep, int nType) { return find(ep, EditorPanelAddress.class, a -> a.getType() == nType); }

	static JEditorPane pane(EditorPanelAddress a) { return find(a, JEditorPane.class, x -> true); }

	static void focus(Component c) {
		edt(c::requestFocus);
		// Waits for real focus, because the address field acts when focus leaves it.
		waitFor("focus", c::hasFocus);
	}

	/** Types into an address field as a user would: enters it, replaces its text, leaves it. */
	static void type(EditorPanelAddress a, String str) {
		JEditorPane p = pane(a);
		focus(p);
		// Replacing the selection inserts the text through the document, as typing does, before
		// focus moves on.
		edt(() -> { p.selectAll(); p.replaceSelection(str); });
		// Focus moving to the next component is when the field checks and takes its addresses, as
		// the red marking in checksThenSendsTheEditedMessage shows.
		edt(p::transferFocus);
		waitFor("leaving", () -> !p.hasFocus());
		// An empty edt call returns only after the events queued by the focus change have run.
		edt(() -> { });
	}

	static void menu(JDialog d, String str) {
		// Walks the menu bar, then each menu's popup (getSubElements()[0] of a JMenu). Clicking an
		// item that shows a box returns only after answer closes that box.
		for (MenuElement m : d.getJMenuBar().getSubElements())
			for (MenuElement i : m.getSubElements()[0].getSubElements())
				if (str.equals(((JMenuItem) i).getText())) edt(((JMenuItem) i)::doClick);
	}

	static void show(EditorPanel ep, IMessageItem i) {
		edt(() -> ep.showItem(i, false));   // ignored while a load runs, so each waits for the last
		waitFor("item", () -> ep.itemShowing == i && !ep.thComponent.isAlive());
		CountDownLatch fx = new CountDownLatch(1);   // and for a JavaFX view to be built
		Platform.runLater(fx::countDown);
		// await with a zero timeout only checks whether the latch has reached zero, so this polls
		// until the JavaFX thread has run everything queued ahead of it.
		waitFor("JavaFX", () -> fx.await(0, TimeUnit.SECONDS));
	}

	/** Drops the file on the editor's attachment area, as a file manager does. */
	static void drop(EditorPanel ep, File f) {
		// Picks the first component whose drop target is exactly a DropTarget and not a subclass,
		// which skips the drop targets Swing installs for text components.
		DropTarget dt = find(ep, JComponent.class, c -> c.getDropTarget() != null && c.getDropTarget().getClass() == DropTarget.class).getDropTarget();
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor df) { return DataFlavor.javaFileListFlavor.equals(df); }
			public Object getTransferData(DataFlavor df) { return List.of(f); }
		};
		// The event is built by hand and handed straight to DropTarget.drop, so no native drag is
		// needed; the subclass supplies the file list that the listener asks for.
		edt(() -> dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() { return t; }
			public DataFlavor[] getCurrentDataFlavors() { return t.getTransferDataFlavors(); }
		}));
	}

	static boolean hasFile(IMessage m, File f) throws Exception {
		// Items attached from files hold the File itself as their content, so comparing with the
		// sample file finds them.
		for (IMessageItem i : m.getItems()) if (f.equals(i.getContent(false))) return true;
		return false;
	}

	@Test public void opensTheSingleEditorOrSaysNotConfigured() throws Exception {
		SMessage m = msg("Hello", "Alice<alice@localhost>");
		EditorPanel ep = open(m, null);
		assertSame(m, ep.message);
		assertEquals("Hello", field(ep, 0).getText());
		// An unsent message shows (Not sent) in the from field, where a sent one shows text
		// containing Sent:.
		assertEquals("(Not sent)", field(ep, 1).getText());
		assertTrue(ep.viewer instanceof PlainTextViewer);
		// The editor is disposed before the second send so that the window check afterwards means
		// something.
		close();
		EMail.getInstance().setDefaultSender(null);
		edt(() -> EMail.getInstance().send(frame, false, host, host, null, m));
		// With no default sender, no editor opens and the only box is the not-configured message.
		assertEquals(List.of("Email not configured."), asked);
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SingleEditorDialog && w.isShowing()));
	}

	@Test public void checksThenSendsTheEditedMessage() throws Exception {
		SMessage m = msg("", null);
		EditorPanel ep = open(m, null);
		// The first SEND has no TO address, so it is refused with a box.
		edt(button(ep, "SEND")::doClick);
		type(addr(ep, EditorPanelAddress.TO), "Alice<alice@localhost>");
		type(addr(ep, EditorPanelAddress.CC), "nobody");
		// An address that fails validation stays in the field, marked red in its HTML, with the
		// reason as its tooltip.
		assertTrue(pane(addr(ep, EditorPanelAddress.CC)).getText().contains("color=\"red\""));
		assertEquals("Invalid email address for: nobody", pane(addr(ep, EditorPanelAddress.CC)).getToolTipText());
		// The second SEND is refused because of the bad CC address.
		edt(button(ep, "SEND")::doClick);
		type(addr(ep, EditorPanelAddress.CC), "");
		edt(() -> find(ep, JTextArea.class, x -> true).setText("Edited body"));
		// The editor's only check box sets the priority, which the X-Priority header of 1 confirms
		// below.
		edt(find(ep, JCheckBox.class, x -> true)::doClick);
		// An empty subject asks for confirmation, and answering Send lets the send go through.
		answers.put("Missing subject?", "Send");
		edt(button(ep, "SEND")::doClick);
		assertEquals(List.of("No 'TO' Address", "Invalid 'CC' Address", "Missing subject?"), asked);
		MimeMessage r = mail.getReceivedMessages()[0];
		assertTrue(GreenMailUtil.getBody(r).contains("Edited body"));
		assertEquals("1", r.getHeader("X-Priority")[0]);
		// The subject is empty, so messageSent records "sent " with a trailing space.
		assertTrue(host.calls.contains("sent "));
		assertTrue(field(ep, 1).getText().contains("Sent:"));
		// After a successful send the editor turns read-only: the subject is locked, Forward is
		// offered and SEND is gone.
		assertFalse(field(ep, 0).isEditable());
		assertNotNull(button(ep, "Forward"));
		assertNull(button(ep, "SEND"));
	}

	@Test public void hintsAndAddressBook() throws Exception {
		SMessage m = msg("Hints", null);
		EditorPanel ep = open(m, null);
		EditorPanelAddress to = addr(ep, EditorPanelAddress.TO);
		JEditorPane p = pane(to);
		focus(p);
		// Typing Ca with focus in the TO field asks the host for matches and shows them in a
		// popup; thPopup is the thread that fills it.
		edt(() -> p.replaceSelection("Ca"));
		waitFor("hints", () -> to.popup != null && to.popup.isVisible() && !to.thPopup.isAlive());
		assertEquals("like Ca", host.calls.get(0));
		assertEquals("Carol Cole", ((JMenuItem) to.popup.getComponent(0)).getText());
		// Enter takes the first hint, so Carol Cole alone becomes the TO list.
		edt(() -> p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
		assertEquals("[Carol Cole]", m.getToList().toString());
		// The CC field's button opens the address book, which returns Bob.
		edt(find(addr(ep, EditorPanelAddress.CC), JButton.class, x -> true)::doClick);
		assertEquals("bob@localhost", m.getCCList().get(0).getEMail());
	}

	@Test public void addDropRemoveAndOpenAttachments() throws Exception {
		SMessage m = msg("Files", "Alice<alice@localhost>");
		EditorPanel ep = open(m, null);
		chosen = new File[] { png };
		JLabel add = find(ep, JLabel.class, l -> "Add Attachment ...".equals(l.getText()));
		// A double click on the Add Attachment label opens the file chooser, which answer approves
		// with chosen.
		edt(() -> add.dispatchEvent(new MouseEvent(add, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
		assertEquals(List.of("Select files to attach"), asked);
		assertTrue(hasFile(m, png));
		drop(ep, xlsx);
		waitFor("dropped", () -> hasFile(m, xlsx));
		// Waits for the editor to rebuild its item links after the drop.
		edt(() -> { });
		// The copy keeps the indexes fixed while items are removed from the message.
		List<IMessageItem> items = new ArrayList<>(m.getItems());
		ItemLink l = find(ep, ItemLink.class, x -> x.item == items.get(0));
		// In an item link's popup menu, index 1 removes the item and index 0 opens it.
		edt(((JMenuItem) l.getComponentPopupMenu().getComponent(1))::doClick);   // Remove
		assertFalse(hasFile(m, png));
		l = find(ep, ItemLink.class, x -> x.item == items.get(1));
		edt(((JMenuItem) l.getComponentPopupMenu().getComponent(0))::doClick);   // Open Item
		File log = new File(System.getenv().getOrDefault("XDG_OPEN_LOG", "/tmp/xdg-open.log"));
		// Success is read from a log file, named by XDG_OPEN_LOG or a default path, which must
		// come to contain the spreadsheet's absolute path.
		waitFor("opened", () -> log.exists() && RWFile.readString(log).contains(xlsx.getAbsolutePath()));
	}

	@Test public void viewersForEachKind() throws Exception {
		SMessage m = msg("Views", "Alice<alice@localhost>");
		m.setContent("text/html", "<html><body><p>Hello <b>HTML</b></p></body></html>");
		Map<IMessageItem, Class<?>> views = new LinkedHashMap<>();
		// Each file is attached in turn and paired, by position, with the viewer class expected
		// for it; Object.class marks the .bin file, which gets no viewer.
		for (File f : new File[] { png, xlsx, tiff, bin, new File(dir, "note.txt"), pdf }) {
			// Creates note.txt, the one file in the list that start does not make.
			if (!f.exists()) RWFile.writeString(f, "A note");
			IMessageItem i = m.addItem();
			i.setContent(null, f);
			views.put(i, List.of(ImageViewer.class, ExcelViewer.class, TiffViewer.class, Object.class, PlainTextViewer.class, PDFViewer.class).get(views.size()));
		}
		// The PDF item is set as the item to show first.
		m.setIntialViewItem(m.getItems().get(5));
		views.put(m, HTMLFXEditor.class);
		EditorPanel ep = open(m, null);
		assertTrue(((CompoundViewer) ep.viewer).getTextViewer() instanceof HTMLFXEditor);
		show(ep, m.getItems().get(5));   // lets its JavaFX part be built
		for (Map.Entry<IMessageItem, Class<?>> e : views.entrySet()) {
			show(ep, e.getKey());
			if (e.getValue() == Object.class) {
				// With no viewer, the panel shows a label in its place and viewer is null.
				assertNull(ep.viewer);
				assertNotNull(find(ep, JLabel.class, l -> "Sorry - no viewer availalbe.".equals(l.getText())));
			} else assertEquals(e.getValue(), ep.viewer.getClass());
		}
		IMessageItem txt = m.getItems().get(4);
		show(ep, txt);
		// Editing the text item and then switching away must commit the edit to that item.
		edt(() -> find(ep, JTextArea.class, x -> true).setText("Changed note"));
		show(ep, m);
		assertEquals("Changed note", txt.getContent(false));
	}

	@Test public void readOnlyAndSwingViewers() throws Exception {
		SMessage m = msg("Sent", "Alice<alice@localhost>");
		IMessageItem note = m.addItem();
		note.setContent("text/plain", "A note");
		m.setContent("text/html", "<p>Hello</p>");
		m.setDateSent(new Date());
		EditorPanel ep = open(m, null);
		// A sent message is read-only, so its HTML shows in the JavaFX viewer rather than in the
		// editor.
		assertEquals(HTMLFXViewer.class, ep.viewer.getClass());
		show(ep, note);
		assertFalse(find(ep, JTextArea.class, x -> true).isEditable());
		// Registering a Swing HTML factory changes the viewer chosen; setFactory(null) in finally
		// resets the registry for the tests that follow.
		ContentViewerRegistry.getInstance().addHandler("text/html", new HTMLViewerFactory());   // as when JavaFX is absent
		try {
			show(ep, m);
			assertEquals(HTMLViewer.class, ep.viewer.getClass());
		} finally { ContentViewerRegistry.setFactory(null); }
	}

	@Test public void replyAndForward() throws Exception {
		SMessage m = msg("Report", "Alice<alice@localhost>");
		m.setFrom(new SAddress("Me<me@localhost>"));
		m.setDateSent(new Date());
		EditorPanel ep = open(m, null);
		// Reply stays hidden until setShowReply, and setMessage rebuilds the buttons.
		assertNull(button(ep, "Reply"));
		edt(() -> { ep.setShowReply(true); ep.setMessage(m); });
		edt(button(ep, "Reply")::doClick);
		IMessage r = ep.message;
		assertTrue(r.isEditable());
		assertEquals("RE: Report", field(ep, 0).getText());
		// A reply goes to the sender and to every original recipient.
		assertEquals("Me; Alice", Util.getAddressList(r.getToList()));
		assertTrue(((String) r.getContent(false)).matches("(?s).*ORIGINAL MESSAGE.*Body of Report"));
		edt(() -> ep.setMessage(m));
		edt(button(ep, "Forward")::doClick);
		assertEquals("RE: Report", ep.message.getSubject());
		assertEquals("Alice", Util.getAddressList(ep.message.getToList()));
		assertNotNull(button(ep, "SEND"));
	}

	@Test public void multipleEditorSendsAll() throws Exception {
		// A one-element array lets the anonymous account read a button that is only looked up
		// later.
		JButton[] sendAll = new JButton[1];
		List<String> progress = new ArrayList<>();
		EMail.getInstance().setDefaultSender(new JavaMailAccount() {
			{ setServerHost("localhost"); setServerPort(25); setServerUser(""); }
			// Records the Send All button's text at each send, which shows the progress counter.
			public boolean send(IMessage msg) throws Exception { progress.add(sendAll[0].getText()); return super.send(msg); }
		});
		ArrayList<IMessage> msgs = new ArrayList<>();
		for (int n = 1; n <= 3; n++) msgs.add(msg("Subject " + n, "Alice<alice@localhost>"));
		edt(() -> EMail.getInstance().send(frame, false, host, host, null, msgs));
		MultipleEditorDialog d = window(MultipleEditorDialog.class);
		MultipleEditorPanel mp = find(d, MultipleEditorPanel.class, x -> true);
		// Three previews and a selected message mean the multiple editor has finished loading.
		waitFor("previews", () -> all(mp, Preview.class, x -> true).size() == 3 && mp.mSelected != null);
		// The folder list is the combo box whose items are IFolder objects.
		JComboBox<?> folders = find(mp, JComboBox.class, c -> c.getItemAt(0) instanceof IFolder);
		assertEquals("[All Messages, Not Sent, Sent]", List.of(folders.getItemAt(0), folders.getItemAt(1), folders.getItemAt(2)).toString());
		assertNotNull(find(mp, JLabel.class, l -> "Subject 3".equals(l.getText())));
		// Clicking the second preview loads that message into the shared editor.
		edt(all(mp, Preview.class, x -> true).get(1)::click);
		waitFor("selected", () -> mp.getEditor().message == msgs.get(1) && mp.getEditor().itemShowing != null);
		// A drop onto one unsent message offers to add the file to all of them.
		answers.put("Add attachment to all unsent messages?", "Add To All");
		drop(mp.getEditor(), pdf);
		waitFor("added to all", () -> msgs.stream().allMatch(m -> ok(() -> hasFile(m, pdf))));
		answers.put("Send all?", "Send All");
		sendAll[0] = button(mp, "Send All");
		edt(sendAll[0]::doClick);
		// The dialog closes itself after sending all the messages.
		waitFor("closed", () -> !d.isDisplayable());
		assertEquals(List.of("Add attachment to all unsent messages?", "Send all?"), asked);
		assertEquals(List.of("Sending 1 / 3", "Sending 2 / 3", "Sending 3 / 3"), progress);
		assertEquals(3, mail.getReceivedMessages().length);
		// All three messages now sit in the Sent folder.
		assertEquals(3, ((IFolder) folders.getItemAt(2)).getHeaders(false).size());
		assertEquals(List.of("sent Subject 1", "sent Subject 2", "sent Subject 3"), host.calls);
	}

	@Test public void menuSubjectButtonAndWindowBounds() throws Exception {
		SMessage m = msg("Menu", null);
		// The lambda answers the Add Attachment menu item with the PNG, without a file chooser.
		EditorPanel ep = open(m, c -> new File[] { png });
		SingleEditorDialog d = window(SingleEditorDialog.class);
		for (String str : new String[] { "Print", "Add To", "Add CC", "Add BCC", "Add Attachment" }) menu(d, str);
		// Print and the three Add menu items call the host; Add Attachment goes to the lambda
		// instead.
		assertEquals(List.of("print", "book", "book", "book"), host.calls);
		assertEquals(List.of(1, 1, 1), List.of(m.getToList().size(), m.getCCList().size(), m.getBCCList().size()));
		assertTrue(hasFile(m, png));
		// The ... button next to the subject calls host.adjustSubject.
		edt(button(ep, "...")::doClick);
		waitFor("subject", () -> field(ep, 0).getText().equals("Menu [case 7]"));
		menu(d, "Send");
		assertEquals("Menu [case 7]", mail.getReceivedMessages()[0].getSubject());
		// The size set here must be used again by the next single editor.
		edt(() -> d.setSize(640, 480));
		menu(d, "Close");
		waitFor("closed", () -> !d.isDisplayable());
		open(msg("Again", null), null);
		assertEquals(new Dimension(640, 480), window(SingleEditorDialog.class).getSize());
	}

	@Test public void namesWithMarkupEventSourceAndAReplacedLoad() throws Exception {
		SAddress a = new SAddress("eu@localhost");
		// A first name holding markup characters must survive getValues unchanged, so the same
		// address object stays in the TO list.
		a.setFirstName("Sales <EU> & Co");
		SMessage m = msg("Names", null);
		m.addTo(a);
		EditorPanel ep = open(m, null);
		List<Object> sources = new ArrayList<>();
		ep.addActionListener(e -> sources.add(e.getSource()));
		edt(ep::getValues);
		edt(() -> { });
		assertSame(a, m.getToList().get(0));
		// Action events carry the panel itself as their source.
		assertSame(ep, sources.get(0));
		SMessage slow = msg("Slow", null);   // its PDF takes a while to load
		slow.addItem().setContent(null, pdf);
		slow.setIntialViewItem(slow.getItems().get(0));
		// Replacing a slow load at once must end with the second message showing, not the PDF.
		edt(() -> { ep.setMessage(slow); ep.setMessage(m); });
		waitFor("load", () -> !ep.thComponent.isAlive());
		assertSame(m, ep.itemShowing);
	}

	@Test public void viewersShowAndKeepAllTheirContent() throws Exception {
		File f = new File(dir, "long.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			// One boolean cell at row 300, column 21 makes the sheet large; the scroll range must
			// reach it at 20 by 75 pixels per cell.
			wb.createSheet().createRow(299).createCell(20).setCellValue(true);   // far down and right, a boolean
			wb.write(out);
		}
		SMessage m = msg("Sheet", null);
		IMessageItem i = m.addItem();
		i.setContent(null, f);
		m.setIntialViewItem(i);
		EditorPanel ep = open(m, null);
		JScrollPane sp = find(ep, JScrollPane.class, x -> x.getViewport().getView() instanceof ExcelViewer_pane);
		assertTrue(sp.getVerticalScrollBar().getMaximum() >= 300 * 20 && sp.getHorizontalScrollBar().getMaximum() >= 21 * 75);
		BufferedImage img = new BufferedImage(75, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// Paints just the area of that cell into a 75 by 20 image and expects at least one black
		// pixel, so the cell's content is drawn.
		g.translate(-20 * 75, -299 * 20);
		edt(() -> sp.getViewport().getView().paint(g));
		assertTrue(IntStream.range(0, 75 * 20).anyMatch(n -> (img.getRGB(n % 75, n / 75) & 0xffffff) == 0));
		byte[] b = Files.readAllBytes(png.toPath());
		// A stream that delivers the PNG in two parts must still give the full image.
		m.setContent("image/png", new SequenceInputStream(   // hands its bytes over in two parts
				new ByteArrayInputStream(b, 0, 8), new ByteArrayInputStream(b, 8, b.length - 8)));
		assertEquals(240, find(new ImageViewer(m), JLabel.class, x -> true).getIcon().getIconWidth());
		m.setContent("text/html", "<div>An individual offer</div>");   // a word with div in it
		edt(() -> new HTMLViewer(m).commitChanges());
		assertTrue(((String) m.getContent(false)).contains("individual"));
		m.setContent("text/html", "<p>Early</p>");
		Platform.runLater(() -> ok(() -> { Thread.sleep(300); return true; }));   // the JavaFX thread is busy
		// Committing while the JavaFX thread is busy must still keep the content.
		edt(() -> new HTMLFXEditor(m).commitChanges());
		assertTrue(((String) m.getContent(false)).contains("Early"));
	}

	@Test public void readOnlyMessageTakesNoChanges() throws Exception {
		SMessage m = msg("Done", "Alice<alice@localhost>");
		m.addItem().setContent(null, png);
		m.setDateSent(new Date());
		EditorPanel ep = open(m, null);
		assertNull(button(ep, "SEND"));
		assertFalse(find(ep, JLabel.class, l -> "Add Attachment ...".equals(l.getText())).isVisible());
		assertFalse(addr(ep, EditorPanelAddress.CC).isVisible());
		// Adding, dropping and removing on a read-only message must show no box and leave its
		// single item in place.
		edt(ep::addAttachment);
		drop(ep, xlsx);
		edt(() -> ep.remove(m.getItems().get(0)));
		edt(() -> { });
		assertEquals(List.of(), asked);
		assertEquals(1, m.getItems().size());
	}

	@Test public void failedSendLeavesTheMessageEditable() throws Exception {
		EMail.getInstance().setDefaultSender(account(2599));   // nothing listens there
		SMessage m = msg("Fails", "Alice<alice@localhost>");
		EditorPanel ep = open(m, null);
		edt(button(ep, "SEND")::doClick);
		// A failed send shows one error box and does not call messageSent.
		assertEquals(List.of("Error sending meesage"), asked);
		assertTrue(m.isEditable());
		assertEquals(List.of(), host.calls);
		assertNotNull(button(ep, "SEND"));
	}
}
