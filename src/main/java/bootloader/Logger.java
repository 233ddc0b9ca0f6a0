package bootloader;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The Logger writes each message to the log file and, in GUI mode, to the
 * log panel in its colour, in console mode to the console.
 */
public class Logger
{
	private PrintWriter file;
	private boolean consoleMode = false;
	private final LoaderState state = new LoaderState();
	private final LogPanel logPanel = new LogPanel();
	
	/**
	 * Opens the log file in the working folder.
	 * 
	 * @param logFile name of the log file
	 * @param appName name of the application
	 */
	public Logger(String logFile, String appName)
	{
		state.dir = System.getProperty("user.dir");
		state.name = appName;
		try
		{
			file = new PrintWriter(new FileWriter(new File(state.dir, logFile)), true);
		}
		catch (IOException e)
		{
			System.err.println("Logger: cannot write " + logFile + ": " + e);
		}
		log(appName + " log, " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
	
	/**
	 * Writes a message to the log file and to the console or the log panel.
	 * 
	 * @param msg the message
	 * @param color its colour in the log panel
	 */
	public void print(final String msg, final Color color)
	{
		if(file != null) file.println(msg);
		if(consoleMode)
		{
			System.out.println(msg);
		}
		else if(logPanel.document != null)
		{
			SwingUtilities.invokeLater(() -> {
				SimpleAttributeSet style = new SimpleAttributeSet();
				StyleConstants.setForeground(style, color);
				try
				{
					logPanel.document.insertString(logPanel.document.getLength(), msg + "\n", style);
					logPanel.textPane.setCaretPosition(logPanel.document.getLength());
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			});
		}
	}
	
	public void log(String msg)
	{
		print(msg, Color.BLACK);
	}
	
	public void info(String msg)
	{
		print(msg, Color.BLUE);
	}
	
	public void debug(String msg)
	{
		print("DEBUG: " + msg, Color.GRAY);
	}
	
	public void blankLine()
	{
		print("", Color.BLACK);
	}
	
	public void error(Exception e, String msg)
	{
		print("ERROR: " + msg + " " + e, Color.RED);
		if(file != null) e.printStackTrace(file);
	}
	
	/** Writes what is buffered to the log file. */
	public void refresh()
	{
		if(file != null) file.flush();
	}
	
	public void setConsoleMode()
	{
		consoleMode = true;
	}
	
	public void setGuiMode()
	{
		consoleMode = false;
	}
	
	public LoaderState getState()
	{
		return state;
	}
	
	public LogPanel getLogPanel()
	{
		return logPanel;
	}
}
