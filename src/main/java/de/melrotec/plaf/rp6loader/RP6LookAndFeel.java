package de.melrotec.plaf.rp6loader;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The look and feel of the RP6 Loader, based on Metal with the theme that
 * is set through setCurrentTheme.
 */
public class RP6LookAndFeel extends MetalLookAndFeel
{
	@Override
	public String getName()
	{
		return "RP6Loader";
	}
	
	@Override
	public String getID()
	{
		return "RP6Loader";
	}
	
	@Override
	public String getDescription()
	{
		return "The look and feel of the RP6 Loader";
	}
}
