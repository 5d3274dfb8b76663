package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A MIDlet run inside the wrapper MIDlet: the wrapper hands its own
 * lifecycle calls on to it.
 */
public interface Wrapped {
    
    public void startApp () throws MIDletStateChangeException;
    
    public void pauseApp ();
    
    public void destroyApp (boolean unconditional) throws MIDletStateChangeException;
}
