package lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helpers: serves the machine stand-in with stubs/serve-machine.sh on a port under
 * target/dev/ (listed in gnu.io.rxtx.SerialPorts by the pom), and writes .dd archives.
 */
public class TestMachine
{
	static Set<String> started = new HashSet<String>();

	/** Serves the stand-in on target/dev/cu.usbmodem{name}, with environment settings as name/value pairs. */
	public static synchronized String start(String name, String... env) throws Exception
	{
		String port = new File("target/dev/cu.usbmodem" + name).getAbsolutePath();
		if (!started.add(port))
			return port;
		// A leftover port file from an earlier run is removed so the wait below sees the new one.
		Files.deleteIfExists(Path.of(port));
		ProcessBuilder pb = new ProcessBuilder("bash", "stubs/serve-machine.sh", port);
		pb.redirectErrorStream(true).redirectOutput(new File("target/serve-" + name + ".log"));
		for (int i = 0; i < env.length; i += 2)
			pb.environment().put(env[i], env[i + 1]);
		final Process p = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Descendants are listed before the script is stopped, since once it exits they are no
			// longer its descendants.
			List<ProcessHandle> kids = p.descendants().toList();
			p.destroy();
			kids.forEach(ProcessHandle::destroy);
		}));
		// Waits up to 300 × 100 ms = 30 s for the port to appear, without failing if it never
		// does.
		for (int i = 0; i < 300 && !Files.exists(Path.of(port)); i++)
			Thread.sleep(100);
		// Rescans so the new port is listed.
		USBComm.getInstance().searchForPorts();
		return port;
	}

	/** Writes a zip archive from entry name/text pairs. */
	public static String archive(Path file, String... entries) throws IOException
	{
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file.toFile())))
		{
			// Entries come in name/text pairs; an odd count throws on the missing text.
			for (int i = 0; i < entries.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file.toString();
	}

	/** A one-job archive whose steps are G-code files, each given as lines. */
	public static String gcodeJob(Path file, String title, String[]... steps) throws IOException
	{
		StringBuilder manifest = new StringBuilder("---\n- job_name: " + title + "\n  job_steps:\n");
		// Slots 0 and 1 hold the manifest, and step i uses 2+2i and 3+2i. Two steps give 6
		// entries: s0.nc and s1.nc.
		String[] entries = new String[2 + 2 * steps.length];
		for (int i = 0; i < steps.length; i++)
		{
			manifest.append("    - step_name: Step " + i + "\n      step_gcode: s" + i + ".nc\n");
			entries[2 + 2 * i] = "s" + i + ".nc";
			entries[3 + 2 * i] = String.join("\n", steps[i]) + "\n";
		}
		entries[0] = "manifest.yml";
		entries[1] = manifest + "...\n";
		return archive(file, entries);
	}
}
