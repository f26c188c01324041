/*
 * Builds a black-bordered panel holding one label that shows the class path image
 * GGstar1alpha24.jpg, read through the current thread's context class loader.
 */
package wizard;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class GGEndPanel extends JPanel {
	private static final long serialVersionUID = 8395692084713675684L;

	/**
	 * Create the panel.
	 */
	public GGEndPanel() {
		setBorder(new LineBorder(new Color(0, 0, 0)));
		
		BufferedImage img = null;
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		    InputStream input = classLoader.getResourceAsStream("GGstar1alpha24.jpg");
		    
			img = ImageIO.read(input);
			input.close();
		} catch (IOException e) 
		{
			// A read failure is only printed, and the panel is still built, with no image.
			e.printStackTrace();
		}
		// ImageIO.read returns null when no installed reader accepts the data, so an empty icon
		// keeps the label valid then.
		ImageIcon icon = img != null ? new ImageIcon(img) : new ImageIcon();
		JLabel lblImageEnd = new JLabel();
		lblImageEnd.setIcon(icon);
		add(lblImageEnd);
		

	}
}
