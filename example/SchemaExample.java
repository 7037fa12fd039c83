/*
 * Builds a small diagram editor window on the torn.schema library, loading the schema from the
 * file named by the first argument (or example.schema) and writing it back when the window closes.
 * Library creates boxes and pins by class name, and two toolbar buttons store a template in the
 * "template" property of the properties given to DefaultSchema. A box remembers each of its docks
 * as fractions of its width and height. That lets every dock follow the box when it moves or is
 * resized, and lets a dock be saved as the text "fx,fy".
 */
package example;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import torn.schema.*;
import torn.schema.anchor.*;
import torn.schema.parts.HandleFrame;
import torn.schema.parts.SpeedLabel;
import torn.schema.util.*;
import torn.util.FormatHandler;

/**
 * The caller's part of torn.schema: a symbol library of boxes and pins,
 * a project, two templates and a window. Run with the schema file as argument.
 */
@SuppressWarnings("unchecked")
public class SchemaExample extends JFrame {
	/**
	 * Maps the class names "box" and "pin" to new elements and exposes the single shared arrow as
	 * the resource named "pin".
	 */
	public static class Library implements SymbolLibrary {
		/**
		 * The polygon is a 12 by 6 rectangle running from x 0 to 12 and y -3 to 3.
		 */
		final DefaultArrow arrow = new DefaultArrow(this,
			new Polygon(new int[] { 0, 12, 12, 0 }, new int[] { -3, -3, 3, 3 }, 4), 12, 0);
		final ReferenceTranslator resources =
			ReferenceTranslatorFactory.createTranslatorForArray(new String[] { "pin" }, new Object[] { arrow });

		public ReferenceTranslator getResourcesTranslator() { return resources; }

		public Element createElement(String elementClass, Schema schema) throws LibraryAccessException, SchemaException {
			if ("box".equals(elementClass)) return new Box(this, schema);
			if ("pin".equals(elementClass)) return new Pin(this, schema);
			// Any other name, null included, ends here, because equals is called on the literal.
			throw new LibraryAccessException("Unknown element class: " + elementClass);
		}
	}

	/**
	 * A labelled, resizable rectangle that anchors dock to; it keeps its docks in a list so that
	 * bounds changes reach them.
	 */
	public static class Box extends StandardElement implements AnchorTarget, Resizeable {
		private final List<BoxDock> docks = new ArrayList<BoxDock>();
		private String name = "";

		static {
			// Runs once, when Box is first loaded, so every Box instance shares the "name"
			// property and its string handler.
			registerProperty("name", PropertyHandlers.stringPropertyHandler, Box.class, true);
		}

		public Box(SymbolLibrary library, Schema schema) throws SchemaException { super(library, schema); }

		protected JComponent createWrappedComponent() throws SchemaException {
			SpeedLabel label = new SpeedLabel(this, schema, "");
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setBorder(BorderFactory.createLineBorder(Color.gray));
			label.add(new HandleFrame(label, this, 0x1ff0)); // move, corners and edges
			return label;
		}

		public String getElementClass() { return "box"; }

		public String getName() { return name; }
		public void setName(String value) {
			// The field, the label text and the change notice are updated together, so the shown
			// text never lags the property.
			name = value;
			((JLabel) control).setText(value);
			firePropertyChanged("name");
		}

		public void resized(Rectangle r, int handle) {
			// Bounds with a negative origin or a side under 20 pixels are ignored rather than
			// clamped; a handle drag to width 15 leaves the box as it was.
			if (r.x >= 0 && r.y >= 0 && r.width >= 20 && r.height >= 20) setBounds(r);
		}

		public void setBounds(Rectangle r) {
			super.setBounds(r);
			// Runs after the new bounds are applied, because each dock recomputes its point from
			// control.getBounds().
			for (BoxDock dock : docks) dock.update();
		}

		//-- the point of the border nearest to p, as fractions of the box's size
		private double[] onBorder(Point2D p) {
			// Clamps the point into the box as fractions in 0..1, so a point outside already lands
			// on an edge or corner.
			Rectangle r = control.getBounds();
			double fx = Math.max(0, Math.min(1, (p.getX() - r.x) / r.width));
			double fy = Math.max(0, Math.min(1, (p.getY() - r.y) / r.height));
			// For a point strictly inside, snaps the axis whose nearest edge is closer in pixels.
			// In a 100x40 box at 0,0, point (10,20) gives fx 0.1 and fy 0.5; 10 < 20, so fx
			// becomes 0 (the middle of the left edge). At the exact centre of a square the else
			// wins and rint(0.5) is 0, giving the top edge.
			if (fx > 0 && fx < 1 && fy > 0 && fy < 1) {
				if (Math.min(fx, 1 - fx) * r.width < Math.min(fy, 1 - fy) * r.height) fx = Math.rint(fx);
				else fy = Math.rint(fy);
			}
			return new double[] { fx, fy };
		}

		//-- a dock keeps its place relative to the box
		class BoxDock extends AbstractDock {
			/**
			 * Fractions of the box's width and height, each 0..1, set by onBorder or by parsing.
			 */
			double fx, fy;

			BoxDock(double[] f) {
				super(Box.this, null, 0.0);
				fx = f[0];
				fy = f[1];
				// Registering here is what makes Box.setBounds update this dock.
				docks.add(this);
				update();
			}

