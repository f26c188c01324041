package wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import lib.Operation;
import lib.TestMachine;

/**
 * Test helpers: a fresh main window and wizard on the machine stand-in for each test, button
 * clicks, and answers to the dialogs that the wizard opens.
 */
abstract class Gui
{
	static final String SAMPLE = new File("example/sample.dd").getAbsolutePath();

	/**
	 * One wizard is shared by every test, so fresh() resets its fields each time.
	 */
	static wizard_2 w = wizard_2.getInstance();

	static String port;
	dlg_main f;

	@TempDir
	Path dir;

	@BeforeAll
	static void machine() throws Exception
	{
		port = TestMachine.start("1");
	}

	@BeforeEach
	void mainWindow() throws Exception
	{
		f = fresh();
	}

	@AfterEach
	void close() throws Exception
	{
		if (w.getGhost() != null)
			w.getGhost().disconnect();
		onEdt(() -> f.dispose());
	}

	static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	static void waitFor(String what, BooleanSupplier c) throws Exception
	{
		// Polls up to 600 × 100 ms = 60 s, then asserts once more.
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(c.getAsBoolean(), what);
	}

	/** A new main window on the first screen, with the wizard back at its start. */
	static dlg_main fresh() throws Exception
	{
		final dlg_main[] f = new dlg_main[1];
		onEdt(() -> {
			f[0] = new dlg_main();
			f[0].initDevice();
			f[0].setVisible(true);
		});
		// The wizard is reset before performRequest("INITIAL"), which runs initChoose and moves to
		// WIZCHOOSE0.
		w.setDdPath(null);
		w.setGhostPath(null);
		w.setDdFile(null);
		w.setJobIndex(0);
		w.setSetupJob(false);
		w.setPause(false);
		w.setTimeout(40);
		w.setHardLimitCount(0);
		w.setState(STATES.WIZCHOOSE0);
		w.setGGstate(State.INITIAL);
		Operation.pause = false;
		w.performRequest("INITIAL");
		return f[0];
	}

	/** Chooses the port and archive and presses Next, up to the job list. */
	static void connect(dlg_main f, String port, String dd) throws Exception
	{
		w.setGhostPath(port);
		w.setDdPath(dd);
		click(f, "Next");
		// Also waits for the panel to show, since showPanel may run later on the event thread.
		waitFor("job list", () -> w.getState() == STATES.WIZCHOOSE1 && f.jobPanel.isShowing());
	}

	/** Selects the first job and presses Next. */
	static void chooseJob(dlg_main f) throws Exception
	{
		onEdt(() -> f.jobPanel.getJobList().setSelectedIndex(0));
		click(f, "Next");
	}

	/** Starts the G-code step on screen: Next, then Yes to the movement prompt. */
	static void runStep(dlg_main f) throws Exception
	{
		Future<String> yes = answer("Yes");
		click(f, "Next");
		assertTrue(yes.get().contains("will move"));
	}

	static void click(dlg_main f, String label) throws Exception
	{
		waitFor(label + " enabled", () -> f.getButton(label).isEnabled());
		// The click is queued rather than waited on, so a modal dialog it opens does not block
		// this thread.
		SwingUtilities.invokeLater(() -> f.getButton(label).doClick());
		// Returns once the click has run or opened a modal dialog, since the event queue keeps
		// running under a modal dialog.
		onEdt(() -> {});
	}

	/** The showing window of the given kind. */
	static <T extends Window> T window(Class<T> type) throws Exception
	{
		Object[] found = new Object[1];
		waitFor(type.getSimpleName(), () -> {
			// If several windows match, the last one listed is returned.
			for (Window x : Window.getWindows())
				if (type.isInstance(x) && x.isShowing())
					found[0] = x;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component k : c.getComponents())
		{
			// AWT buttons carry their text as a label.
			String t = k instanceof AbstractButton ? ((AbstractButton) k).getText() : k instanceof Button ? ((Button) k).getLabel() : null;
			if (type.isInstance(k) && (text == null || text.equals(t)))
				return type.cast(k);
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static String texts(Container c)
	{
		StringBuilder sb = new StringBuilder();
		for (Component k : c.getComponents())
		{
			if (k instanceof javax.swing.JLabel)
				sb.append(((javax.swing.JLabel) k).getText()).append('\n');
			if (k instanceof JTextComponent)
				sb.append(((JTextComponent) k).getText()).append('\n');
			if (k instanceof Container)
				sb.append(texts((Container) k));
		}
		return sb.toString();
	}

	/** Presses the button of the next message dialog that shows it, and gives the dialog's text. */
	static Future<String> answer(String button)
	{
		return CompletableFuture.supplyAsync(() -> {
			// Gives up after about 1200 × 50 ms = 60 s.
			for (int i = 0; i < 1200; i++)
			{
				for (Window d : Window.getWindows())
				{
					// The Settings dialog is skipped so its buttons are never pressed here.
					AbstractButton b = d instanceof JDialog && !(d instanceof SettingsDlg) && d.isShowing() ? find((Container) d, AbstractButton.class, button) : null;
					if (b != null && b.isShowing())
					{
						String text = texts((Container) d);
						// the option pane clears its value when its shown event comes, so a click before that is lost
						sleep(300);
						SwingUtilities.invokeLater(b::doClick);
						return text;
					}
				}
				sleep(50);
			}
			throw new AssertionError("no dialog with " + button);
		});
	}

	/** Picks the file in the next file dialog or chooser that shows. */
	static Future<Void> pick(File file)
	{
		return CompletableFuture.runAsync(() -> {
			for (int i = 0; i < 1200; i++)
			{
				for (Window d : Window.getWindows())
				{
					if (d instanceof FileDialog && d.isShowing())
					{
						sleep(500);
						FileDialog fd = (FileDialog) d;
						fd.setDirectory(file.getParent());
						fd.setFile(file.getName());
						Button ok = find(fd, Button.class, "OK");
						// The AWT dialog's OK is pressed by sending it an action event directly.
						ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
						return;
					}
					JFileChooser fc = d.isShowing() ? find((Container) d, JFileChooser.class, null) : null;
					if (fc != null)
					{
						SwingUtilities.invokeLater(() -> {
							fc.setSelectedFile(file);
							fc.approveSelection();
						});
						return;
					}
				}
				sleep(50);
			}
			throw new AssertionError("no file dialog");
		});
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// Rethrown unchecked so the async lambdas above can call it.
			throw new RuntimeException(e);
		}
	}
}
