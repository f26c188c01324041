/*
 * Lets the user pick the machine's port from the candidates that Ghost.findGhost(true) returns. If
 * there are none, a hint label takes the place of the list. Pressing OK with a row selected stores
 * that port in the wizard_2 singleton and echoes it on the first screen; OK always closes the
 * window.
 */
package wizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import lib.Ghost;

/**
 * Window opened by the first screen's choose button: lists the candidate ports; OK makes the selected one the
 * wizard's port and shows it on the first screen.
 */
public class ChooseGhost extends JDialog
{
	private static final long serialVersionUID = 1L;
	private JList<String> ghostList;

	public ChooseGhost()
	{
		setTitle("Choose the machine");
		setBounds(100, 100, 450, 300);
		getContentPane().setLayout(new BorderLayout());

		// The list is built even when the vector is empty, so the OK handler always has a list to
		// read, even though the list is only added to the window when there are ports.
		Vector<String> vs = Ghost.findGhost(true);
		ghostList = new JList<String>(vs);
		ghostList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (vs.size() == 0)
		{
			getContentPane().add(new JLabel("Please connect the USB to the machine and try again."), BorderLayout.CENTER);
		}
		else
		{
			getContentPane().add(new JScrollPane(ghostList), BorderLayout.CENTER);
		}

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				String port = ghostList.getSelectedValue();
				// The value is null when no row is selected or the list was never shown; the
				// window then closes and the wizard's port is left as it was.
				if (port != null)
				{
					wizard_2.getInstance().setGhostPath(port);
					wizard_2.getInstance().getDlg().setGhostText(port);
				}
				ChooseGhost.this.dispose();
			}
		});
		buttonPane.add(okButton);
		// Enter in the window triggers OK.
		getRootPane().setDefaultButton(okButton);
	}

	public JList<String> getGhostList()
	{
		return ghostList;
	}
}
