/*
 * Builds zip archives in a temporary folder with TestMachine.archive and checks how DDFile,
 * Manifest and YAMLObject read them. The cases cover a well-formed two-job archive, the exact
 * error messages for malformed manifests and YAML, and NOT_FOUND versus NOT_FOUND_INZ for a
 * missing archive or missing entries.
 */
package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestTest
{
	/**
	 * JUnit gives each test its own empty folder here.
	 */
	@TempDir
	Path dir;

	static Vector<String> lines(String... l)
	{
		return new Vector<String>(Arrays.asList(l));
	}

	@Test
	void wellFormedArchiveGivesJobsStepsGuidesAndModels() throws Exception
	{
		// Every file the manifest names is also stored, since a step file missing from the archive
		// fails construction. The manifest includes "---" and "..." markers, a comment line, an
		// escaped "\n", trailing spaces after the guide path, and a timeout written as "30 s".
		String dd = TestMachine.archive(dir.resolve("a.dd"), "manifest.yml", String.join("\n",
				"---",
				"# two jobs",
				"- job_name: Part V1",
				"  job_text: Cuts the part\\nin two passes",
				"  guide_files:",
				"    - guides/a.txt  ",
				"  model_files:",
				"    - models/b.stl",
				"  job_steps:",
				"    - step_name: Place",
				"      step_text: Clamp it",
				"      step_image: img/p.png",
				"    - step_name: Cut",
				"      step_gcode: cut.nc",
				"      timeout: 30 s",
				"- job_name: Other V2",
				"  job_steps:",
				"    - step_name: Only",
				"..."), "guides/a.txt", "g", "models/b.stl", "m", "img/p.png", "p", "cut.nc", "G0X-1\n");
		DDFile f = new DDFile(dd);
		assertEquals(2, f.getJobs().size());
		assertEquals("Other V2", f.getJobs().get(1).getTitle());
		Job j = f.getJob("Part V1");
		// The two characters backslash-n in the YAML value become a real newline in the prompt.
		assertEquals("Cuts the part\nin two passes", j.getPrompt());
		// The trailing spaces after the guide path are dropped.
		assertEquals(List.of("guides/a.txt"), j.getGuides());
		assertEquals(List.of("models/b.stl"), j.getModels());
		Operation place = j.getOperation(0);
		assertEquals("Clamp it", place.getPrompt());
		assertEquals("img/p.png", place.getImage());
		// A step with only text and an image has a null file.
		assertNull(place.getFile());
		Operation cut = j.getOperation(1);
		assertEquals("cut.nc", cut.getFile());
		// The "30 s" text yields 30.
		assertEquals(30, cut.getTimeout());
		Vector<String> gcode = new Vector<String>();
		f.readFile(cut.getFile(), gcode);
		// The entry's final newline does not produce an empty extra line.
		assertEquals(List.of("G0X-1"), gcode);
	}

	@Test
	void badManifestCasesAreRejectedWithTheirLine()
	{
		String[][] cases = {
				{ "job_name: x", "not a list of jobs | line 0" },
				{ "- plain", "job values must be type array | line 0" },
				{ "- job_name: j\n  job_steps:\n    step_name: x", "not a list of operations | line 2" },
				{ "- job_name: j\n  job_steps:\n    - plain", "operation children must be type array | line 2" },
				{ "- job_name: j\n  job_steps:\n    - step_name:", "operation child has no value | line 2" },
				{ "- job_name: j\n  job_steps:\n    - step_name: a\n      step_text:\n        - b", "operation values must be type string | line 4" },
		};
		for (String[] c : cases)
		{
			// c[0] doubles as the assertion message, so a failure names the manifest that did not
			// throw.
			DDException e = assertThrows(DDException.class, () -> new Manifest().loadManifest(lines(c[0].split("\n"))), c[0]);
			assertEquals(exceptionTypes.BAD_MANIFEST, e.getType());
			assertEquals("Bad manifest: " + c[1], e.what());
		}
	}

	@Test
	void yamlErrorsNameTheirLine()
	{
		YAMLException parse = assertThrows(YAMLException.class, () -> YAMLObject.parseFile(lines("- a: 1", "  just text")));
		assertEquals("YAML parse error: line 2", parse.what());
		// Any content after the "..." end marker is rejected at that line.
		YAMLException after = assertThrows(YAMLException.class, () -> YAMLObject.parseFile(lines("---", "...", "- b: 2")));
		assertEquals("YAML parse error: line 3", after.what());
		// A list item after a key/value line at the same level is a type mismatch.
		YAMLException type = assertThrows(YAMLException.class, () -> YAMLObject.parseFile(lines("a: 1", "- bb")));
		assertEquals("YAML parse error: type mismatch line 2", type.what());
	}

	@Test
	void yamlMarkersAndCommentsAreReadAsSuch() throws Exception
	{
		// Two list items at top level form one object with two children.
		assertEquals(2, YAMLObject.parseFile(lines("- a", "- b")).get(0).getChildren().size());
		// Each "---" starts a new document, giving two objects.
		assertEquals(2, YAMLObject.parseFile(lines("---", "- a: 1", "---", "- b: 2")).size());
		YAMLException after = assertThrows(YAMLException.class, () -> YAMLObject.parseFile(lines("- a: 1", "...", "- b: 2")));
		assertEquals("YAML parse error: line 3", after.what());
		// Text after '#' is a comment, so the key has no children.
		assertTrue(YAMLObject.parseFile(lines("a: # note")).get(0).lastChild().getChildren().isEmpty());
	}

	@Test
	void missingEntriesAreNotFoundInTheArchive() throws Exception
	{
		// An archive without manifest.yml fails with that name in the message.
		DDException none = assertThrows(DDException.class, () -> new DDFile(TestMachine.archive(dir.resolve("n.dd"), "other.txt", "x")));
		assertEquals("File not found in archive: manifest.yml", none.what());
		String manifest = "- job_name: j\n  job_steps:\n    - step_name: Cut\n      step_gcode: cut.nc\n";
		// A step file that is missing from the archive fails construction, not only a later read.
		DDException step = assertThrows(DDException.class, () -> new DDFile(TestMachine.archive(dir.resolve("s.dd"), "manifest.yml", manifest)));
		assertEquals("File not found in archive: cut.nc", step.what());
		DDFile f = new DDFile(TestMachine.archive(dir.resolve("a.dd"), "manifest.yml", manifest, "cut.nc", "G0X-1"));
		// readFile, saveFile and readImageFile all report an absent entry as NOT_FOUND_INZ.
		assertEquals(exceptionTypes.NOT_FOUND_INZ, assertThrows(DDException.class, () -> f.readFile("x.nc", new Vector<String>())).getType());
		assertEquals(exceptionTypes.NOT_FOUND_INZ, assertThrows(DDException.class, () -> f.saveFile("x.stl", dir + "/")).getType());
		assertEquals(exceptionTypes.NOT_FOUND_INZ, assertThrows(DDException.class, () -> f.readImageFile("x.png")).getType());
		// File here is the class in package lib, not java.io.File; writing into a folder that does
		// not exist throws FileNotFoundException.
		assertThrows(java.io.FileNotFoundException.class, () -> File.writeFile(dir.resolve("no/v.bin").toString(), new Vector<String>()));
	}

	@Test
	void missingArchiveIsNotFound()
	{
		// A missing archive on disk gives NOT_FOUND, with a message starting "File not found: ".
		DDException e = assertThrows(DDException.class, () -> new DDFile(dir.resolve("none.dd").toString()));
		assertEquals(exceptionTypes.NOT_FOUND, e.getType());
		assertTrue(e.what().startsWith("File not found: "));
	}
}
