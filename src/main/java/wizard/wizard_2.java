/*
 * Runs a step-by-step wizard that connects to a USB-attached machine through GhostConnection,
 * opens a DD file, lets the user pick a job and walks through its guides, models and operations,
 * streaming each operation's G-code. next_button and prev_button switch on the state field, and
 * setState keeps the dialog's GGstate object in step with it. Connection startup and streaming run
 * on their own threads and finish through userDlgMain: 1 advances via initNextState, 2 reports
 * failures and may retry a step. The shared instance from getInstance needs its static dialog set
 * by setDlg before any screen method runs.
 */
package wizard;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lib.DDException;
import lib.DDFile;
import lib.Ghost;
import lib.GhostConnection;
import lib.GhostException;
import lib.GhostLogging;
import lib.Job;
import lib.Operation;
import lib.PropertiesCache;
import lib.USBComm;
import lib.Util;
import lib.ghostexceptionTypes;

public class wizard_2 {
	/**
	 * Callers reach this class through getInstance(); dlg and jobIndex are static, so they are
	 * class-wide rather than per instance.
	 */
	private static wizard_2 wiz = new wizard_2();
	
	/**
	 * Replaced by a new GhostConnection on each startup attempt in winStartupGhost, so it stays
	 * null until Next is first pressed on the choose screen.
	 */
	GhostConnection ghost;
	/**
	 * Set when Next is pressed on the first screen; cleared again on going back from the job list
	 * or when the connection fails.
	 */
	DDFile ddFile;
	Job job;
	/**
	 * The step at jobIndex; initNextState refreshes it each time the index lands inside the job's
	 * operation list.
	 */
	Operation operation;
	/**
	 * Position in the job's operations. It moves +1 per finished or skipped step and -1 on
	 * Previous or before a step is retried; reaching the operation count ends the wizard.
	 */
	static int jobIndex = 0;
	String fileSizeStr;
	int fileSize;
	/**
	 * Once true, initNextState no longer refills the dialog's list of operation titles.
	 */
	boolean setupJob = false;
	/**
	 * The screen next_button and prev_button dispatch on; change it only through setState so
	 * GGstate follows.
	 */
	STATES state = STATES.WIZCHOOSE0;
	String ghostPath = null; 
	String ddPath = null; 
	Vector<String> buffer = null;
	/**
	 * Fallback handed to GhostConnection.setTimeout when the current operation has no positive
	 * timeout of its own.
	 */
	int timeout = 40;
	/**
	 * When this or the static Operation.pause is set, a finished G-code step waits for the user to
	 * press Next instead of advancing.
	 */
	boolean pause = false;
	/**
	 * Counts unstick-and-rerun attempts after a limit alarm during homing; once it reaches 3, the
	 * next such alarm goes straight to the failure dialog.
	 */
	int hardLimitCount = 0;
	
	private static dlg_main dlg;
	/**
	 * The State object passed to showPanel and advanced by performRequest.
	 */
	private State GGstate ; 
	
	private String execPath;
	private String hexFile;
	private String grbl_version;
	/**
	 * setHexload and setGGresetVars both write the same "hexload" property, so the persisted value
	 * reflects whichever of the two was called last.
	 */
	private boolean hexload = false;
	private boolean updateDDfile = false;
	private boolean GGresetVars = false;
	/**
	 * Volatile so the streaming loop, which runs on its own thread, sees an abort set from another
	 * thread.
	 */
	private volatile boolean abortJob = false;
	private boolean enable_slider = false;
	private boolean enable_300pcnt_slider = false;
	
	public wizard_2() {
		GGstate = State.INITIAL;
		buffer = new Vector<String>();
	}
	
	public static wizard_2 getInstance() {
		return wiz;
	}

	/**
	 * The current State computes its successor from the parameter; only GGstate changes here, not
	 * the state field.
	 */
	public void performRequest(String aParameter) throws DDException, GhostException {
		GGstate = GGstate.doSomething(aParameter);
	}

	public State getGGstate() {
		return GGstate;
	}

	public void setGGstate(State gGstate) {
		GGstate = gGstate;
	}

	/**
	 * Prepares the first screen: the Previous button is disabled here, and Next stays disabled
	 * unless both a machine path and an existing DD file are known.
	 */
	public void initChoose(){
		setState(STATES.WIZCHOOSE0);
		getDlg().getButton("Previous").setEnabled(false);
			
		// Only the first machine found is used; with none, the user is asked to plug one in.
		Vector<String> vs = Ghost.findGhost(false);
		getDlg().clearInitTextArea();
		if(vs.size()>0 ) {
			setGhostPath(vs.get(0));
			getDlg().setGhostText(getGhostPath());
		} else {
			getDlg().getButton("Next").setEnabled(false);
			getDlg().setGhostText("No Ghost Gunner found, plug in and choose a Ghost Gunner");
		}
		
		// A DD path remembered from an earlier pass is shown again only if the file still exists
		// on disk.
		if(getDdPath() != null ) {
			if(new File(getDdPath()).exists()) {
				getDlg().setGhostFile(getDdPath());
			} else {
				getDlg().getButton("Next").setEnabled(false);
				getDlg().setGhostFile("Choose a DD file");
			}
		} else {
			getDlg().setGhostFile("Choose a DD file");
		}
	}

	public void initDlgFile(JFrame frm) { 
		// A null owner frame, so the dialog is not tied to the passed-in window.
		FileDialog fd = new FileDialog((Frame)null); 
		fd.setDirectory(System.getProperty("user.home")); 
		fd.setLocation(50,50);
		fd.setFilenameFilter(new FilenameFilter() {  
		    @Override  
		    public boolean accept(File dir, String name) { 
		        // Only names ending in ".dd" are offered; the match is case-sensitive.
		        return name.endsWith(".dd");  
		    }
		});

		fd.setVisible(true);			
		String filename = fd.getFile(); 

		// A null file name means the dialog was cancelled, which also clears any previously chosen
		// DD path.
		if (filename != null) {
			String fdir = fd.getDirectory();
			setDdPath(fdir + filename); 
			if(getGhostPath() != null ) {
				getDlg().getButton("Next").setEnabled(true);
			}
			getDlg().setGhostFile(fdir + filename);
		} else {
			setDdPath(null);
		}
		GhostLogging.getInstance().log(Level.INFO,"DDPATH="+getDdPath());
	}
	
	/**
	 * Walks back one screen depending on state, and always reports true.
	 */
	public boolean prev_button() throws DDException, GhostException, InterruptedException, IOException {
		if(getState() == STATES.WIZCHOOSE1){
			// Leaving the job list tears down the machine session, so the first screen starts
			// again from scratch with no paths chosen.
			if (getDdFile() != null) {
				getGhost().reset();
				getGhost().disconnect();
			}
			getInstance().setDdPath(null);
			getInstance().setGhostPath(null);
			setDdFile(null);			
			initChoose();
		} else if(getState() == STATES.WIZGUIDES) {
			initChooseJob();
		} else if(getState() == STATES.WIZMODELS){
			// Models go back to guides only when the job has guides, otherwise straight to the job
			// list, mirroring the forward order used in next_button.
			if(getJob().getGuides() != null) {
				initGetGuides(getState());
			} else {
				initChooseJob();
			}
		} else if(getState() == STATES.WIZPREOP) {
			// previous=true makes initNextState step jobIndex back by one.
			initNextState(getState(),true); 
		}
		
		return true;
	}
	
