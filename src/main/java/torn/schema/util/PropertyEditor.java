/*
 * Runs one modal dialog, held entirely in static fields, for editing the properties of a given
 * array of schema elements. startEditing builds the dialog, then fills the element list and shows
 * it. List selections reach elementSelected and propertySelected through 200 ms Timeouts, and both
 * funnel into focus, which decides what is shown. readProperty formats the focused value into the
 * text area, and saveProperty parses it back, using element and library translators rebuilt for
 * each session. While an edit is unsaved, propertyModified keeps focus from moving until Save or
 * Cancel clears it.
 */
package torn.schema.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import torn.dynamic.Dynamic;
import torn.dynamic.StaticInvocation;
import torn.gui.DataModels;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.schema.Element;
import torn.schema.ReferenceTranslator;
import torn.schema.SchemaException;
import torn.schema.SymbolLibrary;
import torn.util.ResourceManager;
import torn.util.Timeout;

//
// Modal dialog for editing properties of schema elements.
//

public
class PropertyEditor
  implements SchemaConstants
{

	/////////////////////////////////////////////////////////////////
	//
	//
	// static -- data
	//
	//
	/////////////////////////////////////////////////////////////////

	private static final String PLEASE_SAVE_OR_CANCEL =
	  "Wybierz \"Zapisz\" lub \"Anuluj\" przed zmian\u0105 aktywnej w" +
		"\u0142a\u015bciwo\u015bci";
	
	/**
	 * Placeholder model that is never filled; the lists show it when there is no data or no
	 * focused element.
	 */
	private static ListModel emptyListModel = new DefaultListModel();
	
	// data
	private static Element[] _elements = null;
	/**
	 * Property names of the focused element in list order, so list index i is _properties.get(i);
	 * null when no element is focused.
	 */
	private static List _properties = null;

	// translators
	private static ReferenceTranslator elementTranslator = null;
	private static ReferenceTranslator libraryTranslator = null;
	
	// focused elements and properties
	// focusedElement == null => focusedProperty == null
	private static Element focusedElement = null;
	private static String focusedProperty = null;
	/**
	 * List indices matching the focused element and property, or -1 when nothing is focused;
	 * ensureCorrectSelection pushes them back into the lists.
	 */
	private static int focusedElementIndex = -1;
	private static int focusedPropertyIndex = -1;

	// components
	private static JList elements = null;
	private static JList properties = null;

	/**
	 * A selection change only starts one of these timers, so the handlers run with a 200 ms delay;
	 * focus stops both on every call.
	 */
	private static Timeout
	  elements_timer = null,
  	properties_timer = null;

	private static JTextArea text = null;
	private static JLabel statusBar = null;
  private static JDialog frame = null;

	private static Action
  	save_action = null,
    cancel_action = null;

	// property cooperation states
	private static boolean propertyLock = false;
	/**
	 * Set by the first edit of the text area and cleared only through setPropertyUnmodified or at
	 * session start and end; while set, focus refuses to move and Save and Cancel stay enabled.
	 */
	private static boolean propertyModified = false;

	/////////////////////////////////////////////////////////////////
	//
	//
	// public static -- interface
	//
	//
	/////////////////////////////////////////////////////////////////

	public static
	void startEditing(JFrame parent, Element[] elements) {
		// The dialog must exist before applyCurrentData, which installs models into its lists and
		// shows it.
		buildTornFrame(parent);
		applyCurrentData(elements);
	}

	public static
	void finishEditing() {
		// Returns at once when no dialog is open, so repeated calls do nothing.
		if(frame == null) return;
		
		frame.setVisible(false);
		
		status(null);
		_elements = null;
		propertyModified = false;
		// With propertyModified already false, focus is not blocked here: it clears the property
		// list and blanks the text area.
		focus(null, null, -1, -1);
		
		elementTranslator = null;
		libraryTranslator = null;
		
		// The lists get the empty model so they no longer point at the old elements.
		elements.setModel(emptyListModel);
		properties.setModel(emptyListModel);
		frame.dispose();
		
		// A null frame marks that no session is open, which the check on entry relies on.
		frame = null;
	}

	/////////////////////////////////////////////////////////////////
	//
	//
	// privates - preparation -- startup stuff
	//
	//
	/////////////////////////////////////////////////////////////////

	private static
	void applyCurrentData(Element[] elements) {
		_elements = elements;
		// The element translator covers every element of the first element's schema, not only the
		// selected ones, so reference properties may name any of them; an empty array fails at
		// index 0.
		elementTranslator = createDefaultElementTranslator(
			_elements[0].getSchema().getElements().toArray(new Element[0]));
		// Library codes are built only for the libraries used by the selected elements.
		libraryTranslator = createDefaultLibraryTranslator(getLibraries(_elements));

		// Each row is shown through getElementName, bound by name in the StaticInvocation, so
		// renaming that method breaks the list.
		PropertyEditor.elements.setModel(
		  DataModels.createMappedListModel(
		    DataModels.createListModel(_elements),
		    new StaticInvocation(PropertyEditor.class, "getElementName")));
		
		propertyModified = false;
		// a dialog closed by its window leaves the focus of the last editing
		focus(null, null, -1, -1);
		// With propertyModified just cleared, this disables Save and Cancel.
		refreshActions();
		
		frame.validate();
		// On a modal JDialog this call blocks until the dialog is hidden, so startEditing returns
		// only after the session ends.
		frame.setVisible(true);
	}
	
	public static
	String getElementName(Object element) {
		// Uses the current session's translator, which is null outside a session.
		return elementTranslator.getName(element);
	}

	/////////////////////////////////////////////////////////////////
	//
	//
	// privates - GUI construction
	//
	//
	/////////////////////////////////////////////////////////////////

	private static
	class IconCellRenderer extends DefaultListCellRenderer {
		private final Icon icon;

		public
		IconCellRenderer(String iconId) {
			icon = ResourceManager.getIcon(iconId);
		}

		public
		Component getListCellRendererComponent(
		  JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// DefaultListCellRenderer returns itself, a JLabel, so the cast holds and every row
			// gets the same icon beside its text.
			JLabel label = (JLabel)super.getListCellRendererComponent(
			  list, value, index, isSelected, cellHasFocus);
			label.setIcon(icon);
			return label;
		}
	}

	private static
	void buildTornFrame(JFrame parent) {
		// A new modal dialog owned by parent is built for each startEditing call.
		frame = new JDialog(parent, "Edytuj w\u0142a\u015bciwo\u015bci element\u00f3w...", true);
		frame.setBounds(0, 0, 400, 300);

		// statuslabel
		statusBar = new JLabel();
		
		Container root = frame.getContentPane();
		{
			root.setLayout(new BorderLayout());
			
			elements = new JList();
			elements.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			elements.setCellRenderer(new IconCellRenderer("schema/element.gif"));
			// Selection events only start this Timeout, which later calls elementSelected by name;
			// the properties list follows the same pattern with propertySelected.
			elements_timer = new Timeout(200, Dynamic.runnable(new StaticInvocation(PropertyEditor.class, "elementSelected")));
			elements.addListSelectionListener(
			  new ListSelectionListener() {
			  	public void valueChanged(ListSelectionEvent e) { elements_timer.start(); }
			  });

			properties = new JList();
			properties.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			properties.setCellRenderer(new IconCellRenderer("schema/property.gif"));
			properties_timer = new Timeout(200, Dynamic.runnable(new StaticInvocation(PropertyEditor.class, "propertySelected")));
			properties.addListSelectionListener(
			  new ListSelectionListener() {
			  	public void valueChanged(ListSelectionEvent e) { properties_timer.start(); }
			  });
			properties.setPreferredSize(new Dimension(300, 200));
						
			text = new JTextArea();
			// Every insert, removal or attribute change in the text calls propertyModified,
			// including those made by text().
			text.getDocument().addDocumentListener(
			  ListenerFactory.document_onChange(new StaticInvocation(PropertyEditor.class, "propertyModified")));
			
			JSplitPane slaveEditor = new JSplitPane(JSplitPane.VERTICAL_SPLIT, insertLabel(properties, "W\u0142a\u015bciwo\u015bci elementu"), text);
			slaveEditor.setContinuousLayout(true);

			JSplitPane masterEditor = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, insertLabel(elements, "Zaznaczone elementy"), slaveEditor);
			masterEditor.setContinuousLayout(true);

			save_action = new GenericAction("Zapisz zmiany", new StaticInvocation(PropertyEditor.class, "saveProperty"));
			// Cancel reuses readProperty: reloading the stored value overwrites the edited text,
			// and text() then clears the modified flag.
			cancel_action = new GenericAction("Anuluj zmiany", new StaticInvocation(PropertyEditor.class, "readProperty"));
			
			JToolBar toolBar = GUIUtils.createToolBar(new Object[] { save_action, cancel_action });

			root.add(toolBar, BorderLayout.NORTH);
			root.add(masterEditor, BorderLayout.CENTER);
			root.add(statusBar, BorderLayout.SOUTH);
		}
		GUIUtils.centerOnScreen(frame);
	}
	
	private static JComponent insertLabel(JComponent comp, String label) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(label), BorderLayout.NORTH);
		panel.add(comp, BorderLayout.CENTER);
		return panel;
	}
	
	/////////////////////////////////////////////////////////////////
	//
	//
	// programming logic -- event handlers
	//
	//
	/////////////////////////////////////////////////////////////////
	
	public static
	void elementSelected() {
		int i = elements.getSelectedIndex();
		// The bounds check also covers -1, which the list reports when nothing is selected.
		boolean ok = (i >= 0 && i < _elements.length);
		
		if(ok) {
			Element e = _elements[i];
			
			// The focused property carries over only to an element of the same library, compared
			// by identity, and an equal element class; otherwise the new element starts with no
			// property.
			boolean matchProperty = (focusedElement != null && focusedProperty != null);
			matchProperty = matchProperty && (e.getLibrary() == focusedElement.getLibrary());
			matchProperty = matchProperty && (e.getElementClass().equals(focusedElement.getElementClass()));
			
			// The old property index is passed along unchecked, and focus keeps the property only
			// if the new name list holds the same name at that index; for example, color at index
			// 1 survives only if the new list also has color at index 1.
			focus(e, matchProperty ? focusedProperty : null, i, matchProperty ? focusedPropertyIndex : -1);
		} else focus(null, null, -1, -1);
	}
	
	public static
	void propertySelected() {
		int i = properties.getSelectedIndex();
    // With no element focused the list holds the empty model, so i is -1 and _properties.size() is
    // never reached.
    boolean ok = (i >= 0 && i < _properties.size());
    
    focus(focusedElement, ok ? (String)_properties.get(i) : null, focusedElementIndex, ok ? i : -1);
	}
	
	public static
	void propertyModified() {
		// changes made by text() while propertyLock is set are ignored
		if(!propertyModified && !propertyLock) {
			propertyModified = true;
			// Only the first edit after a read or save refreshes the actions; later keystrokes
			// find the flag already set.
			refreshActions();
		}
	}
	
	/////////////////////////////////////////////////////////////////
	//
	//
	// programming logic -- privaties
	//
	//
	/////////////////////////////////////////////////////////////////
	
	private static
	void refreshActions() {
		// Save and Cancel are enabled together, exactly while an unsaved edit exists.
		save_action.setEnabled(propertyModified);
		cancel_action.setEnabled(propertyModified);
	}
	
	private static
	boolean equals(Object one, Object two) {
		// Null-safe equality for property names: two nulls are equal, and one null is not.
		if(one == two) return true;
		if(one == null || two == null) return false;
		return one.equals(two);
	}
	
	private static
	void focus(Element element, String property, int elementIndex, int propertyIndex) {
		// A pending delayed selection call is stopped because this call settles the focus itself.
		elements_timer.stop();
		properties_timer.stop();
		
		// A new element, compared by identity, always counts as a new property too, because its
		// property list is rebuilt.
		boolean
		  elementSelected = (element != focusedElement),
		  propertySelected = elementSelected || !equals(property, focusedProperty);
		
		// Nothing changed, so the early exit also skips ensureCorrectSelection.
		if(!propertySelected) return;

		// An unsaved edit blocks the move: both flags are cleared so the focus stays put, and only
		// the lists are reset below to the old selection.
		if(propertyModified) {
			status(PLEASE_SAVE_OR_CANCEL);
			elementSelected = propertySelected = false;
		} else {
			status(null);
		}
		
		if(elementSelected) {
			focusedElement = element;
			focusedElementIndex = elementIndex;
			
			// The names are copied into a new ArrayList that backs the list model, so list indices
			// map straight to names.
			_properties = (element != null ? new ArrayList(element.getProperties().getNames()) : null);
			properties.setModel(_properties != null
			  ? DataModels.createListModel(_properties)
			  : emptyListModel);
			
			// The property list is disabled while no element is focused.
			properties.setEnabled(_properties != null);
		}
		
		if(propertySelected) {
			// A null property short-circuits first, so a null _properties is never read; otherwise
			// the index must be in range and name the same entry.
			if(property == null ||
			   propertyIndex < 0 ||
			   propertyIndex >= _properties.size() ||
				 !_properties.get(propertyIndex).equals(property))
			{
				focusedProperty = null;
				focusedPropertyIndex = -1;
			} else {
				focusedProperty = property;
				focusedPropertyIndex = propertyIndex;
			}
			
			// Refreshes the text area for the new focus, or blanks it when no property is focused.
			readProperty();
		}
		
		// the lists may show a selection other than the focused one
		// (e.g. a rejected change), so restore it
		ensureCorrectSelection();
	}
	
	/**
	 * Synchronizes list selections with the focused element and property.
	 */
	
	private static
	void ensureCorrectSelection() {
		// Selection events fired here start the timers again, but the delayed handler then finds
		// the focus unchanged and returns at the early exit in focus.
		elements.setSelectedIndex(focusedElementIndex);
		properties.setSelectedIndex(focusedPropertyIndex);
	}
	
	
	
	public static
	void readProperty() {
		// Both an element and a property must be focused; otherwise the text area is emptied and
		// disabled.
		if(focusedElement != null && focusedProperty != null)
			try {
				// read property...
				Object value = focusedElement.getProperties().getValue(focusedProperty);
				// A null stored value shows as empty text; otherwise the property's handler
				// formats it, resolving references through this session's translators.
				String textValue = value == null ? "" :
					focusedElement.getProperties().getHandler(focusedProperty).format(libraryTranslator, elementTranslator, value);
				status("Property "+elementTranslator.getName(focusedElement)+'.'+focusedProperty+" read.");
				text(textValue);
			} catch (SchemaException ex) {
				// The error goes to the schema's notifyError, and the text area keeps its previous
				// content.
				focusedElement.getSchema().notifyError(ex);
			}
		else {
			text(null);
			status(null);
		}
	}
	
	private static
	void text(String msg) {
		propertyLock = true;
		text.setText(msg != null ? msg : "");
		// A null msg both empties and disables the area, which is how readProperty shows that
		// nothing is focused.
		text.setEnabled(msg != null);
		propertyLock = false;
		// The modified flag is cleared by a later event-queue task rather than here, after the
		// events queued so far have run.
		SwingUtilities.invokeLater(Dynamic.runnable(new StaticInvocation(PropertyEditor.class, "setPropertyUnmodified")));
	}
	
	private static
	void status(String msg) {
		statusBar.setText(msg != null ? msg : "");
	}
	
	// save, cancel
	
	public static
	void saveProperty() {
		// Parses the whole text area with the property's handler and stores the result in the
		// focused element.
		if(focusedElement != null && focusedProperty != null)
			try {
				// write property...
				String textValue = text.getText();
				Object value = focusedElement.getProperties().getHandler(focusedProperty)
					.parse(libraryTranslator, elementTranslator, textValue);
				focusedElement.getProperties().putValue(focusedProperty, value);
				status("Property "+elementTranslator.getName(focusedElement)+'.'+focusedProperty+" saved.");
				
				// The flag is cleared only after a successful putValue; on any error it stays set,
				// so focus stays blocked until a valid value is saved or Cancel is used.
				SwingUtilities.invokeLater(Dynamic.runnable(new StaticInvocation(PropertyEditor.class, "setPropertyUnmodified")));
			} catch (SchemaException ex) {
				focusedElement.getSchema().notifyError(ex);
			} catch (ParseException ex) {
				// Parse errors are wrapped by SchemaException.cannotParseProperty, so both kinds
				// of failure reach the schema the same way.
				focusedElement.getSchema().notifyError(
				  SchemaException.cannotParseProperty(focusedElement, focusedProperty, ex));
			}
		else
			status(null);
	}
	
	public static
	void setPropertyUnmodified() {
		propertyModified = false;
		refreshActions();
	}
	
	/////////////////////////////////////////////////////////////////
	//
	//
	// privates - element translator
	//
	//
	/////////////////////////////////////////////////////////////////
	
	private static
	ReferenceTranslator createDefaultElementTranslator(Element[] elements) {
		//
		// Tworzenie translatora
		//
		int size = elements.length;
		// Holds the chosen name for each element, keyed by identity.
		IdentityHashMap map = new IdentityHashMap(size);
		// Names handed out from property values, including suffixed ones; the bare '@' fallbacks
		// are not recorded here.
		TreeSet watched = new TreeSet();
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0; i < size; i++) {
			String name;
			try {
				// get name property of actual element!
				Object nameValue = elements[i].getProperties().getValue("name");
				name = nameValue != null ? nameValue.toString() : null;
			} catch (SchemaException ex) {
				name = null;
			}
			
			// build name
			if(name == null || name.length() == 0 || name.charAt(0) == '@')
			{
				// Missing, empty or unreadable names, and names starting with '@', become '@' plus
				// the element's index, e.g. '@4'.
				buffer.delete(0, buffer.length());
				buffer.append('@').append(i);
				map.put(elements[i], buffer.toString());
			} else
			if(!watched.contains(name)) {
				map.put(elements[i], name);
				watched.add(name);
			} else {
				// name already taken: try name@index, then name@identityHash
				buffer.delete(0, buffer.length());
				// Example: three elements all named x at indices 0, 1 and 2 get x, x@1 and x@2.
				buffer.append(name).append('@').append(i);
				String _name = buffer.toString();
				if(!watched.contains(_name)) {
					map.put(elements[i], _name);
					watched.add(_name);
				} else {
					buffer.delete(0, buffer.length());
					// Reached when name@index is already taken, for instance by an element whose
					// own name property is that string.
					buffer.append(name).append('@').append(System.identityHashCode(elements[i]));
					_name = buffer.toString();
					if(!watched.contains(_name)) {
						map.put(elements[i], _name);
						watched.add(_name);
					} else {
						buffer.delete(0, buffer.length());
						buffer.append('@').append(i);
						// The last resort is the bare '@' plus the index.
						map.put(elements[i], buffer.toString());
					}
				}
			}
		}
		
		// Names are read back in input order, so the array pairs index for index with elements.
		String[] names = new String[size];
		for(int i = 0; i < size; i++)
			names[i] = (String)map.get(elements[i]);
		return ReferenceTranslatorFactory.createTranslatorForArray(names, elements);
	}
	
	/////////////////////////////////////////////////////////////////
	//
	//
	// privates
	//
	//
	/////////////////////////////////////////////////////////////////

	private static
	ReferenceTranslator createDefaultLibraryTranslator(SymbolLibrary[] libs) {
		// Tworzenie translatora
		String[] names = new String[libs.length];
		for(int i = 0; i < libs.length; i++)
			names[i] = getDefaultLibraryCode(libs[i]);
		
		return ReferenceTranslatorFactory.createTranslatorForArray(names, libs);
	}
	
	private static
	String getDefaultLibraryCode(SymbolLibrary library) {
		return library.getClass().getPackage().getName();
	}
	
	/**
	 * Zwraca tablic&#281; r&#243;&#380;nych bibliotek (SymbolLibrary) wyst&#281;puj&#261;cych
	 * w podanej tablicy element&#243;w.
	 */
	private static
	SymbolLibrary[] getLibraries(Element[] elements) {
		if(elements.length == 0) return new SymbolLibrary[0];
		
		SymbolLibrary
		  lib = elements[0].getLibrary(),
			otherLib = null;
		
		// Scans from the last element down to index 1 for the first library that differs by
		// identity from element 0's.
		int i = elements.length;

		// search for library that is not lib
		while(--i > 0) {
			otherLib = elements[i].getLibrary();
			if(otherLib != lib) break;
		}
		
		// i reaches 0 only when every element shares one library.
		if(i == 0) return new SymbolLibrary[] { lib };

		// fill the library collection
		List list = new LinkedList();
		// Continues downward from just below otherLib; every index above it held lib, and index 0
		// is lib.
		while(--i > 0) {
			SymbolLibrary elementLib = elements[i].getLibrary();
			if(elementLib != lib &&
			   elementLib != otherLib &&
			   !list.contains(elementLib))
			  list.add(elementLib);
		}
		
		// build return array
		int index = list.size() + 2;
		SymbolLibrary[] array = new SymbolLibrary[index];
		// toArray fills the front of the larger array, and the two slots after the list are then
		// overwritten with otherLib and lib.
		list.toArray(array);
		array[--index] = lib;
		array[--index] = otherLib;
		
		return array;
	}

}
