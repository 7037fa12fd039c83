/*
 * Immutable base for templates that stores the library, name, icon and outline point count given
 * at construction and returns them through final getters; subclasses supply the rest of Template.
 */
package torn.schema.util;

import javax.swing.Icon;

import torn.schema.SymbolLibrary;
import torn.schema.Template;

public abstract class AbstractTemplate implements Template
{
	/**
	 * Protected so subclasses can reach the library directly without the getter.
	 */
	protected final SymbolLibrary library;

	private final String	name;
	private final Icon		icon;
	private final int		outlinePointCount;	

	public AbstractTemplate(SymbolLibrary _library, String _name, 
		Icon _icon, int _outlinePointCount)
	{
		library				= _library;
		name				= _name;
		icon				= _icon;
		outlinePointCount	= _outlinePointCount;
	}

	public final SymbolLibrary getLibrary()
	{
		return library;
	}

	public final String getName()
	{
		return name;
	}

	public final Icon getIcon()
	{
		return icon;
	}

	public final int getOutlinePointCount()
	{
		return outlinePointCount;
	}
}

/* AbstractTemplate.java */
