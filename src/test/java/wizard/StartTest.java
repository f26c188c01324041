/*
 * Launches the application through its main method after emptying the Library/Application Support
 * folder under user.home. It then waits for the first screen with its "Choose a DD file" prompt in
 * state WIZCHOOSE0, checks that the app-home property points inside that folder and holds
 * ghost.prop, and waits for a log file there that records the Keep System Awake task.
 */
package wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static wizard.Gui.w;
import static wizard.Gui.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import calmeno.calmeno_2;
import lib.PropertiesCache;

class StartTest
{
	@Test
	void startOpensTheFirstScreenWithTheLogAndKeepAwakeTask() throws Exception
	{
		// the test's own user.home: the app-home folder lies under it and is made anew at start
		Path support = Path.of(System.getProperty("user.home"), "Library/Application Support");
		if (Files.exists(support))
			try (Stream<Path> s = Files.walk(support))
			{
				// Reverse order lists each file before the folder holding it, so every folder is
				// already empty when File.delete reaches it.
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		calmeno_2.main(new String[0]);
		waitFor("first screen", () -> w.getDlg() != null && w.getDlg().choosePanel != null && w.getDlg().choosePanel.isShowing() && w.getGGstate() == State.WIZCHOOSE0
				&& "Choose a DD file".equals(w.getDlg().choosePanel.getTextChooseFile().getText()));
		Path home = Path.of(PropertiesCache.getInstance().getProperty("app-home"));
		assertTrue(home.startsWith(support));
		assertTrue(Files.exists(home.resolve("ghost.prop")));
		waitFor("log", () -> {
			try (Stream<Path> logs = Files.list(home.resolve("logs")))
			{
				// A missing logs folder or an unreadable log counts as not yet found instead of
				// failing the test, since the folder and line may appear only after start.
				return logs.anyMatch(log -> {
					try
					{
						return Files.readString(log).contains("Keep System Awake task started.");
					}
					catch (Exception e)
					{
						return false;
					}
				});
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}
}
