package torn.schema.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import torn.util.Disposable;

/**
 * Instancje tej klasy s<b>&#261;</b> u<b>&#380;</b>ywane do
 * monitorowania komponent&#243;w zawartych w drzewie zadanego
 * kontenera AWT. Dla ka<b>&#380;</b>dego komponentu obecnego lub
 * dodanego do kontenera wywo&#322;ywana jest na zdefiniowanym obiekcie
 * pe<b>&#322;</b>nomocnym metoda
 * <code>{@linkplain Delegate#installToComponent installToComponent}(component)</code>,
 * natomiast gdy komponent zostaje usuni<b>&#281;</b>ty z kontenera --
 * metoda
 * <code>{@linkplain Delegate#uninstallFromComponent uninstallFromComponent}(component)</code>.
 * 
 * W trybie g&#322;&#281;bokim obserwowane s<b>&#261;</b> r&#243;wnie<b>&#380;</b>
 * komponenty zagnie<b>&#380;</b>d<b>&#380;</b>onych kontener&#243;w.
 */

public
final class DescendantListener
    implements Disposable
{
	/////////////////////////////////////////////////////////////////
	//
	// public static classes
	// 
	/////////////////////////////////////////////////////////////////
	
	// public static interface Delegate
	/**
	 * Klasa
	 * {@link DescendantListener} wymaga zdefiniowania pe<b>&#322;</b>
	 * nomocnika, na rzecz kt&#243;rego s<b>&#261;</b> wywo&#322;ywane metody
	 * obserwuj&#261;ce. */
	
	public static
	interface Delegate
	{
		/**
		 * Wywo&#322;ywana dla ka<b>&#380;</b>dego komponentu, kt&#243;ry
		 * zaczyna by<b>&#263;</b> obserwowany: obecnego w kontenerze w chwili
		 * rozpocz<b>&#281;</b>cia nas&#322;uchiwania lub do niego dodanego.
		 */
		void installToComponent(Component comp);
		
		/**
		 * Wywo&#322;ywana dla ka<b>&#380;</b>dego komponentu, kt&#243;ry
		 * przestaje by<b>&#263;</b> obserwowany: usuni<b>&#281;</b>tego z kontenera
		 * lub obecnego w nim w chwili zako&#324;czenia nas&#322;uchiwania.
		 */
		void uninstallFromComponent(Component comp);
	}
	
	// public static class ComponentDelegate
	/**
	 * Por<b>&#281;</b>czny
	 * delegat dla {@link DescendantListener} zarz<b>&#261;</b>dzaj<b>&#261;</b>cy
	 * instancj<b>&#261;</b> <code>ComponentListener</code>-a. Metoda
	 * instaluj<b>&#261;</b>ca wywo&#322;uje na komponencie
	 * metod<b>&#281;</b> {@code addComponentListener}, natomiast metoda
	 * odinstalowuj<b>&#261;</b>ca wywo&#322;uje
	 * {@code removeComponentListener}.
	 */

	public static
	final class ComponentDelegate
	    implements Delegate
	{
		// ComponentDelegate
		/**
		 * Buduje delegata zarz<b>&#261;</b>dzaj<b>&#261;</b>cego
		 * podan<b>&#261;</b>
		 * instancj<b>&#261;</b>
		 * <code>ComponentListener</code>-a.
		 */

		public
		ComponentDelegate(ComponentListener listener) {
			this.listener = listener;
		}
		
		public final
		void installToComponent(Component c) {
			c.addComponentListener(listener);
		}
		
		public final
		void uninstallFromComponent(Component c) {
			c.removeComponentListener(listener);
		}
		
		/////////////////////////////////////////////////////////////////
		//
		// privates
		// 
		/////////////////////////////////////////////////////////////////
		
		private
		final ComponentListener listener;
	}
	
	/////////////////////////////////////////////////////////////////
	//
	// public methods
	// 
	/////////////////////////////////////////////////////////////////
	
	/**
	 * Tworzy obserwator akcji na kontenerze. Uwaga: domy&#347;lnie
	 * listener od razu zaczyna s<b>&#322;</b>ucha<b>&#263;</b>!
	 */
	
	public
	DescendantListener(Container cont, Delegate delegate, boolean deep) {
		this(cont, delegate, deep, true);
	}
	
	/**
	 * Tworzy obserwator akcji na kontenerze, decyduj<b>&#261;</b>c zarazem czy
	 * ma automatycznie zacz<b>&#261;</b>&#263; s<b>&#322;</b>ucha<b>&#263;</b>
	 */
	
	public
	DescendantListener(Container cont, Delegate delegate, boolean deep, boolean autostart) {
		this.container = cont;
		this.delegate = delegate;
		this.deepListening = deep;
		if(autostart) startListening();
	}
	
	/**
	 * Rozpoczyna nas&#322;uchiwanie, je&#347;li nie jest ju&#380; aktywne.
	 */
	
	public final
	void startListening() {
		// The flag keeps a second call from adding the shared container listener again and
		// installing the delegate twice on every component.
		if(!listening) {
			startListening(container);
			listening = true;
		}
	}
	
	/**
	 * Ko&#324;czy nas&#322;uchiwanie, je&#347;li jest aktywne.
	 */
	
	public final
	void stopListening() {
		// The subtree is walked as it is now; components removed while listening were already
		// uninstalled by componentRemoved.
		if(listening) {
			stopListening(container);
			listening = false;
		}
	}
	
	public final
	boolean isDeepListening() {
		return deepListening;
	}
	
	public final
	boolean isListening() {
		return listening;
	}
	
	public final
	void dispose() {
		// Disposing only stops listening, so a later startListening call can still resume.
		stopListening();
	}
	
	/////////////////////////////////////////////////////////////////
	//
	// privates
	// 
	/////////////////////////////////////////////////////////////////
	
	private
	final Container container;
	
	private
	final Delegate delegate;
	
	private
	final boolean deepListening;
	
	private
	boolean listening;
	
	
	/**
	 * The container listener goes on before the children are walked. In deep mode a nested
	 * container's subtree is installed before the container itself. The root container never gets
	 * installToComponent, only its descendants.
	 */
	private
	void startListening(Container container) {
		container.addContainerListener(containerListener);
		
		Component[] childs = container.getComponents();
		int i = 0, l = childs.length;
		for(Component comp; i < l; i++) {
			comp = childs[i];
			if(deepListening && (comp instanceof Container))
				startListening((Container)comp);
			
			delegate.installToComponent(comp);
		}
	}
	
	/**
	 * This mirrors startListening in the same order: a nested subtree is uninstalled before its
	 * own container.
	 */
	private
	void stopListening(Container container) {
		container.removeContainerListener(containerListener);
		
		Component[] childs = container.getComponents();
		int i = 0, l = childs.length;
		for(Component comp; i < l; i++) {
			comp = childs[i];
			if(deepListening && (comp instanceof Container))
				stopListening((Container)comp);
			
			delegate.uninstallFromComponent(comp);
		}
	}
	
	/**
	 * A single instance is added to every watched container, so removeContainerListener on any of
	 * them finds the same object.
	 */
	private
	final ContainerListener containerListener =
		new ContainerListener() {
			public
			void componentAdded(ContainerEvent e) {
				// The listener is attached only between startListening and stopListening, so
				// events arrive only while listening.
				assert listening;
				Component comp = e.getChild();
				// A container added in deep mode gets its own subtree watched, so later additions
				// deep inside it are seen too.
				if(deepListening && (comp instanceof Container))
					startListening((Container)comp);
				
				delegate.installToComponent(comp);
			}
			
			public
			void componentRemoved(ContainerEvent e) {
				assert listening;
				Component comp = e.getChild();
				// Removing a nested container detaches the shared listener from its whole subtree
				// and uninstalls every descendant.
				if(deepListening && (comp instanceof Container))
					stopListening((Container)comp);
				
				delegate.uninstallFromComponent(comp);
			}
		};
	
}
