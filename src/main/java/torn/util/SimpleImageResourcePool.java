package torn.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons read from a class path folder: icon <code>id</code> is the image <code>folder/id</code>.
 */
public final class SimpleImageResourcePool {
	private final String folder;

	public SimpleImageResourcePool(String classpathFolder) { folder = classpathFolder; }

	public Icon getIcon(String id) {
		URL url = SimpleImageResourcePool.class.getClassLoader().getResource(folder + '/' + id);
		return url != null ? new ImageIcon(url) : null;
	}
}
