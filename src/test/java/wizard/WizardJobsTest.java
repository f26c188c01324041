/*
 * Runs the wizard's normal paths through its main window and dialogs: choosing a port and an
 * archive, connecting, going back, saving guide and model files, and stepping through image and
 * G-code steps to the end screen. Further tests cover the Settings dialog's feed slider, pause,
 * time-out and firmware upload, the last one with a shell script put in place of avrdude under
 * app-home.
 */
package wizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import lib.PropertiesCache;
import lib.TestMachine;

/**
 * The jobs of the wizard, run through its main window against the machine stand-in.
 */
class WizardJobsTest extends Gui
{
	@Test
	void findsTheSavedPortAtStart() throws Exception
	{
		// A saved port is picked up by a freshly built window; a saved port that no longer exists
		// shows the prompt text instead and keeps Next disabled.
		PropertiesCache.getInstance().setProperty("port", port);
		f = fresh();
		assertEquals(port, w.getGhostPath());
		assertEquals(port, f.choosePanel.getTextChooseGhost().getText());

		PropertiesCache.getInstance().setProperty("port", port + "gone");
		f = fresh();
		assertTrue(f.choosePanel.getTextChooseGhost().getText().contains("plug in and choose"));
		assertFalse(f.getButton("Next").isEnabled());
	}

	@Test
	void choosesTheMachineFromTheListedPorts() throws Exception
	{
		// the first of the first screen's buttons chooses the machine
		onEdt(() -> java.util.Arrays.stream(f.choosePanel.getComponents()).filter(JButton.class::isInstance).map(JButton.class::cast).findFirst().get().doClick());
		ChooseGhost cg = window(ChooseGhost.class);
		// The assertion below holds only if the port is among the ports the list shows.
		onEdt(() -> cg.getGhostList().setSelectedValue(port, false));
		assertEquals(port, cg.getGhostList().getSelectedValue());
		onEdt(() -> find(cg, JButton.class, "OK").doClick());
		assertEquals(port, w.getGhostPath());
		assertEquals(port, f.choosePanel.getTextChooseGhost().getText());
		assertFalse(cg.isShowing());
	}

	@Test
	void choosesAJobArchive() throws Exception
	{
		w.setGhostPath(port);
		// The pick is set up before Choose File is clicked and awaited after, so the file is
		// chosen before the path is checked.
		Future<Void> picked = pick(new File(SAMPLE));
		onEdt(() -> find(f.choosePanel, JButton.class, "Choose File").doClick());
		picked.get();
		waitFor("archive path", () -> SAMPLE.equals(w.getDdPath()));
		assertEquals(SAMPLE, f.choosePanel.getTextChooseFile().getText());
		assertTrue(f.getButton("Next").isEnabled());
	}

	@Test
	void opensTheArchiveAndConnects() throws Exception
	{
		connect(f, port, SAMPLE);
		assertTrue(f.choosePanel.getInitChooseText().getText().contains("Grbl 1.1f"));
		// The stored version is the whole bracketed reply, while the first screen only has to
		// contain "Grbl 1.1f".
		assertEquals("[1.1f.20170801:]", w.getGrbl_version());
		assertEquals(port, PropertiesCache.getInstance().getProperty("port"));
		assertEquals("Sample Job V1", f.jobPanel.getListModel().get(0));
		assertTrue(f.getButton("Next").isEnabled());
	}

	@Test
	void choosesAJobAndGoesBack() throws Exception
	{
		connect(f, port, SAMPLE);
		onEdt(() -> f.jobPanel.getJobList().setSelectedIndex(0));
		assertTrue(f.jobPanel.getRightDesc2().getText().contains("Probes the part top"));
		assertEquals("Sample Job V1", f.getSelectedJob());
		chooseJob(f);
		waitFor("guides", () -> w.getState() == STATES.WIZGUIDES);
		click(f, "Previous");
		waitFor("job list", () -> w.getState() == STATES.WIZCHOOSE1 && f.jobPanel.isShowing());
		click(f, "Previous");
		waitFor("first screen", () -> w.getState() == STATES.WIZCHOOSE0 && f.choosePanel.isShowing());
		// Going back from the job list to the first screen ends the machine connection.
		assertFalse(w.getGhost().isConnected());
	}

