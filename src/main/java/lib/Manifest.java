package lib;

import java.util.HashMap;
import java.util.Vector;

public class Manifest {
	private Vector<Job> jobs;
	// lookup table
	private HashMap<String, Integer> jobIndex;

	Manifest() {
	}

	//
	// maintain job to index table
	//
	void loadManifest(Vector<String> manDoc) throws DDException, YAMLException {
		// Both tables are rebuilt on every load so no entries survive from a previous manifest.
		jobIndex = new HashMap<String, Integer>();
		jobs = new Vector<Job>();
		Vector<YAMLObject> manifest = YAMLObject.parseFile(manDoc);
		if (manifest.size() > 0) {
			// Only the first top-level node is read as the job list.
			Vector<YAMLObject> jbs = manifest.get(0).getChildren();
			for (int i = 0; i < jbs.size(); i++) {
				Job j = new Job(jbs.get(i));
				// With duplicate titles the later job takes the name, and the earlier one is
				// reachable only through getJobs.
				jobIndex.put(j.getTitle(), jobs.size());
				jobs.add(j);
			}
		} else {
			throw new DDException(exceptionTypes.BAD_MANIFEST, "empty manifest");
		}
	}

	void verify(Archive ar) throws DDException {
		for (int i = 0; i < jobs.size(); i++) {
			jobs.get(i).verify(ar);
		}
	}

	Vector<Job> getJobs() {
		return jobs;
	}

	Job getJob(String job) {
		// An unknown name makes get return null, and unboxing it throws NullPointerException.
		return jobs.get(jobIndex.get(job));
	}

}
