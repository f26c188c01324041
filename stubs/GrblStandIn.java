/*
 * Stand-in for the GRBL milling controller, which is a device and is not here. It is not the
 * controller's firmware: it reads the program's serial bytes on stdin and answers on stdout in
 * CRLF lines, keeping a plain machine state (position, G90/G91, soft limits, lock, check mode,
 * probe). stubs/serve-machine.sh serves it on a pseudo-terminal with socat.
 *
 * Environment settings:
 *   GRBL_VERSION    reply to $I (default [1.1f.20170801:]); one holding "[0.9" answers as 0.9
 *   PROBE_SHORTED   1: the probe pin reads 1 in status reports
 *   PART_TOP_Z      Z where a G38.2 probe touches the part (default -30)
 *   LIMIT_PIN       1: a limit switch is held, so $H alarms while soft limits are on
 *   HOMING_LOCK     1: starts and resets locked, as with the homing cycle on, until $X or $H
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GrblStandIn
{
	static final float[] MIN = { -75, -140, -60 };
	static final String VERSION = env("GRBL_VERSION", "[1.1f.20170801:]");
	static final boolean F09 = VERSION.contains("[0.9");
	static final boolean PROBE_SHORTED = env("PROBE_SHORTED", "0").equals("1");
	static final boolean LIMIT_PIN = env("LIMIT_PIN", "0").equals("1");
	static final boolean HOMING_LOCK = env("HOMING_LOCK", "0").equals("1");
	static final float PART_TOP = Float.parseFloat(env("PART_TOP_Z", "-30"));
	static final Pattern WORD = Pattern.compile("([A-Z])(-?\\d*\\.?\\d+)");

	final PrintStream out = new PrintStream(System.out, false);
	float[] pos = new float[3];
	boolean relative, locked, checkMode;
	int motion;
	String feed = "0";
	TreeMap<Integer, String> settings = new TreeMap<Integer, String>();

	static String env(String name, String def)
	{
		String v = System.getenv(name);
		return (v == null || v.isEmpty()) ? def : v;
	}

	public static void main(String[] args) throws IOException
	{
		new GrblStandIn().run(System.in);
	}

	void run(InputStream in) throws IOException
	{
		reset();
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1)
		{
			if (c == 0x18)
			{
				line.setLength(0);
				reset();
			}
			else if (c == '\n' || c == '\r')
			{
				if (line.length() > 0)
					execute(line.toString());
				line.setLength(0);
			}
			else
			{
				line.append((char) c);
			}
		}
	}

	void send(String s)
	{
		out.print(s + "\r\n");
		out.flush();
	}

	void reset()
	{
		relative = false;
		locked = HOMING_LOCK;
		checkMode = false;
		motion = 0;
		if (settings.isEmpty())
			settings.put(20, "1");
		send(F09 ? "Grbl 0.9g ['$' for help]" : "Grbl 1.1f ['$' for help]");
		if (locked)
			send(F09 ? "['$H'|'$X' to unlock]" : "[MSG:'$H'|'$X' to unlock]");
	}

	void execute(String raw)
	{
		String l = raw.replaceAll("\\(.*?\\)|;.*|\\s", "").toUpperCase(Locale.ROOT);
		String reply;
		try
		{
			// In GRBL, ? is a realtime command acted on at once without a line end and answered
			// with no ok; in this stub it waits for a line end like any command and is followed by
			// ok.
			reply = l.startsWith("$") || l.equals("?") ? system(l) : gcode(l);
		}
		catch (NumberFormatException e)
		{
			reply = "error: Bad number format";
		}
		if (reply != null && reply.startsWith("error:"))
		{
			send(reply);
			return;
		}
		if (reply != null)
			send(reply);
		send("ok");
	}

	String system(String l)
	{
		if (l.equals("$I"))
			return VERSION;
		if (l.equals("$?") || l.equals("?"))
			return status();
		if (l.equals("$G"))
			return "[GC:G" + motion + (relative ? " G91" : " G90") + " F" + feed + "]";
		if (l.equals("$X"))
		{
			locked = false;
			return "[Caution: Unlocked]";
		}
		if (l.equals("$H"))
		{
			if (LIMIT_PIN && softLimits())
				return alarm("Hard/soft limit");
			pos = new float[3];
			locked = false;
			return null;
		}
		if (l.equals("$$"))
		{
			StringBuilder sb = new StringBuilder();
			for (Integer k : settings.keySet())
				sb.append(sb.length() > 0 ? "\r\n" : "").append("$" + k + "=" + settings.get(k));
			return sb.toString();
		}
		if (locked)
			return "error: Not idle";
		if (l.equals("$C"))
		{
			checkMode = !checkMode;
			return checkMode ? "[Enabled]" : "[Disabled]";
		}
		if (l.equals("$RST=*"))
		{
			// $RST=* in GRBL restores the default value of every setting; this stub empties the
			// table and keeps only $20=1.
			settings.clear();
			settings.put(20, "1");
			return null;
		}
		Matcher m = Pattern.compile("^\\$(\\d+)=(-?\\d*\\.?\\d+)$").matcher(l);
		if (m.matches())
		{
			settings.put(Integer.valueOf(m.group(1)), m.group(2));
			return null;
		}
		return "error: Invalid statement";
	}

	boolean softLimits()
	{
		return "1".equals(settings.get(20));
	}

	String alarm(String what)
	{
		locked = true;
		return "ALARM: " + what;
	}

	String gcode(String l)
	{
		Matcher m = WORD.matcher(l);
		int end = 0;
		boolean machine = false, probe = false, move = false;
		float dwell = 0;
		Float[] target = new Float[3];
		while (m.find())
		{
			if (m.start() != end)
				return "error: Expected command letter";
			end = m.end();
			char w = m.group(1).charAt(0);
			String n = m.group(2);
			float v = Float.parseFloat(n);
			if (w == 'G')
			{
				if (n.matches("0?[0-3]"))
					motion = (int) v;
				else if (n.equals("38.2"))
					probe = true;
				else if (n.equals("53"))
					machine = true;
				else if (n.equals("90") || n.equals("91"))
					relative = n.equals("91");
				else if (!n.matches("0?4|17|2[01]|5[4-9]"))
					return "error: Unsupported statement";
			}
			else if (w == 'M')
			{
				if (!n.matches("0?[35]|30"))
					return "error: Unsupported statement";
			}
			else if (w >= 'X' && w <= 'Z')
			{
				target[w - 'X'] = v;
				move = true;
			}
			else if (w == 'P')
				dwell = v;
			else if (w == 'F')
				feed = n;
			else if ("SIJKR".indexOf(w) < 0)
				return "error: Unsupported statement";
		}
		if (end != l.length())
			return "error: Expected command letter";
		if (!move)
		{
			sleep(dwell);
			return null;
		}
		if (locked)
			return "error: Alarm lock";
		float[] to = new float[3];
		for (int i = 0; i < 3; i++)
			to[i] = target[i] == null ? pos[i] : (relative && !machine ? pos[i] + target[i] : target[i]);
		for (int i = 0; i < 3; i++)
			if (softLimits() && (to[i] > 0 || to[i] < MIN[i]))
				return alarm("Hard/soft limit");
		if (checkMode)
			return null;
		if (!probe)
		{
			// Moves take effect at once here with no travel time, unlike the real controller; only
			// a P dwell makes the stub wait.
			pos = to;
			return null;
		}
		if (pos[2] >= PART_TOP && to[2] <= PART_TOP && pos[2] != to[2])
		{
			float t = (pos[2] - PART_TOP) / (pos[2] - to[2]);
			for (int i = 0; i < 3; i++)
				pos[i] += t * (to[i] - pos[i]);
			return "[PRB:" + xyz(pos) + ":1]";
		}
		pos = to;
		return F09 ? alarm("Probe fail") : "[PRB:" + xyz(pos) + ":0]";
	}

	void sleep(float seconds)
	{
		try
		{
			Thread.sleep((long) (seconds * 1000));
		}
		catch (InterruptedException e)
		{
		}
	}

	static String xyz(float[] p)
	{
		return String.format(Locale.ROOT, "%.3f,%.3f,%.3f", p[0], p[1], p[2]);
	}

	String status()
	{
		String state = locked ? "Alarm" : (checkMode ? "Check" : "Idle");
		// WPos always equals MPos because this stub keeps no work offsets, and G54 to G59 are
		// accepted but ignored, while GRBL applies the chosen work offset.
		String s = "<" + state + ",MPos:" + xyz(pos) + ",WPos:" + xyz(pos);
		if (F09)
			return s + ">";
		return s + ",Buf:0,RX:0,Ln:0,Pin:000|" + (PROBE_SHORTED ? 1 : 0) + "|0000>";
	}
}
