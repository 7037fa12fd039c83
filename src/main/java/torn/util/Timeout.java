package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * One-shot delay: the action runs on the event thread when the delay
 * passes after the last start().
 */
public final class Timeout {
	private final Timer timer;

	public Timeout(int millis, final Runnable action) {
		timer = new Timer(millis, new ActionListener() {
			public void actionPerformed(ActionEvent e) { action.run(); }
		});
		timer.setRepeats(false);
	}

	public void start() { timer.restart(); }

	public void stop() { timer.stop(); }
}
