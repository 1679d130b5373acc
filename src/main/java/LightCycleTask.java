/*
 * Advances the running light cycle once per second, counting elapsed seconds in the canvas's
 * shared tick, and redraws the lamp and countdown.
 */
import java.util.TimerTask;

final class LightCycleTask extends TimerTask {
	private final TrafficCanvas canvas;

	LightCycleTask(final TrafficCanvas current) {
		canvas = current;
	}
	
	public final void run() {
		
		int duration;
/* 0=aus, 1=rot, 2=gelb, 3=gruen, 4=gelbes blinken, 5=pause */

		duration = canvas.getDuration(canvas.selected);
		canvas.tick++;
		if (canvas.tick >= duration) {
			// Wraps from 5 back to 1 and skips zero-length phases; FIRE starts this only for a
			// nonzero selected phase, and edits are blocked while running.
			do {
				canvas.selected++;
				if (canvas.selected == 6) {
					canvas.selected = 1;
				}
			} while (canvas.getDuration(canvas.selected) == 0);
		    canvas.tick = 0;
		}
		canvas.drawLights(canvas.selected);
		canvas.drawCountdown(canvas.selected, canvas.tick);
		canvas.flushGraphics();
	}
}
