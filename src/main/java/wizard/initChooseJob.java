/*
 * Shows a list of job names between two description labels. When a job is picked, the matching
 * prompt text appears in the right-hand label. Callers fill the list through getListModel and the
 * prompts through addPrompts, and the two are linked only by position: prompt i describes list
 * entry i. Until addPrompts has run, a selection only prints to standard output.
 */
package wizard;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class initChooseJob extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds one prompt per list entry, in list order; it stays null until addPrompts runs, and the
	 * selection listener checks for that.
	 */
	private String[] prompts = null;

	private JLabel leftDesc;
	private JScrollPane scrollPane1;
	private JList jobList;
	private JLabel rightDesc2;
	private DefaultListModel listModel;
	/**
	 * Create the panel.
	 */
	public initChooseJob() {
		initComponents();
	}

	private void initComponents() {
		prompts = null;
		leftDesc = new JLabel();
		scrollPane1 = new JScrollPane();
		listModel = new DefaultListModel<String>();
		jobList = new JList<String>(listModel);
		jobList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent event) {
				System.out.println("Selected : "
						+ jobList.getSelectedValue());
				// getSelectedIndex returns -1 when the selection is cleared, so the index check
				// keeps the lookup from going below zero.
				int index = jobList.getSelectedIndex();
				if (prompts != null && index >= 0) {

					String html1 = "<html><body style='width: ";
					String html2 = "px'>";
					// The prompt is wrapped in an HTML body sized to the label width minus 40
					// pixels, so the label wraps long text; at the laid-out 326-pixel width the
					// body is 286 pixels. The width is read at selection time, so a resize takes
					// effect only on the next selection.
					int px = getRightDesc2().getWidth()-40;
					getRightDesc2().setText(html1+px+html2+prompts[index]);
				}
			}

		});

		// One selected index maps to one prompt, so only a single job can be selected at a time.
		jobList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rightDesc2 = new JLabel();

		Border blackline = BorderFactory.createLineBorder(Color.black,1);
		leftDesc.setBorder(blackline);
		rightDesc2.setBorder(blackline);
		this.setBorder(LineBorder.createBlackLineBorder());

		leftDesc.setText("Choose a Job From the List");
		leftDesc.setVerticalAlignment(SwingConstants.TOP);
		jobList.setBorder(new BevelBorder(BevelBorder.LOWERED));
		scrollPane1.setViewportView(jobList);

		rightDesc2.setVerticalAlignment(SwingConstants.TOP);
		GroupLayout layout = new GroupLayout(this);
		// The left label stretches, while the list (484) and the right label (326) keep fixed
		// widths; vertically all three share the height, growing from a preferred 354.
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(leftDesc, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
						.addGap(18)
						.addComponent(scrollPane1, GroupLayout.PREFERRED_SIZE, 484, GroupLayout.PREFERRED_SIZE)
						.addGap(18).addComponent(rightDesc2, GroupLayout.PREFERRED_SIZE, 326, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.TRAILING).addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(Alignment.TRAILING)
						.addComponent(leftDesc, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE)
						.addComponent(scrollPane1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE)
						.addComponent(rightDesc2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE))
				.addContainerGap()));
		this.setLayout(layout);
	}




	// Getters and Setters

	public DefaultListModel getListModel() {
		return listModel;
	}

	/**
	 * Copies each element into a fresh array, so later edits to the caller's array do not change
	 * what is shown; jobPrompts must not be null.
	 */
	public void addPrompts(String[] jobPrompts) {
		prompts  = new String[jobPrompts.length];
		for (int i = 0; i < jobPrompts.length; i++) {
			prompts[i] = jobPrompts[i];
		}
	}

	public void setListModel(DefaultListModel listModel) {
		this.listModel = listModel;
	}

	public JLabel getLeftDesc() {
		return leftDesc;
	}

	public void setLeftDesc(JLabel leftDesc) {
		this.leftDesc = leftDesc;
	}

	public JList getJobList() {
		return jobList;
	}

	public void setJobList(JList jobList) {
		this.jobList = jobList;
	}

	public JLabel getRightDesc2() {
		return rightDesc2;
	}

	public void setRightDesc2(JLabel rightDesc2) {
		this.rightDesc2 = rightDesc2;
	}
}