	/**
	 * Returns true when the wizard moved or began moving forward. From WIZCHOOSE0 it returns true
	 * before the connection result is known, because that result arrives later on a worker thread.
	 */
	public boolean next_button() throws DDException, GhostException, InterruptedException, IOException {
		boolean move_to_next_state = false;
		if(getState() == STATES.WIZCHOOSE0){
			try {
				getDlg().setInitTextArea("Initializing....\n\n");
				// Opening the DD file comes first; if it throws, the catch below shows the error
				// and the wizard stays on the choose screen.
				DDFile f = new DDFile(getDdPath()); 
				setDdFile(f);
			    getDlg().getButton("Next").setEnabled(false);
			    getDlg().setScreenIdx(dlg_main.initChoosePanelIdx);

			    // Startup reads and sleeps up to 300 times, so it runs off the calling thread; on
			    // success it moves to the job list, and on failure winStartupGhost has already
			    // reported the error.
			    Thread gcon = new Thread() {
			    	public void run() {
					    try {
					    	if(winStartupGhost()){
					    		setState(STATES.WIZCHOOSE1);
					    		getDlg().showPanel(getGGstate());
					    	}
					    } catch (IOException e ) {
					    	GhostLogging.getInstance().log(Level.SEVERE, e.getStackTrace().toString());
					    	e.printStackTrace();
					    }
				    }
			    };
			    gcon.start();

			    move_to_next_state = true;
			} catch (Exception e){
				GhostLogging.getInstance().log(Level.SEVERE, e.getStackTrace().toString());
				JOptionPane.showMessageDialog(getDlg(), e.toString(),"Error : ",JOptionPane.INFORMATION_MESSAGE);
				move_to_next_state = false;
				e.printStackTrace();
			}
		} else if(getState() == STATES.WIZCHOOSE1){
			try {
				// An empty selection leaves the previously set job in place.
				String fbuffer = getDlg().getSelectedJob();
				if(!fbuffer.isEmpty()) {
					setJob(getDdFile().getJob(fbuffer));
				}
				
				// a job's guide files, then its model files, are offered before the first step
				if(getJob().getGuides() != null) {
					initGetGuides(getState());
				} else if(getJob().getModels() != null) {
					initGetModels(getState());
				} else {
					move_to_next_state = initNextState(getState(),false);
				}
			} catch (Exception e){				
				GhostLogging.getInstance().log(Level.SEVERE, e.toString());
			}
		} else if(getState() == STATES.WIZGUIDES){
			getDlg().setScreenIdx(dlg_main.opsGcodePanelIdx);
			if(getJob().getModels() != null) {
				initGetModels(state);
			} else {
				move_to_next_state = initNextState(getState(),false);
			}
		} else if(getState() == STATES.WIZMODELS){
			move_to_next_state = initNextState(getState(),false);
		} else if(getState() == STATES.WIZPREOP){
			try {
				// Only a step that has a G-code file moves the machine, so only that kind of step
				// asks for confirmation.
				if(getOperation().getFile() != null) { 
					getDlg().setScreenIdx(dlg_main.opsGcodePanelIdx);
					
					BufferedImage img = null;
					try {
						ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
						InputStream input = classLoader.getResourceAsStream("DD48x48.png");
					    img = ImageIO.read(input);
					    input.close();
					} catch (IOException e) {
					    e.printStackTrace();
					}
					// A missing or unreadable icon resource only drops the icon; the dialog still
					// appears.
					Icon ddIcon = img != null ? new ImageIcon(img) : null;

				    Object[] options = {"Yes","No"};
				    int response = JOptionPane.showOptionDialog(getDlg()
				    		,"Ghost Gunner will move when you press Yes?"
				    		,"Begin Movement"
				    		,JOptionPane.YES_NO_OPTION
				    		,JOptionPane.QUESTION_MESSAGE
				    		,ddIcon
				    		,options
				    		,options[1]);
				    // Index 0 of options is "Yes"; "No", closing the dialog, or the default leaves
				    // the wizard on this step.
				    if( response == 0){
				    	move_to_next_state = initNextState(getState(),false);
				    }
					} else {
						getDlg().setScreenIdx(dlg_main.opsImagePanelIdx);
						move_to_next_state = initNextState(getState(),false);
					}
				} catch (NullPointerException e){
					getDlg().setScreenIdx(dlg_main.opsImagePanelIdx);
					move_to_next_state = initNextState(getState(),false);					
				}
		} else if(getState() == STATES.WIZOP){
			move_to_next_state = initNextState(getState(),false);
		}
		return move_to_next_state;
	}

