/*
 * Builds a settings dialog with absolute pixel positions, tied to the shared state reached through
 * wizard_2.getInstance(). Timeout and pause are read from the form only when OK is pressed, while
 * the feedrate checkbox and radio buttons write their flags on each click. Flashing takes two
 * steps: Open Firmware File stores a .hex path in hexFile and enables the upload button, which
 * asks a running job to abort, may reset and disconnect, and runs avrdude on the first port from
 * Ghost.findGhost, blocking until it ends.
 */
package wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import lib.Ghost;
import lib.GhostException;
import lib.PropertiesCache;

public class SettingsDlg extends JDialog 
{

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField timeOutFld;
	private JCheckBox chckbxPauseAfterGcode;
	
	JButton btnUploadFirmwareFile ;
	JButton btnOpenFirmwareFile;
	JButton btnLoadDriver;
	
	JLabel lblFirmwareFileName;
	JLabel lblLoadStatus;
	
	JScrollPane scrollPane;
	JTextPane textPane;
	
	JRadioButton rdbtn30100;
	JRadioButton rdbtn30300;
	JCheckBox chckbxFdRatePcnt;
	
	/**
	 * Seeds the field with 80; it is not read from wizard_2, and changes only when OK parses the
	 * field.
	 */
	private int timeOutValue = 80;
	
	/**
	 * Full path of the chosen .hex file; null until a file is picked, and read by the upload
	 * command.
	 */
	private String hexFile;
	
	
	public String getHexFile() {
		return hexFile;
	}

	public void setHexFile(String hexFile) {
		this.hexFile = hexFile;
	}

