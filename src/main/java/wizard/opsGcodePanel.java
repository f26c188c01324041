/*
 * Builds the G-code view: a list of operations on the left and, on the right, a step title and
 * number, a feed rate slider and a scrolling G-code output area. Moving the slider updates its
 * percentage label and sends the value to the ghost held by the shared wizard_2 instance.
 * setEnableSlider shows or hides the slider and picks its upper limit from wizard_2 flags. The
 * operations list does not follow clicks: any selection change moves the highlight back to
 * wizard_2's current job index. The constructor reads wizard_2 state, so that instance must be
 * ready before this panel is built.
 */
package wizard;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultCaret;

public class opsGcodePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel stepLabel ;
	private JLabel stepNum ;
	private JTextArea gcodeOutputArea;
	JPanel sliderPanel;
	JLabel lblValue1;
	JSlider slider;
	/**
	 * Backs opsList, which the constructor builds on this model, so entries added here appear in
	 * the list.
	 */
	private DefaultListModel listModel = new DefaultListModel();
	JList opsList;
	private JScrollPane scrollPane_2;
	public opsGcodePanel() {
		
		/* Create all the swing objects */
		
		stepLabel = new JLabel("");

		Border blackline = BorderFactory.createLineBorder(Color.black,1);

		stepLabel.setBorder(blackline);
		
		stepNum = new JLabel("");
		stepNum.setBorder(blackline);
		
		JScrollPane scrollPane = new JScrollPane();
		// The operations list never shows a vertical scroll bar; the list listener scrolls it with
		// ensureIndexIsVisible instead.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		
		scrollPane_2 = new JScrollPane();
	
		sliderPanel = new JPanel();
		
		GroupLayout groupLayout = new GroupLayout(this);
		// On the right, step label 301 plus gap 35 plus step number 145 gives 481, the slider
		// panel's preferred width. The list stays 210 pixels wide and the right column takes the
		// rest.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(9)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(sliderPanel, GroupLayout.PREFERRED_SIZE, 481, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(stepLabel, GroupLayout.PREFERRED_SIZE, 301, GroupLayout.PREFERRED_SIZE)
							.addGap(35)
							.addComponent(stepNum, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE))
						.addComponent(scrollPane_2, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(stepLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
								.addComponent(stepNum, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(sliderPanel, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(scrollPane_2, GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE)))
					.addContainerGap())
		);
		// The slider panel uses absolute positions, so its label, slider and value label keep the
		// pixel bounds set below and do not move when the panel is resized.
		sliderPanel.setLayout(null);
		
		JLabel lblSlider = new JLabel("Feedrate %");
		lblSlider.setBounds(1, 5, 89, 33);
		sliderPanel.add(lblSlider);
		
		lblValue1 = new JLabel("100%");
		lblValue1.setBounds(732, 5, 100, 33);
		sliderPanel.add(lblValue1);
		
		slider = new JSlider();
		// The range is 30 to 100 percent by default, starting at 100; setEnableSlider can raise
		// the top to 300.
		slider.setMaximum(100);
		slider.setMinimum(30);
		slider.setValue(100);
		slider.addChangeListener(new ChangeListener() {
        // Fires on every slider movement, not only on release, so the feed rate is sent again and
        // again while the knob is dragged.
        public void stateChanged(ChangeEvent event) {
            lblValue1.setText(Integer.toString(slider.getValue()) + "%");
            wizard_2.getInstance().getGhost().setFeedRate(slider.getValue());
        }
    });
		slider.setBounds(91, 5, 631, 33);
		slider.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		slider.setAlignmentX(Component.RIGHT_ALIGNMENT);
		slider.setBorder(new LineBorder(new Color(0, 0, 0)));
		slider.setPaintTicks(true);
		// Ticks are drawn every 2 units, which over the default 30 to 100 range paints 36 ticks.
		slider.setMajorTickSpacing(2);
		sliderPanel.add(slider);
		
		/* Initialize swing objects */
		
		// Show the slider only when it is enabled
		if (wizard_2.getInstance().isEnable_slider()){
			sliderPanel.setVisible(true);
		} else {
			sliderPanel.setVisible(false);
		}
		
		gcodeOutputArea = new JTextArea();

    // ALWAYS_UPDATE moves the caret with every document change, whatever thread makes it, so the
    // scroll pane keeps following newly appended G-code.
    DefaultCaret caret = (DefaultCaret) gcodeOutputArea.getCaret();
    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPane_2.setViewportView(gcodeOutputArea);
				gcodeOutputArea.setBorder(blackline);
		
				gcodeOutputArea.setEditable(false);
				
				opsList = new JList(listModel);
				// Every selection change, from a click or otherwise, is reset to wizard_2's job
				// index and that row is scrolled into view, so the highlight tracks the current
				// job.
				opsList.addListSelectionListener(new ListSelectionListener() {

					public void valueChanged(ListSelectionEvent event) {
						
						getOpsList().setSelectedIndex(wizard_2.getInstance().getJobIndex());
						getOpsList().ensureIndexIsVisible(getOpsList().getSelectedIndex());

					}
				});

				scrollPane.setViewportView(opsList);
				opsList.setValueIsAdjusting(true);

				opsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		/* Finish setup of UI framework for scrollable list */
		setLayout(groupLayout);
	}
	
	/**
	 * If the maximum drops to 100 while the value is above it, the slider pulls the value down,
	 * for example from 250 to 100. That fires the change listener, which sends the new feed rate
	 * to the ghost.
	 */
	public void setEnableSlider(boolean e){
		if (e){
			sliderPanel.setVisible(true);
		} else {
			sliderPanel.setVisible(false);
		}
		if (wizard_2.getInstance().isEnable_300pcnt_slider()){
			slider.setMaximum(300);
		} else {
			slider.setMaximum(100);
		}
	}
	
	/**
	 * When the value actually changes, this fires the slider's change listener, which updates the
	 * percentage label and the ghost's feed rate just as a drag would.
	 */
	public void setSliderValue(int val){
		slider.setValue(val);
	}

	/**
	 * @return the stepLabel
	 */
	public JLabel getStepLabel() {
		return stepLabel;
	}

	/**
	 * @param stepLabel the stepLabel to set
	 */
	public void setStepLabel(JLabel stepLabel) {
		this.stepLabel = stepLabel;
	}

	/**
	 * @return the stepNum
	 */
	public JLabel getStepNum() {
		return stepNum;
	}

	/**
	 * @param stepNum the stepNum to set
	 */
	public void setStepNum(JLabel stepNum) {
		this.stepNum = stepNum;
	}

	/**
	 * @return the gcodeOutputArea
	 */
	public JTextArea getGcodeOutputArea() {
		return gcodeOutputArea;
	}

	/**
	 * @param gcodeOutputArea the gcodeOutputArea to set
	 */
	public void setGcodeOutputArea(JTextArea gcodeOutputArea) {
		this.gcodeOutputArea = gcodeOutputArea;
	}

	/**
	 * @return the opsList
	 */
	public JList getOpsList() {
		return opsList;
	}

	/**
	 * @param opsList the opsList to set
	 */
	public void setOpsList(JList opsList) {
		this.opsList = opsList;
	}

	public DefaultListModel getListModel() {
		return listModel;
	}

	public void setListModel(DefaultListModel listModel) {
		this.listModel = listModel;
	}
}