	/**
	 * Opens a fresh connection, waits for the machine's startup text, optionally loads settings,
	 * checks the firmware version and then hands control to userDlgMain. Returns false when any
	 * step throws, after the failure path has already run.
	 */
	boolean winStartupGhost() throws IOException{
		boolean rv = true;
		setGhost(new GhostConnection());
		getGhost().setPath(getGhostPath());	
		try {			
			if(getDlg() != null) {
				getDlg().setInitTextArea("connecting to ghost...\n\n");
			}
			
			getGhost().connect();
			// The GS_CONNECTED bit of the state mask decides between the startup path and an open
			// failure.
			if((getGhost().getState() & GhostConnection.GS_CONNECTED) != 0) {
				StringBuilder s = new StringBuilder();
				// The port that connected is stored in the properties cache.
				PropertiesCache.getInstance().setProperty("port",USBComm.getConnected_port());
				
				int i = 0;
				// i++ < 300 tests before incrementing, so 300 full passes leave i at 301, while a
				// break leaves i at 300 or less. If every pass sleeps, that is 300 × 50 ms, about
				// 15 s of waiting.
				while (i++ < 300) {
					try {
						s.delete(0, s.length());
						if(getGhost().readline(s)) {
							getDlg().setInitTextArea(s.toString());
						} else if((getGhost().getState() & GhostConnection.GS_STARTUP) != 0){
							Thread.sleep(50);
						} else {
							break;
						}
					}catch (Exception ex) {
						GhostLogging.getInstance().log(Level.INFO, "winStartup() Doing Reset to clear GG");
						getGhost().reset();
					}
				}
				
				// Reached only when all 300 passes ran without a break; throwing sends control to
				// the failure handler below.
				if(i>300) {
					GhostLogging.getInstance().log(Level.SEVERE, "winStartup() Failed to Connect to Ghost Gunner : TIMEOUT");
					throw new GhostException(ghostexceptionTypes.FAILED_OPEN);
				}

				Thread.sleep(500);
				// A "hexload" property containing "true" marks both the settings reload and the
				// variable reset as pending.
				if(PropertiesCache.getInstance().getProperty("hexload").indexOf("true")!=-1)  {
					setHexload(true);
					setGGresetVars(true);
				}
				
				setGrbl_version(getGhost().getGRBLVersion());
				
				// Version text containing "[0.9" takes the settings-list path; any other version
				// can reset the machine variables instead.
				if(grbl_version.indexOf("[0.9")!=-1 ){
					if(isHexload()) {
						// The settings are sent as raw lines, each with its explanatory text in
						// parentheses, and drained through writeToGG with a 15 timeout.
						Vector<String> vec = new Vector<String>();

						vec.addElement("$0=10 (step pulse, usec)");
						vec.addElement("$1=255 (step idle delay, msec)");
						vec.addElement("$2=0 (step port invert mask:00000000)");
						vec.addElement("$3=1 (dir port invert mask:00000001)");
						vec.addElement("$4=0 (step enable invert, bool)");
						vec.addElement("$5=0 (limit pins invert, bool)");
						vec.addElement("$6=0 (probe pin invert, bool)");
						vec.addElement("$10=3 (status report mask:00000011)");
						vec.addElement("$11=0.020 (junction deviation, mm)");
						vec.addElement("$12=0.002 (arc tolerance, mm)");
						vec.addElement("$13=0 (report inches, bool)");
						vec.addElement("$14=1 (auto start, bool)");
						vec.addElement("$21=1 (hard limits, bool)");
						vec.addElement("$22=1 (homing cycle, bool)");
						vec.addElement("$20=1 (soft limits, bool)");
						vec.addElement("$23=1 (homing dir invert mask:00000001)");
						vec.addElement("$24=25.000 (homing feed, mm/min)");
						vec.addElement("$25=500.000 (homing seek, mm/min)");
						vec.addElement("$26=250 (homing debounce, msec)");
						vec.addElement("$27=1.000 (homing pull-off, mm)");
						vec.addElement("$100=400.000 (x, step/mm)");
						vec.addElement("$101=400.000 (y, step/mm)");
						vec.addElement("$102=400.000 (z, step/mm)");
						vec.addElement("$110=1000.000 (x max rate, mm/min)");
						vec.addElement("$111=1000.000 (y max rate, mm/min)");
						vec.addElement("$112=1000.000 (z max rate, mm/min)");
						vec.addElement("$120=30.000 (x accel, mm/sec^2)");
						vec.addElement("$121=30.000 (y accel, mm/sec^2)");
						vec.addElement("$122=30.000 (z accel, mm/sec^2)");
						vec.addElement("$130=75.000 (x max travel, mm)");
						vec.addElement("$131=176.000 (y max travel, mm)");
						vec.addElement("$132=60.500 (z max travel, mm)");
						
				    	getGhost().resetIdleTime();
						getGhost().setTimeout(15);
				    	getGhost().send1(vec);
						writeToGG(getState());
					}
				} else {
					// Clearing the flag here also writes "false" to the shared "hexload" property.
					if(isGGresetVars() ){						 
						getGhost().resetGGVars();
						setGGresetVars(false);
					}
				}			
				// After this call the persisted "hexload" property is "false" on every pass that
				// reaches here, including one that just set it true.
				setHexload(false);
				getDlg().setInitTextArea(getGrbl_version());
				// If the reported version contains any of these strings, an update notice is
				// shown; otherwise startup only pauses 500 ms.
				Vector<String> versions = new Vector<String>();
				boolean vfnd = false;

				versions.addElement("[grbl1.0c.20160330, DD 20160906]");
				versions.addElement("[grbl1.0c.20160330, DD 20160813]");
				versions.addElement("[grbl1.0c.20160330, DD 20160811]");
				versions.addElement("[grbl1.0c.20160330, DD 20160809]");
				versions.addElement("[0.9g.20140905:]");
				for (String version : versions ) {
					if(getGrbl_version().indexOf(version) != -1) {
						vfnd = true;
						break;
					}
				}
				versions.clear();
				
				if(!vfnd) {
					Thread.sleep(500);
				} else {
				    String msg = "There is a new firmware update available for Ghost Gunner.  The latest firmware offers improved performance "
				    		+ "and additional features that simplify the manufacturing process.  Defense Distributed recommends upgrading the firmware on "
				    		+ "all Ghost Gunner machines.  The latest firmware is located on the included flash drive at \\Firmware.  See the ReadMe in that folder for update instructions.";
				    // The label view is replaced by a wrapping text area, so the long message
				    // wraps inside a 400×200 scroll pane; the same pattern is used for the other
				    // long messages below.
				    JScrollPane scrollPane = new JScrollPane(new javax.swing.JLabel(msg));
				    scrollPane.setPreferredSize(new java.awt.Dimension(400, 200));

		            JTextArea textArea = new JTextArea(msg);
		            textArea.setLineWrap( true );
		            textArea.setWrapStyleWord( true );
		            textArea.setMargin(new Insets(5,5,5,5));
			        scrollPane.getViewport().setView( textArea );
					JOptionPane.showMessageDialog(getDlg(), scrollPane,"Information",JOptionPane.ERROR_MESSAGE);
				}				
				// Success path: with the state still WIZCHOOSE0, this shows the job list.
				userDlgMain(1);
			} else {
				GhostLogging.getInstance().log(Level.SEVERE,"winStartup() Open Fail");
				throw new GhostException(ghostexceptionTypes.FAILED_OPEN);
			}
		} catch (Exception e) {
			try {
				rv = false;
				GhostLogging.getInstance().log(Level.SEVERE, e.toString());
				userDlgMain(2);
			} catch (GhostException | InterruptedException e1) {
				GhostLogging.getInstance().log(Level.SEVERE, e1.toString());
				e1.printStackTrace();
			} catch (DDException e1) {
				GhostLogging.getInstance().log(Level.SEVERE, e1.toString());
				e1.printStackTrace();
			}
		}
		return rv;
	}
	
