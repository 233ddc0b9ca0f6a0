/*
 * Acts as a timer action that gives up on a silent target. It first finishes the bootloader's
 * session, then writes "Timeout!" to each of the bootloader's status views, and then shows the
 * timeout error.
 */
package bootloader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ends the bootloader's session when the target stays silent too long.
 */
public class BootTimerListener implements ActionListener
{
	private final Bootloader bootloader;
	
	public BootTimerListener(Bootloader bootloader)
	{
		this.bootloader = bootloader;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		bootloader.finishSession();
		for(StatusView sv : bootloader.listeners) sv.setStatus("Timeout!");
		// Error number 1 goes into the red log line that showError writes before it opens the
		// dialog.
		AppContext.showError(AppContext.messages.getString("boot.error.timeout"), AppContext.messages.getString("error.msgTitle"), 1);
	}
}
