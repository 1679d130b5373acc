/*
 * Runs the traffic-light screen: the constructor draws a start screen and starts a blink animation
 * timer. The first key press stops that timer and shows the editor, where keys pick a phase 1 to 5
 * (red, amber, green, a second amber phase, black pause) and set its length in seconds. FIRE
 * starts or stops a timer task that steps through the phases. Key handlers and timer tasks share
 * the package fields selected, tick, graphics and the sizes. The old timer is always cancelled
 * before a new one is stored.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Shows one large lamp for the selected phase with a doubled countdown. running is true while the
 * cycle runs, and the edit keys are ignored then.
 */
public final class TrafficCanvas extends GameCanvas implements CommandListener
{
    private MIDlet midlet;
    private Display display;

    /**
     * Width of a three-digit number before doubling, capped at the lamp diameter below.
     */
    private int digitWidth;
    private int lineHeight;
    /**
     * Drawing target shared with the timer tasks; fetched again after each full-screen mode
     * change.
     */
    Graphics graphics;
    
    int width;
    int height;
    /**
     * Lamp diameter, the smaller of width and height so the disc fits; LightBlinkTask also sizes
     * its lamps from it.
     */
    int lightSize;
    /**
     * Top-left corner that centers the lamp's square; on a 240x320 screen originX is 0 and originY
     * is 40.
     */
    private int originX;
    private int originY;
    /**
     * Phase code 1 to 5 being shown or edited.
     */
    int selected;
    private int durationRed; // Dauer der Phase in Sekunden
    private int durationAmber; // Dauer der Phase in Sekunden
    private int durationGreen; // Dauer der Phase in Sekunden
    private int durationAmberBlink; // Dauer der Phase in Sekunden
    private int durationPause; // Dauer der Phase in Sekunden
    /**
     * Seconds elapsed in the current phase for the cycle task, or the step number for the blink
     * animation.
     */
    int tick;
    private Timer timer;
    
    private Command exitCommand;
    private Command infoCommand;
    
