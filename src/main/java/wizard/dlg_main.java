/*
 * The main frame holds the wizard's screens as cards and acts as the wizard's view. It registers
 * itself with the wizard_2 singleton, builds six cards in one CardLayout, and adds a row of
 * buttons keyed by their labels. Next and Previous call the wizard first, then show the card that
 * matches its new GGstate. Any exception from them, or from Emergency Stop, is logged and shown in
 * a dialog. The wizard then fills the panels through the setters at the end of the class;
 * showPanel may be called from any thread.
 */
package wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import lib.GhostLogging;
import lib.USBComm;

/**
 * Main window: the wizard's panels share one card area, with the Previous, Next, Emergency Stop
 * and Settings buttons below it.
 */
public class dlg_main extends JFrame
{
	private static final long serialVersionUID = 1L;

	/**
	 * Of these indices only opsGcodePanelIdx is tested in showPanel; any other screenIdx shows the
	 * image card for the operation states.
	 */
	public static final int initChoosePanelIdx = 0;
	public static final int opsImagePanelIdx = 1;
	public static final int opsGcodePanelIdx = 2;

	initChoosePanel choosePanel;
	initChooseJob jobPanel;
	opsImagePanel imagePanel;
	opsGcodePanel gcodePanel;
	GGEndPanel endPanel;
	JTextArea modelTextArea;

	private JPanel cards;
	private CardLayout cardLayout;
	/**
	 * Filled in the constructor with the four labels as keys; getButton gives null for any other
	 * string.
	 */
	private HashMap<String, JButton> buttons = new HashMap<String, JButton>();
	private int screenIdx = initChoosePanelIdx;

