/*
 * Lays out two read-only text fields, each paired with a button, above a read-only text area.
 * Choose Ghost opens a new ChooseGhost window centered on the screen. Choose File passes the work
 * to initDlgFile on the shared wizard_2 instance. The user cannot type into any of the three text
 * components, so other code sets their text through the getters.
 */
package wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class initChoosePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JTextField textChooseGhost;
	private JTextField textChooseFile;
	private JButton btnChooseGhost;
	private JButton btnChooseFile;
	private JScrollPane scrollPane1;
	private JTextArea initChooseText;

	public initChoosePanel() {
		initComponents();
	}

	private void initComponents() {
		textChooseGhost = new JTextField();
		textChooseFile = new JTextField();
		btnChooseGhost = new JButton();
		// Each click builds a fresh ChooseGhost window; passing null to setLocationRelativeTo
		// centers it on the screen rather than over this panel.
		btnChooseGhost.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				System.out.println("Choose Ghost");
				ChooseGhost cg = new ChooseGhost();
				cg.setLocationRelativeTo(null);
				cg.setVisible(true);
			}

		});
		btnChooseFile = new JButton();
		btnChooseFile.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				System.out.println("Choose File");
				// Goes through the shared wizard_2 instance with a null argument, so that instance
				// must be available whenever the button is clicked.
				wizard_2.getInstance().initDlgFile(null);
			}

		});
		scrollPane1 = new JScrollPane();
		initChooseText = new JTextArea();

		// The fields are read-only, so the shown ghost and file names change only through code,
		// never by typing.
		textChooseGhost.setEditable(false);
		textChooseFile.setEditable(false);
		btnChooseGhost.setText("Choose Ghost");
		btnChooseFile.setText("Choose File");
		initChooseText.setEditable(false);
		scrollPane1.setViewportView(initChooseText);
		GroupLayout layout = new GroupLayout(this);
		// The text fields form one column and the buttons another, with a gap between them that
		// prefers 88 pixels and can grow. Both column groups are non-resizable and their buttons
		// allow unlimited width, so both buttons take the width of the wider one and line up. The
		// text area spans beneath the columns and takes any extra width.
		layout.setHorizontalGroup(layout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup().addContainerGap()
								.addGroup(layout
										.createParallelGroup(Alignment.TRAILING)
										.addComponent(scrollPane1,
												GroupLayout.DEFAULT_SIZE, 680,
												Short.MAX_VALUE)
										.addGroup(
												layout.createSequentialGroup()
														.addGroup(
																layout.createParallelGroup(
																		Alignment.LEADING,
																		false)
																		.addComponent(
																				textChooseGhost)
																		.addComponent(
																				textChooseFile,
																				GroupLayout.DEFAULT_SIZE,
																				839,
																				Short.MAX_VALUE))
														.addPreferredGap(
																ComponentPlacement.RELATED,
																88,
																Short.MAX_VALUE)
														.addGroup(
																layout.createParallelGroup(
																		Alignment.LEADING,
																		false)
																		.addComponent(
																				btnChooseGhost,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(
																				btnChooseFile,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE))))
								.addContainerGap()));
		// Each button shares a baseline with its text field, so label text lines up across the
		// row; the text area below prefers 296 pixels of height and absorbs any extra.
		layout.setVerticalGroup(layout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(
										Alignment.BASELINE).addComponent(
										btnChooseGhost).addComponent(
										textChooseGhost,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(
										Alignment.BASELINE).addComponent(
										btnChooseFile).addComponent(
										textChooseFile, GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(scrollPane1,
										GroupLayout.DEFAULT_SIZE, 296,
										Short.MAX_VALUE).addContainerGap()));
		// The layout is installed only after every component has been placed in both the
		// horizontal and the vertical groups.
		this.setLayout(layout);
	}

	// Getters and Setters

	/**
	 * @return the textChooseGhost
	 */
	public JTextField getTextChooseGhost() {
		return textChooseGhost;
	}

	/**
	 * @return the textChooseFile
	 */
	public JTextField getTextChooseFile() {
		return textChooseFile;
	}

	/**
	 * @return the initChooseText
	 */
	public JTextArea getInitChooseText() {
		return initChooseText;
	}

}
