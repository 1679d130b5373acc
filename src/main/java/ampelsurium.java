/*
 * Building the canvas in the constructor already starts the start-screen animation; startApp then
 * makes that canvas the current screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ampelsurium extends MIDlet
{
  private TrafficCanvas canvas;

  public ampelsurium() {
    this.canvas = new TrafficCanvas(this);
  }

  public void startApp() {
	  Display.getDisplay(this).setCurrent(this.canvas);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean uncond) {
  }

}