	public dlg_main()
	{
		// Registration comes before the panels are built, so from here on the wizard's getDlg
		// returns this frame.
		wizard_2.getInstance().setDlg(this);
		setTitle("calmeno");
		// Closing the main window ends the whole JVM.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(50, 50, 1100, 650);
		getContentPane().setLayout(new BorderLayout());

		choosePanel = new initChoosePanel();
		jobPanel = new initChooseJob();
		imagePanel = new opsImagePanel();
		gcodePanel = new opsGcodePanel();
		endPanel = new GGEndPanel();

		// guides and models screen: the file list and a Save button
		JPanel modelPanel = new JPanel(new BorderLayout());
		modelTextArea = new JTextArea();
		modelTextArea.setEditable(false);
		modelPanel.add(new JScrollPane(modelTextArea), BorderLayout.CENTER);
		JButton btnSave = new JButton("Save");
		btnSave.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				wizard_2.getInstance().initDlgFolder();
			}
		});
		JPanel savePane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		savePane.add(btnSave);
		modelPanel.add(savePane, BorderLayout.SOUTH);

		cardLayout = new CardLayout();
		cards = new JPanel(cardLayout);
		// These card names are the strings that showPanel passes to cardLayout.show; renaming one
		// here without changing showPanel leaves that screen unreachable.
		cards.add(choosePanel, "choose");
		cards.add(jobPanel, "job");
		cards.add(modelPanel, "models");
		cards.add(imagePanel, "image");
		cards.add(gcodePanel, "gcode");
		cards.add(endPanel, "end");
		getContentPane().add(cards, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		// The labels double as the map keys, so every getButton call must use these exact strings.
		String[] labels = { "Previous", "Next", "Emergency Stop", "Settings" };
		for (String label : labels)
		{
			JButton b = new JButton(label);
			buttons.put(label, b);
			buttonPane.add(b);
		}

		getButton("Next").addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The wizard advances first and the card follows its new GGstate; if
					// next_button throws, the card is left unchanged.
					wizard_2.getInstance().next_button();
					showPanel(wizard_2.getInstance().getGGstate());
				}
				catch (Exception ex)
				{
					showError(ex);
				}
			}
		});
		getButton("Previous").addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					wizard_2.getInstance().prev_button();
					showPanel(wizard_2.getInstance().getGGstate());
				}
				catch (Exception ex)
				{
					showError(ex);
				}
			}
		});
		// Next waits for a port and an archive; Emergency Stop for a streaming step
		getButton("Next").setEnabled(false);
		getButton("Emergency Stop").setEnabled(false);
		getButton("Emergency Stop").addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// Raises the wizard's abort flag, then resets the machine through the current
					// connection.
					wizard_2.getInstance().setAbortJob(true);
					wizard_2.getInstance().getGhost().reset();
				}
				catch (Exception ex)
				{
					showError(ex);
				}
			}
		});
		getButton("Settings").addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				// Each click builds a new settings dialog, preset with the wizard's current pause
				// flag and centred on this frame.
				SettingsDlg sd = new SettingsDlg();
				sd.setChckbxPauseAfterGcode(wizard_2.getInstance().isPause());
				sd.setLocationRelativeTo(dlg_main.this);
				sd.setVisible(true);
			}
		});
	}

	private void showError(Exception ex)
	{
		// The same ex.toString() text is logged at SEVERE and shown to the user.
		GhostLogging.getInstance().log(Level.SEVERE, ex.toString());
		JOptionPane.showMessageDialog(this, ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void initDevice()
	{
		USBComm.getInstance().searchForPorts();
	}

	public JButton getButton(String label)
	{
		return buttons.get(label);
	}

	/**
	 * Called from the wizard's worker threads too, so the switch is handed to the event thread.
	 */
	public void showPanel(final State s)
	{
		// Off the event thread, the call re-posts itself through invokeLater and returns at once,
		// so the switch happens later on the event thread.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable() {

				public void run()
				{
					showPanel(s);
				}
			});
			return;
		}
		// INITIAL, WIZCHOOSE0 and any state not named below show the first screen.
		String card = "choose";
		if (s == State.WIZCHOOSE1)
			card = "job";
		else if (s == State.WIZGUIDS || s == State.WIZMODELS)
			card = "models";
		else if (s == State.WIZPREOP || s == State.WIZOP)
			card = (screenIdx == opsGcodePanelIdx) ? "gcode" : "image";
		else if (s == State.WIZEND)
			card = "end";
		cardLayout.show(cards, card);
	}

	public void setScreenIdx(int idx)
	{
		screenIdx = idx;
	}

	// first screen

	public void setGhostText(String s)
	{
		choosePanel.getTextChooseGhost().setText(s);
	}

	public void setGhostFile(String s)
	{
		choosePanel.getTextChooseFile().setText(s);
	}

	public void setInitTextArea(String s)
	{
		// Appends rather than replaces; clearInitTextArea empties the area.
		choosePanel.getInitChooseText().append(s);
	}

	public void clearInitTextArea()
	{
		choosePanel.getInitChooseText().setText("");
	}

	// job list

	public void showInitJobPanel(String[] titles, String[] prompts)
	{
		// The model is cleared before refilling, so repeated calls do not pile up old titles.
		DefaultListModel model = jobPanel.getListModel();
		model.clear();
		for (String t : titles)
			model.addElement(t);
		jobPanel.addPrompts(prompts);
		showPanel(State.WIZCHOOSE1);
	}

	public String getSelectedJob()
	{
		Object o = jobPanel.getJobList().getSelectedValue();
		// Gives "" rather than null when no job is selected.
		return (o == null) ? "" : o.toString();
	}

	public void setModelTextArea(String s)
	{
		modelTextArea.setText(s);
	}

	// operations

	public void setOpsJobList(String[] titles)
	{
		// Both operation panels get the same titles in the same order, which lets setOpsJobListIdx
		// select one index in both.
		DefaultListModel[] models = { imagePanel.getListModel(), gcodePanel.getListModel() };
		for (DefaultListModel model : models)
		{
			model.clear();
			for (String t : titles)
				model.addElement(t);
		}
	}

	public void setOpsJobListIdx(int i)
	{
		imagePanel.getOpsList().setSelectedIndex(i);
		gcodePanel.getOpsList().setSelectedIndex(i);
	}

	public void setOpsTitleText(String s)
	{
		imagePanel.getCurrentStepLabel().setText(s);
	}

	public void setOpsInfoText(String s)
	{
		imagePanel.getCommentArea().setText(s);
	}

	public void setOpsImage(Image image)
	{
		// A null image clears the icon; refreshPanel runs in either case.
		imagePanel.getImageLabel().setIcon(image == null ? null : new ImageIcon(image));
		imagePanel.refreshPanel();
	}

	public void setGcodeStepNameText(String s)
	{
		gcodePanel.getStepLabel().setText(s);
	}

	public void setGcodeStepNumText(String s)
	{
		gcodePanel.getStepNum().setText(s);
	}

	public void setGcodeOutputText(String s)
	{
		// Appends, so the output accumulates until clearGcodeOutputText.
		gcodePanel.getGcodeOutputArea().append(s);
	}

	public void clearGcodeOutputText()
	{
		gcodePanel.getGcodeOutputArea().setText("");
	}

	public void setEnableSlider(boolean b)
	{
		gcodePanel.setEnableSlider(b);
	}
}