			void update() {
				// The angle follows the edge: right (fx 1) 0, bottom (fy 1) π/2, left (fx 0) π,
				// otherwise top −π/2. At a corner the first test wins, so (1,1) gets 0.
				Rectangle r = control.getBounds();
				set(new Point2D.Double(r.x + fx * r.width, r.y + fy * r.height),
					fx == 1 ? 0 : fy == 1 ? Math.PI / 2 : fx == 0 ? Math.PI : -Math.PI / 2);
			}

			/**
			 * Snaps the requested point onto the border before storing it, so the dock never
			 * leaves the outline.
			 */
			public void move(Point2D point) {
				double[] f = onBorder(point);
				fx = f[0];
				fy = f[1];
				update();
			}
		}

		/**
		 * Uses the same snapping as getDock but creates no dock, so it is suitable for previews.
		 */
		public Point2D getDockPoint(Point2D point) {
			Rectangle r = control.getBounds();
			double[] f = onBorder(point);
			return new Point2D.Double(r.x + f[0] * r.width, r.y + f[1] * r.height);
		}

		/**
		 * Creates and registers a new dock on every call.
		 */
		public Dock getDock(Point2D point) { return new BoxDock(onBorder(point)); }

		/**
		 * Text form "fx,fy", for example "0.0,0.5". Parsing also creates and registers a new dock.
		 */
		public FormatHandler getDockFormatHandler() {
			return new FormatHandler() {
				public String format(Object dock) { return ((BoxDock) dock).fx + "," + ((BoxDock) dock).fy; }
				public Object parse(String text) throws ParseException {
					String[] f = text.split(",");
					try {
						return new BoxDock(new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]) });
					} catch (RuntimeException e) {
						// A missing second part or a bad number raises a RuntimeException, which
						// is reported as a ParseException at offset 0.
						throw new ParseException("Bad dock: " + text, 0);
					}
				}
			};
		}
	}

	public static class Pin extends ArrowAnchor {
		public Pin(SymbolLibrary library, Schema schema) throws SchemaException {
			super(library, schema, new DefaultAnchoringPolicy(new Class[] { Box.class }));
			// Requires the library to be this Library; any other type fails with
			// ClassCastException.
			setArrow(((Library) library).arrow);
		}

		public String getElementClass() { return "pin"; }
	}

	/**
	 * Holds "template", the tool chosen by the buttons, and "propertiesEditor".
	 */
	private final DefaultProperties implementation = new DefaultProperties(null);
	private final DefaultSchema schema;

	public SchemaExample(final File file) throws Exception {
		super("SchemaExample: " + file);
		final Library library = new Library();
		SchemaProject project = new SchemaProject() {
			public SymbolLibrary[] getLibraries() { return new SymbolLibrary[] { library }; }
		};
		// Created with a null value and no handler; button() later puts a Template into it.
		implementation.create("template", null, null);
		implementation.create("propertiesEditor", Boolean.TRUE, PropertyHandlers.booleanPropertyHandler);
		schema = new DefaultSchema(project, implementation);
		schema.setErrorHandler(new DefaultSchema.ErrorHandler() {
			public void handleError(Schema s, SchemaException e) { e.printStackTrace(); }
		});
		// A missing file leaves the schema empty. A load failure prints its nested exception and
		// continues.
		if (file.exists()) {
			try {
				new DefaultSchemaStorageHandler().load(schema, new FileReader(file));
			} catch (SchemaLoadingException e) {
				e.getNestedException().printStackTrace();
			}
		}

		// Box tool: two outline points span the rectangle. Below 20 pixels on either side, the
		// size becomes 80x40 at the same origin. The name counts existing boxes plus one, so with
		// two boxes present it is "box3".
		Template box = new AbstractTemplate(library, "box", null, 2) {
			public void instantiate(Schema s, Point[] outline) throws SchemaException {
				Rectangle r = new Rectangle(outline[0]);
				r.add(outline[1]);
				if (r.width < 20 || r.height < 20) r.setSize(80, 40);
				int n = 1;
				for (Element e : s.getElements()) if (e instanceof Box) n++;
				Box b = new Box(library, s);
				b.setName("box" + n);
				b.setBounds(r);
				s.addElement(b);
			}
		};
		// Pin tool: one point. The pin is added to the schema, given its start point and then
		// asked to dock.
		Template pin = new AbstractTemplate(library, "pin", null, 1) {
			public void instantiate(Schema s, Point[] outline) throws SchemaException {
				Pin p = new Pin(library, s);
				s.addElement(p);
				p.setStartPoint(outline[0]);
				p.tryDock();
			}
		};
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(button("Box", box));
		bar.add(button("Pin", pin));
		getContentPane().add(bar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(schema), BorderLayout.CENTER);

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// JFrame calls window listeners before the default close operation, so the save runs
		// before EXIT_ON_CLOSE ends the program.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					PrintWriter out = new PrintWriter(new FileWriter(file));
					new DefaultSchemaStorageHandler().store(schema, out);
					out.close();
					// PrintWriter hides I/O errors, so checkError is the only sign that the write
					// failed.
					if (out.checkError()) System.err.println("Cannot write " + file);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		pack();
		setVisible(true);
	}

	/**
	 * Each click selects the template; a failure goes to the schema's error handler, which prints
	 * it.
	 */
	private JButton button(String text, final Template template) {
		JButton button = new JButton(text);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					implementation.putValue("template", template);
				} catch (SchemaException ex) {
					schema.notifyError(ex);
				}
			}
		});
		return button;
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					new SchemaExample(new File(args.length > 0 ? args[0] : "example.schema"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
