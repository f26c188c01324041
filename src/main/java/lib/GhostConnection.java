/*
 * Drives a GRBL-style controller over a USBComm port with a character-counting flow scheme.
 * Callers queue lines with send, then call writeCache and readline in turn. writeCache moves
 * queued lines into one batch while the bytes still awaiting "ok" fit a budget, and records each
 * line's length in currentWrites. readline parses every reply, frees one pending length per "ok",
 * updates the state bitmask, and hands cached lines back one at a time. M100 and M101 lines are
 * handled locally against probe points collected from replies, and a slider percentage rescales
 * outgoing feed rates.
 */
package lib;

import java.io.IOException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

import wizard.wizard_2;

public class GhostConnection {

	/**
	 * Set by getGRBLVersion; readline uses it to choose the status pattern and to decide whether
	 * probe-failure checks run.
	 */
	enum gg_firmware
	{
		GRBL_09,
		GRBL_10,
	}

	private USBComm fd = null;
	/**
	 * Option bits. By default the cleaned text is sent, the original line is echoed into
	 * readCache, and any "error:" reply throws.
	 */
	long flags = ECHO_ON | ECHO_ORIGINAL | WRITE_CLEAN | ERROR_EXCEPTION_ON;
	/**
	 * connect only checks that this is non-empty; connectOS takes the port name from wizard_2.
	 */
	String path = "";
	/**
	 * Lines for the caller, in order: echoes of accepted lines, received replies, and M100/M101
	 * tables. readline hands them out one per call.
	 */
	Queue<String> readCache;
	/**
	 * Time of the last received line. getState measures both the startup quiet period and the idle
	 * time-out from it.
	 */
	long lastReadTime;
	/**
	 * Milliseconds; setTimeout takes seconds, and cleanState restores the 80 s default.
	 */
	long timeout = 80 * 1000;
	/**
	 * Lines not yet sent. writeCache always works on the head, and UpdateFeedRate pushes onto the
	 * head so its F command goes first.
	 */
	Deque<GCodeLine> writeBuffer;
	/**
	 * Byte lengths, newline included, of lines sent but not yet acknowledged, in sending order;
	 * currentWritesTotal is their sum.
	 */
	Queue<Long> currentWrites;
	long currentWritesTotal = 0;
	/**
	 * Group of the last G-code line sent; lets back-to-back motion lines stream while earlier ones
	 * are still unacknowledged.
	 */
	commandGroup lastGGroup;
	/**
	 * Bitmask of GS_ flags; 0 means not connected, so every send and read method refuses to work.
	 */
	int state = 0;
	String err;
	/**
	 * Probe results parsed from PRB replies; M100 uses the last one and M101 uses the last two.
	 */
	Vector<Point3> points;

	/**
	 * sfeedrate is the last unscaled F value seen in an outgoing line; sliderValue is a percentage
	 * applied to it.
	 */
	int sfeedrate = 100;
	int sliderValue = 100;
	gg_firmware firmware_version = gg_firmware.GRBL_10;

	/**
	 * One entry per status reply, taken from its first three coordinates.
	 */
	Vector<Coordinate> machine_pos;

	// set when the feed rate slider changed and an update is pending
	private boolean mFeedRateChanged = false;
	// guards the feed rate values and port writes
    static Semaphore ghSemaphore = new Semaphore(1);
    static Semaphore hSemaphore = new Semaphore(1);
    
	/**
	 * Opens no port and leaves state at 0, so send calls throw NOT_OPEN until connect succeeds;
	 * registers this instance with the wizard_2 singleton.
	 */
	public GhostConnection() throws IOException {
		fd = new USBComm();
		readCache = new LinkedList<String>();
		writeBuffer = new LinkedList<GCodeLine>();
		currentWrites = new LinkedList<Long>();
		wizard_2.getInstance().setGhost(this);
		points = new Vector<Point3>();
		machine_pos = new Vector<Coordinate>();
		state = 0;
	}

	/**
	 * Drops queued, pending and cached data and zeroes state; callers set the state they need
	 * afterwards. Resetting lastReadTime restarts the startup and idle clocks.
	 */
	void cleanState() {
		readCache.clear();
		lastReadTime = System.currentTimeMillis();
		timeout = 80 * 1000;
		writeBuffer.clear();
		currentWrites.clear();
		currentWritesTotal = 0;
		state = 0;
	}

	public boolean isReadBufferEmpty() {
		return readCache.isEmpty();
	}

	public void setGrblVersion(gg_firmware x) {

		firmware_version = x;
	}

	public long getTimeout() {
		return timeout;
	}

	void connectOS() throws IOException {
		String s = wizard_2.getInstance().getGhostPath();
		fd.connect(s);
	}

	void disconnectOS() throws IOException {

		fd.disconnect();

	}

	public void setPath(String p) {
		path = p;
	}

	/**
	 * Sets CONNECTED, STARTUP and BOOTING. readline clears BOOTING when the banner arrives, and
	 * getState clears STARTUP once no line has arrived for STARTDELAY ms after that.
	 */
	public void connect() throws GhostException, IOException {
		if (path.length() == 0) {
			GhostLogging.getInstance().log(Level.SEVERE, "Connect : FAILED OPEN");
			throw new GhostException(ghostexceptionTypes.FAILED_OPEN);
		}
		cleanState();

		connectOS();

		state = GhostConnection.GS_CONNECTED | GhostConnection.GS_STARTUP | GhostConnection.GS_BOOTING;
	}

