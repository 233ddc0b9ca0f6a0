package bootloader;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The label that shows the splash image.
 */
public class SplashLabel extends JLabel
{
	public SplashLabel(ImageIcon icon)
	{
		super(icon);
	}
}
