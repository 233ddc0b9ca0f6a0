/*
 * Names the Metal theme "RP6" and replaces its three primary colours with greens, from the darkest
 * (primary 1) to the lightest (primary 3), while the secondary colours keep Metal's defaults.
 */
package bootloader;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme of the RP6 Loader.
 */
public class RP6Theme extends DefaultMetalTheme
{
	@Override
	public String getName()
	{
		return "RP6";
	}
	
	@Override
	protected ColorUIResource getPrimary1()
	{
		return new ColorUIResource(0x33, 0x55, 0x33);
	}
	
	@Override
	protected ColorUIResource getPrimary2()
	{
		return new ColorUIResource(0x77, 0xAA, 0x77);
	}
	
	@Override
	protected ColorUIResource getPrimary3()
	{
		return new ColorUIResource(0xBB, 0xDD, 0xBB);
	}
}
