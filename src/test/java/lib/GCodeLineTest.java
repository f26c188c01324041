/*
 * Tests how GCodeLine cleans and classifies single lines, and how GCodeFile adds status queries
 * depending on the GRBL version stored in the wizard_2 singleton. Because that version is shared
 * state, each GCodeFile check sets it right before building the file.
 */
package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import wizard.wizard_2;

class GCodeLineTest
{
	@Test
	void cleaningDropsCommentsSpacesAndTail()
	{
		// Cleaning drops parenthesised comments, spaces and tabs, and everything from ';' on,
		// while original() keeps the input untouched.
		assertEquals("G1X5Y2", new GCodeLine("G1 X5 (move)\tY2 ; tail (x)").cleaned());
		assertEquals("G1 X5 (move)\tY2 ; tail (x)", new GCodeLine("G1 X5 (move)\tY2 ; tail (x)").original());
	}

	/**
	 * JUnit converts the second and third columns to enum constants by name. The rows show that
	 * lowercase f100 counts as a feed word, that G01 and M03 match G1 and M3, that G41 and M6 fall
	 * to GROUP_UNKNOWN, and that a comment-only line is TYPE_GRBL with GROUP_GRBL_EMPTY.
	 */
	@ParameterizedTest
	@CsvSource({
			"X1 Y2, TYPE_AXIS_FEED_SPINDLE, GROUP_G_MOTION",
			"f100, TYPE_AXIS_FEED_SPINDLE, GROUP_G_MOTION",
			"G01 X1, TYPE_GCODE, GROUP_G_MOTION",
			"G38.2 Z-5, TYPE_GCODE, GROUP_G_MOTION",
			"G4 P1, TYPE_GCODE, GROUP_G_NON_MODAL",
			"G17, TYPE_GCODE, GROUP_G_PLANE_SELECTION",
			"G91, TYPE_GCODE, GROUP_G_DISTANCE",
			"G94, TYPE_GCODE, GROUP_G_FEED_RATE",
			"G21, TYPE_GCODE, GROUP_G_UNITS",
			"G43, TYPE_GCODE, GROUP_G_TOOL_LENGTH_OFFSET",
			"G55, TYPE_GCODE, GROUP_G_COORDINATE_SYSTEM",
			"G41, TYPE_GCODE, GROUP_UNKNOWN",
			"M30, TYPE_MCODE, GROUP_M_STOPPING",
			"M3 S1000, TYPE_MCODE, GROUP_M_SPINDLE",
			"M03 S1000, TYPE_MCODE, GROUP_M_SPINDLE",
			"M8, TYPE_MCODE, GROUP_M_COOLANT",
			"M101 X1, TYPE_MCODE, GROUP_M_USER_DEFINED",
			"M6, TYPE_MCODE, GROUP_UNKNOWN",
			"$H, TYPE_GRBL, GROUP_GRBL_HOME",
			"$X, TYPE_GRBL, GROUP_GRBL_UNLOCK",
			"$?, TYPE_GRBL, GROUP_GRBL_STATUS",
			"$C, TYPE_GRBL, GROUP_GRBL_CHK_MODE",
			"$20=1, TYPE_GRBL, GROUP_GRBL_COMMAND",
			"~, TYPE_GRBL, GROUP_GRBL_SPECIAL",
			"(comment only), TYPE_GRBL, GROUP_GRBL_EMPTY",
			"hello, TYPE_UNKNOWN, GROUP_UNKNOWN",
	})
	void eachFamilyHasItsTypeAndGroup(String line, commandType type, commandGroup group)
	{
		GCodeLine l = new GCodeLine(line);
		assertEquals(type, l.getType());
		assertEquals(group, l.getGroup());
	}

	static String lines(GCodeFile f)
	{
		// Lines are joined by spaces, and an '*' marks each line whose injectedCommand flag is
		// set.
		StringBuilder sb = new StringBuilder();
		for (GCodeLine l : f.getLines())
			sb.append(l.cleaned()).append(l.injectedCommand ? "*" : "").append(' ');
		return sb.toString().trim();
	}

	@Test
	void statusQueryGoesBeforeProbesOn1xOnly()
	{
		Vector<String> program = new Vector<String>(Arrays.asList("G0 Z-1", "G38.2 Z-5 F10", "G0 Z-1"));
		wizard_2.getInstance().setGrbl_version("[1.1f.20170801:]");
		// On 1.1 a flagged "$?" opens the program and an unflagged "$?" also precedes the G38.2
		// probe.
		assertEquals("$?* G0Z-1 $? G38.2Z-5F10 G0Z-1", lines(new GCodeFile(program)));
		wizard_2.getInstance().setGrbl_version("[0.9g.20140905:]");
		// On 0.9 only the leading flagged query is added.
		assertEquals("$?* G0Z-1 G38.2Z-5F10 G0Z-1", lines(new GCodeFile(program)));
		// A one-line program without a probe gets no query at all.
		assertEquals("G0Z-1", lines(new GCodeFile(new Vector<String>(Arrays.asList("G0 Z-1")))));
	}
}
