package lib;

import java.util.Vector;

public class Operation {
	/**
	 * Static, so any parsed step that sets pause or reset sets it for every Operation. Parsing
	 * never clears either flag.
	 */
	public static Boolean pause = false;
	public static Boolean reset = false;
	public int timeout = 0;
	String title;
	String prompt;
	String image;
	String file;

	GCodeFile gcode;
	Boolean loaded = false;

	void setPrompts(YAMLObject yo) {
	};

	Operation() {
	}

	Operation(YAMLObject yo) throws DDException {
		if (yo.getType() != YAMLObject.TYPELST) {
			throw new DDException(exceptionTypes.BAD_MANIFEST,
					"not a list of operations | line " + YAMLException.to_string(yo.getLine()));
		}
		Vector<YAMLObject> tmps = yo.getChildren();
		if (tmps.size() == 0) {
			throw new DDException(exceptionTypes.BAD_MANIFEST,
					"operation is empty | line " + YAMLException.to_string(yo.getLine()));
		}
		if (tmps.get(0).getType() != YAMLObject.TYPERRY) {
			throw new DDException(exceptionTypes.BAD_MANIFEST,
					"operation children must be type array | line " + YAMLException.to_string(yo.getLine()));
		}
		// Every entry must hold one string value. Only the first entry is checked for array type.
		for (int i = 0; i < tmps.size(); i++) {
			if (tmps.get(i).getChildren().size() == 0) {
				throw new DDException(exceptionTypes.BAD_MANIFEST,
						"operation child has no value | line " + YAMLException.to_string(tmps.get(i).getLine()));
			}
			YAMLObject tmpo = tmps.get(i).getChildren().get(0);
			if (tmpo.getType() != YAMLObject.TYPESTR) {
				throw new DDException(exceptionTypes.BAD_MANIFEST,
						"operation values must be type string | line " + YAMLException.to_string(tmpo.getLine()));
			}
			if (tmps.get(i).getValue().equalsIgnoreCase("pause")) {
				// Case-sensitive: only "t" or "true" set the flag. Any other value leaves it
				// unchanged.
				if (Util.isMatch(tmpo.getValue(), RXTRUE)) {
					pause = true;
				}
			} else if (tmps.get(i).getValue().equalsIgnoreCase("reset")) {
				if (Util.isMatch(tmpo.getValue(), RXTRUE)) {
					reset = true;
				}
			} else if (tmps.get(i).getValue().equalsIgnoreCase("timeout")) {
				// sm[0] is the whole first number, so "30 s" gives 30 and "1,500" gives 1500.
				// With no digits, sm is empty.
				String[] sm = Util.getMatches(tmpo.getValue(), "-?[0-9]+(?:,[0-9]+)?");
				timeout = Integer.parseInt(sm[0].replace(",", ""));
			} else if (tmps.get(i).getValue().equalsIgnoreCase("step_name")) {
				title = tmpo.getValue();
			} else if (tmps.get(i).getValue().equalsIgnoreCase("step_text")) {
				prompt = tmpo.getValue();
			} else if (tmps.get(i).getValue().equalsIgnoreCase("step_image")) {
				String [] sm = Util.getMatches(tmpo.getValue(),RXSTRIP);
				image = sm[1];

			} else if (tmps.get(i).getValue().equalsIgnoreCase("step_gcode")) {
				String [] sm = Util.getMatches(tmpo.getValue(),RXSTRIP);
				file = sm[1];
			}
		}
	}

	/**
	 * Parses only once. Later calls do nothing until setLoaded(false).
	 */
	public void load(Vector<String> lines) {
		if (!loaded) {
			gcode = new GCodeFile();
			gcode.load(lines);
			loaded = true;
		}
	}

	/**
	 * Only paths that the manifest set are checked against the archive.
	 */
	void verify(Archive ar) throws DDException {
		
		if(file != null) {
			ar.checkFile(file);
		}
		
		if(image != null) {
			ar.checkFile(image);
		}
	}

	public String getFile() {
		return file;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getTitle() {
		return title;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getImage() {
		return image;
	}

	public Boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(Boolean loaded) {
		this.loaded = loaded;
	}

	public GCodeFile getGcode() {
		return gcode;
	}

	public static Boolean getReset() {
		return reset;
	}

	public static void setReset(Boolean reset) {
		Operation.reset = reset;
	}

	// utility
	static String RXTRUE = "^t(rue)?$";
	/**
	 * These patterns are case-sensitive and match only upper-case extensions.
	 */
	static String RXJPEG = "^.*(JPEG|JPG)$";
	static String RXBMP = "^.*BMP$";
	static String RXSTRIP = "^\\s*(.*\\w)\\s*$";

}
