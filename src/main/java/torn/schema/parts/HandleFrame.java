package torn.schema.parts;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import torn.schema.util.Resizeable;

/**
 *  This component has implementation of resize handles.
 *
 *  <p> Component manages its bounds (as handler for component events from component 
 *  that is target of resize). While a handle is dragged, it notifies received
 *  <b>Resizeable</b> object, so client can decide what next with result of resize.
 */
final public class HandleFrame extends JComponent
implements Resizeable
{
	/**
	 * Width in pixels of the border band; for example, with width 100 a point counts as on the
	 * right edge when x > 96.
	 */
	private static final int DISTANCE = 4; //distance from border to start resize

	//target component
	private final JComponent comp;
	//the client
	private final Resizeable target;
	//the handles mask
	private int mask;

	/**
	 *  Constructs object with initial mask (so it is not in unusable state). 
	 */
	public HandleFrame(JComponent comp, Resizeable target, int initialMask)
	{
		this.comp = comp;
		this.target = target;
		this.mask = initialMask;
		// Keeps this frame sized to comp; the listener places it at (0,0), so frame coordinates
		// match comp's own.
		comp.addComponentListener(componentListener);
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
	}
	
	/**
	 * Drag results are sent to target, never to this method.
	 */
	public final void resized(Rectangle bounds, int handle)
	{
		//empty implementation
	}

//IMPLEMENTATION

	/**
	 *  Keeps this frame covering the whole target component.
	 */
	private final ComponentListener componentListener = new ComponentAdapter()
	{
		public void componentResized(ComponentEvent e)
		{
			Dimension size = comp.getSize();
			setBounds(0, 0, size.width, size.height);
		}
	};

	/**
	 *  Makes the frame focusable.
	 *  
	 *  @return <code>true</code>.
	 */
	public final boolean isFocusable()
	{
		return true;
	}

	private Point startPoint = null;
	private int handle = 0;
	private final MouseInputListener mouseListener = new MouseInputAdapter()
	{
		public void mousePressed(MouseEvent e)
		{
			// Focus is taken on any button press; only a left press starts a drag.
			requestFocusInWindow();

			if (SwingUtilities.isLeftMouseButton(e))
			{
				int x = e.getX();
				int y = e.getY();

				handle = getHandle(x, y);
				startPoint = new Point(x, y);
			}
			else
				startPoint = null;
		}

		public void mouseReleased(MouseEvent e)
		{
			// Ends the drag: later drag events are ignored until the next left press.
			startPoint = null;
		}

		public void mouseMoved(MouseEvent e)
		{
			setCursor(Cursor.getPredefinedCursor(
				getCursor(getHandle(e.getX(), e.getY()))));
		}

		public void mouseDragged(MouseEvent e)
		{
			if (startPoint == null)
				return;

			Point point = e.getPoint();
			Rectangle bounds = comp.getBounds();
			int dx = point.x - startPoint.x;
			int dy = point.y - startPoint.y;
			// Handles that move the top or left edge keep startPoint, because frame coordinates
			// shift with comp's origin once target applies the bounds. Handles that only grow the
			// size advance startPoint, so each event adds just the new delta.
			switch (handle)
			{
			case 0x0001: //top
			case 0x0100:
				bounds.y += dy;
				bounds.height -= dy;
				break;
				
			case 0x0002: //bottom
			case 0x0200:
				bounds.height += dy;
				startPoint.y = point.y;
				break;

			case 0x0004: //right
			case 0x0400:
				bounds.width += dx;
				startPoint.x = point.x;
				break;
				
			case 0x0008: //left
			case 0x0800:
				bounds.x += dx;
				bounds.width -= dx;
				break;

			case 0x0010: //top right
				bounds.width += dx;
				bounds.y += dy;
				bounds.height -= dy;
				startPoint.x = point.x;
				break;

			case 0x0020: //bottom right
				bounds.width += dx;
				bounds.height += dy;
				// Both axes only grow here, so the whole point becomes the new reference.
				startPoint = point;
				break; 

			case 0x0040: //top left
				bounds.x += dx;
				bounds.width -= dx;
				bounds.y += dy;
				bounds.height -= dy;
				break;

			case 0x0080: //bottom left
				bounds.x += dx;
				bounds.width -= dx;
				bounds.height += dy;
				startPoint.y = point.y;
				break; 

			case 0x1000: //move
				bounds.x += dx;
				bounds.y += dy;
				break; 
			
			default:
				// With assertions off, an unknown handle passes comp's unchanged bounds to target.
				assert false;
			}
			
			// bounds are in the parent's coordinates, as returned by comp.getBounds().
			target.resized(bounds, handle);

			//scroll the resized area into view
			bounds.x = bounds.y = 0;
			// scrollRectToVisible takes comp's own coordinates, so the origin is zeroed and only
			// the new size is kept.
			comp.scrollRectToVisible(bounds);
		}
	};

	/**
	 *  Only handle areas accept mouse events.
	 */
	public final boolean contains(int x, int y)
	{
		// Swing hit-testing uses this, so presses outside the handle areas reach components
		// beneath. With the move bit set, the whole frame is hit.
		return getHandle(x,y) != 0;
	}

	/**
	 *  Returns the handle bit under the point: corners first, then whole edges,
	 *  then edge middles and finally move; 0 if none of the masked handles is hit.
	 */
	private int getHandle(int x, int y)
	{
		Dimension size = getSize();
		// Corners are tested before whole edges, so with width 100, (98,2) yields 0x0010 rather
		// than 0x0100.
		if ((mask & 0x0010) != 0 && x > size.width-DISTANCE && y < DISTANCE)
			return 0x0010;

		if ((mask & 0x0020) != 0 && x > size.width-DISTANCE && y > size.height-DISTANCE)
			return 0x0020;
		
		if ((mask & 0x0040) != 0 && x < DISTANCE && y < DISTANCE)
			return 0x0040;

		if ((mask & 0x0080) != 0 && x < DISTANCE && y > size.height-DISTANCE)
			return 0x0080;

		if ((mask & 0x0100) != 0 && y < DISTANCE)
			return 0x0100;

		if ((mask & 0x0200) != 0 && y > size.height-DISTANCE)
			return 0x0200;

		if ((mask & 0x0400) != 0 && x > size.width-DISTANCE)
			return 0x0400;

		if ((mask & 0x0800) != 0 && x < DISTANCE)
			return 0x0800;

		// Edge-middle handles need the point within 4 pixels of the centre: with width 100, x from
		// 47 to 53.
		if ((mask & 0x0001) != 0 && y < DISTANCE && Math.abs(x-size.width/2) < DISTANCE)
			return 0x0001;
			
		if ((mask & 0x0004) != 0 && x > size.width-DISTANCE && Math.abs(y-size.height/2) < DISTANCE)
			return 0x0004;
			
		if ((mask & 0x0008) != 0 && x < DISTANCE && Math.abs(y-size.height/2) < DISTANCE)
			return 0x0008;
			
		if ((mask & 0x0002) != 0 && y > size.height-DISTANCE && Math.abs(x-size.width/2) < DISTANCE)
			return 0x0002;
		
		// Move catches every point the masked handles above did not.
		if ((mask & 0x1000) != 0)
			return 0x1000;

		return 0;
	}

	/**
	 *  Maps a handle to the predefined cursor type.
	 */
	private static int getCursor(int handle)
	{
		switch (handle)
		{
		case 0x0001:
		case 0x0002:
		case 0x0100:
		case 0x0200:
			return Cursor.N_RESIZE_CURSOR;
			
		case 0x0004:
		case 0x0008:
		case 0x0400:
		case 0x0800:
			return Cursor.E_RESIZE_CURSOR;

		// Top-right and bottom-left share one diagonal, so they share one cursor.
		case 0x0010:
		case 0x0080:
			return Cursor.NE_RESIZE_CURSOR;

		case 0x0020:
		case 0x0040:
			return Cursor.NW_RESIZE_CURSOR;

		case 0x1000:
			return Cursor.HAND_CURSOR;
		}

		// Handle 0, meaning no handle, gets the default cursor.
		return Cursor.DEFAULT_CURSOR;
	}

	public final void setMask(int mask)
	{
		// Takes effect from the next mouse event; the current cursor is left unchanged.
		this.mask = mask;
	}

	public final int getMask()
	{
		return mask;
	}

}
