package torn.schema.parts;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.util.SchemaConstants;
import torn.schema.util.SchemaUtils;
import torn.schema.util.SimplePropertiesAdapter2;
import torn.schema.util.StandardElement;

/**
 *  This edit configure itself according to occurred <i>events</i>.
 *
 *  <p> There are 3 types of events (and reactions):
 *  <ul>
 *
 *  <li> Owner's highlight changes foreground color.
 *
 *  <li> Mouse and focus events switch border.
 *
 *  <li> Shared properties changes components colors.
 *
 *  </ul>
 *
 *  <p> This edit supports <b>Esc</b> ability: with one of the documents below,
 *  <b>Esc</b> restores the text as it was before the first change since the last
 *  <code>setText()</code> or action. Can activate that all UPPER CASE
 *  or <i>StringWithSpacesToUnderbars</i> (are all letter are converted to
 *  UPPER CASE too) by using special document's - see below.
 *
 *  <p> Also can be activated first upper case.
 *
 *  @see Document
 *
 *  @see #FirstUpperDocument 
 * 
 *  @see #AllUpperDocument
 */
final public class SpeedEdit extends JTextField
implements SchemaConstants
{
	//empty border default (for disabled)
	private static final Border emptyBorder = BorderFactory.createEmptyBorder(1,1,1,1);

	private Color foregroundColor;
	private Color focusedColor;

	private final StandardElement owner;
	private final Schema schema;

	/**
	 *  Constructs listenable edit with given element and initial text.
	 *  Focusable is default. When Esc pressed, focus changed to another.
	 */
	public SpeedEdit(StandardElement owner, Schema schema, String text)
	throws SchemaException
	{
		// A null model makes JTextField create a plain document, which records no undo text, so
		// Esc only moves focus.
		this(owner, schema, text, null);
	}

	/**
	 *  Construct listenable edit with given model.
	 *
	 *  @see #setDocument( Document )
	 */
	public SpeedEdit(StandardElement owner, Schema schema, String text,
		Document model)
	throws SchemaException
	{
		super(model, text, 0);

		this.owner = owner;
		this.schema = schema;

		owner.addHighlightListener(highlightListener);

		//listen on global properties changes
		new SimplePropertiesAdapter2(schema.getSharedProperties(), this, "updateColors");

		//execute now
		updateColors();
		
		addMouseListener(mouseListener);
		
		addFocusListener(focusListener);
		
		//on Esc restore text and move focus
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Moving focus away fires an action, which clears undoText after the restore.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					//restore last undo text
					if (undoText != null)
						setText(undoText);

					//change focus to next element (Esc function)
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
				}
			}
		});
	}

	/**
	 *  SpeedEdit's document implementation which conforms entered text to
	 *  CONSTANT_NAME_WITH_UNDERBARS_AND_UPPER_CASE.
	 *
	 *  @see SpeedEdit#SpeedEdit( StandardElement, Schema, String, Document )
	 */
	public static final class AllUpperDocument extends UndoablePlainDocument
	{
		/**
		 *  Input text converted to AllUpperCaseAndUnderbars string.
		 */
		public final void insertString(int offs, String text, AttributeSet a)
		throws BadLocationException
		{
			if (text == null)
				return;

			char chars[] = text.toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = chars[i] != ' ' ? Character.toUpperCase(chars[i]) : '_';

			super.insertString(offs, new String(chars), a);
		}
	}

	/**
	 *  SpeedEdit's document implementation which conforms entered text to
	 *  FirstUpperCase.
	 *
	 *  @see SpeedEdit#SpeedEdit( StandardElement, Schema, String, Document )
	 */
	public static final class FirstUpperDocument extends UndoablePlainDocument
	{
		/**
		 *  Input text converted to lower case with underbars, first character upper case.
		 */
		public final void insertString(int offs, String text, AttributeSet a)
		throws BadLocationException
		{
			if (text == null)
				return;

			char chars[] = text.toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = chars[i] != ' ' ? Character.toLowerCase(chars[i]) : '_';

			// Only an insert at the start raises its first character; text already present keeps
			// its case. Pasting "hello World" at 0 gives "Hello_world".
			if (offs == 0)
				chars[0] = Character.toUpperCase(chars[0]);

			super.insertString(offs, new String(chars), a);
		}
	}

	/**
	 *  SpeedEdit's document implementation which conforms entered text to
	 *  all lower case.
	 */
	public static final class AllLowerDocument  extends UndoablePlainDocument
	{
		/**
		 *  Input text converted to AllLowerCaseAndUnderbars string.
		 */
		public final void insertString(int offs, String text, AttributeSet a)
		throws BadLocationException
		{
			if (text == null)
				return;

			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = chars[i] != ' ' ? Character.toLowerCase(chars[i]) : '_';

			super.insertString(offs, new String(chars), a);
		}
	}

	/**
	 *  Remembers the text before the first change, so it can be restored.
	 */
	private static class UndoablePlainDocument extends PlainDocument
	{
		/**
		 * undoText is recorded only while null, so it holds the text before the first change since
		 * the last setText or action.
		 */
		public final void remove(int offs, int len)
		throws BadLocationException
		{
			//set undo text
			try { if (undoText == null) undoText = getText(0, getLength());	}
			catch (BadLocationException e) {}

			// Recorded before the removal so the pre-change text is kept.
			super.remove(offs, len);
		}

		public void insertString(int offs, String text, AttributeSet a)
		throws BadLocationException
		{
			//set undo text
			try { if (undoText == null) undoText = getText(0, getLength()); }
			catch (BadLocationException e) {}

			super.insertString(offs, text, a);
		}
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

	public void updateColors() throws SchemaException
	{
		foregroundColor = SchemaUtils.getForegroundColor(schema);
		focusedColor = SchemaUtils.getFocusedColor(schema);

		setBackground(SchemaUtils.getBackgroundColor(schema));
		// Caret and selected text follow the focused color; the selection background mixes it with
		// the background.
		setCaretColor(focusedColor);
		setSelectedTextColor(focusedColor);
		setSelectionColor(SchemaUtils.mixColors(getBackground(), focusedColor));

		focusedBorder = BorderFactory.createLineBorder(focusedColor, 1);

		updateState();
	}

	private void updateState()
	{
		// Unlike SpeedButton, hover always affects the border here.
		setBorder(isEnabled() && (mouseEntered || hasFocus()) ? focusedBorder	: emptyBorder);
		setForeground(owner.isHighlighted() ? focusedColor : foregroundColor);
		// Disabled text follows the highlight too, so a disabled edit still shows it.
		setDisabledTextColor(owner.isHighlighted() ? focusedColor : foregroundColor);
	}

	private boolean mouseEntered = false;

	private final MouseListener mouseListener = new MouseAdapter()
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

	private final FocusListener focusListener = new FocusListener()
	{
		public void focusGained(FocusEvent e)
		{
			updateState();
			// Selecting everything on entry makes typing replace the whole value.
			selectAll();
		}

		public void focusLost(FocusEvent e)
		{
			updateState();
			// Leaving the edit also clears undoText through fireActionPerformed.
			fireActionPerformed(); //notify action listeners when leaving the edit
		}
	};

	/**
	 * Static, so one value serves every SpeedEdit and every undoable document.
	 */
	private static String undoText = null;

	/**
	 *  Overriden to reset undoText.
	 */
	protected final void fireActionPerformed()
	{
		// Cleared before listeners run, so text they set is not treated as an undo point.
		undoText = null;

		super.fireActionPerformed();
	}

	/**
	 *  Overriden to reset undoText.
	 */
	public final void setText(String text)
	{
		super.setText(text);

		// Must come after super.setText, whose remove and insert calls would otherwise record the
		// old text again.
		undoText = null;
	}

}
