package lib;

public class OSValidator {

	/**
	 * Read once when the class loads and lowercased, so every check below is case-insensitive.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows() {

		return (OS.indexOf("win") >= 0);

	}

	public static boolean isMac() {

		return (OS.indexOf("mac") >= 0);

	}

	public static boolean isUnix() {

		return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0);

	}

	public static boolean isSolaris() {

		return (OS.indexOf("sunos") >= 0);

	}

	/**
	 * The first match wins, in this order, and "err" is returned when nothing matches.
	 */
	public String getOS() {
		if (isWindows()) {
			return ("win");
		} else if (isMac()) {
			return ("osx");
		} else if (isUnix()) {
			return ("uni");
		} else if (isSolaris()) {
			return ("sol");
		} else {
			return ("err");
		}
	}

}