	/**
	 * Create the dialog.
	 */
	public SettingsDlg()
	{
		
		setTitle("Settings");		 
		
		this.setBounds(100, 100, 617, 420);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager, every control below is placed by its setBounds call, in pixels.
		contentPanel.setLayout(null);
		
		 chckbxPauseAfterGcode = new JCheckBox("Pause after GCode");
		chckbxPauseAfterGcode.setBounds(19, 19, 255, 23);
		contentPanel.add(chckbxPauseAfterGcode);
		
		timeOutFld = new JTextField(Integer.toString(timeOutValue));
		timeOutFld.setBounds(19, 49, 60, 20);
		contentPanel.add(timeOutFld);
		timeOutFld.setColumns(10);
		
		JLabel lblTimeOut = new JLabel("Time Out Value");
		lblTimeOut.setBounds(88, 49, 113, 14);
		contentPanel.add(lblTimeOut);
		
		JLabel lblFirmwareVersion = new JLabel("Firmware Version: ");
		lblFirmwareVersion.setBounds(19, 93, 151, 14);
		contentPanel.add(lblFirmwareVersion);

		String fver = wizard_2.getInstance().getGrbl_version();
		if (fver == null)
			fver = "Not Connected";
			
			
			JLabel lblFirmWareVersion = new JLabel(fver);
			lblFirmWareVersion.setBounds(140, 93, 255, 14);
			contentPanel.add(lblFirmWareVersion);
			
				btnOpenFirmwareFile = new JButton("Open Firmware File");
				btnOpenFirmwareFile.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						
						FileDialog fd = new FileDialog((Frame)null);
						fd.setDirectory(System.getProperty("user.home"));
						fd.setLocation(50, 50);
						
						fd.setFilenameFilter(new FilenameFilter()
						{
						  public boolean accept(File dir, String name) {
						   // Case-sensitive, so a name ending in .HEX is not accepted.
						   return name.endsWith(".hex");
						  }
						});
						// setVisible blocks until the dialog closes; getFile gives null on cancel,
						// leaving the path and the upload button as they were.
						fd.setVisible(true);
						String filename = fd.getFile();
						if (filename != null)
						{
							String fdir =  fd.getDirectory();
							setHexFile(fdir + filename);
							btnUploadFirmwareFile.setEnabled(true);
							lblFirmwareFileName.setText(getHexFile());
						}							
					}
				});		
				
				btnOpenFirmwareFile.setBounds(19, 118, 241, 23);
				contentPanel.add(btnOpenFirmwareFile);
				
				lblFirmwareFileName = new JLabel("");		
		
				lblFirmwareFileName.setBounds(19, 152, 400, 14);
				contentPanel.add(lblFirmwareFileName);
				
				lblLoadStatus = new JLabel("Loading...");		
				
				lblLoadStatus.setBounds(19, 211, 300, 14);
				lblLoadStatus.setVisible(false);
				contentPanel.add(lblLoadStatus);
				
				btnUploadFirmwareFile = new JButton("Upload Firware to Ghost Gunner");
				btnUploadFirmwareFile.addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent e) {
						
						try {
							// The first port name in this list is the one avrdude is given below.
							Vector<String> vs = Ghost.findGhost(true);
							if (vs.size() == 0)
							{
								  JOptionPane.showMessageDialog(SettingsDlg.this,
										  "Please connect the USB to Ghost Gunner and try again.",
										  "Upgrade Firmware",
										    JOptionPane.INFORMATION_MESSAGE);
								return;
							}
	
							int response = JOptionPane.showConfirmDialog(SettingsDlg.this,
									  "WARNING!  Upgrading the firmware will abort the current session.  Do you wish to continue?",
									  "Upgrade Firmware",
									    JOptionPane.YES_NO_OPTION,
									    JOptionPane.QUESTION_MESSAGE);
							
							if (response == JOptionPane.NO_OPTION)
							{
								return;
							}
							
							lblLoadStatus.setVisible(true);
							btnUploadFirmwareFile.setEnabled(false);							
							//disconnect
							try {
								// With a job running, the abort flag is raised, then polled every
								// 100 ms until it is cleared, the read buffer empties or 60000 ms
								// pass; a further 3 s pause follows.
								if (wizard_2.getInstance().getState() == STATES.WIZOP)
								{
									wizard_2.getInstance().setAbortJob(true);
									long starttime = System.currentTimeMillis();
									
									while (wizard_2.getInstance().isAbortJob() && wizard_2.getInstance().getGhost().isReadBufferEmpty() == false)
									{
										long elapsed = System.currentTimeMillis() - starttime;
										if (elapsed > 60000)
											break;
										Thread.sleep(100);
									}
									Thread.sleep(3000);
								}
        			  
								if (wizard_2.getInstance().getDdFile() != null)
								{
									wizard_2.getInstance().getGhost().reset();
									wizard_2.getInstance().getGhost().disconnect();
								}
							} catch (
									GhostException | InterruptedException ex) 
							{
								// Failures here are only printed; the upload still goes ahead.
								ex.printStackTrace();
							}

							// No separator is added before "avr", so app-home must end with one:
							// "/opt/app/" gives "/opt/app/avr/avrdude".
							String hdir = PropertiesCache.getInstance().getProperty("app-home") + "avr" + File.separator;
 				
							String prt = vs.get(0);
							// -F skips the device signature check, -C names the config file, -b
							// sets 115200 baud, -c the programmer, -P the port, -D turns off chip
							// erase, and -U writes hexFile to flash.
							String[] exec = 
											new String[]{
														hdir + "avrdude", 
														"-F", "-C",
														hdir + "avrdude.conf", 
														"-v", 
														"-p" + "ATMEGA328P", 
														"-b115200", 
														"-cstk500v1",
														"-P",
														prt, 
														"-D",
														"-U" + "flash:w:" + hexFile
													};
							
			 
							// The array form passes each argument whole, so paths with spaces are
							// not split. Standard output text is discarded as it comes, so avrdude
							// never blocks on it while standard error is drained.
							Process p = new ProcessBuilder(exec).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		
							BufferedReader stdError = new BufferedReader(new 
								     InputStreamReader(p.getErrorStream()));

							wizard_2.getInstance().setHexload(true);
							// The loop blocks until avrdude closes standard error. This runs on the
							// event thread, so the dialog does not repaint until the loop ends.
							String x;
							while ((x = stdError.readLine()) != null)
							{
								System.out.println(x);
								// Sets the same text for each line, so the label does not change
								// while loading.
								lblLoadStatus.setText("Loading...");
							}
							stdError.close();
							
							// Shown once standard error has ended and avrdude has exited without
							// an error.
							if (p.waitFor() != 0)
								throw new IOException("avrdude exited with " + p.exitValue());
							lblLoadStatus.setText("Completed...");
							wizard_2.getInstance().setGGstate(State.WIZCHOOSE0);
							
						}
						catch (IOException | InterruptedException ex)
						{
							  // Reached when starting or reading avrdude fails, when it exits
							  // nonzero, or on interruption; once the upload has begun, the button
							  // disabled above stays disabled and the status label stays visible.
							  JOptionPane.showMessageDialog(SettingsDlg.this,
									  "Error: " + ex.getMessage(),
									  "Upgrade Firmware",
									    JOptionPane.INFORMATION_MESSAGE);
						}							

					}
				});
				btnUploadFirmwareFile.setBounds(19, 175, 241, 23);
				contentPanel.add(btnUploadFirmwareFile);
				
				// The file label starts empty, so upload starts disabled until a file is opened.
				if (lblFirmwareFileName.getText().length() < 1)
					btnUploadFirmwareFile.setEnabled(false);
				
				chckbxFdRatePcnt = new JCheckBox("Enable Feedrate Percentage");
				// Writes the slider flag and toggles the two radios on each click, without waiting
				// for OK.
				chckbxFdRatePcnt.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) 
					{
						if (chckbxFdRatePcnt.isSelected())
						{
							rdbtn30100.setEnabled(true);
							rdbtn30300.setEnabled(true);
							wizard_2.getInstance().setEnable_slider(true);
						}
						else
						{
							rdbtn30100.setEnabled(false);
							rdbtn30300.setEnabled(false);
							wizard_2.getInstance().setEnable_slider(false);
						}
					}
				});
				
				chckbxFdRatePcnt.setBounds(19, 248, 297, 23);
				contentPanel.add(chckbxFdRatePcnt);
				
				// setSelected fires no ActionEvent, so no listener runs while the radios are still
				// null; their enabled state is set further down instead.
				chckbxFdRatePcnt.setSelected(wizard_2.getInstance().isEnable_slider());

				rdbtn30100 = new JRadioButton("30%-100%");
				rdbtn30100.addActionListener(new ActionListener() 
				{
					public void actionPerformed(ActionEvent e) 
					{
						wizard_2.getInstance().setEnable_300pcnt_slider(false);
					}
				});
				rdbtn30100.setBounds(45, 274, 109, 23);
				contentPanel.add(rdbtn30100);
				
				rdbtn30100.setSelected(true);
				// Overrides the line above: selected exactly when the 300% flag is off, the
				// inverse of rdbtn30300 below, so one radio starts selected.
				rdbtn30100.setSelected(!wizard_2.getInstance().isEnable_300pcnt_slider());

				rdbtn30300 = new JRadioButton("30%-300%");
				rdbtn30300.addActionListener(new ActionListener() 
				{
					public void actionPerformed(ActionEvent e) 
					{
						// display big message 
						String msg = "WARNING! Going above 100% may cause machine to stall; this is primarily used for experimental use only.";
						// The label view is replaced at once by the wrapping text area; the 400 x
						// 200 size sets the message box.
						JScrollPane scrollPane = new JScrollPane( new JLabel( msg) );

						scrollPane.setPreferredSize( new Dimension( 400, 200 ) );
						final JTextArea textArea = new JTextArea(msg);

						textArea.setLineWrap(true);
						textArea.setWrapStyleWord(true);
						textArea.setMargin(new Insets(5,5,5,5));

						scrollPane.getViewport().setView(textArea);
						
						JOptionPane.showMessageDialog(SettingsDlg.this, scrollPane, "Information", JOptionPane.INFORMATION_MESSAGE);
						// The warning shows on every click, even when this radio is already
						// selected, and the flag is set only after it is closed.
						wizard_2.getInstance().setEnable_300pcnt_slider(true);
					}
				});
				
				rdbtn30300.setBounds(45, 300, 109, 23);
				rdbtn30300.setSelected(wizard_2.getInstance().isEnable_300pcnt_slider());
				contentPanel.add(rdbtn30300);
			
				if (chckbxFdRatePcnt.isSelected())
				{
					rdbtn30100.setEnabled(true);
					rdbtn30300.setEnabled(true);
				}
				
				else
				{
					rdbtn30100.setEnabled(false);
					rdbtn30300.setEnabled(false);
				}
				// Grouped after the initial selections are set, which are already exclusive.
				ButtonGroup group1 = new ButtonGroup(); 
				group1.add(rdbtn30100);
				group1.add(rdbtn30300);
				
				
				
		//buttons	
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent e) 
					{
						// Surrounding spaces are trimmed; text that is not an integer makes
						// parseInt throw before anything is stored or the dialog is closed.
						setTimeOutValue(Integer.parseInt(timeOutFld.getText().trim()));
						wizard_2.getInstance().setTimeout(getTimeOutValue());
						wizard_2.getInstance().setPause(chckbxPauseAfterGcode.isSelected());

						// Closing the window any other way stores neither timeout nor pause; the
						// feedrate flags were already written when clicked.
						SettingsDlg.this.dispose();
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter activates OK.
				getRootPane().setDefaultButton(okButton);
			}
		}
	}

	public int getTimeOutValue() 
	{
		return timeOutValue;
	}

	public void setTimeOutValue(int timeOutValue) 
	{
		this.timeOutValue = timeOutValue;
	}

	public JCheckBox getChckbxPauseAfterGcode() 
	{
		return chckbxPauseAfterGcode;
	}

	/**
	 * Works only after construction, which creates the checkbox.
	 */
	public void setChckbxPauseAfterGcode(boolean pause) 
	{
		this.chckbxPauseAfterGcode.setSelected(pause);
	}
}
