package wrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * This class forms the actual wrapper MIDlet and provides methods for
 * managing the wrapped MIDlets.
 */
public abstract class WrapperMIDlet extends MIDlet {
    
    public static final String VERSION = "1.0";
    
    public static int EXCEPTION_FORNAME = 1;
    public static int EXCEPTION_INSTANTIATION = 2;
    public static int EXCEPTION_ACCESS = 3;
    public static int EXCEPTION_STARTAPP = 4;
    
    /**
     * This holds the most recently constructed instance and stays null until a constructor runs.
     */
    private static WrapperMIDlet running;
    
    private String[] midletDefs;
    private Thread executing;
    private Wrapped executed;
    private String[] jadLines;
    private boolean platformRequestCalled;
    
    private static final char SEP = '|';

    /**
     * The constructor collects Game-i APPs properties to load the defined
     * MIDlets.
     */
    public WrapperMIDlet () {
        running = this;
        
        Vector v = new Vector();
        // Indices are read consecutively from 1, so a gap (Game-1, Game-3) ends the list at
        // Game-1.
        for (int i = 1; this.getAppProperty ("Game-" + i) != null; i++)
            v.addElement (this.getAppProperty ("Game-" + i));
        
        String[] s = new String[v.size()];
        for(int i = 0; i < s.length; i++)
            s[i] = (String)v.elementAt (i);
        
        this.midletDefs = s;
    }
    
    public static WrapperMIDlet getInstance () {
        return running;
    }
    
    /**
     * Returns the number of wrapped MIDlets.
     * @return the number of wrapped MIDlets.
     */
    public int getMIDletCount () {
        return this.midletDefs.length;
    }
    
    /**
     * Returns the name of the wrapped MIDlet.
     * @return the name of the wrapped MIDlet.
     * @param the index of the wrapped MIDlet.
     */
    public String getName (int index) {
        // A Game-i value has the form "name|icon|jad|class", e.g. "Snake | snake.png | snake.jad |
        // game.Snake". Without any '|', indexOf returns -1 and substring throws.
        return this.midletDefs[index].substring (0, this.midletDefs[index].indexOf (SEP)).trim();
    }
    
    /**
     * Returns the icon resource of the wrapped MIDlet.
     * @return the icon resource of the wrapped MIDlet.
     * @param the index of the wrapped MIDlet.
     */
    public String getIconResource (int index) {
        int nameEnd = this.midletDefs[index].indexOf (SEP);
        String path = this.midletDefs[index].substring (nameEnd+1, this.midletDefs[index].indexOf (SEP, nameEnd+1)).trim();
        // A leading '/' makes Class.getResourceAsStream resolve from the root rather than relative
        // to the wrapper's package, e.g. "snake.png" becomes "/snake.png".
        if (!path.startsWith ("/"))
            path = "/"+path;
        return path;
    }
    
    /**
     * Returns the jad resource of the wrapped MIDlet.
     * @return the jad resource of the wrapped MIDlet.
     * @param the index of the wrapped MIDlet.
     */
    public String getJadResource (int index) {
        int nameEnd = this.midletDefs[index].indexOf (SEP);
        int iconEnd = this.midletDefs[index].indexOf (SEP, nameEnd+1);
        // The jad path runs from the second '|' to the last one, so a class name must not contain
        // '|'. The example gives "/snake.jad".
        String path = this.midletDefs[index].substring (iconEnd+1, this.midletDefs[index].lastIndexOf (SEP)).trim();
        if (!path.startsWith ("/"))
            path = "/"+path;
        return path;
    }
    
    /**
     * Returns the class of the wrapped MIDlet.
     * @return the class of the wrapped MIDlet.
     * @param the index of the wrapped MIDlet.
     */
    public String getClass (int index) {
        // Everything after the last '|' is the class name. This overloads Object.getClass(), so
        // the no-argument call in readBytes still returns the runtime class.
        return this.midletDefs[index].substring (this.midletDefs[index].lastIndexOf (SEP)+1).trim();
    }
    
    /**
     * Executes a wrapped MIDlet.
     * @param the index of the wrapped MIDlet.
     */
    public void executeMIDlet (int index) {
        // Only one launch runs at a time. A call made while the executor thread is alive is
        // silently ignored.
        if (this.executing == null) {
            String jad = getJadResource (index);
            String className = getClass (index);
            this.executing = new Thread (new MIDletExecutor (index, jad, className));
            this.executing.start();
        }
    }
    