	/**
	 * Fills the job list from the DD file and enables Next only when there is at least one job.
	 */
	public void initChooseJob(){
		setState(STATES.WIZCHOOSE1);
		Vector<Job> jobs = getDdFile().getJobs();
		String[] joblist = new String[jobs.size()];
		String[] desclist = new String[jobs.size()];
		
	    setUpdateDDfile(false);
		for(int i=0;i<jobs.size();i++) {
			joblist[i] = jobs.get(i).getTitle();
			// A title with no capital "V" marks the file as older; for example, titles "Part V2"
			// and "Part" set the flag because of the second one. The flag later changes the probe
			// recovery in userDlgMain.
			if( joblist[i].indexOf("V")==-1) {
				setUpdateDDfile(true);
			}
			desclist[i] = jobs.get(i).getPrompt();
		}
		if(jobs.size() > 0) {
			getDlg().showInitJobPanel(joblist,desclist);
			getDlg().getButton("Next").setEnabled(true);
		} else {
			getDlg().getButton("Next").setEnabled(false);
		}
		getDlg().getButton("Previous").setEnabled(true);
		
		if(isUpdateDDfile()) {
			String msg = "Your are using an older DD file version; to take advantage of our new probing features Please contact Defense Distributed for the latest version.";
		    JScrollPane scrollPane = new JScrollPane(new javax.swing.JLabel(msg));
		    scrollPane.setPreferredSize(new java.awt.Dimension(400, 200));

            JTextArea textArea = new JTextArea(msg);
            textArea.setLineWrap( true );
            textArea.setWrapStyleWord( true );
            textArea.setMargin(new Insets(5,5,5,5));
	        scrollPane.getViewport().setView( textArea );

			JOptionPane.showMessageDialog(getDlg(), scrollPane,"Information",JOptionPane.ERROR_MESSAGE);
		}
	}

	void remChoose() {
	}

