package bootloader;

/**
 * A board that the bootloader knows by its board ID.
 */
public class TargetBoard
{
	public final String name;
	
	public TargetBoard(String name)
	{
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