    /**
     * Disposes a wrapped MIDlet. It prepare the wrapper for another MIDlet to
     * be loaded.
     */
    public void disposeExecutingMIDlet () {
        this.executed = null;
        // With jadLines null, handleGetAppProperty answers only from the wrapper's properties.
        this.jadLines = null;
        this.platformRequestCalled = false;
        System.gc ();
    }
    
    /**
     * Returns if platformRequest was called and resets the flag.
     * @return if platformRequest was called.
     */
    public boolean platformRequestCalled () {
        // This reads and clears the flag, so a second call returns false until another
        // platformRequest.
        boolean value = this.platformRequestCalled;
        this.platformRequestCalled = false;
        return value;
    }
    
    /**
     * Returns the state of a requested permission.
     * @return the state of a requested permission.
     * @param the permission requested.
     */
    public int handleCheckPermission (String permission) {
        return this.checkPermission (permission);
    }
    
    /**
     * Returns the value of the application property of the wrapped MIDlet.
     * @return the value of the application property of the wrapped MIDlet.
     * @param the key.
     */
    public String handleGetAppProperty (String key) {
        if (this.jadLines == null)
            return this.getAppProperty (key);
        
        String fullKey = key+":";
        for (int i = 0; i < this.jadLines.length; i++) {
            // The first line starting with "key:" wins. The match is case-sensitive and allows no
            // space before the colon. "MIDlet-Name: Snake" yields "Snake".
            if (this.jadLines[i].startsWith (fullKey))
                return this.jadLines[i].substring (this.jadLines[i].indexOf (':')+1).trim();
        }
        
        // Keys missing from the jad fall back to the wrapper's own properties.
        return this.getAppProperty (key);
    }
    
    /**
     * Rewrites platformRequest.
     * @param the url to be requested.
     * @return the result of platformRequest.
     */
    public boolean handlePlatformRequest (String url) throws ConnectionNotFoundException {
        this.platformRequestCalled = true;
        return this.platformRequest (url);
    }
    
    /**
     * Rewrites notifyPaused.
     *
     */
    public void handleNotifyPaused () {
        this.notifyPaused();
    }
    
    /**
     * Rewrites resumeRequest.
     *
     */
    public void handleResumeRequest () {
        this.resumeRequest();
    }
    
    /**
     * Rewrites notifyDestroyed.
     *
     */
    public void handleNotifyDestroyed () {
        this.notifyDestroyed();
    }
    
    public InputStream handleGetResourceAsStream (Class c, String name) {
        return c.getResourceAsStream (name);
    }
    
    /**
     * Starts the wrapper MIDlet.
     */
    protected void startApp () throws MIDletStateChangeException {
        if (this.executed != null)
            this.executed.startApp();
    }
    
    /**
     * Pauses the wrapper MIDlet.
     */
    protected void pauseApp () {
        if (this.executed != null)
            this.executed.pauseApp ();
        else
            this.notifyPaused();
    }
    
    /**
     * Destroys the wrapper MIDlet.
     */
    protected void destroyApp (boolean unconditional) throws MIDletStateChangeException {
        if (this.executed != null)
            this.executed.destroyApp (unconditional);
        else
            this.notifyDestroyed();
    }

    protected void executed (int midlet, Wrapped wrapped) {}
    
    protected void executionException (int exceptionType, Throwable t) {}
    
    protected String[] readSplit (String jad) {
        Vector v = new Vector();
        byte[] bytes = this.readBytes (jad);
        
        if (bytes == null)
            return null;
        
        // The bytes are decoded with the platform default encoding.
        String jadContent = new String (bytes);
        
        int i = -1;
        int j = -1;
        while ((i = jadContent.indexOf ('\n', j+1)) != -1) {
            // Trimming drops the '\r' of CRLF line endings. Blank lines stay as empty strings.
            v.addElement (jadContent.substring (j+1, i).trim());
            j = i;
        }
        // This keeps a final line that has no trailing newline.
        if (j+1 < jadContent.length())
            v.addElement (jadContent.substring (j+1).trim());
        
        String[] s = new String[v.size()];
        for(i = 0; i < s.length; i++)
            s[i] = (String)v.elementAt (i);
        
        return s;
    }
    
