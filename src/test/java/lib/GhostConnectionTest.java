/*
 * Runs GhostConnection over real serial ports served by TestMachine: one reports GRBL 1.1, the
 * other 0.9 through GRBL_VERSION. Each test connects through open(), which waits out the startup
 * banner, and @AfterEach disconnects whatever g holds. drain() alternates writeCache and readline
 * until nothing is left to send, then reads the remaining replies. The tests check the 127-byte
 * send window, lines that must go out alone, feed scaling, the M100/M101 checks, and the
 * exceptions raised for errors and alarms.
 */
package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wizard.wizard_2;

/**
 * The serial link against the machine stand-in, through the real serial code.
 */
class GhostConnectionTest
{
	static String port;
	static String port09;
	GhostConnection g;

	@BeforeAll
	static void machines() throws Exception
	{
		port = TestMachine.start("1");
		port09 = TestMachine.start("09", "GRBL_VERSION", "[0.9g.20140905:]");
	}

	@AfterEach
	void close() throws Exception
	{
		g.disconnect();
	}

	GhostConnection open(String p) throws Exception
	{
		wizard_2.getInstance().setGhostPath(p);
		g = new GhostConnection();
		g.setPath(p);
		g.connect();
		StringBuilder sb = new StringBuilder();
		// Reads until the startup flag clears or 1000 characters have arrived, sleeping 50 ms
		// whenever no line is ready.
		while ((g.getState() & GhostConnection.GS_STARTUP) != 0 && sb.length() < 1000)
			if (!g.readline(sb))
				Thread.sleep(50);
		assertTrue(sb.toString().startsWith("Grbl "), sb.toString());
		return g;
	}

	String drain() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		while (g.writeCache())
			if (!g.readline(sb))
				Thread.sleep(5);
		while (g.readline(sb))
			;
		return sb.toString();
	}

	@Test
	void linesFillThe127ByteWindowAndEachOkFreesOne() throws Exception
	{
		open(port);
		for (int i = 0; i < 10; i++)
			g.send("G1 X-1.000 Y-1.000 F100"); // 20 bytes cleaned, 21 with its newline
		g.writeCache();
		assertEquals(6, g.currentWrites.size());
		assertEquals(126, g.currentWritesTotal);
		assertEquals(4, g.queueSize());
		String out = drain();
		// The lookahead counts each "ok" that forms a whole line; ten oks return the window to
		// zero.
		assertEquals(10, out.split("\nok(?=\n)", -1).length - 1, out);
		assertEquals(0, g.currentWritesTotal);
	}

	@Test
	void statusQueryAndCheckModeGoOutAlone() throws Exception
	{
		open(port);
		g.send("$?");
		g.send("G0 X-1");
		g.writeCache();
		assertTrue((g.getState() & GhostConnection.GS_STATUS) != 0);
		// "$?" plus its newline is 3 bytes, and "G0 X-1" waits in the queue while the status query
		// is outstanding.
		assertEquals(3, g.currentWritesTotal);
		assertEquals(1, g.queueSize());
		drain();
		assertEquals(0, g.getState() & GhostConnection.GS_STATUS);
		assertEquals(0f, g.getXCoordinate(0));

		g.send("$C");
		g.send("G0 X-5");
		g.send("$C");
		g.send("$?");
		g.writeCache();
		assertTrue((g.getState() & GhostConnection.GS_CHK_MODE) != 0);
		// "$C" goes out alone, so "G0 X-5", the second "$C" and "$?" are the three lines still
		// queued.
		assertEquals(3, g.queueSize());
		String out = drain();
		assertTrue(out.contains("[Enabled]") && out.contains("[Disabled]"), out);
		assertEquals(-1f, g.getXCoordinate(1));
	}

	@Test
	void sliderScalesTheFeedOfLinesStillToBeSent() throws Exception
	{
		open(port);
		// At 50% the F200 line goes out as F100, as the "$G" parser state shows; at 150% the next
		// line gets F300 once UpdateFeedRate applies the change.
		g.setFeedRate(50);
		g.send("G1 X-2 F200");
		g.send("$G");
		assertTrue(drain().contains("[GC:G1 G90 F100]"));
		g.setFeedRate(150);
		assertTrue(g.hasFeedRateChanged());
		g.UpdateFeedRate();
		g.send("$G");
		assertTrue(drain().contains("[GC:G1 G90 F300]"));
	}

	@Test
	void m100AndM101CheckTheProbedPoints() throws Exception
	{
		open(port);
		g.send("M100 Z5");
		// M100 before any probe makes writeCache throw GRBL_ERROR; reset() clears that before the
		// next sequence.
		assertEquals(ghostexceptionTypes.GRBL_ERROR, assertThrows(GhostException.class, g::writeCache).getType());
		g.reset();
		g.send("G0 X-20 Y-40");
		g.send("G38.2 Z-45 F50");
		g.send("M100 Z5");
		assertTrue(drain().contains("[Z   :0 > -25.0 > -60]\nok\n"));
		g.send("M100 Z-40");
		// Checking Z-40 against the probed point ends in ALARM_LIMIT.
		assertEquals(ghostexceptionTypes.ALARM_LIMIT, assertThrows(GhostException.class, g::writeCache).getType());
		g.reset();
		g.send("G91 G0 X-2");
		g.send("G90 G38.2 Z-45 F50");
		g.send("M101 X1");
		assertEquals(ghostexceptionTypes.ALARM_LIMIT, assertThrows(GhostException.class, this::drain).getType());
		g.reset();
		g.send("M101 X5 Z1");
		assertTrue(drain().contains("[X   :5.0 > 2.0]\n[Z   :1.0 > 0.0]\nok\n"));
		// the check's own "[Z   :0 > ...]" line is no status report
		g.send("M100 Z5");
		// isProbeStateClear must not read the check's own "[Z ...]" output line as a status
		// report.
		assertTrue(g.isProbeStateClear("[1.1f.20170801:]"));
	}

	@Test
	void readlineThrowsForErrorsAlarmsAndFailedProbes() throws Exception
	{
		open(port);
		g.send("G92 X0");
		GhostException e = assertThrows(GhostException.class, this::drain);
		// what() prefixes the machine's error line with "GRBL sent an error: ".
		assertEquals("GRBL sent an error: error: Unsupported statement", e.what());
		g.reset();
		g.send("G0 X10");
		assertEquals(ghostexceptionTypes.ALARM_LIMIT, assertThrows(GhostException.class, this::drain).getType());
		g.reset();
		g.send("G38.2 Z-10 F50");
		g.send("G4 P0");
		// The failed probe throws ALARM_PROBE and leaves the queue empty, so "G4 P0" is never
		// sent.
		assertEquals(ghostexceptionTypes.ALARM_PROBE, assertThrows(GhostException.class, this::drain).getType());
		assertEquals(0, g.queueSize());
		g.disconnect();

		open(port09);
		// The version is taken from the 0.9 machine's startup reply.
		assertEquals("[0.9g.20140905:]", g.getGRBLVersion());
		drain();
		g.send("G38.2 Z-10 F50");
		assertEquals(ghostexceptionTypes.ALARM_PROBE, assertThrows(GhostException.class, this::drain).getType());
		assertEquals("Alarm: Probe failed", g.getError());
		// After the probe alarm, no bytes are counted as in flight.
		assertEquals(0, g.currentWritesTotal);
	}
}
