package torn.schema.parts;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.util.SchemaConstants;
import torn.schema.util.SchemaUtils;
import torn.schema.util.SimplePropertiesAdapter2;
import torn.schema.util.StandardElement;

/**
 *  This button configure itself according to occurred <i>events</i>.
 *
 *  <p> There are 3 types of events (and reactions):
 *  <ul>
 *
 *  <li> Mouse and focus events switch border.
 *
 *  <li> Owner's highlight changes foreground color.
 *
 *  <li> Shared properties changes components colors.
 *
 *  </ul> <p> Class support <b>schema</b> temporary <b>focus</b> - call 
 *  <code>isKeyFocusable()</code>.
 */
final public class SpeedButton extends JButton
implements SchemaConstants
{
	//empty border default (for disabled)
	private static final Border emptyBorder = BorderFactory.createEmptyBorder(1,1,1,1);

	private final boolean keyFocusable; //whether schema keeps this button in focus chain

	private Color foregroundColor;
	private Color focusedColor;

	private final StandardElement owner;
	private final Schema schema;
	private final boolean mouseFocusable;

	/**
	 *  Constructs listenable button with given element, tooltip text and icon.
	 */
	public SpeedButton(StandardElement owner, Schema schema, String text, Icon icon,
		boolean keyFocusable, boolean mouseFocusable)
	throws SchemaException
	{
		// Only the icon is shown; text becomes the tooltip.
		super(icon);

		this.mouseFocusable = mouseFocusable;

		setToolTipText(text);
		this.owner = owner;
		this.schema = schema;
		this.keyFocusable = keyFocusable;

		owner.addHighlightListener(highlightListener);

		//listen on global properties changes.
		new SimplePropertiesAdapter2(schema.getSharedProperties(), this, "updateColors");

		//execute now
		updateColors();
		
		// Without mouseFocusable no hover tracking is added, so mouseEntered stays false.
		if (mouseFocusable)
			addMouseListener(createMouseListener());
		
		addFocusListener(focusListener);
	}

	/**
	 *  Detects it should be focusable.
	 *
	 *  @return schema must keep this button in focus chain otherwise not.
	 */
	public final boolean isKeyFocusable()
	{
		return keyFocusable;
	}

	private final StandardElement.HighlightListener highlightListener =
		new StandardElement.HighlightListener()
		{
			public void highlightChanged(StandardElement.HighlightEvent e)
			{
				updateState();
			}
		};

	private Border focusedBorder;

	/**
	 * Referenced by name in the constructor's SimplePropertiesAdapter2 call, so the name must
	 * match that string.
	 */
	public void updateColors() throws SchemaException
	{
		foregroundColor = SchemaUtils.getForegroundColor(schema);
		focusedColor = SchemaUtils.getFocusedColor(schema);
		setBackground(SchemaUtils.getBackgroundColor(schema));

		// Rebuilt on each call because focusedColor may have changed.
		focusedBorder = BorderFactory.createLineBorder(focusedColor, 1);

		updateState();
	}

	private void updateState()
	{
		// The focused border appears only when enabled, mouse-focusable, and hovered or focused.
		setBorder(isEnabled() && mouseFocusable &&(mouseEntered || hasFocus()) ? focusedBorder : emptyBorder);
		setForeground(owner.isHighlighted() ? focusedColor : foregroundColor);
	}

	private boolean mouseEntered = false;

	private MouseAdapter createMouseListener()
	{
		return new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				mouseEntered = true;
				updateState();
			}
	
			public void mouseExited(MouseEvent e)
			{
				mouseEntered = false;
				updateState();
			}
		};
	}

	/**
	 *  Updates the border when this button's focus changes.
	 */
	private final FocusListener focusListener = new FocusListener()
	{
		public void focusGained(FocusEvent e)
		{
			updateState();
		}

		public void focusLost(FocusEvent e)
		{
			updateState();
		}
	};

}