    protected String readUTF8 (String jad) {
        byte[] jadContent = this.readBytes (jad);
        
        if (jadContent == null)
            return null;
        
        final int count = jadContent.length;
        // Each char takes at least one byte, so count chars always suffice.
        final char[] chars = new char[count];

        int i = 0;
        int charCount = 0;
        while (i < count) {
            int c = jadContent[i] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                                      i ++;
                                      chars[charCount ++] = (char)c;
                                      break;
                // This handles a two-byte sequence, e.g. C3 A9 gives (0x03<<6)|0x29 = 0xE9.
                case 12:
                case 13:
                                      {
                                      i += 2;
                                      if (i > count) return new String (jadContent, 0, count);
                                      int c2 = jadContent[i-1];
                                      if ((c2 & 0xc0) != 0x80) return new String (jadContent, 0, count);
                                      chars[charCount ++] = (char)(((c & 0x1f) << 6) | (c2 & 0x3f));
                                      break;
                                      }
                case 14:
                                      {
                                      // 3 bytes, 16 bits
                                      i += 3;
                                      if (i > count) return new String (jadContent, 0, count);
                                      int c2 = jadContent[i-2];
                                      int c3 = jadContent[i-1];
                                      if (((c2 & 0xc0) != 0x80) || ((c3 & 0xc0) != 0x80)) return new String (jadContent, 0, count);
                                      // E2 82 AC gives (2<<12)|(2<<6)|0x2C = 0x20AC.
                                      chars[charCount ++] = (char)(((c & 0x0f) << 12) |
                                                                   ((c2 & 0x3f) << 6) |
                                                                   ((c3 & 0x3f) << 0));
                                      break;
                                      }
                // Any invalid or four-byte lead byte falls back to decoding the whole content with
                // the default encoding, and that result is not cut at '['.
                default:
                                      // 10xx xxxx, 1111 xxxx
                                      return new String (jadContent, 0, count);
            }
        }
        // Skip everything before the first '['; without one the result is empty
        int start = charCount;
        for (i = 0; i < charCount; i++) {
            if (chars[i] == '[') {
                start = i;
                break;
            }
        }
        return new String(chars, start, charCount-start);
    }

    /**
     * This returns null both when the resource is missing and when reading fails.
     */
    protected byte[] readBytes (String uri) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] content = null;

        try {
            is = this.getClass().getResourceAsStream (uri);
            if (is != null) {
                baos = new ByteArrayOutputStream();
                byte[] buff = new byte[255];
                int bytesRead;
                while ((bytesRead = is.read(buff)) != -1)
                        baos.write(buff, 0, bytesRead);

                content = baos.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            try { if (is != null) is.close(); } catch(Exception e) {}
            try { if (baos != null) baos.close(); } catch(Exception e) {}
        }

        return content;
    }

    private class MIDletExecutor implements Runnable  {
        private int midlet;
        private String jad;
        private String className;
        
        public MIDletExecutor (int midlet, String jad, String className) {
            this.midlet = midlet;
            this.jad = jad;
            this.className = className;
        }
        
        public void run () {
            // These lines are loaded before the class, so handleGetAppProperty answers from this
            // jad while the MIDlet is constructed.
            jadLines = readSplit (this.jad);
            Class classMIDlet;
            try {
                classMIDlet = Class.forName (this.className);
            } catch (ClassNotFoundException e) {
                executing = null;
                executionException (EXCEPTION_FORNAME, e);
                return;
            }
            
            Wrapped wrapped;
            try {
                wrapped = (Wrapped) classMIDlet.newInstance();
            } catch (InstantiationException e) {
                executing = null;
                executionException (EXCEPTION_INSTANTIATION, e);
                return;
            } catch (IllegalAccessException e) {
                executing = null;
                executionException (EXCEPTION_ACCESS, e);
                return;
            } catch (ClassCastException e) {
                executing = null;
                executionException (EXCEPTION_INSTANTIATION, e);
                return;
            }
            
            // This is set before startApp so that pauseApp and destroyApp calls arriving during
            // startup are forwarded to the wrapped MIDlet.
            executed = wrapped;
            try {
                wrapped.startApp();
            } catch (Throwable t) {
                // No return here, so executed() below still runs after a failed startApp.
                executionException (EXCEPTION_STARTAPP, t);
            } finally {
                // executing is cleared on every exit path so that executeMIDlet accepts the next
                // request.
                executing = null;
            }
            
            executed (this.midlet, wrapped);
        }
    }
    
}
