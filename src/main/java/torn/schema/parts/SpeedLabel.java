/*
 * Keeps a label's colors in step with the schema's shared properties and its owner's highlight.
 * The constructor registers a properties adapter that calls updateColors by name, adds a highlight
 * listener, then calls updateColors once.
 */
package torn.schema.parts;

import java.awt.Color;

import javax.swing.JLabel;

import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.util.SchemaConstants;
import torn.schema.util.SchemaUtils;
import torn.schema.util.SimplePropertiesAdapter2;
import torn.schema.util.StandardElement;

/**
 *  This label configure according to shared properties.
 *
 *  @see torn.schema.Schema#getSharedProperties()
 */
final public class SpeedLabel extends JLabel
implements SchemaConstants
{
	private Color foregroundColor;
	private Color focusedColor;

	private final StandardElement owner;
	private final Schema schema;

	/**
	 *  Constructs listenable label with element owner and its text.
	 */
	public SpeedLabel(StandardElement owner, Schema schema, String text)
	throws SchemaException
	{
		super(text);

		this.owner = owner;
		this.schema = schema;

		//listen on global properties changes.
		new SimplePropertiesAdapter2(schema.getSharedProperties(), this, "updateColors");

		owner.addHighlightListener(highlight_listener);

		//execute now
		updateColors();
	}

	private final StandardElement.HighlightListener highlight_listener =
		new StandardElement.HighlightListener()
		{
			public void highlightChanged(StandardElement.HighlightEvent e)
			{
				updateState();
			}
		};

	/**
	 * The constructor's adapter names this method by string, so renaming it means changing that
	 * string too.
	 */
	public void updateColors() throws SchemaException
	{
		foregroundColor = SchemaUtils.getForegroundColor(schema);
		focusedColor = SchemaUtils.getFocusedColor(schema);
		setBackground(SchemaUtils.getBackgroundColor(schema));

		// Reapplies the foreground now, since the cached colors just changed.
		updateState();
	}

	private void updateState()
	{
		// Highlighted owners get focusedColor, others foregroundColor, both cached by
		// updateColors.
		setForeground(owner.isHighlighted() ? focusedColor : foregroundColor);
	}

}