	/**
	 * Saves either the guide files or the model files, depending on the current screen, into a
	 * folder the user picks; cancelling does nothing.
	 */
	public void initDlgFolder() {
		String path = null;
			 
		JFileChooser j = new JFileChooser();
		j.setDialogTitle("Choose a folder to save files in");
		j.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
			   
		// invoke the showsSaveDialog function to show the save dialog
		int opt = j.showSaveDialog(null);
			   
		if (opt == JFileChooser.APPROVE_OPTION) {
			// the chosen folder, with its separator, since the entry name is appended to it
			path = j.getSelectedFile().getPath() + File.separator;
			try {
				if(getState() == STATES.WIZGUIDES){
					getDdFile().saveFiles(getJob().getGuides(),path);
				} else if(getState() == STATES.WIZMODELS){
					getDdFile().saveFiles(getJob().getModels(),path);
				}
			} catch (Exception e){
				JOptionPane.showMessageDialog(getDlg(), e.toString(),"InfoBox: ",JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	
	/**
	 * Lists the job's guide names one per line in the dialog.
	 */
	public void initGetGuides(STATES state) {
		setState(STATES.WIZGUIDES);
		String guides = "";
		// Entries are joined with CRLF and no trailing break; for example, "a.pdf" and "b.pdf"
		// give "a.pdf\r\nb.pdf".
		for(int i=0;i<getJob().getGuides().size();i++) {
			if(i>0) {
				guides = guides + "\r\n";
			}
			guides =  guides + getJob().getGuides().get(i);
		}
		getDlg().setModelTextArea(guides);
	}
	
	/**
	 * Lists the model names the same way as initGetGuides.
	 */
	public void initGetModels(STATES state) {
		setState(STATES.WIZMODELS);
		String models = ""; 
		for(int i=0;i<getJob().getModels().size();i++) {
			if(i>0) {
				models = models + "\r\n"; 
			}
			models =  models + getJob().getModels().get(i);
		}
		getDlg().setModelTextArea(models);	
	}
	
	/**
	 * Moves between operation screens and returns true when a screen was set up. For operations [A
	 * image, B G-code, C image]: from the job list, PREOP shows A at index 0; Next skips A to
	 * index 1 and shows B; Next starts B in WIZOP; when B finishes, userDlgMain(1) returns here,
	 * moving to index 2 and showing C; Next then reaches index 3, which equals the count, so the
	 * machine is reset, disconnected and the wizard ends.
	 */
	public boolean initNextState(STATES state, boolean previous) throws DDException, GhostException, InterruptedException, IOException {
		boolean move_to_next_state = false;
		if(setupJob == false ) {
			Vector<Operation> ops = getJob().getOperations();
			String s[] = new String[ops.size()];
			
			for(int i=0 ; i < ops.size() ; i++) {
				s[i] = ops.get(i).getTitle();
			}
			getDlg().setOpsJobList(s);

			setupJob = true;
		}

		getDlg().setEnableSlider(getInstance().isEnable_slider());
		
		// Entering the operation screens keeps jobIndex as it is, so the first screen shows
		// whatever step jobIndex already points at.
		if(getState() == STATES.WIZCHOOSE1 || getState() == STATES.WIZGUIDES || getState() == STATES.WIZMODELS){
			setState(STATES.WIZPREOP);
			getDlg().getButton("Previous").setEnabled(false);
			getDlg().setScreenIdx(dlg_main.opsImagePanelIdx);
		} else if(getState() == STATES.WIZPREOP){
			if(previous) {
				setJobIndex(getJobIndex()-1);
				// Back is allowed only across image steps: after stepping to index 2, Previous is
				// disabled if index 1 has a G-code file or if the index is now 0.
				if((jobIndex == 0) || ((getJob().getOperation(jobIndex-1).getFile() != null))) {
					getDlg().getButton("Previous").setEnabled(false);
				} else {
					getDlg().getButton("Previous").setEnabled(true);
					}
			} else {
				// A G-code step switches to WIZOP for the same index; an image-only step just
				// moves on to the next index.
				if(getOperation().getFile() != null) { 
					setState(STATES.WIZOP);
					getDlg().getButton("Previous").setEnabled(false);
					getDlg().setScreenIdx(dlg_main.opsGcodePanelIdx);
					getDlg().showPanel(getGGstate());
				} else {
					setJobIndex(getJobIndex()+1);
					getDlg().getButton("Previous").setEnabled(true);
					getDlg().setScreenIdx(dlg_main.opsImagePanelIdx);				
				}
			}
		} else if(getState() == STATES.WIZOP){
			setJobIndex(getJobIndex()+1);
			setState(STATES.WIZPREOP);
			getDlg().getButton("Previous").setEnabled(false);
			getDlg().setScreenIdx(dlg_main.opsImagePanelIdx);
			getDlg().showPanel(getGGstate());
		}

		GhostLogging.getInstance().log(Level.INFO,"SIZE : " + getJobIndex() + " " + getJob().getOperations().size());

		// Every path that pushes the index past the last operation ends the job here.
		if(getJobIndex() >= getJob().getOperations().size()){
			getGhost().reset();
			getGhost().disconnect();
			setState(STATES.WIZEND);
			getDlg().getButton("Previous").setEnabled(false);
			initEnd(getState());
			move_to_next_state = true;
		} else {
			setOperation(getJob().getOperation(getJobIndex())); 
			// The G-code file is read from the DD file only once per operation; isLoaded keeps
			// later visits from loading it again.
			if(!getOperation().isLoaded() && getOperation().getFile() != null) {
				Vector<String> vs = new Vector<String>();
				getDdFile().readFile(getOperation().getFile(), vs); 
				getOperation().load(vs);
				getDlg().setScreenIdx(dlg_main.opsGcodePanelIdx);
			}
			getDlg().setOpsJobListIdx(getJobIndex());
		}
		
		// The PREOP screen shows the step's title, prompt and image; any failure is reported and
		// the method then returns false.
		if(getState() == STATES.WIZPREOP){
	       try {
				getDlg().setOpsTitleText(getOperation().getTitle());
				getDlg().setOpsInfoText(getOperation().getPrompt());
				getDlg().setGcodeStepNameText(getOperation().getTitle());
				String imageFile = getOperation().getImage();
				// a step with no image shows none
	        	Image image = imageFile != null ? getDdFile().readImageFile(imageFile) : null;
	        	getDlg().setOpsImage(image);

	        	move_to_next_state = true;
	        	// Stored coordinates are cleared before each step, so a probe failure later
	        	// restores the coordinates recorded during that step.
	        	getGhost().clearCoordinates();
	        } catch ( Exception e){
	        	GhostLogging.getInstance().log(Level.SEVERE, e.toString());
	        	JOptionPane.showMessageDialog(getDlg(), e.toString(),"Error : ",JOptionPane.INFORMATION_MESSAGE);
	        }
		} else if(getState() == STATES.WIZOP) {
			// Next stays disabled while the G-code streams; the worker thread's ending, through
			// userDlgMain, re-enables or advances.
			getDlg().clearGcodeOutputText();
			getDlg().getButton("Next").setEnabled(false);
			getDlg().setGcodeStepNameText(getOperation().getTitle());
			// The line count is the total used for the x/i progress display in winReadWriteCycle.
			setFileSize(getOperation().getGcode().getLines().size());
			getGhost().send(getOperation().getGcode());
			getDlg().getButton("Emergency Stop").setEnabled(true);
			move_to_next_state = true;
			Thread rdwrt = new Thread() {
		    	public void run() {
		    		try {
						winReadWriteCycle();
					} catch (InterruptedException | GhostException | IOException ex) {
						System.out.println(ex);
						GhostLogging.getInstance().log(Level.SEVERE, ex.toString());
						ex.printStackTrace();
					}	
		    	}
		    };
		    rdwrt.start();
		}

		return move_to_next_state;
	}
	
	public void initEnd(STATES state) {
		setState(STATES.WIZEND);
		getDlg().getButton("Next").setEnabled(false);
		getDlg().getButton("Previous").setEnabled(false);
		getDlg().getButton("Emergency Stop").setEnabled(false);
		getDlg().getButton("Settings").setEnabled(false);
		getDlg().showPanel(getGGstate());
	}

	/**
	 * Streams the queued G-code, showing replies and progress until the cache is drained, the
	 * timeout flag is set or an abort is requested. It then reports the result through
	 * userDlgMain. A limit alarm during homing is retried up to three times by unsticking the axes
	 * and rerunning the whole operation recursively.
	 */
	public void winReadWriteCycle() throws InterruptedException, GhostException, IOException {
		try {
	        boolean cleanup = true;
	        StringBuilder ret = new StringBuilder(); 

	   		// An operation timeout of 0 or less falls back to the timeout field, which defaults to
	   		// 40.
	   		if ((getOperation() != null) && (getOperation().getTimeout() > 0))
	   			getGhost().setTimeout(getOperation().getTimeout());
	   		else
	   			getGhost().setTimeout(getTimeout());

	        getGhost().ClearReadBuffer();
	        // the idle clock starts with the stream; each reply read resets it
	        getGhost().resetIdleTime();
	        while(true) {
	            // When writeCache reports nothing sent, the first time a dwell is queued and the
	            // loop continues; the second time, or at once if the machine is locked, the loop
	            // ends.
	            if (!getGhost().writeCache()){
		            if (!cleanup || Util.toBool(getGhost().getState() & GhostConnection.GS_LOCKED)) {
		           	    /*
		                 * Once the cache is drained a single dwell is sent, so that any trailing
		                 * error message from the GG is read back before the loop stops.
		                 */
		                break;
		            }
		            getGhost().send("G4 P0.1"); // dwell .1 seconds
		            cleanup = false;
		        }
	             
	            boolean hit = false;
	            
	            while(getGhost().readline(ret)) {
	            	// Non-ASCII characters are stripped from each reply before it is displayed.
	            	String s = ret.toString().replaceAll("[^\\x00-\\x7F]", "");
	            	hit = true;
	                ret.setLength(0);
	    			getDlg().setGcodeOutputText(s);
	    			getDlg().setGcodeStepNumText(getFileSizeStr());
	                // Progress is sent minus queued: with 120 lines and 20 still queued, the
	                // dialog shows "100/120".
	                int i = getOperation().getGcode().getLines().size();
	                int x = i - getGhost().queueSize();
	    			getDlg().setGcodeStepNumText(Integer.toString(x) + "/" + Integer.toString(i));	                
	    		}
	    		
	            // Feed rate changes are applied between reads, so a change takes effect while the
	            // stream is running.
	            if (getGhost().hasFeedRateChanged()) { 
	            	getGhost().UpdateFeedRate();
	    		}
	     
	            // A 5 ms pause only when no reply arrived, so the loop does not spin while the
	            // machine is busy.
	            if (!hit) {
	            	Thread.sleep(5);
	            }
	           
	    		if (Util.toBool(getGhost().getState() & GhostConnection.GS_TIMEOUT)) {
	    			getDlg().setGcodeOutputText("timeout exceeded");
	    			break;
	    		}

	    		if(isAbortJob()) {
	    			break;
	    		}
	        }
	        
		    // The abort request is consumed here so the next stream starts without it.
		    setAbortJob(false);
		    
			// A timeout goes to the failure path and skips the optional reset and the advance.
			if (Util.toBool(getGhost().getState() & GhostConnection.GS_TIMEOUT)) {				
				userDlgMain(2);
				return;
			}

			getDlg().getButton("Next").setEnabled(true);
			if (getJob() != null) {
				// Operation.getReset is static, so it applies to every operation rather than only
				// the current one.
				if (Operation.getReset())
					getGhost().reset();
			}
			
			userDlgMain(1);
		} catch (GhostException e) {
			GhostLogging.getInstance().log(Level.SEVERE, "winReadWriteCycle() : " + e.getType() + " = " + e.getMessage());
			
			// Only a limit alarm raised while homing gets the unstick-and-retry treatment; any
			// other GhostException goes to the failure dialog.
			if (e.getType() == ghostexceptionTypes.ALARM_LIMIT && Util.toBool(getGhost().getState() & GhostConnection.GS_HOMING)) {
				// With counts 0, 1 and 2 the operation is retried, so the fourth such alarm in the
				// session reaches this dialog; the count is not reset in this method.
				if(getHardLimitCount() >= 3) {
					try {
						userDlgMain(2);
					} catch (GhostException | IOException | DDException e1) {
						GhostLogging.getInstance().log(Level.SEVERE, e1.toString());
						e1.printStackTrace();
						throw new GhostException(ghostexceptionTypes.ALARM_LIMIT);
					}
				} else {
					setHardLimitCount(getHardLimitCount() + 1);
					getBuffer().add("Attempting to unstick from hard limits and rerunning operation");				
					GhostLogging.getInstance().log(Level.INFO, "Attempting to unstick from hard limits and rerunning operation");
					try {
						getDlg().setGcodeOutputText("Unsetting soft limits");
						GhostLogging.getInstance().log(Level.INFO, "Unsetting soft limits");
						Thread.sleep(1000);
						// The code comment says $20=0 turns soft limits off; winHardSend resets
						// the machine before sending it.
						winHardSend("$20=0");  //disable soft limits so we can unstick ourselves from hard limit.
						getDlg().setGcodeOutputText("Reconnecting");
						GhostLogging.getInstance().log(Level.INFO, "Reconnecting");
						getGhost().reconnect();
						getDlg().setGcodeOutputText("Reconnected, unsticking");
						GhostLogging.getInstance().log(Level.INFO, "Reconnected, unsticking");
						getGhost().send("$X");
						getGhost().send("G91");
						getGhost().send("G1 X1 Y-1 Z-1 F10");
						getGhost().send("G4 P0.1"); //make sure we get the error back so we can handle it.
						StringBuilder buffer = new StringBuilder();
						while (getGhost().writeCache()) { 
							getGhost().readline(buffer);
						}
						// Thrown on purpose so the handler just below turns soft limits back on
						// and reruns the operation.
						throw new GhostException(ghostexceptionTypes.ALARM_LIMIT); // throw it since we need to reset the soft limits
						
					} catch (GhostException g) {
						getBuffer().add("Setting soft limits");
						GhostLogging.getInstance().log(Level.INFO, "Setting soft limits");
						Thread.sleep(1000);
						winHardSend("$20=1");  //Turn back on soft limits.
						if (e.getType() == ghostexceptionTypes.ALARM_LIMIT) {
							GhostLogging.getInstance().log(Level.INFO, "Reconnecting");
							getGhost().reconnect();
							GhostLogging.getInstance().log(Level.INFO, "Resending Operation");
							getGhost().send(getOperation().getGcode());
							winReadWriteCycle();
						} else {							
							try {
								userDlgMain(2);
							} catch (DDException e1) {
								GhostLogging.getInstance().log(Level.SEVERE, e1.toString());
								e1.printStackTrace();
							}						
						}
					} catch (Exception e1 ){
						winHardSend("$20=1");  //Turn back on soft limits.
						try {
							userDlgMain(2);
						} catch (DDException e2) {
							GhostLogging.getInstance().log(Level.SEVERE, e2.toString());
							e2.printStackTrace();
						}						

					}
				}
				
			} else {
				try {
					userDlgMain(2);
				} catch (DDException e1) {
					GhostLogging.getInstance().log(Level.SEVERE, e1.toString());
					e1.printStackTrace();
				}
			}
		} catch (Exception e2) {
			GhostLogging.getInstance().log(Level.SEVERE, e2.toString());
			try {
				e2.printStackTrace();
				userDlgMain(2);
			} catch (DDException e) {
				GhostLogging.getInstance().log(Level.SEVERE, "Reconnecting");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the spindle if it is on, then sends $X, streams that, resets and disconnects. It does
	 * nothing when the machine is not connected, and logs errors without rethrowing them.
	 */
	void winShutdownGhost() {
		if((getGhost().getState() & GhostConnection.GS_CONNECTED) != 0) {
			if((getGhost().getState() & GhostConnection.GS_SPINDLE) != 0) {
				try {
					getGhost().send("S0 (Stopping spindle)");
					getGhost().send("M5 (Stopping spindle)");
					try {
						winReadWriteCycle();
					} catch (InterruptedException | IOException e) {	
						GhostLogging.getInstance().log(Level.SEVERE, e.toString());
						e.printStackTrace();
					}
				} catch (GhostException e) {
					GhostLogging.getInstance().log(Level.SEVERE, e.toString());
					e.printStackTrace();
				}
			}

			try {
				// Each send is drained with winReadWriteCycle, whose success or failure ending
				// also runs userDlgMain.
				getGhost().send("$X");
				winReadWriteCycle();
				getGhost().reset();
				getGhost().disconnect();
			} catch (GhostException | IOException | InterruptedException e) {
				GhostLogging.getInstance().log(Level.SEVERE, e.toString());
				e.printStackTrace();
			} 
		}	
	}

	/**
	 * Resets the machine, sends one line and reads replies until the write cache is drained.
	 * Errors are logged and swallowed, so callers cannot tell whether the line was accepted.
	 */
	void winHardSend(String s) {
		StringBuilder buffer = new StringBuilder();
		try {
			getGhost().reset();
			getGhost().send(s);
			while (getGhost().writeCache()) {
			    getGhost().readline(buffer);
			}
			return;
		} catch (GhostException e) {
			GhostLogging.getInstance().log(Level.SEVERE, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			GhostLogging.getInstance().log(Level.SEVERE, e.toString());
			e.printStackTrace();
		} catch (InterruptedException e) {
			GhostLogging.getInstance().log(Level.SEVERE, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * lParam 2 reports a failure and decides whether a step can be retried; lParam 1 advances
	 * after a success. Any other value does nothing. Retrying works by lowering jobIndex by one
	 * and calling initNextState, which raises it again and shows the same step's PREOP screen.
	 */
	void userDlgMain(int lParam) throws GhostException, IOException, InterruptedException, DDException {
		boolean oldFirmware = false;
		// A firmware version containing "[0.9" counts as old; this changes both probe recovery and
		// the messages shown.
		if(grbl_version != null && grbl_version.indexOf("[0.9")!=-1 ){
			oldFirmware = true;
		}
		
		if(lParam == 2){ // failed

			getDlg().getButton("Next").setEnabled(false);
			getDlg().getButton("Emergency Stop").setEnabled(false);
			
			// Timeout is checked before the error flag, so a timeout with an error reports only
			// the timeout.
			if ((getGhost().getState() & GhostConnection.GS_TIMEOUT) != 0) { 
   			    GhostLogging.getInstance().log(Level.SEVERE, "Machine is timedout due to an operation not completing");
	            getGhost().reset(); 
	            JOptionPane.showMessageDialog(getDlg(), "Machine is timedout due to an operation not completing","Error",JOptionPane.ERROR_MESSAGE);    			    
			        
			} else if((getGhost().getState() & GhostConnection.GS_ERROR) != 0) {
				int found = getGhost().getError().indexOf("Probe fail");
				// Recoverable probe failure: the step is retried after the user confirms that the
				// probe circuit is clear.
				if(found != -1 && oldFirmware == false) {	
					getGhost().clearProbeStatus(); 
					// Lowered so the initNextState call after the probe is cleared lands on this
					// same step again; for example, a probe failing at index 4 reshows step 4.
					setJobIndex(getJobIndex()-1);
					Vector<String> vec = new Vector<String>();

					// With an older DD file, an unlock line is queued ahead of the spindle stop.
					if(isUpdateDDfile() || oldFirmware) {
						vec.addElement("$X");
						if(oldFirmware) {
							getGhost().reset();
							Thread.sleep(1500);
							getGhost().resetIdleTime();
							getGhost().send1(vec);
							getGhost().setTimeout(10);
							writeToGG(getState());
							getGhost().reset();
							Thread.sleep(1500);
							vec.clear();
							vec.addElement("$X");
						}
					}
					// Stops the spindle, then uses coordinate slot 0 from the connection to lift
					// Z, move to the saved X and Y and lower Z again, as the embedded comments
					// describe.
					vec.addElement("S0");
					vec.addElement("M5");
					String x = Float.toString(getGhost().getXCoordinate(0));
					String y = Float.toString(getGhost().getYCoordinate(0));
					String z = Float.toString(getGhost().getZCoordinate(0));
					
					vec.addElement("G53 G0 Z-1  (pulls the cutting tool away from part... note I don't use Z0 because that could trip the limit switch)");
					vec.addElement("G53 G0 X" + x + " Y" + y  + "    (places cutting tool in correct XY)");
					vec.addElement("G53 G0 Z" + z  + "   (at this point we're right back where we started prior to the first probe in the file)");
					
					if(isUpdateDDfile() || oldFirmware) {
						getGhost().reset();
					}

			    	// The recovery lines are drained through writeToGG with a timeout of 10 before
			    	// the user is asked anything.
			    	getGhost().resetIdleTime();
			    	getGhost().send1(vec);
					getGhost().setTimeout(10);
					writeToGG(getState());

					boolean probecleared = false;
				    String msg = "A probe error occurred.  Please verify the red probe lead isn't shorted to the chassis.  If this error occurred while probing a part, please verify part placement and vacuum any metal shavings that might be electrically conducting between the part and the build plate, then press OK to retry the probe, or Cancel to abort.";
				    JScrollPane scrollPane = new JScrollPane(new JLabel(msg));
				    scrollPane.setPreferredSize(new java.awt.Dimension(500, 200));
			        JTextArea textArea = new JTextArea(msg);
			        textArea.setLineWrap( true );
			        textArea.setWrapStyleWord( true );
			        textArea.setMargin(new Insets(5,5,5,5));
			        scrollPane.getViewport().setView( textArea );
					// Repeats the OK/Cancel prompt until the probe reads clear or the user
					// cancels; a GhostException during the check is treated as cleared after a
					// reset.
					while(true) {
						if(probecleared) {
							// With an older DD file, the machine is unlocked and switched to G55
							// with the spindle off before the step is retried.
							if(isUpdateDDfile()|| oldFirmware) {
								vec.clear();
								vec.addElement("$X");
								vec.addElement("G55");
								vec.addElement("S0");
								vec.addElement("M5");
						    	getGhost().send1(vec);
								getGhost().setTimeout(15);
								writeToGG(getState());
							}
				    		getDlg().getButton("Next").setEnabled(true);
				    		initNextState(getState(), false);
							return;
						}
						int rv = JOptionPane.showConfirmDialog(getDlg(), scrollPane, "Probe Error", JOptionPane.OK_CANCEL_OPTION);
						if(rv == JOptionPane.OK_OPTION) {
							try {		
									
								if( oldFirmware && isUpdateDDfile()) {
									probecleared = true;
									getGhost().clearProbeStatus();
									getGhost().reset();
								} else {
									probecleared = getGhost().isProbeStateClear(grbl_version);
								}
							} catch (GhostException e){
								getGhost().clearProbeStatus();
								getGhost().reset();
								probecleared = true; //if an error occurs clear it anyway
							}
						} else {
							// Cancel leaves the loop; the machine is reset and the step is not
							// retried.
							break; // abort was pressed, cleanup
						}
					}
					getGhost().reset();
					msg = "Operation Aborted!";
					JOptionPane.showMessageDialog(getDlg(),msg,"DDCut",JOptionPane.ERROR_MESSAGE);	
					return;
				} else {
					// The error text is captured before the reset because it is checked again
					// afterwards.
					String perr = getGhost().getError();

					getGhost().reset(); 
					// A "Not idle" error is unlocked with $X and, further down, the step is
					// retried the same way as a probe failure.
					if(perr.indexOf("Not idle") != -1) { 
						Vector<String> vc = new Vector<String>();
						vc.addElement("$X");
				    	getGhost().send1(vc);
						writeToGG(getState());						
					}
					
					// A probe failure on old firmware cannot be retried here, so only a notice is
					// shown.
					if(getGhost().getError().indexOf("Probe fail") != -1) { 
					    String msg = "A probe error occurred.  Your are using an older DD firmware version "
					    		+ "which can not recover; to take advantage of our new probing features Please contact Defense Distributed for the latest version.";
					    JScrollPane scrollPane = new JScrollPane(new JLabel(msg));
					    scrollPane.setPreferredSize(new java.awt.Dimension(400, 200));

			            JTextArea textArea = new JTextArea(msg);
			            textArea.setLineWrap( true );
			            textArea.setWrapStyleWord( true );
			            textArea.setMargin(new Insets(5,5,5,5));
				        scrollPane.getViewport().setView( textArea );

						JOptionPane.showMessageDialog(getDlg(), scrollPane,"Information",JOptionPane.ERROR_MESSAGE);
					} else {
						GhostLogging.getInstance().log(Level.SEVERE, "Machine is locked due to an error: " + perr);
						JOptionPane.showMessageDialog(getDlg(),"Machine is locked due to an error:" + perr,"Error",JOptionPane.ERROR_MESSAGE);
						if(perr.indexOf("Not idle") != -1) { 
							setJobIndex(getJobIndex()-1);
							getDlg().getButton("Next").setEnabled(true);
							initNextState(getState(),false);
						}
					}
				}
			} else if (getState() == STATES.WIZCHOOSE0) { 
       			GhostLogging.getInstance().log(Level.SEVERE, "Ghost did not connect");
				JOptionPane.showMessageDialog(getDlg(),"Ghost did not connect","Error",JOptionPane.ERROR_MESSAGE);
				setState(STATES.WIZCHOOSE0);
				setDdFile(null);
			} else {
				// Other failures query the machine with "$?", wait a second and drain the replies
				// before telling the user the machine is locked.
				getGhost().reset();
				
				Thread.sleep(200);
       			GhostLogging.getInstance().log(Level.SEVERE,"Machine is locked due to an error");
				getGhost().send("$?"); 
				getGhost().writeCache();
				Thread.sleep(1000); 

				StringBuilder buffer = new StringBuilder();
				while(getGhost().writeCache()) { 
					getGhost().readline(buffer);
				}

				JOptionPane.showMessageDialog(getDlg(),"Machine is locked due to an error","Error",JOptionPane.ERROR_MESSAGE);
			}
		} else if (lParam == 1){
			if((getGhost().getState() & GhostConnection.GS_CONNECTED) != 0) {
				if(getState() == STATES.WIZCHOOSE0){
					remChoose(); 
					// After a successful startup the job list is shown.
					initChooseJob();
				} else if (getState() == STATES.WIZCHOOSE1){
					initNextState(getState(),false);
				} else if(getState() ==  STATES.WIZOP){
					getDlg().getButton("Emergency Stop").setEnabled(false); 

					// A paused step leaves Next enabled for the user instead of moving on
					// automatically.
					if(isPause() || Operation.pause) { 
						getDlg().getButton("Next").setEnabled(true); 
					} else {
						initNextState(getState(), false);
					}
				}
			} 
		}
	}

	/**
	 * Drains queued lines the same way as the streaming loop, with a 10 ms idle sleep, a single
	 * closing dwell and the timeout flag as exits, but it prints replies to standard output and
	 * has no progress or abort handling. A GhostException resets the machine and is shown in a
	 * dialog rather than rethrown.
	 */
	public void writeToGG(STATES state) throws IOException, InterruptedException{
		boolean hit = true;
		boolean cleanup = true;
		StringBuilder s = new StringBuilder();

		try {
			while(true) {
				// The first empty write queues one dwell; the second empty write, or the locked
				// state, ends the loop.
				if (!getGhost().writeCache()){
					if (!cleanup || Util.toBool(getGhost().getState() & GhostConnection.GS_LOCKED)) {
						break;
					}
					getGhost().send("G4 P0.1"); // dwell .1 seconds
					cleanup = false;
				}
				hit = false;
				
				while(getGhost().readline(s)) {
					hit = true;
					System.out.print(s.toString());
					s.setLength(0);
				}
				
				if (!hit) {
					Thread.sleep(10);
				}
				
				if (Util.toBool(getGhost().getState() & GhostConnection.GS_TIMEOUT)) {
					break;
				}
			}
		} catch (GhostException e) {
			try {
				getGhost().reset();
			} catch (GhostException e1) {
				GhostLogging.getInstance().log(Level.SEVERE, e1.getStackTrace().toString());
			}

			GhostLogging.getInstance().log(Level.SEVERE, e.what());
			JOptionPane.showMessageDialog(getDlg(),e.what(),"DDCut",JOptionPane.ERROR_MESSAGE);			
		}
	}
	
	/**
	 * Must be called before any screen method, since dlg is static and used almost everywhere
	 * without null checks.
	 */
	public dlg_main setDlg(dlg_main d) {
		dlg = d;
		return dlg;
	}

	public dlg_main getDlg() {
		return dlg;
	}

	public GhostConnection getGhost() {
		return ghost;
	}

	public void setGhost(GhostConnection ghost) {
		this.ghost = ghost;
	}

	public DDFile getDdFile() {
		return ddFile;
	}

	public void setDdFile(DDFile ddFile) {
		this.ddFile = ddFile;
	}	

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public int getJobIndex() {
		return jobIndex;
	}

	public void setJobIndex(int jbIndex) {
		jobIndex = jbIndex;
	}

	public String getFileSizeStr() {
		return fileSizeStr;
	}

	public void setFileSizeStr(String fileSizeStr) {
		this.fileSizeStr = fileSizeStr;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isSetupJob() {
		return setupJob;
	}

	public void setSetupJob(boolean setupJob) {
		this.setupJob = setupJob;
	}

	public STATES getState() {
		return state;
	}
	
	/**
	 * Keeps GGstate in step with the STATES value; a null only clears the state field and leaves
	 * GGstate unchanged.
	 */
	public void setState(STATES state) {
		this.state = state;
		if(state != null){
			switch(state){
				case WIZCHOOSE0:
					setGGstate(State.WIZCHOOSE0);
					break;
				case WIZCHOOSE1:
					setGGstate(State.WIZCHOOSE1);
					break;
				case WIZGUIDES:
					// WIZGUIDES maps to State.WIZGUIDS.
					setGGstate(State.WIZGUIDS);
					break;
				case WIZMODELS:
					setGGstate(State.WIZMODELS);
					break;
				case WIZPREOP:
					setGGstate(State.WIZPREOP);
					break;
				case WIZOP:
					setGGstate(State.WIZOP);
					break;
				case WIZEND:
					setGGstate(State.WIZEND);
					break;
				default:
					break;
			}
		}
	}

	public String getGhostPath() {
		return ghostPath;
	}

	/**
	 * Enables Next once both paths are set, but never disables it; callers disable it themselves
	 * when a path is missing.
	 */
	public void setGhostPath(String ghostPath) {
		this.ghostPath = ghostPath;
		if( getDdPath() != null && this.ghostPath != null){
			getDlg().getButton("Next").setEnabled(true);
		}
	}

	public String getDdPath() {
		return ddPath;
	}
	
	/**
	 * Same rule as setGhostPath: it enables Next when both paths are known and never disables it.
	 */
	public void setDdPath(String ddPath) {
		this.ddPath = ddPath;
		if(getGhostPath() != null &&  this.ddPath != null){
			getDlg().getButton("Next").setEnabled(true);
		}
	}	

	public Vector<String> getBuffer() {
		return buffer;
	}

	public void setBuffer(Vector<String> buffer) {
		this.buffer = buffer;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public int getHardLimitCount() {
		return hardLimitCount;
	}

	public void setHardLimitCount(int hardLimitCount) {
		this.hardLimitCount = hardLimitCount;
	}

	public void setExecPath(String path) {
		execPath = path;
	}

	public String getExecPath() {
		return execPath;
	}

	public void setHexFile(String file) {
		hexFile = file;
	}

	public String getHexFile() {
		return hexFile;
	}

	public void setGrbl_version(String version) {
		grbl_version = version;
	}	
	public String getGrbl_version() {
		return grbl_version;
	}

	/**
	 * Also persists the flag under "hexload", the same property that setGGresetVars writes.
	 */
	public void setHexload(boolean value) {
		hexload = value;
		if(value) {
			PropertiesCache.getInstance().setProperty("hexload", "true");
		} else {
			PropertiesCache.getInstance().setProperty("hexload", "false");
		}
	}

	public boolean isHexload() {
		return hexload;
	}

	public void setUpdateDDfile(boolean value) {
		updateDDfile = value;
	}

	public boolean isUpdateDDfile() {
		return updateDDfile;
	}

	public void setGGresetVars(boolean value) {
		GGresetVars = value;
		if(value) {
			PropertiesCache.getInstance().setProperty("hexload", "true");
		} else {
			PropertiesCache.getInstance().setProperty("hexload", "false");
		}
	}

	public boolean isGGresetVars() {
		return GGresetVars;
	}

	public void setAbortJob(boolean value) {
		abortJob = value;
	}

	public boolean isAbortJob() {
		return abortJob;
	}

	public void setEnable_slider(boolean value) {
		enable_slider = value;
	}

	public boolean isEnable_slider() {
		return enable_slider;
	}
	
	public void setEnable_300pcnt_slider(boolean value) {
		enable_300pcnt_slider = value;
	}

	public boolean isEnable_300pcnt_slider() {
		return enable_300pcnt_slider;
	}
}
