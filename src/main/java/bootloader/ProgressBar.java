package bootloader;

import javax.swing.JProgressBar;

/**
 * The progress bar of an upload or erase.
 */
public class ProgressBar extends JProgressBar
{
	/** Shows or hides the busy animation. */
	public void setBusy(boolean busy)
	{
		setIndeterminate(busy);
	}
}
