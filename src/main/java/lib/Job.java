package lib;

import java.util.Vector;

public class Job {
	String title;
	String prompt;
	private Vector<String> guides;
	private Vector<String> models;
	private Vector<Operation> operations;

	public Job() {
		guides = new Vector<String>();
		models = new Vector<String>();
		operations = new Vector<Operation>();
		prompt = "";
		title = "";
	}

	/**
	 * Builds a job from a YAML list of keyed entries. Keys match case-insensitively, unknown keys
	 * and keys with no child value are skipped, and a repeated key keeps its last value.
	 */
	public Job(YAMLObject yo) throws DDException {
		if (yo.getType() != YAMLObject.TYPELST) {
			throw new DDException(exceptionTypes.BAD_MANIFEST,
					"not a list of jobs | line " + YAMLException.to_string(yo.getLine()));
		}
		Vector<YAMLObject> jobobjs = yo.getChildren();
		if (jobobjs.size() == 0) {
			throw new DDException(exceptionTypes.BAD_MANIFEST,
					"job list entry is empty | line " + YAMLException.to_string(yo.getLine()));
		}
		// Only the first entry's type is checked; later entries are read without that check.
		if (jobobjs.get(0).getType() != YAMLObject.TYPERRY) {
			throw new DDException(exceptionTypes.BAD_MANIFEST,
					"job values must be type array | line " + YAMLException.to_string(yo.getLine()));
		}
		for (int i = 0; i < jobobjs.size(); i++) {
			if (jobobjs.get(i).getChildren().size() > 0) {
				YAMLObject tmpo = jobobjs.get(i).getChildren().get(0);
				if (jobobjs.get(i).getValue().equalsIgnoreCase("job_name")) {
					title = tmpo.getValue();
				} else if (jobobjs.get(i).getValue().equalsIgnoreCase("job_text")) {
					prompt = tmpo.getValue();
				} else if (jobobjs.get(i).getValue().equalsIgnoreCase("job_steps")) {
					setOperations(jobobjs.get(i));
				} else if (jobobjs.get(i).getValue().equalsIgnoreCase("guide_files")) {
					setGuides(jobobjs.get(i));
				} else if (jobobjs.get(i).getValue().equalsIgnoreCase("model_files")) {
					setModels(jobobjs.get(i));
				}
			}
		}
	}

	/**
	 * Keeps only list-type children and takes each one's last child, trimmed with RXSTRIP. For
	 * example "  guide.pdf  " gives "guide.pdf". A value that does not match leaves sm empty, so
	 * sm[1] throws ArrayIndexOutOfBoundsException.
	 */
	void setGuides(YAMLObject yo) {
		guides = new Vector<String>();
		Vector<YAMLObject> tmps = yo.getChildren();
		for (int i = 0; i < tmps.size(); i++) {
			if (tmps.get(i).getType() == YAMLObject.TYPELST) {
				String[] sm = Util.getMatches(tmps.get(i).lastChild().getValue(), Job.RXSTRIP);
				guides.add(sm[1]);
			}
		}
	}

	void setModels(YAMLObject yo) {
		models = new Vector<String>();
		Vector<YAMLObject> tmps = yo.getChildren();
		for (int i = 0; i < tmps.size(); i++) {
			if (tmps.get(i).getType() == YAMLObject.TYPELST) {
				String[] sm = Util.getMatches(tmps.get(i).lastChild().getValue(), Job.RXSTRIP);
				models.add(sm[1]);
			}
		}
	}

	/**
	 * One bad step throws out of the Job constructor, so the whole job fails to load.
	 */
	void setOperations(YAMLObject yo) throws DDException {
		operations = new Vector<Operation>();
		Vector<YAMLObject> tmps = yo.getChildren();
		for (int i = 0; i < tmps.size(); i++) {
			operations.add(new Operation(tmps.get(i)));
		}
	}

	public void verify(Archive ar) throws DDException {
		for (int i = 0; i < operations.size(); i++) {
			operations.get(i).verify(ar);
		}
	}

	public final String getTitle() {
		return title;
	}

	public final String getPrompt() {
		return prompt;
	}

	/**
	 * Returns the live vector, so callers share it with this job.
	 */
	public final Vector<Operation> getOperations() {
		return operations;
	}

	public Operation getOperation(int index) {
		return operations.get(index);
	}

	public Vector<String> getGuides() {
		return guides;
	}

	public final String getGuide(int index) {
		return guides.get(index);
	}

	public final Vector<String> getModels() {
		return models;
	}

	public final String getModel(int index) {
		return models.get(index);
	}

	/**
	 * Group 1 runs from the first non-space character to a trailing word character. A value ending
	 * in punctuation such as "a.gcode." does not match at all.
	 */
	public static String RXSTRIP = "^\\s*(.*\\w)\\s*$";

}