	public boolean isConnected() throws GhostException, IOException {
		if (state != 0 && Util.toBool(state & GhostConnection.GS_CONNECTED))
			return true;
		return false;
	}

	/**
	 * Does nothing when not connected. cleanState runs first, so state is already 0 even if the
	 * port close throws.
	 */
	public void disconnect() throws GhostException, IOException {
		if (Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			cleanState();
			disconnectOS();
		}
	}

	/**
	 * Writes straight to the port, bypassing writeBuffer and the pending-byte count, then waits
	 * 300 ms for the reply.
	 */
	public String getGRBLVersion() {
		String s = null;

		String p = "$I\n";
		try {
			writeOS(p, p.length());
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Reads only what arrived during the 300 ms wait. The last non-empty line decides the
		// firmware version, and any line that lacks "[0.9" selects 1.x. With no reply, null is
		// returned.
		String buff = fd.read();
		if (buff == null)
			return (s);
		String[] readBuffer = buff.split("\\r?\\n");

		for (String str : readBuffer) {

			if (str.length() > 0) {
				try {
					// Each non-empty reply line adds another 200 ms to this call.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				s = str;
				if (str.indexOf("[0.9") >= 0) {
					setGrblVersion(gg_firmware.GRBL_09);
				} else {
					setGrblVersion(gg_firmware.GRBL_10);
				}
			}
		}
		return (s);
	}

	// resetGGVars
	public String resetGGVars() {
		// Writes straight to the port and waits 1 s. Returns the first non-empty line received, or
		// null if nothing arrived.
		String rv = null;

		String p = "$RST=*\n";
		try {
			writeOS(p, p.length());
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String buff = fd.read();
		if (buff == null)
			return (rv);
		String[] readBuffer = buff.split("\\r?\\n");

		for (String s : readBuffer) {

			if (s.length() > 0) {
				rv = s;
				break;
			}
		}
		return (rv);
	}

	// isProbeStateClear

	public boolean isProbeStateClear(String ver) throws GhostException {

		// Returns true on the first status line whose group 18 is "0"; a response without a status
		// line returns false, and other lines holding ">" are passed over.
		boolean probeClear = false;
		StringBuilder ss = new StringBuilder();

		// only works with 1.x.x.
		if (ver.indexOf("[0.9") != -1) {
			// A version string containing "[0.9" is refused before anything is queued.
			throw new GhostException(ghostexceptionTypes.NO_PROBE_COORD);
		}

		String p = "$?\n";
		// Goes through the normal queue, so writeCache must recognise the line as a known command
		// group or it throws UNKNOWN_COMMAND.
		send(p);

		try {
			writeCache();
			Thread.sleep(10);
			// readline also processes each reply as it reads, so an alarm or error thrown there
			// escapes this method instead of being caught below.
			while (readline(ss)) {
				Thread.sleep(10);
			}

			Scanner scan = new Scanner(ss.toString());

			while (scan.hasNextLine()) {
				String str = scan.nextLine();

				int found = str.indexOf(">");

				if (found == -1) {
					continue;
				} else {
					if (probeClear) // no need to do more work
						continue;
					// Text after the closing ">" is cut off before matching. Group 18 is the same
					// field readline treats as a probe failure when it is "1".
					p = str.substring(0, found + 1);
					String[] sm = Util.getMatchesIgnoreCase(p, RXSTATUS);
					if (sm.length > 18 && sm[18].equals("0")) {
						probeClear = true;
						break; // get out early
					}
				}
			}
			scan.close();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		return (probeClear);
	}

	// reset the active link and keep reading
	public void reset() throws GhostException, IOException, InterruptedException {

		if (!Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			GhostLogging.getInstance().log(Level.SEVERE, "Reset state : NOT OPEN");
			return;
		}
		// The byte is written at once, ahead of anything still queued. cleanState then drops the
		// queues, so no "ok" is expected for lines already sent.
		byte t = 0x18;
		writeOS(t);
		cleanState();

		// Only CONNECTED is set, so no banner is awaited; flushReads after the 1 s pause discards
		// whatever arrived meanwhile.
		state = GhostConnection.GS_CONNECTED;
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			GhostLogging.getInstance().log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
		}
		flushReads();
	}

	// resets the grbl state to its initialized state by reconnecting
	public void reconnect() throws GhostException, IOException, InterruptedException {

		// Unlike reset, a closed connection throws here instead of returning.
		if (!Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			GhostLogging.getInstance().log(Level.SEVERE, "Reconnect state : NOT OPEN");
			throw new GhostException(ghostexceptionTypes.NOT_OPEN);
		}

		disconnect();
		connect();

		// Reads until no line is left and the startup phase has ended according to getState, or
		// until nothing has been read for the time-out.
		if (Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			while (true) {

				StringBuilder s = new StringBuilder();
				// readline returns false only when no new input came and the cache is empty; the
				// lines it returns here are discarded.
				if (!readline(s)) {
					// wait while the state is still startup
					if (Util.toBool(getState() & GhostConnection.GS_STARTUP) && !Util.toBool(state & GhostConnection.GS_TIMEOUT))
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							GhostLogging.getInstance().log(Level.SEVERE, e.getMessage());
							e.printStackTrace();
						}
					else
						break;
				}
			}

		} else {
			GhostLogging.getInstance().log(Level.SEVERE, "FAILED OPEN");
			throw new GhostException(ghostexceptionTypes.FAILED_OPEN);
		}
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Reading the state can change it. Example: the banner is read at t=500 ms, so BOOTING is
	 * cleared and lastReadTime is 500; a call at t=2600 sees delta 2100 > 2000 and clears STARTUP.
	 * Once TIMEOUT is set, neither branch runs again until resetIdleTime clears it.
	 */
	public int getState() {

		long delta = System.currentTimeMillis() - lastReadTime;

		if (!Util.toBool(state & GhostConnection.GS_TIMEOUT)) {
			if (delta > timeout) {
				state |= GhostConnection.GS_TIMEOUT;
			} else if (Util.toBool(state & GhostConnection.GS_STARTUP)
					&& !Util.toBool(state & GhostConnection.GS_BOOTING) && delta > STARTDELAY) {
				state &= ~GhostConnection.GS_STARTUP;
			}
		}
		return state;
	}

	public String getError() {
		return err;
	}

	// in seconds
	public void setTimeout(long s) {
		timeout = s * 1000;
	}

	/**
	 * Called for every line received, so the idle time-out restarts on each one.
	 */
	public void resetIdleTime() {
		lastReadTime = System.currentTimeMillis();
		state &= ~GhostConnection.GS_TIMEOUT;
	}

	/**
	 * Only queues the lines; nothing reaches the port until writeCache runs.
	 */
	public void send1(Vector<String> vs) throws GhostException {

		if (!Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			GhostLogging.getInstance().log(Level.SEVERE, "Send1() state : NOT OPEN");
			throw new GhostException(ghostexceptionTypes.NOT_OPEN);
		}

		for (int i = 0; i < vs.size(); i++) {
			writeBuffer.add(new GCodeLine(vs.get(i)));
		}
	}

	public void send(String s) throws GhostException {
		send(new GCodeLine(s));
	}

	public void send(GCodeLine l) throws GhostException {

		if (!Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			GhostLogging.getInstance().log(Level.SEVERE, "send(GCodeLine)  : NOT OPEN");
			throw new GhostException(ghostexceptionTypes.NOT_OPEN);
		}

		writeBuffer.add(l);
	}

	public void send(Vector<GCodeLine> vg) throws GhostException {

		if (!Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			GhostLogging.getInstance().log(Level.SEVERE, "send(Vector) : NOT OPEN");
			throw new GhostException(ghostexceptionTypes.NOT_OPEN);
		}

		for (int i = 0; i < vg.size(); i++) {
			writeBuffer.add(vg.get(i));
		}
	}

	public void send(GCodeFile f) throws GhostException {
		send(f.getLines());
	}

	public void clearCoordinates() {

		machine_pos.clear();
	}

	/**
	 * Returns a copy. An empty list yields the origin; otherwise Vector.get throws for an index
	 * out of range.
	 */
	public Coordinate getCoordinates(int x) {
		if (machine_pos.size() < 1)
			return (new Coordinate(0, 0, 0));
		else {
			return (new Coordinate(machine_pos.get(x).x, machine_pos.get(x).y, machine_pos.get(x).z));
		}
	}

	/**
	 * Unlike getCoordinates, an empty list throws NO_PROBE_COORD instead of returning zero.
	 */
	public float getXCoordinate(int idx) throws GhostException {
		if (machine_pos.size() < 1) {
			throw new GhostException(ghostexceptionTypes.NO_PROBE_COORD);
		}

		return (machine_pos.get(idx).x);
	}

	public float getYCoordinate(int idx) throws GhostException {
		if (machine_pos.size() < 1) {
			throw new GhostException(ghostexceptionTypes.NO_PROBE_COORD);
		}

		return (machine_pos.get(idx).y);
	}

	public float getZCoordinate(int idx) throws GhostException {
		if (machine_pos.size() < 1) {
			throw new GhostException(ghostexceptionTypes.NO_PROBE_COORD);
		}

		return (machine_pos.get(idx).z);
	}

	/**
	 * Only records the percentage and raises the pending flag; UpdateFeedRate must run to queue
	 * the new F command.
	 */
	public void setFeedRate(int pfeedrate) {
        try {
            ghSemaphore.acquire();
				} catch (InterruptedException e) {
            e.printStackTrace();
        }
		sliderValue = pfeedrate;
		mFeedRateChanged = true;
        ghSemaphore.release();
	}

	public void UpdateFeedRate() {
        try {
            ghSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		// Integer arithmetic. Example: slider 150 and sfeedrate 400 give 600, so "F600" is queued
		// at the head. A slider of 0 gives F0, which is not queued, yet the pending flag is still
		// cleared.
		int feed = (sliderValue * sfeedrate) / 100;
		String to = new StringBuilder("F").append(String.valueOf(feed)).toString();
		// only a positive feed rate is sent to the Ghost
		String[] sm;
		if ((sm = Util.getMatchesIgnoreCase(to, CMDFEEDRATE)).length > 0) {
			int f = Integer.parseInt(sm[1]);
			if (f > 0)
				writeBuffer.addFirst(new GCodeLine(to, true));
		}
		mFeedRateChanged = false;
        ghSemaphore.release();
	}

	public boolean hasFeedRateChanged() {
		return mFeedRateChanged;
	}

	public void ClearReadBuffer() {
		fd.clearReadBuffer();
	}

	/**
	 * Returns true while any line is still queued or awaiting "ok", so callers repeat writeCache
	 * and readline until it returns false.
	 */
	public boolean writeCache() throws GhostException, IOException {
		if (!Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			GhostLogging.getInstance().log(Level.SEVERE, "writeCache() : NOT OPEN");
			throw new GhostException(ghostexceptionTypes.NOT_OPEN);
		}
		String t1 = "";
		while (writeBuffer.size() > 0) // while we have stuff to do
		{
			// Peeked, not removed. A break leaves the line at the head for the next call, and only
			// an accepted line is removed at the end of the loop.
			GCodeLine f = writeBuffer.peekFirst();
			// The offending line stays at the head, so every later call throws again until the
			// queue is cleared.
			if (f.getType() == commandType.TYPE_UNKNOWN || f.getGroup() == commandGroup.GROUP_UNKNOWN) {
				GhostLogging.getInstance().log(Level.SEVERE, "Unknown Group Command :" + f.original());
				throw new GhostException(ghostexceptionTypes.UNKNOWN_COMMAND);
			}

			// if GRBL P1 line
			if (f.getType() == commandType.TYPE_GRBL) {

				// Can't send GRBL strings too fast.
				// must the be alone in serial FIFO
				// no GRBL while motion is in progress
				if (f.getGroup() == commandGroup.GROUP_GRBL_EMPTY)
				{
					// Empty GRBL lines are dropped without being sent or echoed.
					writeBuffer.pollFirst();
					continue;
				} else if (currentWrites.size() > 0) {
					// A GRBL line waits until every earlier line has been acknowledged.
					break;
				}

				if (f.getGroup() == commandGroup.GROUP_GRBL_UNLOCK) {
					state &= ~GhostConnection.GS_LOCKED;
				} else if (f.getGroup() == commandGroup.GROUP_GRBL_HOME) {
					state &= ~GhostConnection.GS_LOCKED;
					state |= GhostConnection.GS_HOMING;
				} else if (f.getGroup() == commandGroup.GROUP_GRBL_CHK_MODE) {
					if (!Util.toBool(state & GhostConnection.GS_CHK_MODE))
						state |= GhostConnection.GS_CHK_MODE;
				} else if (f.getGroup() == commandGroup.GROUP_GRBL_STATUS) {
					// this is to ignore injected command
					if (f.injectedCommand == true)
						state |= GhostConnection.GS_STATUS_IGNORE;
					state |= GhostConnection.GS_STATUS;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else if (f.getType() == commandType.TYPE_MCODE) {
				// Every M-code waits for an empty pipeline. Only the user-defined group is handled
				// here; other M-codes fall through and are sent.
				if (currentWrites.size() > 0)
					break; // we need to first empty the queue

				if (f.getGroup() == commandGroup.GROUP_M_USER_DEFINED) {
					String[] sm = null;

					sm = Util.getMatchesIgnoreCase(f.cleaned(), RXM1XX);
					if (sm.length > 0) {
						if (Util.toBool(flags & GhostConnection.ECHO_ON)) {
							if (Util.toBool(flags & GhostConnection.ECHO_ORIGINAL)
									|| !Util.toBool(flags & GhostConnection.WRITE_CLEAN)) {
								readCache.add(f.original());
							} else {
								readCache.add(f.cleaned());
							}
						}
						// Any other M1xx code is only echoed and acknowledged.
						if (sm[1].equals("100")) {
							M100(sm[2]);
						} else if (sm[1].equals("101")) {
							M101(sm[2]);
						}
						// The line never reaches the port; a local "ok" lets the reader see an
						// acknowledgement. An alarm thrown by M100 or M101 leaves the line at the
						// head after its echo was added.
						readCache.add("ok");
						writeBuffer.remove();
						continue;
					} else {
						throw new GhostException(ghostexceptionTypes.UNKNOWN_COMMAND);
					}
				}

			} else if (f.getType() == commandType.TYPE_GCODE) {
				if (currentWrites.size() > 0) {
					// While lines are pending, only a motion line following a motion line may
					// join. Example: with G1 pending, another G1 streams on but G4 waits.
					if (lastGGroup != commandGroup.GROUP_G_MOTION || f.getGroup() != commandGroup.GROUP_G_MOTION) {
						break;
					}
				}
				lastGGroup = f.getGroup();
			} else if (f.getType() == commandType.TYPE_AXIS_FEED_SPINDLE) {
				if (currentWrites.size() > 0 && lastGGroup != commandGroup.GROUP_G_MOTION)
					break;
				// These lines count as motion, so motion lines after them can keep streaming.
				lastGGroup = commandGroup.GROUP_G_MOTION;
			}

			if (Util.toBool(state & GhostConnection.GS_HOMING)) {
				// Homing ends as soon as any line other than a home command is accepted.
				if (f.getType() != commandType.TYPE_GRBL || f.getGroup() != commandGroup.GROUP_GRBL_HOME) {
					state &= ~GhostConnection.GS_HOMING;
				}
			}

			String cleaned = f.cleaned();
			String original = f.original();
			String[] sm = null;

			// scale the line's feed rate by the slider value; only a
			// positive result is substituted
			if ((sm = Util.getMatchesIgnoreCase(cleaned, CMDFEEDRATE)).length > 0 && !f.injectedCommand) {
				try {
					ghSemaphore.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Example: slider 50 and line "G1 X10 F1000" give sfeedrate 1000 and feed 500, so
				// "G1 X10 F500" is sent. A zero result leaves the line unchanged. The semaphore
				// keeps setFeedRate from changing the slider mid-calculation.
				sfeedrate = Integer.parseInt(sm[1]);
				int feed = (sliderValue * sfeedrate) / 100;
				String to = new StringBuilder("F").append(String.valueOf(feed)).toString();
				String from = new StringBuilder("F").append(String.valueOf(sfeedrate)).toString();
				System.out.println("to=" + to + "  from=" + from);

				if (feed > 0) {
					cleaned = cleaned.replaceAll(from, to);
					original = original.replaceAll(from, to);
				}
				ghSemaphore.release();
			}

			String t0;

			if (Util.toBool(flags & GhostConnection.WRITE_CLEAN)) {
				t0 = cleaned;
			} else {
				t0 = original;
			}
			// HERE a check to see if we can add more stuff to the bucket
			long totbufflen = 127;
			long l = t0.length() + 1;

			if (Util.toBool(state & GhostConnection.GS_STATUS) || Util.toBool(state & GhostConnection.GS_CHK_MODE)) {
				// can only send ? and $c in turn so total of 2+\n
				totbufflen = 3;
			}
			if ((l + currentWritesTotal) > (totbufflen)) {
				break;
			}

			// An empty line is neither sent nor counted, so no "ok" is expected for it, yet it is
			// still echoed and removed.
			if (l > 1) {
				t1 += t0 + "\n";
				currentWrites.add(l);
				currentWritesTotal += l;
			}

			if (Util.toBool(flags & GhostConnection.ECHO_ON)) {
				if (Util.toBool(flags & GhostConnection.ECHO_ORIGINAL)) {
					// Uses f.original(), not the rescaled local copy, so the echo shows the
					// unscaled feed rate.
					readCache.add(f.original().replaceAll("\t|\n", ""));
				} else {
					readCache.add(t0);
				}
			} else {
				readCache.add(t0);
			}

			writeBuffer.remove();
		}

		// The whole batch goes out in one write under the semaphore. Check mode waits 500 ms
		// before it, and a status query waits 500 ms after it.
		if (t1.length() > 0) {
			try {
				if (Util.toBool(state & GhostConnection.GS_CHK_MODE))
					Thread.sleep(500);
				ghSemaphore.acquire();
				try {
					writeOS(t1.getBytes());
				} finally {
					ghSemaphore.release();
				}
				if (Util.toBool(state & GhostConnection.GS_STATUS))
					Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (currentWrites.size() > 0 || writeBuffer.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Consumes all input available now, updating counters and flags per line, then returns at most
	 * one cached line. Several lines may stay queued, so callers call again until it returns
	 * false.
	 */
	public boolean readline(StringBuilder buffer) throws GhostException, InterruptedException {
		String mStatus;
		if (!Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			GhostLogging.getInstance().log(Level.SEVERE, "readline(StringBuffer) : NOT OPEN");
			throw new GhostException(ghostexceptionTypes.NOT_OPEN);
		}

		if (firmware_version == gg_firmware.GRBL_10)
			mStatus = RXSTATUS;
		else
			mStatus = RXSTATUS_F09;

		String s;
		while ((s = fd.read()) != null) {
			resetIdleTime();
			if (s.length() > 0) {
				String[] sm = null;
				// only accept ASCII characters
				if (s.matches("\\A\\p{ASCII}*\\z") == true)
					this.readCache.add(s);

				// Frees the oldest pending line. Example: pending [10, 20] with total 30 become
				// [20] with total 20.
				if ((sm = Util.getMatches(s, RXOK)).length > 0) {
					if (currentWritesTotal > 0) {
						currentWritesTotal -= currentWrites.peek();
						currentWrites.poll();
					}
				} else if (Util.isMatch(s, RXENABLED)) {
					state &= ~GhostConnection.GS_CHK_MODE;
				} else if (Util.isMatch(s, RXDISABLED)) {
					state &= ~GhostConnection.GS_CHK_MODE;
				} else if (Util.isMatch(s, RXSTART)) {
					// Clearing BOOTING lets getState end the startup phase after STARTDELAY ms of
					// quiet.
					state &= ~GhostConnection.GS_BOOTING;
				} else if (Util.isMatch(s, RXLOCKED)) {
					state |= GhostConnection.GS_LOCKED;
				} else if ((sm = Util.getMatchesIgnoreCase(s, RXPRB)).length > 0) {
					if (firmware_version == gg_firmware.GRBL_10) {
						// A fourth field of "0" discards unread input, queued lines and pending
						// counts, then throws before the point is stored.
						if (sm[4].equals("0")) {
							// when in this state, we must clear everything:
							// pending reads
							flushReads();

							// the internal write Buffer
							while (!writeBuffer.isEmpty())
								writeBuffer.pop();

							// update current writes.
							while (!currentWrites.isEmpty()) {
								currentWrites.poll();
							}
							currentWritesTotal = 0;

							err = "Alarm: Probe failure";
							state |= GhostConnection.GS_ERROR | GhostConnection.GS_LOCKED;

							throw new GhostException(ghostexceptionTypes.ALARM_PROBE);
						}
					}
					// GRBL v0.9 and GRBL 1.x share the follwoing code
					points.add(new Point3(Float.parseFloat(sm[1]), Float.parseFloat(sm[2]), Float.parseFloat(sm[3])));
				} else if ((sm = Util.getMatches(s, mStatus)).length > 0) {
					// Clearing STATUS lifts the 3-byte budget in writeCache. Any status reply also
					// clears CHK_MODE and STATUS_IGNORE below.
					state &= ~GhostConnection.GS_STATUS;
					machine_pos
							.add(new Coordinate(Float.parseFloat(sm[3]), Float.parseFloat(sm[4]), Float.parseFloat(sm[5])));

					if (firmware_version == gg_firmware.GRBL_10) {
						if (!Util.toBool(state & GhostConnection.GS_STATUS_IGNORE)) {
							if (!Util.toBool(state & GhostConnection.GS_CHK_MODE)) {
								if (sm[18].equals("1")) // only GRBL v1.x
								{
									// when in this state, we must clear
									// everything: pending reads
									flushReads();

									// the internal write Buffer
									while (!writeBuffer.isEmpty())
										writeBuffer.pop();

									// update current writes.
									while (!currentWrites.isEmpty()) {
										currentWrites.poll();
									}
									currentWritesTotal = 0;

									err = "Alarm: Probe fail";
									state |= GhostConnection.GS_ERROR | GhostConnection.GS_LOCKED;

									throw new GhostException(ghostexceptionTypes.ALARM_PROBE);
								}
							}
						}
					}

					state &= ~GhostConnection.GS_CHK_MODE;
					state &= ~GhostConnection.GS_STATUS_IGNORE;

				} else if ((sm = Util.getMatches(s, RXERROR)).length > 0) {

					// With this option set, the error throws at once and err keeps the raw reply.
					if (Util.toBool(flags & GhostConnection.ERROR_EXCEPTION_ON)) {
						state |= GhostConnection.GS_ERROR;
						err = s;
						GhostLogging.getInstance().log(Level.SEVERE, "readline() : " + err);
						throw new GhostException(ghostexceptionTypes.GRBL_ERROR, s);
					} else if ((currentWritesTotal > 0) && !Util.isMatch(sm[1], RXOVERFLOW)) {
						// an overflow error does not consume a pending write
						currentWritesTotal -= currentWrites.peek();
						currentWrites.poll();
					}

				} else if ((sm = Util.getMatches(s, RXALARM)).length > 0) {

					// Every alarm sets the error and lock flags. Only a probe failure also
					// discards the queued and pending writes.
					state |= GhostConnection.GS_ERROR | GhostConnection.GS_LOCKED;

					if (sm[1].equals("Probe fail")) {

						err = "Alarm: Probe failed";
						flushReads();

						// the internal write Buffer
						while (!writeBuffer.isEmpty())
							writeBuffer.pop();

						// update current writes.
						while (!currentWrites.isEmpty()) {
							currentWrites.poll();
						}
						currentWritesTotal = 0;

						GhostLogging.getInstance().log(Level.SEVERE, sm[1] + err);
						throw new GhostException(ghostexceptionTypes.ALARM_PROBE);

					} else if (sm[1].equals("Hard/soft limit")) {

						// The limit alarm keeps queued and pending writes; only the probe alarm
						// clears them.
						err = "Alarm: Hard/soft limit";

						GhostLogging.getInstance().log(Level.SEVERE, sm[1] + err);
						throw new GhostException(ghostexceptionTypes.ALARM_LIMIT);
					} else {
						err = "Alarm : " + sm[1];
						GhostLogging.getInstance().log(Level.SEVERE, "Alarm : " + sm[1]);
						throw new GhostException(ghostexceptionTypes.ALARM);
					}
				}
			}

		}
		// pass the oldest cached line to the caller via the StringBuilder

		if (readCache.size() > 0) {
			String head = readCache.remove();
			// Each returned line is also printed to standard output.
			System.out.println(head);
			buffer.append(head + "\n");
			return true;
		}
		return false;
	}

	/**
	 * Reads and discards until USBComm returns null; nothing reaches readCache.
	 */
	public void flushReads() throws GhostException, InterruptedException {

		if (!Util.toBool(state & GhostConnection.GS_CONNECTED)) {
			GhostLogging.getInstance().log(Level.SEVERE, "flushReads() : NOT OPEN");
			throw new GhostException(ghostexceptionTypes.NOT_OPEN);
		}

		while (fd.read() != null) {

		}

	}

	/**
	 * Clears only the LOCKED and ERROR bits; err keeps its last text.
	 */
	public void clearProbeStatus() {
		state &= ~GhostConnection.GS_LOCKED;
		state &= ~GhostConnection.GS_ERROR;
	}

	/**
	 * Counts lines not yet taken by writeCache, not lines awaiting "ok".
	 */
	public int queueSize() {
		return writeBuffer.size();
	}

	void writeOS(byte[] c) throws IOException {
		fd.writeData(c);
	}

	void writeOS(byte c) throws IOException {
		byte[] d = new byte[1];
		d[0] = c;
		fd.writeData(d);
	}

	/**
	 * num does not limit the write; every byte of pc is sent in the platform default charset.
	 */
	void writeOS(String pc, int num) throws IOException {
		fd.writeData(pc.getBytes());
	}

	String readOS() throws InterruptedException {
		return fd.read();
	}

	// checks that the last probed point plus the given offsets stays within the axis bounds
	void M100(String args) throws GhostException {
		// Arguments must start directly with an axis letter; the first text that does not match
		// ends the checks. Example: last probe X=-10 and "X-20" give -30, which lies within 0 to
		// -75, so the row "[X   :0 > -30.0 > -75]" is added. A lower-case axis letter matches the
		// pattern but hits no branch and is skipped.
		if (points.size() < 1) {
			GhostLogging.getInstance().log(Level.SEVERE, "m100 size :" + points.size());
			throw new GhostException(ghostexceptionTypes.GRBL_ERROR);
		}

		String s = args;

		String[] sm = null;

		readCache.add("[Axis|Bound|Required|Bound]");
		while (s.length() > 0) {
			sm = Util.getMatchesIgnoreCase(s, RXXYZ);

			if (sm.length <= 0)
				break;

			String axis = sm[1];
			float value = Float.parseFloat(sm[2]);

			s = sm[3];

			if (axis.equals("X")) {
				value += points.lastElement().x;

				if (value > 0 || value < -75) {
					GhostLogging.getInstance().log(Level.SEVERE, "m100 Alarm Limit X axis value : " + value);
					throw new GhostException(ghostexceptionTypes.ALARM_LIMIT);
				} else {
					readCache.add("[X   :0 > " + String.valueOf(value) + " > -75]");
				}
			} else if (axis.equals("Y")) {
				value += points.lastElement().y;

				if (value > 0 || value < -140) {
					GhostLogging.getInstance().log(Level.SEVERE, "m100 Alarm Limit Y axis value : " + value);
					throw new GhostException(ghostexceptionTypes.ALARM_LIMIT);
				} else {
					readCache.add("[Y   :0 > " + String.valueOf(value) + " > -140]");
				}
			} else if (axis.equals("Z")) {
				value += points.lastElement().z;

				if (value > 0 || value < -60) {
					GhostLogging.getInstance().log(Level.SEVERE, "m100 Alarm Limit Z axis value : " + value);
					throw new GhostException(ghostexceptionTypes.ALARM_LIMIT);
				} else {
					readCache.add("[Z   :0 > " + String.valueOf(value) + " > -60]");
				}
			}
		}
	}

	// checks the distance between the last two probed points against the given limits
	void M101(String args) throws GhostException {
		if (points.size() < 2) {
			GhostLogging.getInstance().log(Level.SEVERE, "m101 size :" + points.size());
			throw new GhostException(ghostexceptionTypes.GRBL_ERROR);

		}

		// p is the second-last point subtract the last. Each axis argument is an upper limit on
		// the absolute component.
		Point3 p = points.get(points.size() - 2).subtract(points.lastElement());

		String s = args;
		String[] sm = null;

		readCache.add("[Axis|  Limit  |  Probed ]");
		while (s.length() > 0) {
			sm = Util.getMatchesIgnoreCase(s, RXXYZ);

			if (sm.length <= 0)
				break;

			String axis = sm[1];
			float value = Float.parseFloat(sm[2]);

			s = sm[3];

			if (axis.equals("X")) {
				// Example: if the absolute X component is 2, limit 1.5 throws ALARM_LIMIT and
				// limit 3 adds "[X   :3.0 > 2.0]".
				if (Point3.abs(p.getX()) > value) {
					GhostLogging.getInstance().log(Level.SEVERE, "m101 Alarm Limit X axis value : " + value);
					throw new GhostException(ghostexceptionTypes.ALARM_LIMIT);
				} else {
					readCache.add("[X   :" + String.valueOf(value) + " > " + String.valueOf(Point3.abs(p.x)) + "]");
				}
			} else if (axis.equals("Y")) {
				if (Point3.abs(p.getY()) > value) {
					GhostLogging.getInstance().log(Level.SEVERE, "m101 Alarm Limit Y axis value : " + value);
					throw new GhostException(ghostexceptionTypes.ALARM_LIMIT);
				} else {
					readCache.add("[Y   :" + String.valueOf(value) + " > " + String.valueOf(Point3.abs(p.y)) + "]");
				}
			} else if (axis.equals("Z")) {
				if (Point3.abs(p.getZ()) > value) {
					GhostLogging.getInstance().log(Level.SEVERE, "m101 Alarm Limit Z axis value : " + value);
					throw new GhostException(ghostexceptionTypes.ALARM_LIMIT);
				} else {
					readCache.add("[Z   :" + String.valueOf(value) + " > " + String.valueOf(Point3.abs(p.z)) + "]");
				}
			}
		}
	}

	// status
	public static String RXSTART = "^Grbl \\d+\\.\\d+.*\n?";
	/**
	 * Group 1 holds the message, which readline tests against RXOVERFLOW.
	 */
	public static String RXERROR = "^error: (.*)\n?";
	public static String RXOVERFLOW = "^Line overflow\n?";
	public static String RXNOTIDLE = "^Not idle\n?";

	public static String RXOK = "^ok\n?";
	public static String RXALARM = "^ALARM: (.*)\n?";
	public static String RXLOCKED = "^\\[.*unlock]\n?";
	public static String RXSTARTLOCKED = "^\\[.*unlock]\n?";

	/**
	 * Group 1 is a three-digit code from 100 to 199; group 2 is the rest, passed to M100 or M101.
	 */
	public static String RXM1XX = "^M(1\\d\\d)(.*)";
	/**
	 * Walked repeatedly: "X-1.5Y2" yields X, -1.5 and "Y2", which is then matched again.
	 */
	public static String RXXYZ = "^(X|Y|Z)(-?\\d*\\.?\\d+)(.*)";

	/**
	 * Groups 1 to 3 become a probe point; group 4 is the field readline tests against "0".
	 */
	public static String RXPRB = "^\\[PRB:(-?\\d*\\.?\\d+),(-?\\d*\\.?\\d+),(-?\\d*\\.?\\d+):(-?\\d*\\.?\\d+).*";

	// Machine State
	// Machine state affects where type of instructions you can execute. Hover
	// over the state for details.
	// MPos X/Y/Z
	// This is the position of the tool based on the origin being somewhere near
	// the top-back-right home of the machine. It shall not be modified.
	// WPO X/Y/Z
	// This is the position of the origin of your current work piece. G54, G59
	// etc are stored on the Ghost
	// FS
	// Current Feed Rate and Spindle Speed.
	//
	// this is called only under GRBLv0.9
	public static String RXSTATUS_F09 = "^<(\\w+),(\\w+):(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(\\w+):(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+)>";
	// this is called only under GRBLv1.0
	public static String RXSTATUS = "^<(\\w+),(\\w+):(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(\\w+):(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(\\w+):(\\d),(\\w+):(\\d),(\\w+):(\\d),(\\w+):(\\d+)\\|(\\d)\\|(\\d+)>.*";

	// <Run,MPos:0.000,0.000,0.000,FS:0.00,0293>
	// <Idle,MPos:7.688,-23.731,0.000,WPos:7.688,-23.731,0.000>
	// <Alarm,MPos:0.000,0.000,0.000,FS:0.00,0293>
	// <Alarm,MPos:0.000,0.000,0.000,WPos:0.000,0.000,0.000>
	// <Alarm,MPos:0.000,0.000,0.000,WPos:0.000,0.000,0.000,03,0>

	public static String RXENABLED = "^\\[Enabled]\n?";
	public static String RXDISABLED = "^\\[Disabled]\n?";

	/**
	 * Group 1 holds the digits after F, with no sign or fraction.
	 */
	public static String CMDFEEDRATE = "^.*F(\\d+).*";

	/**
	 * Zero-valued constants name the cleared state of a bit; OR-ing them into flags changes
	 * nothing.
	 */
	public static int ECHO_OFF = 0x00000000;
	public static int ECHO_ON = 0x00000001;
	public static int ECHO_SENT = 0x00000000;
	public static int ECHO_ORIGINAL = 0x00000002;
	public static int WRITE_ORIGINAL = 0x00000000;
	public static int WRITE_CLEAN = 0x00000004;
	public static int ERROR_EXCEPTION_OFF = 0x00000000;
	public static int ERROR_EXCEPTION_ON = 0x00000008;

	/**
	 * Bits OR-ed together in state; several can be set at once, such as CONNECTED, STARTUP and
	 * BOOTING after connect.
	 */
	public static int GS_CONNECTED = 0x00000001;
	public static int GS_STARTUP = 0x00000002; // helps make sure boot happens
	public static int GS_BOOTING = 0x00000004; // helps make sure boot happens
	public static int GS_ERROR = 0x00000008;
	public static int GS_LOCKED = 0x00000010;
	public static int GS_SPINDLE = 0x00000020;
	public static int GS_TIMEOUT = 0x00000040;
	public static int GS_HOMING = 0x00000080;
	/**
	 * Set while a status query is outstanding; readline clears it when a status reply is parsed.
	 */
	public static int GS_STATUS = 0x00000100;
	/**
	 * Set when a check-mode line is accepted; Enabled, Disabled and status replies clear it.
	 */
	public static int GS_CHK_MODE = 0x00000200;
	public static int GS_FD_UPDATE = 0x00000400;
	public static int GS_STATUS_IGNORE = 0x00000800; // status reply of an injected command

	/**
	 * Milliseconds without input, once the banner is seen, before getState ends the startup phase.
	 */
	public static long STARTDELAY = 2000;

}
