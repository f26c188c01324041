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
		String temp;
		if (t == PARSE) {
			// Lines are counted from zero, so l = 0 is reported as "line 1".
			temp = "YAML parse error: line " + to_string(l + 1);
		} else if (t == TYPE) {
			temp = "YAML parse error: type mismatch line " + to_string(l + 1);
		} else {
			temp = "YAML error";
		}
		buffer = temp;
	}

	/**
	 * what() is the only source of the text. Nothing is passed to the superclass, so getMessage()
	 * returns null.
	 */
	String what() {
		return (buffer);
	}

}
