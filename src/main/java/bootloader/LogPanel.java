package bootloader;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;

/**
 * The text pane that the logger writes to in GUI mode, and its document.
 */
public class LogPanel
{
	public JTextPane textPane;
	public DefaultStyledDocument document;
}
