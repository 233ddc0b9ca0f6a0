package de.melrotec.rp6loader;

import bootloader.AppContext;
import bootloader.ConfigSession;
import bootloader.LoaderState;
import bootloader.LogPanel;
import bootloader.Logger;
import bootloader.MainFrame;
import bootloader.RP6Theme;
import bootloader.SplashLabel;
import bootloader.SplashTickListener;
import bootloader.StatusTickListener;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.text.DefaultStyledDocument;

/**
  * The Init class is the entry point of the RP6Loader application.
  * It shows the splash screen, sets up the look and feel and logs
  * exceptions that occur during startup.
  */
public class Init
{
	private static Logger logger;
	private static boolean consoleMode = false;
	private static Timer splashTimer;
	private static Timer statusTimer;
	private static JWindow splashWindow;
	private static SplashLabel splashLabel;
	/**
	  * Initiates the RP6 Loader: in GUI mode it installs the look and feel,
	  * creates the application context and the main frame and enables the
	  * log panel. In console mode it only logs a notice and exits.
	  * Exceptions are caught and logged.
	  */
	public Init()
	{
		try
		{
			// This must run first, because the log panel setup below goes through
			// AppContext.logger.
			AppContext.logger = logger;

			if (!consoleMode)
			{
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);

				RP6Theme myTheme = new RP6Theme();
				RP6LookAndFeel.setCurrentTheme(myTheme);

				// Tooltips are switched to heavyweight before the look and feel is installed.
				ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
				String lafName = "de.melrotec.plaf.rp6loader.RP6LookAndFeel";
				UIManager.setLookAndFeel(lafName);

				// Add an empty line
				logger.blankLine();
				
				LoaderState state = logger.getState();
				state.session = new ConfigSession( state.dir, state.name );

				new AppContext();

				// Add an empty line
				logger.blankLine();

				AppContext.logger.info("Global->Enabling log panel...");
				LogPanel logPanel = AppContext.logger.getLogPanel();
				logPanel.textPane = AppContext.logPanel.textPane;
				logPanel.document = (DefaultStyledDocument)AppContext.logPanel.textPane.getStyledDocument();

				// use heavyweight popup menus
				JPopupMenu.setDefaultLightWeightPopupEnabled(false);

				// refresh the UI of the session component
				SwingUtilities.updateComponentTreeUI(AppContext.logger.getState().session);

				AppContext.mainFrame = new MainFrame();
				SwingUtilities.updateComponentTreeUI(AppContext.mainFrame);

				logger.print("RP6 Loader is ready to go.", Color.green);
				logger.blankLine();
			}
			else
			{
				logger.info("RP6 Loader - CONSOLE MODE");
				logger.info("THERE IS NO COMMANDLINE INTERFACE IMPLEMENTED! TODO! Sorry :-/");
				logger.blankLine();
				// Console mode ends the JVM here, so main never returns normally in that mode.
				System.exit(0);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, and main still goes on to start the splash timer.
			logger.error(e, "Init: Loading failed!");
		}
	}


   /**
	 * This is the main method of the RP6 Loader application. It makes a new instance of
	 * the init class and initiates RP6 loader. Exceptions while creating the instance
	 * are caught and logged.
	 *
   * @param args String[] The arguments are the command line arguments
	 */
	public static void main(String args[])
	{
		String fileendung="";
		if (args.length > 0 )
		{
			for (String arg: args)
			{
				if (arg.equals("-1"))
					fileendung="1";
				else if (arg.equals("-2"))
					fileendung="2";
				else if (arg.equals("-3"))
					fileendung="3";
				else if (arg.equals("-4"))
					fileendung="4";
			}

		}
		// The log file suffix comes from the last of -1 to -4 given, so "-2" opens
		// rp6loader_logfile2.log and no option opens rp6loader_logfile.log. The logger must exist
		// before any Init instance, because the constructor reads it.
		Init.logger = new Logger("rp6loader_logfile" + fileendung + ".log", "RP6Loader" );

		if (args.length > 0)
		{
			logger.log("Commandline Arguments:");
			for (String arg: args)
			{
				logger.log(arg);

				// Later arguments override earlier ones: "-gui -console" ends in console mode, and
				// the last of -1 to -4 sets the config path.
				if (arg.equals("-console"))
				{
					logger.setConsoleMode();
					consoleMode = true;
				}
				else if (arg.equals("-gui"))
				{
					logger.setGuiMode();
					consoleMode = false;
				}
				else if (arg.equals("-1"))
					AppContext.configPath = "config/rp6loader1.cfg";
				else if (arg.equals("-2"))
					AppContext.configPath = "config/rp6loader2.cfg";
				else if (arg.equals("-3"))
					AppContext.configPath = "config/rp6loader3.cfg";
				else if (arg.equals("-4"))
					AppContext.configPath = "config/rp6loader4.cfg";
				else if (arg.equals("-d"))
					logger.log("WARNING: DEBUG MODE");
			}
			logger.log("-----------------------");
		}

		if (!consoleMode)
		{
			// Both timers exist before the Init instance is built, so the getters return them
			// during startup. Only the splash timer is started here.
			splashTimer = new Timer(250, new SplashTickListener());
			statusTimer = new Timer(400, new StatusTickListener());

			//create and show splash screen
			URL url = ClassLoader.getSystemResource("splash.png");
			splashLabel = new SplashLabel(new ImageIcon(url));
			splashLabel.setDoubleBuffered(true);
			splashLabel.setBounds(0, 0, 220, 175);

			splashWindow = new JWindow();

			// With a null layout the BorderLayout.CENTER constraint is ignored, and the label's
			// 220x175 bounds place it.
			splashWindow.getContentPane().setLayout(null);
			splashWindow.getContentPane().add(splashLabel, BorderLayout.CENTER);

			// Get screen size
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension dim = tk.getScreenSize();

			// This centers the 220x175 window. On a 1920x1080 screen it sits at x=850, y=455.
			splashWindow.setBounds((dim.width / 2) - 110, (dim.height / 2) - 85, 220, 175);
			// show splash on top for a moment and back to normal
			splashWindow.setAlwaysOnTop(true);
			splashWindow.setVisible(true);
			splashWindow.setAlwaysOnTop(false);

			// create an Init instance via reflection
			try
			{
				// The constructor runs on this thread while the splash is visible, and the splash
				// timer starts only after it returns.
				Class<?> initClass = Class.forName(Init.class.getName());

				initClass.newInstance();
			}
			catch (Exception e)
			{
				logger.error(e, "Init->main->Exception");
			}

			splashWindow.setVisible(true);
        	// start the timer for splash screen
        	splashTimer.start();
		}
		else
		{
			new Init();
		}
	}

	public static JWindow getSplashWindow()
	{
		return splashWindow;
	}

	public static Timer getStatusTimer()
	{
		return statusTimer;
	}

	public static Timer getSplashTimer()
	{
		return splashTimer;
	}
}
