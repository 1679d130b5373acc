/*
 * Plays a demo traffic-light animation on the canvas while its start screen shows. Once per second
 * it reads and advances the canvas's shared tick counter. On some ticks it repaints three stacked
 * lamps with one of them lit, then flushes the canvas.
 */
import java.util.TimerTask;

final class LightBlinkTask extends TimerTask {
	private final TrafficCanvas canvas;

	LightBlinkTask(final TrafficCanvas current) {
		canvas = current;
	}
	public final void run() {
		// r is the lamp radius. The three discs of diameter 2r are centered at height/2-2r,
		// height/2 and height/2+2r, so the stack spans 6r, about lightSize; for lightSize 240, r
		// is 40.
		int r = canvas.lightSize / 6;
	    // Tick starts at 1 and ticks 2, 5 and 6 redraw nothing, so red stays two seconds, amber
	    // one and green three. Tick 6 sets 0 and the increment below turns it into 1, giving a
	    // six-run cycle.
	    switch (canvas.tick) {
	    case 1:
	       	canvas.graphics.setColor(0xff0000);
	       	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2-3*r, 2*r, 2*r, 0, 360);
	       	canvas.graphics.setColor(0x404040);
        	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2-r, 2*r, 2*r, 0, 360);
        	canvas.graphics.setColor(0x404040);
        	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2+r, 2*r, 2*r, 0, 360);
	        canvas.flushGraphics();
	        break;
	    case 3:
	       	canvas.graphics.setColor(0x404040);
	       	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2-3*r, 2*r, 2*r, 0, 360);
	       	canvas.graphics.setColor(0xffff00);
        	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2-r, 2*r, 2*r, 0, 360);
        	canvas.graphics.setColor(0x404040);
        	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2+r, 2*r, 2*r, 0, 360);
	        canvas.flushGraphics();
	        break;
	    case 4:
	       	canvas.graphics.setColor(0x404040);
	       	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2-3*r, 2*r, 2*r, 0, 360);
	       	canvas.graphics.setColor(0x404040);
        	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2-r, 2*r, 2*r, 0, 360);
        	canvas.graphics.setColor(0x00ff00);
        	canvas.graphics.fillArc(canvas.width/2-r, canvas.height/2+r, 2*r, 2*r, 0, 360);
	        canvas.flushGraphics();
	        break;
	    case 6:
	    	canvas.tick = 0;
	        break;
	    default:
	        break;
	    }
	    canvas.tick++;
	}
}