    /**
     * True from construction until the first key press; while it is set, a key only leaves the
     * start screen.
     */
    private boolean showingStart;
    private boolean running;
    private boolean idle;

public TrafficCanvas(MIDlet mid)
    {
        // Passing false keeps key events flowing to keyPressed and keyRepeated, which handle all
        // input here.
        super(false);
        this.midlet = mid;
 
        this.display = Display.getDisplay(this.midlet);
        this.graphics = this.getGraphics();
        this.width = getWidth();
        this.height = getHeight();
        /* Durchmesser der Ampel muss jetzt mit der Aufloesung angepasst werden */
        if (width < height) {
            this.lightSize = width;
        } else {
            this.lightSize = height;
        }
        /* Position anpassen */
        originX = (width - lightSize)/2;
        originY = (height - lightSize)/2;
        
        this.lineHeight = Font.getDefaultFont().getHeight();
        this.digitWidth = Font.getDefaultFont().stringWidth("999");
        
        if (this.digitWidth > this.lightSize) {
        	this.digitWidth = this.lightSize;
        }

        exitCommand = new Command("EXIT", Command.EXIT, 0);
        infoCommand = new Command("INFO", Command.HELP, 1);
        addCommand(exitCommand);
        addCommand(infoCommand);
        setCommandListener(this);
        
        this.idle = false;
        this.running = false;
        this.showingStart = false;

        this.tick = 0;
        this.selected = 1;
        this.durationRed = 10;
        this.durationAmber = 2;
        this.durationGreen = 10;
        this.durationAmberBlink = 2;
        // Pause starts at 0, so the cycle skips phase 5 until it gets a length.
        this.durationPause = 0;

        this.showingStart = true;
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
        final int screenHeight = this.getHeight();
        
        this.graphics.setColor(0x000000);
        this.graphics.fillRect(0, 0, this.width, screenHeight);
        this.graphics.setColor(0xffffff);
        // The label sits one line height above the bottom of the full-screen height, which is
        // measured after the switch.
        this.graphics.drawString("-- START -- ", this.width/2, screenHeight - this.lineHeight, Graphics.TOP|Graphics.HCENTER);

        // The blink animation starts at 1 so its first run lights red.
        this.tick = 1;
        this.timer = new Timer();
        // Delay 0 draws the first frame at once; the task repeats each second until a key press or
        // EXIT cancels it.
        this.timer.scheduleAtFixedRate(new LightBlinkTask(this), 0, 1000);
    }

public final void commandAction(Command cmd, Displayable screen) {
        
	if (cmd.getCommandType() == Command.EXIT) {
        	// Cancelling the timer stops further task runs before the MIDlet is destroyed.
        	if (this.timer != null) {
				timer.cancel();
        	}
			this.midlet.notifyDestroyed();
		}
		
    	if (cmd.getCommandType() == Command.HELP) {
            Alert alert;
            alert = new Alert("ampelsurium 2.0 (demo)");
            // FOREVER keeps the alert until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            try {
            	// If the image can't be loaded, the exception is ignored and the alert shows text
            	// only.
            	alert.setImage(Image.createImage("/info.png"));
            } catch (IOException e) {
            }
            // The locale property can be null, hence the check; locales starting with "de" get the
            // German text, all others the English.
            String locale = System.getProperty("microedition.locale");
            if (locale != null && locale.startsWith("de")) {
            	alert.setString("Shareware\nwww.ampeldemo.example\ninfo@ampeldemo.example\n(c) 2010 Max Muster\n\nMitte: Start/Stop\nBei aus (Hg weiss):\nrauf-runter: Farbe\nlinks-rechts: Dauer - +\n1 bis 9: Dauer\n0: dauernd an\nschwarz: Pause f\u00fcr Blinken\nNur in Vollversion:\nZiffer 0: Faktor 10 an/aus\n");
            } else {
            	alert.setString("Shareware\nwww.ampeldemo.example\ninfo@ampeldemo.example\n(c) 2010 Max Muster\n\nCenter: start/stop\nwhen off (bg white):\nup-down: select color\nleft-right: length of phase - +\n1 to 9: length of phase\n0: always on\nblack: pause for blinking\nOnly in full version:\nnumber 0: factor 10 on/off\n");
            }
            // Showing an alert this way returns to this canvas once it is dismissed.
            this.display.setCurrent(alert);
    	}
}
    /**
     * Phase codes outside 1 to 5 are ignored.
     */
    private void setDuration(int value, int phase) {
        switch (phase) {
        	case 1: durationRed = value;
        		break;
        	case 2: durationAmber = value;
        		break;
        	case 3: durationGreen = value;
        		break;
        	case 4: durationAmberBlink = value;
        		break;
        	case 5: durationPause = value;
        		break;
        }
    }

    /**
     * Codes outside 1 to 5 give 0, the same value the cycle treats as a phase to skip.
     */
    public final int getDuration(final int phase) {
        switch (phase) {
        	case 1: return durationRed;
        	case 2: return durationAmber;
        	case 3: return durationGreen;
        	case 4: return durationAmberBlink;
        	case 5: return durationPause;
        }
        return 0;
    }

    /**
     * A held LEFT or RIGHT steps the selected length by 5 within 0 to 30, e.g. 12 goes to 7, 2, 0
     * and 27 goes to 30. It does nothing on the start screen or while running.
     */
    public final void keyRepeated(int keyCode)
    {
    	int value, duration;

        if ((showingStart) || (running)) {
        	return;
        }
        int action = getGameAction(keyCode);
        switch (action) {
		case LEFT:
			duration = getDuration(this.selected);
			if (duration != 0) {
    			value = duration - 5;
    			if (value < 0) {
    				value = 0;
    			}
    			this.setDuration(value, this.selected);
    	    	this.drawLights(this.selected);
    	    	this.drawCountdown(this.selected, 0);
			}
			break;
		case RIGHT:
			duration = getDuration(this.selected);
			if (duration != 30) {
    			value = duration + 5;
    			if (value > 30) {
    				value = 30;
    			}
    			this.setDuration(value, this.selected);
    	    	this.drawLights(this.selected);
    	    	this.drawCountdown(this.selected, 0);
			}
			break;
		default:
			break;
        }
    }

    public final void keyPressed(int keyCode)
    {
    	int value;

        // A key on the start screen is used only to leave it: the blink timer is cancelled,
        // full-screen mode is turned off and the editor is drawn on white.
        if (showingStart) {
        	if (timer != null) {
        		timer.cancel();
        	}
        	setFullScreenMode(false);
        	graphics = getGraphics();
            // Clears the step count left by the blink animation.
            this.tick = 0;
            showingStart = false;
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, width, height);
	    	drawLights(selected);
	    	drawCountdown(selected, 0);
	    	return;
        }

        // Digit key codes are consecutive, so keyCode - KEY_NUM0 is the digit; KEY_NUM7 sets 7
        // seconds.
        if ((keyCode >= KEY_NUM1) &(keyCode <= KEY_NUM9)) {
        	if (running) {
        		return;
        	}
        	this.setDuration(keyCode - KEY_NUM0, this.selected);
	    	this.drawLights(this.selected);
	    	this.drawCountdown(this.selected, 0);
        	return;
        }
        // Key 0 is consumed here without any action.
        if (keyCode == KEY_NUM0) {
        	return;
        }

        int action = getGameAction(keyCode);
        switch (action)
        {
        	case UP:
        		/* Jetzt wird die Phase ausgewaehlt */
        		if (!running) {
                    this.selected--;
                    if (this.selected == 0) {
                    	this.selected = 1;
                    }
        			this.drawLights(this.selected);
        	    	this.drawCountdown(this.selected, 0);
        		}
                break;
        	case DOWN:
        		if (!running) {
                    this.selected++;
                    if (this.selected > 5) {
                    	this.selected = 5;
                    }
        			this.drawLights(this.selected);
        	    	this.drawCountdown(this.selected, 0);
        		}
                break;
        	case LEFT:
        		/* Zeit verringern */
                if (!running) {
                	value = getDuration(this.selected);
    				// Decrements the length, stopping at 0.
    				setDuration((value>0)?(value-1):0, this.selected);
        	    	this.drawLights(this.selected);
        	    	this.drawCountdown(this.selected, 0);
                }
                break;
        	case RIGHT:
        		/* Zeit erhoehen */
                if (!running) {
                    // Reads the selected field, adds 1 with a cap of 30 and writes it back, so 30
                    // stays 30.
                    value = 0;
                    switch (this.selected) {
                	case 1: value = this.durationRed;
                		break;
                	case 2: value = this.durationAmber;
                		break;
                	case 3: value = this.durationGreen;
                		break;
                	case 4: value = this.durationAmberBlink;
                		break;
                	case 5: value = this.durationPause;
                		break;
                    }
                if (++value > 30) value = 30;

                switch (this.selected) {
                	case 1: this.durationRed = value;
                		break;
                	case 2: this.durationAmber = value;
                		break;
                	case 3: this.durationGreen = value;
                		break;
                	case 4: this.durationAmberBlink = value;
                		break;
                	case 5: this.durationPause = value;
                		break;
                    }
        	    	this.drawLights(this.selected);
        	    	this.drawCountdown(this.selected, 0);
                }
        		break;
        	case FIRE:
        		/* Start/Stop */
               	if (running) {
               		if (this.timer != null) {
               			timer.cancel();
               		}
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, width, height);
        	    	this.drawLights(this.selected);
        	    	this.drawCountdown(this.selected, 0);
                    running = false;
                    System.gc();
                    return;
               	} else if (!running) {
               		// Cancels any leftover timer, so two tasks never advance tick together.
               		if (this.timer != null) {
               			timer.cancel();
               		}
               		// A zero length shows the lamp steadily on black, with no timer and no
               		// countdown; running is still set, so edits stay blocked until the next FIRE.
               		if (this.getDuration(this.selected) == 0) {
                        this.graphics.setColor(0x000000);
                        this.graphics.fillRect(0, 0, this.width, this.height);
        	    		this.drawLights(this.selected);
        	    		running = true;
        				break;
        			}
               		// The first run comes one second after start, so the full length is shown
               		// first: red 10 shows 10, then 9 down to 1, and at tick 10 the next phase
               		// begins.
               		this.tick = 0;
               		timer = new Timer();
               		timer.scheduleAtFixedRate(new LightCycleTask(this), 1000, 1000);
                    this.graphics.setColor(0x000000);
                    this.graphics.fillRect(0, 0, this.width, this.height);
    		    	this.drawLights(this.selected);
    		    	this.drawCountdown(this.selected, 0);
    		    	running = true;
               	}
               	break;
        }
    }

    /**
     * Fills the centered disc in the phase color, black for pause, then writes dark grey watermark
     * rows down from the top and from one line below the middle, leaving room around the middle
     * for the countdown. Each loop draws at least one row, and the whole frame is flushed at the
     * end.
     */
    public final void drawLights(int phase)
    {
	    switch (phase) {
	       case 1:
	       	this.graphics.setColor(0xff0000);
        	break;
	       case 2:
        	this.graphics.setColor(0xffff00);
        	break;
	       case 3:
        	this.graphics.setColor(0x00ff00);
        	break;
	       case 4:
        	this.graphics.setColor(0xffff00);
        	break;
           case 5:
	       	this.graphics.setColor(0x000000);
	       	break;
	    }
        this.graphics.fillArc(this.originX, this.originY, this.lightSize, this.lightSize, 0, 360);
       	this.graphics.setColor(0x404040);

        int y = 0;
        do {
            this.graphics.drawString("www.ampeldemo.example - demo", this.width/2, y, Graphics.TOP|Graphics.HCENTER);
        	y += this.lineHeight;
        } while (y < this.height/2-this.lineHeight);
        y = this.height/2+this.lineHeight;
        do {
            this.graphics.drawString("www.ampeldemo.example - demo", this.width/2, y, Graphics.TOP|Graphics.HCENTER);
        	y += this.lineHeight;
        } while (y < this.height);

        this.flushGraphics();
    }

    /**
     * Shows the phase length minus the elapsed seconds at double size. The number is drawn at
     * normal size, then copied column by column and row by row so each pixel becomes a 2x2 block.
     */
    public final void drawCountdown(int phase, int counter) {
        String text;

        int value = getDuration(phase)-counter;
        // White digits go on the red and black lamps, black digits on amber and green.
        if ((phase == 1) | (phase == 5)) {
        	graphics.setColor(0xffffff);
        } else {
        	graphics.setColor(0x000000);
        }
        text = Integer.toString(value);
        // Centering at width/2-digitWidth/2 puts the text in the left half of a box starting at
        // x0, so the doubled text is centered on width/2. With width 240 and digitWidth 30, x0 is
        // 90 and the doubled box runs from 90 to 151.
        graphics.drawString(text, this.width/2-this.digitWidth/2, this.height/2-this.lineHeight, Graphics.TOP|Graphics.HCENTER);
        int x0=this.width/2-this.digitWidth;
        int y0=this.height/2-this.lineHeight;
        int w=this.digitWidth;
        int h=this.lineHeight;

        /* Text auf doppelte Groesse strecken, von hinten nach vorne kopiert */
        for (int i=w; i>=0; i--)   {
                this.graphics.copyArea(x0+i, y0, 1, this.lineHeight, x0+2*i, y0, Graphics.TOP|Graphics.LEFT);
                this.graphics.copyArea(x0+i, y0, 1, this.lineHeight, x0+1+2*i, y0, Graphics.TOP|Graphics.LEFT);
        }

        // Rows are doubled the same way, bottom first, over the already doubled width; for
        // lineHeight 16 the text fills y0 to y0+33.
        for (int i=h; i>=0; i--)   {
                this.graphics.copyArea(x0, y0+i, this.digitWidth*2, 1, x0, y0+2*i, Graphics.TOP|Graphics.LEFT);
                this.graphics.copyArea(x0, y0+i, this.digitWidth*2, 1, x0, y0+1+2*i, Graphics.TOP|Graphics.LEFT);
        }
        this.flushGraphics();
    }
}
