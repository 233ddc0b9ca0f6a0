package bootloader;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the status of the bootloader, and holds the I/O check box that
 * switches the terminal on and off.
 */
public class StatusView extends JPanel
{
	public boolean autostart = false;				// start the program after this upload
	public volatile boolean waitingForIo = false;	// terminal switched off, waiting to be on again
	public final JCheckBox ioCheckBox = new JCheckBox("Terminal I/O", true);
	final JTextArea text = new JTextArea(5, 24);
	
	public StatusView()
	{
		super(new BorderLayout());
		text.setEditable(false);
		add(text, BorderLayout.CENTER);
		add(ioCheckBox, BorderLayout.SOUTH);
		ioCheckBox.addActionListener(e -> AppContext.terminal.setEnabled(ioCheckBox.isSelected()));
	}
	
	public void setStatus(final String status)
	{
		SwingUtilities.invokeLater(() -> text.setText(status));
	}
}
