package bootloader;

/**
 * The state of the running loader: its folder, its name and its settings.
 */
public class LoaderState
{
	public String dir;				// folder of the log and config files
	public String name;				// application name
	public ConfigSession session;	// the settings
}
