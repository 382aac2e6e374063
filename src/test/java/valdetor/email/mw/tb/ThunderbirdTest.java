/*
 * Checks that Thunderbird.send runs the configured executable with -compose and one argument of
 * quoted fields, and marks the message as sent.
 */
package valdetor.email.mw.tb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;

public class ThunderbirdTest {
	@Test
	public void sendStartsComposeWithTheMessage() throws Exception {
		// The arguments of send are read back from this log, so the file from an earlier run is
		// deleted first.
		File log = new File("/tmp/thunderbird.log");
		log.delete();
		File att = File.createTempFile("report", ".pdf");
		SMessage msg = new SMessage();
		msg.addTo(new SAddress("Ann <a@x>"));
		msg.addTo(new SAddress("b@y"));
		msg.addCC(new SAddress("c@z"));
		msg.setSubject("Bob's report");
		msg.setContent("text/plain", "line1\nthe boys', line2");
		msg.addItem().setContent("application/pdf", att);
		Thunderbird tb = new Thunderbird();
		tb.setEXE(new File("stubs/bin/thunderbird").getAbsolutePath());
		assertTrue(tb.send(msg));
		List<String> args = Files.readAllLines(log.toPath());
		// Display names are dropped ("Ann <a@x>" gives a@x) and recipients are joined by commas.
		// In the body, \n becomes %0D%0A and each apostrophe becomes %27, so no value closes its
		// single-quoted field early.
		assertEquals(List.of("-compose", "to='a@x,b@y',cc='c@z',subject='Bob%27s report',attachment='"
				+ att.getAbsolutePath() + "',body='line1%0D%0Athe boys%27, line2'"), args);
		assertNotNull(msg.getDateSent());
	}
}
