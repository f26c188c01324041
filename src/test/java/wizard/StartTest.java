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

class StartTest
{
	@Test
	void startOpensTheFirstScreenWithTheLogAndKeepAwakeTask() throws Exception
	{
		Path home = Path.of(System.getProperty("user.home"), "Library/Application Support/DDCut");
		if (Files.exists(home))
			try (Stream<Path> s = Files.walk(home))
			{
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		calmeno_2.main(new String[0]);
		waitFor("first screen", () -> w.getDlg() != null && w.getDlg().choosePanel.isShowing() && w.getGGstate() == State.WIZCHOOSE0
				&& "Choose a DD file".equals(w.getDlg().choosePanel.getTextChooseFile().getText()));
		assertTrue(Files.exists(home.resolve("ghost.prop")));
		Path log = home.resolve("logs/ghostgunner.log.0");
		waitFor("log", () -> {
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
}
