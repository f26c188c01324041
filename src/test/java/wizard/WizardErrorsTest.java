/*
 * Drives the main window into the failures of opening an archive, connecting and running a step,
 * and checks the dialog text and the state the wizard is left in. Each test calls answer before
 * the action that raises the dialog and afterwards reads the text from the returned Future.
 */
package wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import lib.PropertiesCache;
import lib.TestMachine;

/**
 * The error paths of connecting and running steps, against the machine stand-in.
 */
class WizardErrorsTest extends Gui
{
	/** Connects, chooses the one job and starts its first G-code step. */
	void run(String p, String dd) throws Exception
	{
		connect(f, p, dd);
		chooseJob(f);
		waitFor("step", () -> w.getState() == STATES.WIZPREOP);
		runStep(f);
	}

	@Test
	void badArchiveShowsAnErrorAndStays() throws Exception
	{
		w.setGhostPath(port);
		// An archive holding nothing but a one-line manifest.yml must be rejected while the first
		// screen stays up.
		w.setDdPath(TestMachine.archive(dir.resolve("bad.dd"), "manifest.yml", "job_name: x\n"));
		Future<String> error = answer("OK");
		click(f, "Next");
		assertTrue(error.get().contains("DDException"));
		assertEquals(STATES.WIZCHOOSE0, w.getState());
		assertTrue(f.choosePanel.isShowing());
	}

	@Test
	void failedConnectSaysSoAndStays() throws Exception
	{
		w.setGhostPath(port + "gone");
		w.setDdPath(SAMPLE);
		Future<String> error = answer("OK");
		click(f, "Next");
		assertTrue(error.get().contains("did not connect"));
		assertEquals(STATES.WIZCHOOSE0, w.getState());
	}

	@Test
	void oldFirmwareGetsTheSettingsTableAndTheUpdateNotice() throws Exception
	{
		String port09 = TestMachine.start("09", "GRBL_VERSION", "[0.9g.20140905:]");
		PropertiesCache.getInstance().setProperty("hexload", "true");
		Future<String> notice = answer("OK");
		connect(f, port09, SAMPLE);
		assertTrue(notice.get().contains("new firmware update"));
		assertEquals("false", PropertiesCache.getInstance().getProperty("hexload"));
		w.getGhost().send("$$");
		StringBuilder sb = new StringBuilder();
		while (w.getGhost().writeCache())
			w.getGhost().readline(sb);
		// the reply follows the "ok" that the version query left behind
		waitFor("settings", () -> {
			while (readline(sb))
				;
			return sb.toString().contains("$132=");
		});
		assertTrue(sb.toString().contains("$130=75.000\n$131=176.000\n$132=60.500"), sb.toString());
	}

	/**
	 * Wraps the checked exception of readline so the call fits inside the waitFor lambda; the
	 * empty loop there reads until readline returns false.
	 */
	boolean readline(StringBuilder sb)
	{
		try
		{
			return w.getGhost().readline(sb);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Test
	void grblErrorShowsTheLockedDialog() throws Exception
	{
		Future<String> error = answer("OK");
		// G92 is a G-code this machine answers with "error: Unsupported statement", which the
		// locked dialog must quote.
		run(port, TestMachine.gcodeJob(dir.resolve("e.dd"), "Err V1", new String[] { "G92 X0" }));
		assertTrue(error.get().contains("Machine is locked due to an error:error: Unsupported statement"));
	}

	@Test
	void notIdleUnlocksAndRetriesTheStep() throws Exception
	{
		Future<String> error = answer("OK");
		// With HOMING_LOCK the machine starts locked, so the $20=1 line is refused; the second
		// runStep reaching WIZEND shows the lock was cleared before the retry.
		run(TestMachine.start("Lock", "HOMING_LOCK", "1"), TestMachine.gcodeJob(dir.resolve("l.dd"), "Lock V1", new String[] { "$20=1" }));
		assertTrue(error.get().contains("error: Not idle"));
		waitFor("same step again", () -> w.getState() == STATES.WIZPREOP && w.getJobIndex() == 0);
		runStep(f);
		waitFor("end", () -> w.getState() == STATES.WIZEND);
	}

	@Test
	void probeFailureRecoversAndRetriesTheStep() throws Exception
	{
		Future<String> probe = answer("OK");
		// The probe move stops at Z -20, above the Z -30 where this port's probe touches the part
		// in WizardJobsTest, so it ends without contact.
		run(port, TestMachine.gcodeJob(dir.resolve("p.dd"), "Probe V1", new String[] { "G0 X-20 Y-40", "G38.2 Z-20 F50" }));
		assertTrue(probe.get().contains("A probe error occurred"));
		waitFor("same step again", () -> w.getState() == STATES.WIZPREOP && w.getJobIndex() == 0);
		assertEquals(0, w.getGhost().getState() & lib.GhostConnection.GS_ERROR);
		assertTrue(f.getButton("Next").isEnabled());
	}

	@Test
	void limitAlarmWhileHomingIsRetriedThreeTimes() throws Exception
	{
		Future<String> error = answer("OK");
		// LIMIT_PIN holds a limit switch, so $H alarms while soft limits are on; a count of 3
		// shows homing was tried three times before the dialog.
		run(TestMachine.start("Limit", "LIMIT_PIN", "1"), TestMachine.gcodeJob(dir.resolve("h.dd"), "Home V1", new String[] { "$H" }));
		assertTrue(error.get().contains("Machine is locked due to an error"));
		assertEquals(3, w.getHardLimitCount());
	}
}
