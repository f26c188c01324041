/*
 * Shows step guidance in three columns: a list of operations on the left, a step title above an
 * image in the middle, and a wrapped comment box on the right. Other code fills these through the
 * getters and then calls refreshPanel so the new content is laid out and drawn. As in the G-code
 * panel, the operations list keeps its selection on wizard_2's current job index instead of
 * following the user's clicks.
 */
package wizard;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class opsImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel imageLabel ;
	private JLabel currentStepLabel;
	private JTextArea commentArea;

	/* Setup UI scrollable list */
	private JList opsList;
	private DefaultListModel listModel = new DefaultListModel();
	private JScrollPane scrollPane;
	public opsImagePanel() {
		
		/* Create all the swing objects */
		
		currentStepLabel = new JLabel("New label");

		Border blackline = BorderFactory.createLineBorder(Color.black,1);

		currentStepLabel.setBorder(blackline);
		
		// The label starts with an empty icon; the real image is supplied later through
		// getImageLabel.
		ImageIcon icon = new ImageIcon();
		imageLabel = new JLabel(icon);
		imageLabel.setBorder(blackline);
		commentArea = new JTextArea();
		commentArea.setFont(new Font("Arial", Font.BOLD, 12));
		commentArea.setEditable(false);
		// Text wraps at word boundaries because the comment box sits in a fixed 271-pixel column
		// with no scroll pane around it.
		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);
		commentArea.setBorder(blackline);
		
		scrollPane = new JScrollPane();
		
		GroupLayout groupLayout = new GroupLayout(this);
		// The list (186) and the comment box (271) keep fixed widths, while the middle title and
		// image column takes the remaining width.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(12)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(currentStepLabel, GroupLayout.DEFAULT_SIZE, 574, Short.MAX_VALUE)
						.addComponent(imageLabel, GroupLayout.DEFAULT_SIZE, 574, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(commentArea, GroupLayout.PREFERRED_SIZE, 271, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		// The middle column's title (23), gap (7) and image (512) add up to 542, the same
		// preferred height as the list and the comment box, so all three columns start level.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(commentArea, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 542, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 542, Short.MAX_VALUE)
							.addGroup(groupLayout.createSequentialGroup()
								.addComponent(currentStepLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
								.addGap(7)
								.addComponent(imageLabel, GroupLayout.DEFAULT_SIZE, 512, Short.MAX_VALUE))))
					.addContainerGap())
		);
				opsList = new JList(listModel);
				// Each selection change is undone back to wizard_2's job index and that row is
				// scrolled into view, so a click cannot move the highlight away from the current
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

				opsList.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
            /* Finish setup of UI framework for scrollable list */
		setLayout(groupLayout);
	}
	// Getters and Setters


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


	/**
	 * @return the imageLabel
	 */
	public JLabel getImageLabel() {
		return imageLabel;
	}


	/**
	 * @param imageLabel the imageLabel to set
	 */
	public void setImageLabel(JLabel imageLabel) {
		this.imageLabel = imageLabel;
	}


	/**
	 * @return the currentStepLabel
	 */
	public JLabel getCurrentStepLabel() {
		return currentStepLabel;
	}

	/**
	 * @return the commentArea
	 */
	public JTextArea getCommentArea() {
		return commentArea;
	}


	public DefaultListModel getListModel() {
		return listModel;
	}
	
	/**
	 * Call this after changing content from outside, such as a new image or comment: revalidate
	 * recomputes the layout and repaint redraws the panel.
	 */
	public void refreshPanel() {
		this.revalidate();
		this.repaint();
	}
}