	@Test
	void savesGuideAndModelFilesByteForByte() throws Exception
	{
		connect(f, port, SAMPLE);
		chooseJob(f);
		waitFor("guides", () -> w.getState() == STATES.WIZGUIDES && f.modelTextArea.isShowing());
		assertEquals("guides/guide.txt", f.modelTextArea.getText());
		// Each file is saved under dir at its entry path, such as dir/guides/guide.txt, which is
		// why the byte comparison below resolves each entry name against dir.
		Future<Void> picked = pick(dir.toFile());
		onEdt(() -> find(f, JButton.class, "Save").doClick());
		picked.get();
		click(f, "Next");
		waitFor("models", () -> w.getState() == STATES.WIZMODELS);
		assertEquals("models/part.stl", f.modelTextArea.getText());
		picked = pick(dir.toFile());
		onEdt(() -> find(f, JButton.class, "Save").doClick());
		picked.get();
		try (ZipFile zip = new ZipFile(SAMPLE))
		{
			for (String entry : new String[] { "guides/guide.txt", "models/part.stl" })
				assertArrayEquals(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), Files.readAllBytes(dir.resolve(entry)));
		}
	}

	@Test
	void runsTheStepsToTheEnd() throws Exception
	{
		connect(f, port, SAMPLE);
		chooseJob(f);
		// These two clicks pass the guides and models screens to reach the first step.
		click(f, "Next");
		click(f, "Next");
		waitFor("first step", () -> w.getState() == STATES.WIZPREOP && f.imagePanel.isShowing());
		assertEquals("Place the part", f.imagePanel.getCurrentStepLabel().getText());
		assertTrue(f.imagePanel.getCommentArea().getText().startsWith("Clamp the part"));
		assertNotNull(f.imagePanel.getImageLabel().getIcon());
		// The first step shows an image and text only; Next moves to index 1, the homing step,
		// which runs G-code.
		click(f, "Next");
		waitFor("homing step", () -> w.getJobIndex() == 1);
		runStep(f);
		waitFor("probing step", () -> w.getJobIndex() == 2 && w.getState() == STATES.WIZPREOP);
		runStep(f);
		waitFor("last step", () -> w.getJobIndex() == 3 && f.imagePanel.isShowing());
		String out = f.gcodePanel.getGcodeOutputArea().getText();
		// The probe touched at Z -30 after the move to X -20 Y -40, and the trailing :1 marks that
		// contact.
		assertTrue(out.contains("[PRB:-20.000,-40.000,-30.000:1]"), out);
		assertTrue(out.contains("[Z   :0 > -25.0 > -60]"), out);
		assertEquals("16/16", f.gcodePanel.getStepNum().getText());
		assertEquals("Remove the part", f.imagePanel.getCurrentStepLabel().getText());
		click(f, "Next");
		waitFor("end screen", () -> w.getState() == STATES.WIZEND && f.endPanel.isShowing());
		// Leaving the last step for the end screen also disconnects.
		assertFalse(w.getGhost().isConnected());
	}

	@Test
	void sliderScalesTheFeedOfTheRunningStep() throws Exception
	{
		// Turning on Enable Feedrate Percentage is what lets the slider panel appear while a step
		// runs.
		onEdt(() -> find(f, JButton.class, "Settings").doClick());
		SettingsDlg sd = window(SettingsDlg.class);
		onEdt(() -> find(sd, JCheckBox.class, "Enable Feedrate Percentage").doClick());
		onEdt(() -> find(sd, JButton.class, "OK").doClick());
		String dd = TestMachine.gcodeJob(dir.resolve("feed.dd"), "Feed V1",
				new String[] { "G1 X-1 F200", "G4 P2", "$G", "G1 X-2 F200", "$G" });
		connect(f, port, dd);
		chooseJob(f);
		waitFor("step", () -> w.getState() == STATES.WIZPREOP);
		runStep(f);
		waitFor("slider", () -> f.gcodePanel.sliderPanel.isShowing());
		assertEquals(100, f.gcodePanel.slider.getMaximum());
		waitFor("dwell sent", () -> f.gcodePanel.getGcodeOutputArea().getText().contains("G4 P2"));
		// The slider is moved to 50 during the G4 P2 dwell, after the first F200 move has gone
		// out, so later feeds are halved: 50% of 200 gives 100.
		onEdt(() -> f.gcodePanel.setSliderValue(50));
		waitFor("end", () -> w.getState() == STATES.WIZEND);
		String out = f.gcodePanel.getGcodeOutputArea().getText();
		// An F100 line answered by ok is sent on its own, and three parts from the split mean two
		// [GC:G1 G90 F100] reports, each followed by its ok, so the later F200 line did not set
		// the feed back to 200.
		assertTrue(out.contains("F100\nok\n"), out);
		assertEquals(3, out.split("\\[GC:G1 G90 F100]").length, out);
	}

	@Test
	void settingsApplyPauseAndTheTypedTimeOut() throws Exception
	{
		// Pause starts off so that the checkbox click below turns it on.
		w.setPause(false);
		onEdt(() -> find(f, JButton.class, "Settings").doClick());
		SettingsDlg sd = window(SettingsDlg.class);
		assertFalse(sd.getChckbxPauseAfterGcode().isSelected());
		onEdt(() -> {
			find(sd, JTextField.class, null).setText("2");
			sd.getChckbxPauseAfterGcode().doClick();
			find(sd, JButton.class, "OK").doClick();
		});
		assertEquals(2, w.getTimeout());
		assertTrue(w.isPause());

		String dd = TestMachine.gcodeJob(dir.resolve("slow.dd"), "Slow V1", new String[] { "G4 P0.1" }, new String[] { "G4 P6" });
		connect(f, port, dd);
		chooseJob(f);
		waitFor("step", () -> w.getState() == STATES.WIZPREOP);
		runStep(f);
		waitFor("paused after the stream", () -> f.getButton("Next").isEnabled());
		// The half-second wait shows the wizard stays in WIZOP on step 0 after streaming instead
		// of moving on by itself.
		Thread.sleep(500);
		assertEquals(STATES.WIZOP, w.getState());
		assertEquals(0, w.getJobIndex());
		click(f, "Next");
		waitFor("second step", () -> w.getJobIndex() == 1 && w.getState() == STATES.WIZPREOP);
		// The second step's G4 P6 dwell lasts longer than the time-out of 2 typed above, so the
		// run must end in the time-out dialog.
		Future<String> timedOut = answer("OK");
		runStep(f);
		assertTrue(timedOut.get().contains("Machine is timedout"));
	}

	@Test
	void emergencyStopEndsTheStreamAndResetsTheMachine() throws Exception
	{
		String dd = TestMachine.gcodeJob(dir.resolve("long.dd"), "Long V1",
				new String[] { "G4 P1", "G4 P1", "G4 P1", "G4 P1", "G4 P1", "G4 P1" });
		connect(f, port, dd);
		chooseJob(f);
		waitFor("step", () -> w.getState() == STATES.WIZPREOP);
		runStep(f);
		waitFor("streaming", () -> f.gcodePanel.getGcodeOutputArea().getText().contains("G4 P1"));
		// Six one-second dwells would take six seconds; ending in under 4000 ms with fewer than
		// five split parts, so at most four G4 P1 in the output, shows the stop cut the stream
		// short.
		long start = System.currentTimeMillis();
		click(f, "Emergency Stop");
		waitFor("end", () -> w.getState() == STATES.WIZEND);
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertTrue(f.gcodePanel.getGcodeOutputArea().getText().split("G4 P1").length < 5);
		assertFalse(f.getButton("Emergency Stop").isEnabled());
	}

	@Test
	void uploadsFirmwareAndMarksTheSettingsReset() throws Exception
	{
		Path avr = Path.of(PropertiesCache.getInstance().getProperty("app-home"), "avr");
		Files.createDirectories(avr);
		Path avrdude = avr.resolve("avrdude");
		// more on standard error than a pipe holds
		Files.writeString(avrdude, "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args\"\nhead -c 100000 /dev/zero | tr '\\0' . >&2\necho writing flash >&2\n");
		avrdude.toFile().setExecutable(true);
		File hex = Files.writeString(dir.resolve("grbl.hex"), ":00000001FF\n").toFile();

		connect(f, port, SAMPLE);
		onEdt(() -> find(f, JButton.class, "Settings").doClick());
		SettingsDlg sd = window(SettingsDlg.class);
		Future<Void> picked = pick(hex);
		onEdt(() -> find(sd, JButton.class, "Open Firmware File").doClick());
		picked.get();
		waitFor("hex chosen", () -> hex.getPath().equals(sd.getHexFile()));
		Future<String> yes = answer("Yes");
		onEdt(() -> sd.btnUploadFirmwareFile.doClick());
		// The upload first asks for confirmation, answered Yes, because it ends the current
		// session.
		assertTrue(yes.get().contains("abort the current session"));
		waitFor("completed", () -> "Completed...".equals(sd.lblLoadStatus.getText()));
		assertFalse(w.getGhost().isConnected());
		String args = Files.readString(avr.resolve("args"));
		// The arguments must name the connected port, -D and a flash write of the chosen hex file.
		assertTrue(args.contains("-P " + port + " -D -Uflash:w:" + hex.getPath()), args);
		assertEquals("true", PropertiesCache.getInstance().getProperty("hexload"));

		// The second upload runs the same script path, which now fails at once with exit status 1.
		Files.writeString(avrdude, "#!/bin/sh\nexit 1\n");
		onEdt(sd::dispose);
		onEdt(() -> find(f, JButton.class, "Settings").doClick());
		SettingsDlg failing = window(SettingsDlg.class);
		picked = pick(hex);
		onEdt(() -> find(failing, JButton.class, "Open Firmware File").doClick());
		picked.get();
		waitFor("hex chosen", () -> hex.getPath().equals(failing.getHexFile()));
		yes = answer("Yes");
		Future<String> error = answer("OK");
		onEdt(() -> failing.btnUploadFirmwareFile.doClick());
		yes.get();
		assertTrue(error.get().contains("avrdude exited with 1"));
		assertEquals("Loading...", failing.lblLoadStatus.getText());

		// A new window connecting again turns the hexload mark back to "false".
		f = fresh();
		connect(f, port, SAMPLE);
		assertEquals("false", PropertiesCache.getInstance().getProperty("hexload"));
	}
}
