package lib;

class YAMLException extends Exception {
	
	private static final long serialVersionUID = 1L;
	String buffer;

	// a ln can be long
	static String to_string(long l) {
		return (Long.toString(l));
	}

	public static int PARSE = 1;
	public static int TYPE = 2;

	public YAMLException(int t, long l) {
		if (t == PARSE) {
			// Lines are counted from zero, so l = 0 is reported as "line 1".
			buffer = "YAML parse error: line " + to_string(l + 1);
		} else if (t == TYPE) {
			buffer = "YAML parse error: type mismatch line " + to_string(l + 1);
		} else {
			buffer = "YAML error";
		}
	}

	/**
	 * what() is the only source of the text. Nothing is passed to the superclass, so getMessage()
	 * returns null.
	 */
	String what() {
		return (buffer);
	}

}
