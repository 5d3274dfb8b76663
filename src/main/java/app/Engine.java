package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

// Core engine class: resources, options, sound, bitmap fonts, localized text and text drawing
public final class Engine implements PlayerListener {


//START OF VARIABLES
    
    // The key codes read from the head of /a/l
    public static final byte[] keyCodes = new byte[15];

    
    //START OF GRAPHICS VARIABLES

    // A Graphics object representing the main canvas Graphics object
    public static Graphics graphics;

    // An Engine object representing this Engine instance
    public static Engine instance;
    
    
    //START OF AUDIO VARIABLES

    // Set when a player reaches the end of its media
    public static boolean playEnded;

    // A long value representing the time at which the last playback ended
    public static long endTime;

    // A byte array representing the volume levels for the game
    public static final byte[] volumeLevels = new byte[] { 33, 66, 100 };

    // A byte value representing the current volume index for the game
    public static byte volumeIndex = 1;

    // An array of objects that represent different sound samples and their indices
    public static Object[] soundSlots;

    // A string array of audio mime types for each sound slot
    private static final String[] mimeTypes = new String[] {
        "midi",
        "x-wav",
        "mpeg",
        "basic",
        "x-tone-seq",
        "x-mid",
        "x-smaf",
        "amr",
        "amr-wb"
    };

    // A Player object representing the current audio player
    private static Player currentPlayer;

    // An int representing the index of the current sound
    public static int currentSound = -1;

    // A string array representing the volume bars for each volume level
    private static final String[] volumeBars = new String[] {
        "II",
        "IIII",
        "IIIIII"
    };

    // A boolean value representing whether sound is enabled
    public static boolean soundOn = false;

    // Set to let a landing block shake the board
    public static boolean shakeEnabled = false;

    
    //START OF IMAGE VARIABLES
    
    // An Image array for each loaded image
    public static Image[] images;

    // A byte array representing the number of image frames for each image
    public static byte[] frameCounts;

    // Two ints representing the start index and end index for the font images
    public static int imageEnd = Integer.MAX_VALUE;
    /**
     * Both start at Integer.MAX_VALUE, so the font range is empty until initImages runs.
     */
    public static int imageStart = Integer.MAX_VALUE;

    //START OF FONT STRINGS VARIABLE
    
    // An int representing the first capital letter of the current alphabet
    private static int capStart = 65; // 'A'
    
    // An int representing the last capital letter of the current alphabet
    private static int capEnd = 90; // 'Z'
    
    // An int representing the first lowercase letter of the current alphabet
    private static int lowerStart = 97; // 'a'
    
    // An int representing the last lowercase letter of the current alphabet
    private static int lowerEnd = 122; // 'z'
    
    // Distance between the first and the last capital letter
    private static int capCount = capEnd - capStart;
    
    // Distance between the first and the last lowercase letter
    private static int lowerCount = lowerEnd - lowerStart;

    // Sum of both letter distances
    private static int alphabetSize = capCount + lowerCount;

    // Character map (and target) variables store the character mapping for different characters
    private static String charMap;
    /**
     * This has the same length as charMap: charMap's character at position j is replaced by the
     * one here, and charMapStyle[j] gives its accent, where 0 means none.
     */
    private static String charMapTarget;
    private static byte[] charMapStyle;

    // Extra (non-letter) characters contained in each font image
    private static String[] glyphNames;
    
    // Header byte arrays store the height, width, and offsets of each glyph
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    /**
     * These are used only to place accents over glyphs.
     */
    private static byte[] glyphOffsetX,glyphOffsetY;
    
    // Uppercase boolean array stores a flag for each font indicating whether it only has capitals
    private static boolean[] uppercaseFlags;
    
    // Bold boolean array stores a flag for each glyph indicating whether it is bold
    private static boolean[] boldFlags;
    
    // Per-glyph widths for variable-width fonts
    private static byte[][] glyphSpacings;
    
    // A byte array representing the tracking between glyphs
    private static byte[] glyphTracking;
    
    // A byte array representing the space width of each font
    private static byte[] spaceWidths;
    
    // A byte array containing extra data for the font
    public static byte[] extraData;
    
    // A byte value representing the current text style
    public static byte textStyle = 3;

    // Languages variables
    public static int languageCount = -1; // number of available languages
    /**
     * This is -1 until a language is chosen; loadLanguages reads -1 as meaning no language has
     * been selected yet.
     */
    public static int languageIndex = -1; // index of the selected language
    
    // An array of strings representing the language codes
    public static String[] languageCodes;
    
    // Arrays of localized strings read from the text file
    public static String[] labels;
    public static String[] hints;
    public static String[] messages;

    // Set when no language was stored yet, so that one is chosen first
    public boolean firstRun = false;
    
    // String variable to hold the portal URL
    public static String  portalUrl;
    
    // Variables to track game status and information
    public static boolean demoMode = false; // Demo mode of the game
    
    public static boolean pendingReset = false;
    
    // Strings to store demo message and URL
    public static String demoMessage = null;
    public static String demoUrl = null;

    // Array to store localized labels
    public static String[] localizedLabels = null;

    // Logo and tile images (used for splash screen)
    private Image logo, tile;

//START OF METHOD FUNCTION

    // Engine method constructor. Sets the value of Engine.instance to the current instance
    public Engine() {
        
        // This must run before any sound plays, since playSound registers Engine.instance as the
        // player listener.
        Engine.instance = this;
        
    }
    
    // Maps a key code to an input index, or -1 if the key is not mapped

    public static final int keyToIndex(int key) {
        
        // Codes 1, 2, 5, 6 and 20-22 map to indices. keyToMask turns indices 3 and 7-10 into bits,
        // while indices 0 and 1 (codes 21 and 22) get no bit.
        switch (key) {
            
            case 1:
                return 7;
            case 2:
                return 9;
            case 5:
                return 10;
            case 6:
                return 8;
            case 20:
                return 3;
            case 21:
                return 0;
            case 22:
                return 1;
                
        }
        
        return -1;
    }
    
    // Maps a key code to an input bitmask; keys not listed are mapped through keyToIndex

    public static final int keyToMask(int key) {
        
        switch (key) {
			
            // Number keys give the same bits as the mapped codes: NUM2 and code 1 give 8, NUM4 and
            // code 2 give 2, NUM5 and code 20 give 1, NUM6 and code 5 give 4, and NUM8 and code 6
            // give 16.
            case Canvas.KEY_NUM2:
                return 8;
            case Canvas.KEY_NUM4:
                return 0x0002;
            case Canvas.KEY_NUM5:
                return 1;
            case Canvas.KEY_NUM6:
                return 0x0004;
				
            case Canvas.KEY_NUM8:
                return 0x0010;
                
        }
		
        switch (keyToIndex(key)) {
			
            case 3:
                return 1;
            case 7:
                return 8;
            case 8:
                return 16;
            case 9:
                return 2;
            case 10:
                return 4;
                
        }
		
        return 0;
    }

    // Method loadConfig- The method loads configuration data from a file
    // Input / Output Streams are used to read the data from a file, and store it in this game's data structures
    public final void loadConfig() {
        
        // Open the configuration resource
        String resName = "/l";
        InputStream is;
        is = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), ((resName.startsWith("/")) ? "/a":"/a/") + resName);
        
        
        // /a/l holds a skipped short, 15 key-code bytes, one image-count byte, then the sound
        // table read by loadSounds. A missing resource or a short file ends in the empty catch,
        // leaving the later tables unset.
        try {
            // Here, the input stream is loaded into the data input stream, a class that facilitates data reading
            DataInputStream dis = new DataInputStream(is);
            
            // Skip a leading short value
            dis.readShort();
            
            // The readFully method reads bytes from the input stream in this case dis, and stores them in a array of bytes
            dis.readFully (Engine.keyCodes);
            
            // Copy the soft key codes 0-1 into slots 11-12
            Engine.keyCodes[11] = Engine.keyCodes[0];
            // readFully has already filled slots 11 and 12 from the file; they are overwritten
            // here with codes 0 and 1.
            Engine.keyCodes[12] = Engine.keyCodes[1];
            
            // Allocate the image table
            Engine.initImages(0, dis.readByte(), 0);
            
            // loadSounds continues on the same stream, so it must come after the image-count byte.
            Engine.loadSounds(dis);
            
            dis = null;
            
        } catch(Exception e) {
            
        } finally {
            // The input stream is always closed
            try {
               is.close();
               is = null;
                
            } catch(Exception ignored) { }
        }
    }
    
    // Method to return a stored array of bytes from the record store; a broken store is deleted
    public final byte[] readRecord(String name) {
        RecordStore rs = null;

        boolean clearRecord = false;
        
        try {
            // Stores are named "a_" plus the name and keep the data as record 1. Opening with
            // false throws when the store does not exist.
            rs = RecordStore.openRecordStore(( "a_" + name), false);

            return rs.getRecord(1);
            
        } catch(Exception e) {
            
            // Any failure, including a missing store or record, marks the store for deletion, so
            // an unreadable record is dropped rather than read again later.
            clearRecord = true;
        
        } finally {
            
            if( rs != null ) { try { rs.closeRecordStore(); } catch( RecordStoreException ignored ) { } }
                
            // Deletion runs after closing because RMS will not delete a store that is still open.
            // A return from the try also passes through here first.
            if(clearRecord == true) {
               try { RecordStore.deleteRecordStore(( "a_" + name)); } catch(RecordStoreException ignored) { }
            }
        }

        return null;
    }
    
    // Method to write byte array of length to the record store
    public final void writeRecord(String name, byte[] data, int len) {
        RecordStore rs = null;
        boolean clearRecord = false;

        try {
            rs = RecordStore.openRecordStore(("a_" + name), true);
	   
            // A fresh store gets its first record, which is id 1; later writes overwrite id 1, so
            // this method keeps the store at one record.
            if(rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, len);
            } else {
                rs.setRecord(1, data, 0, len);
            }
	   
            // The size itself is not used. The call throws when record 1 is absent, which sends
            // the store to deletion below.
            rs.getRecordSize(1);
        
        } catch(Exception e) {
            clearRecord = true;
        
        } finally {
			
            try {
				
                if( rs != null ) { rs.closeRecordStore();  }
				
                // Deletion comes after close, as in readRecord, so a failed write leaves no store
                // at all.
                if(clearRecord == true) {
                    try {
                        RecordStore.deleteRecordStore("a_" + name);
					
                    } catch(RecordStoreException ignored) { }
                }
				
            } catch( RecordStoreException ignored ) { }
        }
    }
    
    // Delete the options record store
    public final void clearOptions() {
        try {
            // Once the store is deleted, the next loadOptions finds nothing and keeps the
            // in-memory values.
            RecordStore.deleteRecordStore(( "a_" + "opt"));
            
        } catch(RecordStoreException e) { }
    }
    
    // Method to load options from the record store
    public final void loadOptions() {
        byte[] data;
        
        try {
            
            data = readRecord("opt");
            
            // readRecord deletes a store it cannot read, so a damaged record is lost here.
            if(data == null || data.length < 1) { return; }
            
            ByteArrayInputStream input = null;
            DataInputStream dis = null;
            
            input = new ByteArrayInputStream(data);
            
            dis = new DataInputStream(input);
            
            // The field order must match saveOptions exactly: byte volume, int language, one int
            // per best score, four ints, a long and a boolean. With five best scores that is 1 + 4
            // + 20 + 16 + 8 + 1 = 50 bytes.
            Engine.volumeIndex = dis.readByte();
            Engine.languageIndex = dis.readInt();
            
            // The number of best scores is not stored but taken from the array length, so changing
            // that length shifts every later field of older records. A record that ends early
            // throws partway, leaving the fields read so far updated and the rest unchanged.
            for(int i = 0; i < MenuScreen.bestScores.length; i++) {
                MenuScreen.bestScores[i] = dis.readInt();
            }
            
            MenuScreen.totalScore = dis.readInt();
            MenuScreen.totalCleared = dis.readInt();
            MenuScreen.bestChain = dis.readInt();
            MenuScreen.bestCombo = dis.readInt();
            MenuScreen.playTimeMs = dis.readLong();
            
            Mid.offerTutorial = dis.readBoolean();
            
            dis.close(); dis = null;
            
            input = null;
            
            data = null;
            
        } catch(Exception e) {
        }
    }
    
    // Method to save options to the record store (same layout as loadOptions)
    public final void saveOptions() {
        try {

            ByteArrayOutputStream baos;
            DataOutputStream dos;
            
            byte[] data;
            baos = new ByteArrayOutputStream();
            
            dos = new DataOutputStream(baos);

            // Only the volume index is saved, not soundOn.
            dos.writeByte(Engine.volumeIndex);
            
            dos.writeInt(Engine.languageIndex);
            
            for(int i = 0; i < MenuScreen.bestScores.length; i++) {
                dos.writeInt(MenuScreen.bestScores[i]);
            }
            
            dos.writeInt(MenuScreen.totalScore);
            dos.writeInt(MenuScreen.totalCleared);
            dos.writeInt(MenuScreen.bestChain);
            dos.writeInt(MenuScreen.bestCombo);
            dos.writeLong(MenuScreen.playTimeMs);
            
            dos.writeBoolean(Mid.offerTutorial);
            
            data = baos.toByteArray();
            
            writeRecord("opt", data, data.length);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    

    //-----------------------------------------------------------------------------
	// Sound Related Functions
	//-----------------------------------------------------------------------------
    
    // Method to get sound status for display
    public static final String getSoundStatus() {
        // Build the string using existing labels
        StringBuffer str = new StringBuffer(Engine.labels[ 11 ] + ": ");
        
        // The labels must already be loaded: label 11 is the prefix and label 13 the sound-off
        // text. volumeIndex picks 2, 4 or 6 bars.
        if( !Engine.soundOn ) {
          // Append the sound-off label
          str.append(Engine.labels[ 13 ]);
        
        } else {
          // Append volume bars (e.g. "II", "IIII", "IIIIII")
          str.append(Engine.volumeBars[ Engine.volumeIndex ]);
        }
        
        return str.toString();
    }

    // Method to stop and release the current player
    public static final void stopSound() {
        // Each release step has its own try, so a failure in stop or deallocate does not skip
        // close.
        if (currentSound >= 0 && currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) { }
            try {
                currentPlayer.deallocate();
            } catch (Exception e) { }
            try {
                currentPlayer.close();
            } catch (Exception e) { }
            currentPlayer = null;
        }
        
        // currentSound is cleared even when there is no player, so later calls treat nothing as
        // playing.
        currentSound = -1;
    }

    // Method to play sound by idx
    public static final void playSound(int idx) {
        // Return if sound is turned off
        if (!soundOn) return;
        
        // Slots 0 and 1 are handled as music: a repeat request does not restart them, and an empty
        // music slot silences playback.
        try {
            // Validate the requested slot
            if(Engine.soundSlots == null || idx < 0 || idx >= Engine.soundSlots.length || Engine.soundSlots[idx] == null) {
                // Stop sound only for specific slots
                if ((idx == 1 || idx == 0) && currentSound >= 0) {
                    // A missing music slot stops whatever is playing, while a missing effect slot
                    // leaves it running.
                    stopSound();
                }
                return;
            }
        
            // Stop current sound unless the same music slot is already playing
            if (currentSound >= 0 && currentPlayer != null) {
                // A request for the music slot that is already started returns early. Any other
                // request, including a tone or an effect, first stops the current player, so at
                // most one Player is kept.
                if (currentSound != idx || (idx != 0 && idx != 1) || currentPlayer.getState() != Player.STARTED) {
                    stopSound();
                } else {
                return;
               }
            }
            
            // Handle audio or waveform sound based on type of sound slot
            if (Engine.soundSlots[idx] instanceof byte[]) {
                byte[] input = (byte[]) Engine.soundSlots[idx];
                // The last byte of a format-4 entry is the index into mimeTypes and is left out of
                // the audio stream. A 101-byte entry plays bytes 0-99 as "audio/" plus
                // mimeTypes[data[100]].
                InputStream stream = new ByteArrayInputStream(input, 0, input.length-1); // Prepare input stream
                Player currPlayer = null; // Initialize player
                try {
                    // Create a player based on mime type
                    currPlayer = Manager.createPlayer(stream, "audio/" + mimeTypes[input[input.length-1]]);
                    currPlayer.realize(); // Realize the audio player for playback preparation
                    currPlayer.prefetch(); // Prefetch data for smooth playback
                    // The listener sets playEnded and endTime when the media ends.
                    currPlayer.addPlayerListener(Engine.instance); // Add listener for playback completion detection

                    int loopCount = 1;
                    if(idx == 1 || idx == 0) {
                        loopCount = -1;
                    } else {
                        loopCount = 1;
                    }
                    
                    // Reset the playEnd flag
                    Engine.playEnded = false;
                    
                    // Every sound, including slots 0 and 1, is played once
                    if(idx == 1 || idx == 0) {
                        loopCount = 1;
                    }
                    
                    currPlayer.setLoopCount(loopCount); // Set number of times to play the sound
                    
                    // Set volume level
                    VolumeControl volumeControl = (VolumeControl) currPlayer.getControl("VolumeControl");
                    
                    if(volumeControl != null) {
                        // An out-of-range index from stored options is reset to 1 (level 66) and
                        // kept.
                        if(Engine.volumeIndex < 0 || Engine.volumeIndex >= Engine.volumeLevels.length) {
                            Engine.volumeIndex = 1; // Default volume level
                        }
                        volumeControl.setLevel(Engine.volumeLevels[Engine.volumeIndex]);
                    }
					
                    // Start playback and update current sound and player
                    currPlayer.start();
                    // The player is recorded only after start succeeds. On failure the catch
                    // closes it and currentSound keeps its earlier value.
                    currentSound = idx;
                    currentPlayer = currPlayer;

                    
                } catch (Exception e) {
                    // Close player in case of exception
                    try { currPlayer.close(); currPlayer = null; } catch (Exception ignored) {}
                } finally {
                    // Close the stream for cleanup
                    try { stream.close(); stream = null; } catch (IOException e) {}
                }
            
            } else {
                // For tone data, play the tone
                short[] tone = (short[])Engine.soundSlots[idx];
                try {
                    // Tones use Manager.playTone(note, duration in ms, volume) and never become
                    // currentPlayer, so stopSound cannot cut them short.
                    Manager.playTone(tone[0], tone[1], tone[2]);
                } catch (Exception e) { }
            }
    
        } catch(Exception e) {
            // Catch any exceptions to avoid crashes due to invalid index or other issues
        }
    }

    // Method to load sounds
    public static final void loadSounds(DataInputStream dis) throws IOException {
        // The ten slots are fixed, so sound ids in the data must be 0-9.
        Engine.soundSlots = new Object[10];
        Object obj = null;
        // Each entry is a type byte, its payload, a short id count, that many id bytes, then a
        // short that is skipped. One payload may be shared by several ids.
        int count = dis.readShort();
        // Loop over the input data to parse each sound entry
        while (count-- > 0) {
            // An exception inside one entry is swallowed, and the loop goes on with the next count
            // from wherever the stream stopped.
            try {
                int type = dis.readByte();
                switch (type) {
                    case 4: {
                        // Read sound data length and data itself (for format 4)
                        int length = dis.readShort();
                        // length + 1 bytes are read: the payload plus the trailing mime-type index
                        // byte that playSound uses.
                        byte[] data = new byte[length + 1]; // Allocate data array + 1 for format
                        dis.readFully(data); // Read the sound data
                        obj = data; // Store data in obj
                        break;
                    }
                    case 5: {
                        // Read tone values (for format 5)
                        short[] tone = new short[3];
                        // A tone is a note byte, a duration short and a volume byte, widened to
                        // shorts for playTone.
                        tone[0] = dis.readByte();
                        tone[1] = dis.readShort();
                        tone[2] = dis.readByte();
                        obj = tone; // Store the tone data
                        break;
                    }
                    // Slots filled before an unknown type stay in place, and the entries after it
                    // are never read.
                    default: {
                        // Stop loading on an unknown sound format
                        return;
                    }
                }
                
                // Read sound IDs and map them to the corresponding sound objects
                int numIds = dis.readShort();
                while (numIds-- > 0) {
                    Engine.soundSlots[dis.readByte()] = obj; // Map sound ID to obj
                }
                dis.readShort();

            } catch (Exception e) {
                // Handle any exceptions that occur while loading sounds
            }
        }
    }

    // Method to cycle sound off and through the volume levels
    public static final void toggleSound() {
        // The cycle is off, then on at index 0 (33), then 1 (66), then 2 (100), then off again.
        // Turning off stores index 1.
        if (!soundOn) {
            // Turn sound on and reset volume level to 0
            soundOn = true;
            volumeIndex = 0;
        } else {
            // Increment volume level and check if it exceeds maximum
            volumeIndex++;
            if (volumeIndex >= volumeLevels.length) {
                // Turn sound off and reset volume level to 1
                soundOn = false;
                volumeIndex = 1;
            }
        }
    }

    // Player listener callback
    public final void playerUpdate(Player player, String string, Object object) {
        // This compares by reference, so it matches only when the player passes the END_OF_MEDIA
        // constant itself.
        if (string == PlayerListener.END_OF_MEDIA) {
            playEnded = true; // Flag for playback completion
            endTime = System.currentTimeMillis(); // Store end time
        }
    }

    // Method to allocate the image table
    public static final void initImages(int imageStart, int imageCount, int extraImageCount) {
        // Font slots are the range [imageStart, imageEnd), and extra slots follow imageEnd where
        // loadFont never clears them. loadConfig passes start 0 and no extras, so the font range
        // covers the whole table.
        Engine.imageStart = imageStart; // Set start index for images
        Engine.imageEnd = imageStart + imageCount; // Calculate the end index for images
        Engine.images = new Image[imageStart + imageCount + extraImageCount]; // Allocate space for images
        Engine.frameCounts = new byte[Engine.images.length]; // Allocate space for frame counts based on images length
    }

    // Method to load image frames
    public static final void loadImageFrames(DataInputStream dis, int imgIdx, int targetFrame) throws IOException {
        // An entry is laid out as a flags byte, the base image length as a short, and the base
        // image bytes. Animated entries then add a short frame count and one delta for each frame
        // after the first. A delta is a change count followed by that many triples of (short byte
        // index, byte value), patched into a copy of the base image, 3 bytes per change.
        Image img = null;
        byte flags = dis.readByte(); // Read flags
        short dataLength = dis.readShort(); // Read image data length
        
        // Adjust for single frame flag if necessary
        boolean isSingleFrame = false;
        // When flag bit 2 is clear the entry is a single frame with no frame count and no deltas,
        // and targetFrame is forced to 0.
        if((flags & 2) == 0) {
            isSingleFrame = true;
            targetFrame = 0;
        }

        // An empty entry returns before frameCounts is written, so the slot keeps its previous
        // count.
        if (dataLength == 0) {
              return; // No data to load
        }
        
        // Read the base image data
        byte[] imageData = new byte[dataLength];
        dis.readFully(imageData);
        
        // Read frame count (to load for animation)
        short numberOfFrames = 1;
        if(!isSingleFrame) {
           numberOfFrames = dis.readShort();
        }

        // Load all frames if the target frame is negative
        if(targetFrame < 0) {
            // A negative targetFrame loads every frame into consecutive slots from imgIdx on, so
            // the table needs numberOfFrames slots there.
            int currentIndex = imgIdx;
            byte[] frameData = new byte[dataLength];
        
            for(int i = 0; i < numberOfFrames; i++) {
                // Each frame starts from a fresh copy of the base image, so every delta is
                // relative to frame 0, not to the previous frame.
                System.arraycopy(imageData, 0, frameData, 0, imageData.length);
                
                // Apply modifications from the stream for each frame
                if(i > 0) {
                    int changeCount = unsignedByte(dis.readByte());
                    for(int j = 0; j < changeCount; j++) {
                        short changeIndex = dis.readShort();
                        byte changeValue = dis.readByte();
                        frameData[changeIndex] = changeValue;
                    }
                }
                
                // A slot that is already filled keeps its image. Its delta bytes are still
                // consumed, which keeps the stream in step.
                if(images[currentIndex] == null) {
                    img = Image.createImage(frameData, 0, frameData.length);
                    images[currentIndex] = img;
                    img = null;
                
                    // Give time for the image to be processed
                    try {
                       Thread.sleep(50L);
                
                    } catch (InterruptedException ignored) { }
                }
                
                currentIndex++;
              }
          
          } else {
            // Skip to the requested frame
             int frameIndex = 0;
             if(targetFrame > 0) {
                // Frame 0 is the base image and has no delta, so reaching frame n skips deltas 1
                // to n-1; targetFrame 3 skips deltas 1 and 2 and then applies delta 3. In this
                // path a change count byte of 0 means the real count follows as a short.
                while(++frameIndex < targetFrame) {
                    int changeCount = unsignedByte(dis.readByte());
                    
                    if(changeCount == 0) {
                        changeCount = dis.readShort();
                    }
                    
                    // Each change is 3 bytes: a short index plus a value byte.
                    dis.skipBytes(changeCount * 3);
                }
                
                int changeCount = unsignedByte(dis.readByte());
                
                if(changeCount == 0) {
                    changeCount = dis.readShort();
                }
                
                // Apply the target frame modifications
                for(int j = 0; j < changeCount; j++) {
                    short changeIndex = dis.readShort();
                    byte changeValue = dis.readByte();
                    imageData[changeIndex] = changeValue;
                }
            }
          
            // Load the specific image
            if(images[imgIdx] == null) {
                // Only the requested frame is decoded, and it goes into imgIdx itself.
                img = Image.createImage(imageData, 0, imageData.length);
                images[imgIdx] = img;
                img = null;
            }
          
            // Skip remaining frames
            while(++frameIndex < numberOfFrames) {
                // The deltas after the loaded frame are consumed so that the stream ends at the
                // end of this entry. With 5 frames and targetFrame 3, this skips delta 4.
                int changeCount = unsignedByte(dis.readByte());
                dis.skipBytes(changeCount * 3);
            }
        }
        
        // Store frame count and the flag bit 4 in the high bit
        Engine.frameCounts[imgIdx] = (byte) numberOfFrames;
        
        // Flag bit 4 sets the high bit of the stored count, which makes the byte negative; 3
        // frames with the flag are stored as 0x83 (-125).
        if((flags & 4) != 0) {
            Engine.frameCounts[imgIdx] |= 0x80;
        }
    }

    // Method to read image data from the input stream
    public static final Image readImage(DataInputStream dis, int imgIdx) throws IOException {
        Image img = null;
        // With imgIdx -1 the image is read without touching the table; otherwise the slot is
        // cleared first, so an empty entry leaves it null.
        if(imgIdx >= 0) {
            Engine.images[imgIdx] = null;
        }

        // No frame data is read, so this entry must be a single frame.
        dis.readByte(); // Skip flags
        short imageLength = dis.readShort(); // Read image length
        
        if (imageLength > 0) {
            byte[] imageData = new byte[imageLength];
            dis.readFully(imageData, 0, imageLength); // Read image data
            img = Image.createImage(imageData, 0, imageLength); // Create image from data

            // Give time for the image to be processed
            try {
               Thread.sleep(50L);
               
            } catch (InterruptedException e) { }
            
            if (imgIdx >= 0) {
               Engine.images[imgIdx] = img;
            }
        }
        
        return img;
    }

    // Method to load font files
    public final void loadFont() {
        // Determine font file based on language
        String fontFile = "/font";
        
        // Language codes "gr" and "ru" select their own font file and Unicode letter ranges: Greek
        // 913-937 and 945-969, Cyrillic 1040-1071 and 1072-1103. Any other code uses Latin A-Z and
        // a-z. languageIndex must already be valid here.
        if(Engine.languageCodes[Engine.languageIndex].toLowerCase().equals("gr")) {
            fontFile += "__gr";
            Engine.capStart = 913;
            Engine.capEnd = 937;
            Engine.lowerStart = 945;
            Engine.lowerEnd = 969;
            
        } else if(Engine.languageCodes[Engine.languageIndex].toLowerCase().equals("ru")) {
            fontFile += "__ru";
            Engine.capStart = 1040;
            Engine.capEnd = 1071;
            Engine.lowerStart = 1072;
            Engine.lowerEnd = 1103;
            
        } else {
            // Default font (Latin)
            Engine.capStart = 65;
            Engine.capEnd = 90;
            Engine.lowerStart = 97;
            Engine.lowerEnd = 122;
        }
        
        // Calculate capital and lowercase letter ranges
        Engine.capCount = Engine.capEnd - Engine.capStart;
        Engine.lowerCount = Engine.lowerEnd - Engine.lowerStart;
        
        // Include lowercase in alphabet size
        Engine.alphabetSize = Engine.capCount + Engine.lowerCount;
        
        // Clear old font images
        for(int i = Engine.imageStart; i < Engine.imageEnd; i++) {
            // The slots are cleared because loadImageFrames keeps any non-null slot; without this
            // the new font would not replace the old one.
            Engine.images[i] = null;
        }
        
        // Load selected font resource
        InputStream stream = null;
        stream = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), ((fontFile.startsWith("/")) ? "/a":"/a/") + fontFile);
        
        // If the font file is missing, loading ends in the catch and the font slots stay null.
        try {
            DataInputStream dis = new DataInputStream(stream);
            Engine.loadFontData(dis); // Load font data from stream
        } catch(Exception e) {
            try {
               stream.close();
               stream = null;
            } catch(Exception ignored) { }
            
            return;
        
        } finally {
            try {
               stream.close();
               stream = null;
            } catch(Exception ignored) { }
        }
    }

    // Method to load font data from input stream
    public static final void loadFontData(DataInputStream dis) throws IOException {
        // Determine the number of font images to load
        int fontCount = Engine.imageEnd - Engine.imageStart;
        
        // Read and load image frames
        for(int i = 0; i < fontCount; i += Engine.frameCounts[Engine.imageStart + i]) {
            // The step is the frame count just stored, so an animated font image fills several
            // consecutive slots and the loop lands on the next entry.
            Engine.loadImageFrames(dis, Engine.imageStart + i, -1);
        }
        
        // Read character map and related data
        charMap = dis.readUTF();
        // charMap, charMapTarget and charMapStyle are read in parallel. Position j of charMap is
        // drawn as charMapTarget[j] with accent style charMapStyle[j], so all three must have the
        // same length.
        charMapTarget = dis.readUTF();
        
        int charMapLength = dis.readShort();
        charMapStyle = new byte[charMapLength];
        dis.readFully(charMapStyle, 0, charMapStyle.length);
        
        dis.readShort(); // Skip unused data
        
        // Initialize arrays for glyph metadata
        glyphNames = new String[fontCount];
        glyphHeights = new byte[fontCount];
        glyphWidths = new byte[fontCount];
        glyphOffsetX = new byte[fontCount];
        glyphOffsetY = new byte[fontCount];
        uppercaseFlags = new boolean[fontCount];
        boldFlags = new boolean[fontCount];
        glyphSpacings = new byte[fontCount][];
        glyphTracking = new byte[fontCount];
        spaceWidths = new byte[fontCount];
        
        dis.readShort(); // Skip unused data
        
        // The metadata arrays are indexed by font number, which is the image slot minus
        // imageStart.
        int index = 0;
        
        // Loop to read and process the font glyphs
        while( index < fontCount) {
            int imageIdx = index + Engine.imageStart;
            // All frames of one image share a single metadata block, which is copied to them
            // below.
            int repeatFrames = Engine.frameCounts[imageIdx]; // Number of frames sharing this metadata
            
            // Read extra characters and set metadata
            glyphNames[index] = dis.readUTF();
            int glyphNameLen = glyphNames[index].length();
            glyphHeights[index] = (byte) Engine.images[imageIdx].getHeight();
            
            uppercaseFlags[index] = false;
            glyphSpacings[index] = null;
            glyphTracking[index] = 0;
            
            // Properties are a short count of (flag byte, value) pairs. A flag outside 0-8 reads
            // no value, so the bytes after it are taken as the next flag.
            int flagsCount = dis.readShort();
            
            // Read properties for the font
            while( --flagsCount >= 0) {
                int flag = dis.readByte();
                
                // Parse properties based on type
                switch( flag) {
                    case 0: // Uppercase
                        uppercaseFlags[index] = dis.readBoolean();
                        break;
                    case 1: // Glyph widths
                        glyphSpacings[index] = new byte[dis.readShort()];
                        dis.readFully( glyphSpacings[index]);
                        break;
                    case 2: // Tracking
                        glyphTracking[index] = dis.readByte();
                        break;
                    case 3: // Extra data
                        // extraData and textStyle are global, so the last font that sets them
                        // wins.
                        Engine.extraData = new byte[dis.readShort()];
                        dis.readFully(extraData);
                        break;
                    case 4: // Text style
                        Engine.textStyle = dis.readByte();
                        break;
                    case 5: // Offset X
                        glyphOffsetX[index] = dis.readByte();
                        break;
                    case 6: // Offset Y
                        glyphOffsetY[index] = dis.readByte();
                        break;
                    case 7: // Bold
                        boldFlags[index] = (dis.readByte() != 0);
                        break;
                    case 8: // Space width
                        spaceWidths[index] = dis.readByte();
                        break;
                }
            }
            
            // Set glyph width based on spacing availability
            if(glyphSpacings[index] != null) {
                // -1 marks a variable-width font whose per-glyph widths are in glyphSpacings. The
                // space width falls back to the first glyph width when it is not set to a positive
                // value.
                glyphWidths[index] = -1;
                if(spaceWidths[index] <= 0) {
                    spaceWidths[index] = glyphSpacings[index][0];
                }
                
            } else if(uppercaseFlags[index]) {
                // A fixed width is the strip width divided by alphabetSize (less lowerCount for
                // capitals-only fonts) plus the extra count. A Latin mixed-case strip 600 pixels
                // wide with 10 extras gives 600 / 60 = 10.
                glyphWidths[index] = (byte)(Engine.images[imageIdx].getWidth() / (Engine.alphabetSize - Engine.lowerCount + glyphNameLen));
            
            } else {
                glyphWidths[index] = (byte)(Engine.images[imageIdx].getWidth() / (Engine.alphabetSize + glyphNameLen));
            }
            
            // Copy metadata to the following frames of the same image
            while( repeatFrames > 1) {
                index++;
                glyphNames[index] = glyphNames[index - 1];
                glyphNameLen = glyphNames[index].length();
                glyphHeights[index] = glyphHeights[index - 1];
                glyphWidths[index] = glyphWidths[index - 1];
                uppercaseFlags[index] = uppercaseFlags[index - 1];
                glyphSpacings[index] = glyphSpacings[index - 1];
                glyphTracking[index] = glyphTracking[index - 1];
                spaceWidths[index] = spaceWidths[index - 1];
                glyphOffsetX[index] = glyphOffsetX[index - 1];
                glyphOffsetY[index] = glyphOffsetY[index - 1];
                boldFlags[index] = boldFlags[index - 1];
                repeatFrames--;
            }
            
            index++;
        }
    }
	
    // Method to draw text on the canvas
    public static final void drawText(int fontIdx, String text, int x, int y, int alignFlags) {
        // Retrieve the font image based on the index
        Image fontImage = Engine.images[imageStart + fontIdx];
        
        // Check if the font only has capitals
        boolean capitalsOnly = Engine.uppercaseFlags[fontIdx];
        
        // Adjust position based on the alignment flags
        if((alignFlags & Graphics.RIGHT ) != 0) {
          // Align text to the right
          x -= Engine.stringWidth(fontIdx, text);
        
        } else if((alignFlags & Graphics.HCENTER) != 0) {
          // Center the text horizontally
          x -= (Engine.stringWidth(fontIdx, text) >> 1);
        }
        
        // Vertical alignment uses the glyph height, not lineHeight.
        if((alignFlags & Graphics.BOTTOM ) != 0) {
          // Align text to the bottom
          y -= Engine.glyphHeights[fontIdx];
        } else if((alignFlags & Graphics.VCENTER ) != 0) {
          // Center the text vertically
          y -= (Engine.glyphHeights[fontIdx] >> 1);
        }
        
        // Helper variables
        int glyphIndex = 0, glyphSpacing, spaceAdvance, glyphWidth, glyphHeight = 0, imageX = 0, imageY = 0;
        
        // Determine the glyph width (variable-width fonts start with the space width)
        glyphWidth = spaceAdvance = ( ( Engine.glyphWidths[ fontIdx ] != -1 ) ? Engine.glyphWidths[ fontIdx ] : Engine.spaceWidths[ fontIdx ]);
        
        // Set glyph height
        glyphHeight = Engine.glyphHeights[ fontIdx];
        
        // Get the glyph tracking
        int tracking = Engine.glyphTracking[ fontIdx];
        
        int textLength = text.length();
        // Only variable-width fonts read glyphSpacings; for fixed fonts it may be null.
        int glyphSpacingsLength = ((Engine.glyphWidths[fontIdx] != -1) ? 0 : Engine.glyphSpacings[ fontIdx].length);
        
        // Offset of the extra characters within the font image
        int charSetLength = Engine.alphabetSize + 2;
            // This is where extra characters start in the strip, 52 for mixed-case Latin.
            // Capitals-only fonts use lowerCount + 1, which is the number of capitals (26 for
            // Latin), since lowerCount equals capCount in all three alphabets.
            if( capitalsOnly) {
            charSetLength = Engine.lowerCount + 1;
        }
        
        // Source y of the accent region
        int accentSourceY = 0;
        
        // Main rendering loop to draw each character
        for( int i = 0; i < textLength; ++i) {
            // Get the current character from the input string
            char currentChar = text.charAt( i);
            
            // Convert lowercase characters to uppercase if required by the font
            if( capitalsOnly) {
                // Lowercase letters are raised before lookup because capitals-only strips have no
                // lowercase cells.
                if( ( currentChar >= Engine.capStart && currentChar <= Engine.capEnd) || ( currentChar >= Engine.lowerStart && currentChar <= Engine.lowerEnd)) {
                    currentChar = Character.toUpperCase( currentChar);
                }
            }
            
            boolean offsetAccent = false; // Use the y offset for the accent
            byte accentStyle = 0; // Accent style from the character map
            
            // Determine if the character is uppercase or lowercase
            boolean isUpperCase = (currentChar >= Engine.capStart && currentChar <= Engine.capEnd);
            
            boolean isLowerCase = false;
            
            if( !isUpperCase) {
                // Check if the character is lowercase (for fonts with lowercase letters)
                if( !capitalsOnly) {
                    isLowerCase = (currentChar >= Engine.lowerStart && currentChar <= Engine.lowerEnd);
                }
            }
            
            // If the character is not a regular uppercase or lowercase character, handle special mappings
            if( !isUpperCase && !isLowerCase) {
                // A character outside the alphabet is looked up in charMap, and a match is drawn
                // as its target letter with the accent given by charMapStyle.
                int charMapLength = Engine.charMap.length();
                
                // Iterate through the character map to find a matching character
                for( int j = 0; j < charMapLength; ++j) {
                    if( Engine.charMap.charAt( j) == currentChar) {
                        // Replace the character with the mapped target character and apply style
                        currentChar = Engine.charMapTarget.charAt( j);
                        accentStyle = Engine.charMapStyle[ j];
                        
                        // If uppercase is forced, convert to uppercase
                        if( capitalsOnly) {
                            currentChar = Character.toUpperCase( currentChar);
                        }
                        
                        // Recheck if the remapped character is uppercase or lowercase
                        isUpperCase = (currentChar >= Engine.capStart && currentChar <= Engine.capEnd);
                        
                        if( !isUpperCase && !capitalsOnly) {
                            isLowerCase = (currentChar >= Engine.lowerStart && currentChar <= Engine.lowerEnd);
                        }
                        break;
                    }
                }
            }
            
            // Determine the glyph index based on character type (uppercase or lowercase)
            if( isUpperCase) {
                // Get the glyph index for the uppercase character
                glyphIndex = currentChar - Engine.capStart;
                // offsetAccent marks glyphs whose accent also takes glyphOffsetY: lowercase
                // letters, and every letter of a capitals-only font.
                if( capitalsOnly) {
                    offsetAccent = true;
                }
            
            } else if( isLowerCase) {
                // Drawing a lowercase character
                offsetAccent = true;
                // Lowercase cells follow the capitals, so 'a' is 25 + 1 = 26 in Latin.
                glyphIndex = currentChar - Engine.lowerStart + Engine.capCount + 1;
            
            } else {
                // Handle space character separately
                if( currentChar == ' ') {
                    // A space draws nothing and advances by spaceAdvance plus tracking; for fixed
                    // fonts that is the glyph width.
                    x += (spaceAdvance + tracking);
                    continue;
                }
                
                // Find the character among the extra characters; if missing, the previous index is kept
                glyphSpacing = Engine.glyphNames[ fontIdx].length();
                
                for( int j = 0; j < glyphSpacing; ++j) {
                    if( Engine.glyphNames[ fontIdx].charAt( j) == currentChar) {
                        glyphIndex = j + charSetLength;
                        break;
                    }
                }
            }
            
            // Compute the source position of the glyph
            if( Engine.glyphWidths[ fontIdx] == -1) {
                // Handle spacing for variable width glyphs
                glyphSpacing = 0;
                // imageX is the sum of the widths before glyphIndex; widths 5, 6, 7 with
                // glyphIndex 2 give x 11 and width 7. An index at or past the end of the width
                // array stops the sum at once and draws glyph 0.
                imageX = 0;
                
                // Calculate the position based on glyph widths
                while( glyphIndex > glyphSpacing && glyphIndex < glyphSpacingsLength) {
                    imageX += Engine.glyphSpacings[ fontIdx][glyphSpacing++];
                }
                
                glyphWidth = Engine.glyphSpacings[ fontIdx][ glyphSpacing];
            
            } else {
                // Fixed-width glyph positioning
                imageX = glyphIndex * glyphWidth;
            }
            
            // Draw the glyph from the image onto the graphics context
            Engine.graphics.drawRegion( fontImage, imageX, imageY, glyphWidth, glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
            
            // If the character carries an accent, draw it over the glyph
            if( accentStyle > 0) {
                // Accent images are the last four cells of the strip, counted from its right edge.
                // Styles 1-3 use the fourth cell from the end, 4-5 the third, 6-7 the second, and
                // 8 and up the last.
                int accentCell = 4;
                int accentX = glyphWidth >> 1;
                
                // Select which accent cell (counted from the end of the image) is used
                if( accentStyle == 4 || accentStyle == 5) {
                    accentCell = 3;
                
                } else if( accentStyle == 6 || accentStyle == 7) {
                    accentCell = 2;
                
                } else if( accentStyle > 7) {
                    accentCell = 1;
                }
                
                int accentWidth;
                int accentSourceX;
                
                if( Engine.glyphWidths[ fontIdx] == -1) {
                    accentWidth = Engine.glyphSpacings[ fontIdx][ glyphSpacingsLength - accentCell];
                    accentSourceX = fontImage.getWidth();
                    
                    for( int k = accentCell; k > 0; --k) {
                        accentSourceX -= Engine.glyphSpacings[ fontIdx][ glyphSpacingsLength - k];
                    }
                
                } else {
                    accentWidth = glyphWidth;
                    // Fixed-width example: a 620-pixel strip with 10-pixel cells and style 4 takes
                    // the accent from x 590.
                    accentSourceX = fontImage.getWidth() - (glyphWidth * accentCell);
                }
                
                // Odd styles use the lower half of the accent cell
                if( accentStyle == 3 || accentStyle == 5 || accentStyle == 7 || accentStyle == 9) {
                    // Odd styles 3, 5, 7 and 9 take the lower half of the cell and the others the
                    // upper half; the accent drawn is half a glyph high.
                    accentSourceY = (glyphHeight >> 1);
                }
                
                if( accentStyle == 2) {
                    // Style 2 shifts the accent right by half its width.
                    accentX += (accentWidth >> 1);
                }
                
                // Final drawing offsets
                int finalOffsetX = accentX + Engine.glyphOffsetX[ fontIdx];
                // The accent is anchored at its bottom centre, so with no offset it sits just
                // above the glyph's top edge, centred at half the glyph width plus glyphOffsetX.
                int finalOffsetY = 0;
                
                if( offsetAccent || capitalsOnly) {
                    finalOffsetY += Engine.glyphOffsetY[ fontIdx];
                }
                
                // Accents on capitals move one pixel down.
                if( isUpperCase) {
                    ++finalOffsetY;
                }
                
                // Draw the accent region
                Engine.graphics.drawRegion( fontImage, accentSourceX, accentSourceY, accentWidth, (glyphHeight >> 1), Sprite.TRANS_NONE, (x + finalOffsetX), (y + finalOffsetY), Graphics.BOTTOM | Graphics.HCENTER );
                
                // Reset accentSourceY after drawing
                accentSourceY = 0;
            }
            
            // Update the x position for the next character, adding width and tracking
            x += (glyphWidth + tracking);
        }
    }
	
	// Method to return the total width of a string of text specified. Loops through each character and totals the widths
    public static final int stringWidth(int fontIdx, String text) {
        // This is the sum of charWidth over the string; for variable-width fonts each glyph
        // includes tracking.
        int totalWidth = 0;     // Accumulate the total width of the string
        int textLength = text.length();   // Store the length of the input string
        
        // Loop through each character in the string
        for( int i = 0; i < textLength; ++i) {
          // Calculate the width of each character and add to the total width
          totalWidth += Engine.charWidth(fontIdx, text.charAt( i));
        }
        
        return totalWidth;   // Return the total width calculated
    }

	// Method to return the char width for one character
    public static final int charWidth(int fontIdx, char ch) {
        
        boolean upper = false, lower = false;      // Flags to determine character type (upper or lower case)
        char mapPos = ch;       // Loop index into the character map
        int mapLength = 0, extraCount;       // Length of the character map
        boolean capitalsOnly = Engine.uppercaseFlags[ fontIdx];      // Whether the font only has capitals
        // Fixed-width fonts return glyphWidths as it is, without tracking.
        int charWidth = Engine.glyphWidths[ fontIdx];      // Stores the character width from glyphWidths
        int spacingIndex = 0;
        
        // A glyph width of -1 marks a variable-width font
        if( charWidth == -1) {
            // Check if the character is uppercase
            upper = (ch >= Engine.capStart && ch <= Engine.capEnd);
            
            // If the character is not uppercase, check if it's lowercase
            if( !upper && !capitalsOnly) {
                lower = (ch >= Engine.lowerStart && ch <= Engine.lowerEnd);
            }
            
            // If neither upper nor lower, check the character mapping
            if( !upper && !lower) {
                mapLength = Engine.charMap.length();
                
                // Loop through character map to replace ch with mapped character
                for( mapPos = 0; mapPos < mapLength; ++mapPos) {
                    if( Engine.charMap.charAt( mapPos) == ch) {
                        ch = Engine.charMapTarget.charAt( mapPos);
                        
                        // Re-check if the mapped character is uppercase
                        upper = (ch >= Engine.capStart && ch <= Engine.capEnd);
                        
                        if( !upper && !capitalsOnly) {
                            lower = (ch >= Engine.lowerStart && ch <= Engine.lowerEnd);
                        }
                        break;
                    }
                }
            }
            
            // Handle case where uppercase flag is true, and character is uppercase/lowercase
            if( Engine.uppercaseFlags[ fontIdx]) {
                if( (ch >= Engine.capStart && ch <= Engine.capEnd) || (ch >= Engine.lowerStart && ch <= Engine.lowerEnd)) {
                    ch = Character.toUpperCase( ch);
                    upper = (ch >= Engine.capStart && ch <= Engine.capEnd);
                }
            }
            
            // Calculate the spacingIndex for the character based on its case
            if( upper) {
                spacingIndex = ch - Engine.capStart;
            
            } else if( lower) {
                spacingIndex = ((ch - Engine.lowerStart) + Engine.capCount) + 1;
                if( capitalsOnly) {
                    spacingIndex -= Engine.capCount + 1;
                }
            
            } else {
                // If the character is a space, return its specific width
                if( ch == ' ' ) {
                    // A space returns its width from spaceWidths without tracking.
                    return Engine.spaceWidths[ fontIdx];
                }
                
                // Loop through the extra characters to find the spacingIndex of the character
                extraCount = Engine.glyphNames[fontIdx].length();
                
                for( int extraIndex = 0; extraIndex < extraCount; ++extraIndex) {
                    if( Engine.glyphNames[ fontIdx].charAt( extraIndex) == ch) {
                        if( capitalsOnly) {
                            // These extra-character indices match drawText: capCount + 1 +
                            // position for capitals-only fonts (26 on for Latin), and alphabetSize
                            // + 2 + position otherwise (52 on). An extra character that is not
                            // found keeps index 0.
                            spacingIndex = ((Engine.alphabetSize - Engine.lowerCount) + extraIndex) + 1;
                        
                        } else {
                            spacingIndex = (extraIndex + Engine.alphabetSize) + 2;
                        }
                        break;
                    }
                }
            }
            
            // Retrieve the glyph width and tracking, then calculate the final character width
            return Engine.glyphSpacings[ fontIdx][spacingIndex] + Engine.glyphTracking[ fontIdx];
        
        } else {
            // Fixed-width fonts return the glyph width
            return charWidth;
        }
    }
    
    // Method to return the lineHeight for a specified font
    public static final int lineHeight(int font) {
        // Start with the height of the selected font's glyph and add a quarter of it
        int sum = Engine.glyphHeights[ font] + (Engine.glyphHeights[ font] >> 2);
        
        // If the font is '0', return the height based on font index 1 instead
        if(font == 0) {
            // Font 0 takes its line height from font 1. A 12-pixel font gives 12 + 3 = 15.
            sum = (Engine.glyphHeights[1] + ((Engine.glyphHeights[1] >> 2)));
        }
        
        return sum;
    }

    // Method to progress to the next language
    public final void nextLanguage() {
        // Get the current language
        String oldLanguage = Engine.languageCodes[ Engine.languageIndex];
        // A font reload is needed only when the old or new code is "ru" or "gr", since all other
        // languages share the Latin font. languageIndex must be valid on entry.
        boolean changeFont = false;
        
        // Increment the language index
        Engine.languageIndex = (Engine.languageIndex + 1);
        
        // If the language index exceeds the available languages, reset to 0
        if (Engine.languageIndex >= Engine.languageCount ) {
            // Only the first languageCount codes are available, so the index wraps at
            // languageCount.
            Engine.languageIndex = 0;
        }
        
        // If more than one language is available, check if the font needs to change
        if (Engine.languageCount > 1) {
            // Get the new language
            String newLanguage = Engine.languageCodes[ Engine.languageIndex ];
            
            // Determine if a font change is required based on language codes
            changeFont = (oldLanguage.toLowerCase().equals("ru") || oldLanguage.toLowerCase().equals("gr") || newLanguage.toLowerCase().equals("ru") || newLanguage.toLowerCase().equals("gr"));
        }
        
        // Load the text associated with the new language, passing the font change flag
        loadText( changeFont);
    }

    // Method to read an array of strings, using the length of the array specified in the data
    public static final String[] readStringArray(DataInputStream dis) throws IOException {
        // Read the length of the array (number of strings)
        int arrayLength = dis.readShort();
        
        // Create a new array with the specified length
        String[] strArray = new String[arrayLength];
        
        // Loop to read each string in the array
        for (int i = 0; i < arrayLength; i++) {
            // Each string is a 2-byte length followed by modified UTF-8, as written by writeUTF;
            // the count is a signed short.
            strArray[i] = dis.readUTF(); // Read each string from the input stream
        }
        
        return strArray; // Return the populated array
    }

    // Method to load language files
    public final boolean loadLanguages() {
    
        // Open the language resource
        String langRes = "/lang";
        InputStream langStream = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), ((langRes.startsWith("/")) ? "/a":"/a/") + langRes);
    
    
        // /a/lang holds the language-code array, then keys read until the end of the stream. The
        // loop ends only by an exception, so the catch is the normal exit.
        try {
            // Wrap the resource stream in a DataInputStream for easier reading
            DataInputStream dis = new DataInputStream(langStream);
            
            // Read the language codes
            languageCodes = readStringArray(dis); // Read language codes from the stream
            String key; // For storing the key read from the resource file
            String value; // For storing the value read from the resource file
    
            // Reset the language count
            Engine.languageCount = 0;
            
            // Loop through each language code and check if the corresponding text resource exists
            for (int i = 0; i < Engine.languageCodes.length; i++) {
                // Construct the resource path for the language file
                String resPath = "/text__" + Engine.languageCodes[i] + ".txt";
    
                // Try loading the resource as an input stream
                InputStream textStream = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), ((resPath.startsWith("/")) ? "/a":"/a/") + resPath);
                
                // Codes that have a text file are moved to the front in order and counted, and
                // only the first languageCount entries are meaningful afterwards. With no file for
                // xx, [en, xx, de] becomes [en, de, de] with a count of 2.
                if (textStream == null) {
                    // If the language file does not exist, mark the entry as null
                    Engine.languageCodes[i] = null;
                    
                } else {
                    // If the language file exists, increment the count and store the language code
                    Engine.languageCodes[Engine.languageCount++] = Engine.languageCodes[i];
                    try { textStream.close(); } catch (Exception e) { }
                }
            }
            
            // Read the remaining resource file data until the end of the stream
            while (true) {
                // Read the next key from the stream
                key = dis.readUTF();
                
                // Only portalURL and demo read a value; any other string is taken as a key.
                if ( "portalURL".equals( key)) {
                    value = dis.readUTF();
                    Engine.portalUrl = value;  // Store portal URL if key matches
                }
                
                if( "demo".equals( key)) {
                    value = dis.readUTF();
                    // The value of demo is read and dropped, since the key alone turns demo mode
                    // on.
                    Engine.demoMode = true;  // Set demo mode if a demo key is found
                }
            }
            
        } catch (Exception e) {
            try { langStream.close(); } catch (Exception ignored) { }
            langStream = null;
            
            // This returns false when a language was already selected, for example by loadOptions.
            // Otherwise it selects the first language and returns true.
            if( Engine.languageIndex >= 0 ) {
                return false;  // A language was already selected
            }
            
            Engine.languageIndex = 0;
            Backdrop.loadTitle();
            
            return true;
            
        } finally {
            try { langStream.close(); } catch (Exception e) { }
            
            langStream = null;
        }
        
    }
    
    // Method loadText- used to load localization data
    public final void loadText(boolean loadFont) {
        // Ensure valid languageIndex
        if (languageIndex < 0 || languageIndex >= languageCodes.length) {
            languageIndex = 0; // Default to first language if invalid index
        }
        
        // Build the resource path for the language text file
        String resPath = "/text__" + languageCodes[languageIndex] + ".txt";
        
        // Try to open the resource as an input stream
        InputStream textStream = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), ((resPath.startsWith("/")) ? "/a":"/a/") + resPath);
        
        // The font is loaded first, then the text tables, then the demo strings, all under this
        // instance's lock. A block synchronized on the same instance therefore never sees a font
        // and texts from different languages.
        try {
            // Lock to ensure thread-safe modifications to language data
            synchronized (this) {
                // If loadFont is true, load the appropriate font for the language
                if (loadFont) {
                    loadFont();  // Load font for the selected language (e.g., Greek, Russian)
                }
                
                // Wrap the text stream in a DataInputStream for easier reading
                DataInputStream dis = new DataInputStream(textStream);
                
                // Read the text tables (labels, hints, messages) from the stream
                readTextTables(dis);
                
                // Handle demo mode if enabled
                if (demoMode) {
                    loadDemoStrings();  // Load demo-specific strings if the app is in demo mode
                }
            }
        } catch (Exception e) {
            // Ignore loading errors
        } finally {
            // Close the input stream to release resources
            try {
                textStream.close();
                textStream = null;
            } catch (Exception e) { }
        }
        
        // Refresh the text used by the other screens
        GameScreen2.initLabels();
        // The screens are refreshed even when reading failed, so they take whatever tables are
        // loaded.
        MenuScreen.loadLabels();
        
        Backdrop.loadTitle();
    }

    // Method to load label 32 of every language
    public final void loadAllLabels() {
        // Save the current language index so it can be restored later
        int currentLanguageIndex = languageIndex;
        
        // Initialize the array to store localized labels for each language
        localizedLabels = new String[languageCount];
        
        // Loop through all available languages
        for (int langIndex = 0; langIndex < languageCount; langIndex++) {
            // Each language's text is fully loaded in turn, including the screen refresh and demo
            // strings, which costs languageCount + 1 text loads in all.
            languageIndex = langIndex; // Set the language index to the current one
            loadText(false); // Load the text for the current language without loading the font
            
            // Save label 32 of the current language to the localizedLabels array
            localizedLabels[langIndex] = labels[32];
        }
        
        // Restore the original language index and its texts
        languageIndex = currentLanguageIndex;
        loadText(false);
    }

    // Method loadDemoStrings- Loads demo strings
    public final void loadDemoStrings() throws Exception {
        // Open the language resource
        String langRes = "/lang";
        InputStream textStream = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), ((langRes.startsWith("/")) ? "/a":"/a/") + langRes);
        
        try {
            // Wrap the input stream with a DataInputStream for easier data reading
            DataInputStream dis = new DataInputStream(textStream);
            
            // Skip the language code array
            readStringArray(dis);
            
            // Construct keys for reading demo message and URL strings for the current language
            String demoMsgKey = "demoMsg__" + languageCodes[languageIndex].toLowerCase();
            // The keys use the lower-cased code, such as demoMsg__en.
            String demoUrlKey = "demoURL__" + languageCodes[languageIndex].toLowerCase();
            
            // Initialize demo message and URL to null (will be set if found)
            demoMessage = null;
            demoUrl = null;
            
            // Skip three strings
            dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            
            // Loop through the key/value pairs until the end of the stream
            while (true) {
                // Read the current key and value from the stream
                String key = dis.readUTF();  // Read key
                // Here every key is followed by its value, read in pairs until the end of the
                // stream; both fields stay null when no key matches.
                String value = dis.readUTF();  // Read value
                
                // If the key matches the current language's demo message key, store the value
                if (demoMsgKey.equals(key)) {
                    demoMessage = value;
                }
                
                // If the key matches the current language's demo URL key, store the value
                if (demoUrlKey.equals(key)) {
                    demoUrl = value;
                }
            }
        } catch (Exception e) {
            // Reading ends at the end of the stream
        } finally {
            // Ensure that the input stream is closed regardless of success or failure
            try {
                textStream.close();
                textStream = null;
            } catch (Exception e) {
            }
        }
    }
    

    // Method readTextTables- read the string arrays of the text file
    public final void readTextTables(DataInputStream dis) throws Exception {
        // Read and populate the labels array from the input stream
        labels = null;  // Clear any previous content
        // The text file holds labels, hints and messages in that order, each as a short count of
        // strings.
        labels = readStringArray(dis);  // Populate labels with data from the stream
        
        // Read and populate the hints array
        hints = null;  // Clear any previous content
        hints = readStringArray(dis);  // Populate hints with data from the stream
        
        // Read and populate the messages array
        messages = null;  // Clear any previous content
        messages = readStringArray(dis);  // Populate messages with data from the stream
    }

    // This method reads one string table of the text file and joins its lines
    public final String readTextLines(int tableOffset, int entryIndex) {
        StringBuffer lines = new StringBuffer();
        
        String resPath = "/text__" + languageCodes[languageIndex] + ".txt";
        // Open the resource as an InputStream
        InputStream textStream = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), ((resPath.startsWith("/")) ? "/a":"/a/") + resPath);
        
        // Both skip loops pass over whole string tables, so the table read is number tableOffset +
        // entryIndex. Values 3 and 2 skip five tables and read the sixth; on an error, whatever
        // was read so far is returned.
        try {
            DataInputStream dis = new DataInputStream(textStream);
            
            // Skip the first tables
            for (int i = 0; i < tableOffset; i++) {
                int numLines = dis.readShort();
                
                for (int j = 0; j < numLines; j++) {
                    dis.readUTF();
                }
            }
            
            // Skip the tables before the requested entry
            for (int i = 0; i < entryIndex; i++) {
                for (int numLines = dis.readShort(); numLines-- > 0; dis.readUTF()) { }
            }
            
            // Read and append lines to the StringBuffer
            int numLines = dis.readShort();
            
            while (numLines-- > 0) {
                String line = dis.readUTF();
                // Each line gets a space and a newline, so "A" and "B" become "A \nB \n", which
                // splitLines later cuts at the newlines.
                lines.append(line + " \n");
            }
            
        } catch (Exception e) {
            // Ignore reading errors
            
        } finally {
            // Close the InputStream to release resources
            try {
                textStream.close();
                
            } catch (Exception ignored) {
            }
        }
        
        // Return the formatted lines as a string
        return lines.toString();
    }
	
	/***** Line functions*********/
    // Method to split text at newlines and wrap each part to the given width in the given font
    public static final String[] splitLines( String text, int width, int font) {
        int idx;
        Vector lineVector = new Vector();
        int start = 0;
        
        // A trailing newline adds no empty line, but two newlines in a row give an empty line,
        // since wrapLine keeps the empty string. Empty text returns an empty array.
        int end = text.indexOf("\n");
        if(end < 0) {
            end = text.length(); // Default to end of the string if no newline found
        }
        
        // Loop through the text and split by newline, then process each segment
        while(start < text.length()) {
            String subString = text.substring(start, end);
            
            String[] lines = Engine.wrapLine(subString, width, font);
            for (idx = 0; idx < lines.length; ++idx) {
                lineVector.addElement(lines[idx]);
            }
            
            start = end + 1;
            end = text.indexOf("\n", start);
            if (end < 0) {
                end = text.length();
            }
        }
        
        String[] result = new String[lineVector.size()];
        
        lineVector.copyInto(result);
        
        return result;
        
    }

    // Method to wrap a line to the given width: called from splitLines
    public static final String[] wrapLine(String string, int width, int font) {
        // Check if the string exceeds the maximum line width
        if(Engine.stringWidth(font, string) <= width) {
            // A width exactly equal to the limit fits here, while the loop below needs strictly
            // less.
            return new String[] {string}; // Return the original string if it fits
        }
        
        Vector lineVector = new Vector();
        String[] lineArray;
        int lineEnd;
        int spaceIndex;
        int start = 0;
        
        // Initialize index to find spaces and line end
        int end = 1;
        
        lineEnd = 1;
        
        // Loop through the string, adding words to the line vector when they exceed the width
        while (start < end) {
            // end walks from space to space while lineEnd holds the previous break. When a prefix
            // no longer fits, lineEnd steps back one character at a time until it does, so a word
            // wider than the line is cut inside the word.
            if (Engine.stringWidth(font, string.substring(start, end)) < width) {
                if (end == string.length()) {
                    lineVector.addElement(string.substring(start, end)); // Add last segment
                    break;
                }
                
            } else {
                // Backtrack from the previous break position until the line fits
                for (; Engine.stringWidth(font, string.substring(start, lineEnd)) >= width; --lineEnd) {
                    
                }
                
                // Find the next space after lineEnd
                spaceIndex = string.indexOf(' ', lineEnd + 1);
                
                // If no more spaces, wrap the line
                if (spaceIndex == -1) {
                    int i = lineEnd;
                    
                    // Look back for the last space
                    while (i > start) {
                        --i;
                        if (string.charAt(i) == ' ') {
                            break;
                        }
                    }
                    if (i > start + 1) {
                        lineEnd = i + 1;
                    }
                    
                    // Add the line and move the start index
                    lineVector.addElement(string.substring(start, lineEnd));
                    start = lineEnd;
                    
                } else {
                    // Add the line up to the last space
                    lineVector.addElement(string.substring(start, lineEnd));
                    // Breaking at a space leaves that space out of the start of the next line.
                    start = lineEnd + 1;
                }
            }
            
            // Set the lineEnd for the next iteration, moving through the string
            lineEnd = end;
            
            end = string.indexOf(' ', end + 1);
            
            // Handle the case when no more spaces are found
            if (end == -1) {
                lineEnd = (end = string.length());
                
            }
        }
        
        lineArray = new String[lineVector.size()];
        
        // Convert the Vector of lines into an array and return it
        lineVector.copyInto(lineArray);
        
        lineVector = null;
        
        return lineArray;
    }

    // Method to convert a byte to its unsigned value
    public static final int unsignedByte(byte b) {
        // If the byte is negative, convert to unsigned by adding 256
        if(b < 0) {
            // For example, -1 becomes 255 and -128 becomes 128.
            return 256 + b;
            
        } else {
            return b;
        }
    }

    // Method to load the splash logo and tile images
    public final void loadSplash() {
        // Open the resource as an InputStream
        String resName = "/lm";
        InputStream inputStream = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), ((resName.startsWith("/")) ? "/a":"/a/") + resName);
        try {
            // Wrap the input stream in a DataInputStream
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Index -1 keeps the logo and tile out of the image table; /lm must hold two
            // single-frame entries.
            this.logo = Engine.readImage(dataInputStream, -1); // Load the logo image
            this.tile = Engine.readImage(dataInputStream, -1); // Load the tile image
        } catch (Exception e) {
            // Ignore loading errors
        }
        finally {
            // Close the input stream to release resources
            try {
               inputStream.close();
               inputStream = null;
                
            } catch (Exception closeEx) { }
        }
    }

    // Method to clear logo images
    public final void clearSplash() {
        this.logo = null;  // Set logo to null to release memory
        this.tile = null;  // Set tile to null to release memory
    }

    // Method to draw the splash screen
    public final void drawSplash() {
        Engine.graphics.setColor(255, 255, 255);
        Engine.graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        
        // Without both images, only the white background is drawn.
        if (this.logo == null || this.tile == null) {
            return;
        }
        
        Engine.graphics.drawImage( this.logo, GameScreen.width / 2, GameScreen.height / 2, Graphics.VCENTER | Graphics.HCENTER );
        
        int tileWidth = this.tile.getWidth();
        int tileHeight = this.tile.getHeight();
        int i = 0;
        
        // The tile repeats along the top edge and again along the bottom edge, and the last tile
        // may run past the right edge.
        while (i < GameScreen.width) {
            Engine.graphics.drawImage( this.tile, i, 0, Graphics.TOP | Graphics.LEFT );
            i += tileWidth;
        }
            i = GameScreen.height - tileHeight;
            int j = 0;
        
            while (j < GameScreen.width) {
            Engine.graphics.drawImage( this.tile, j, i, Graphics.TOP | Graphics.LEFT );
            j += tileWidth;
        }
    }
    
    /***** Screen-Draw methods ******/
    
    public static final void drawCentered(int font, String string, int x, int y) {
        Engine.drawText(font, string, x, y, Graphics.TOP | Graphics.HCENTER );
    }

    public static final void drawTextAligned(int font, String string, int x, int y, int alignment) {
        Engine.drawText(font, string, x, y, Graphics.TOP | alignment );
    }

    // Draw a black bar with shaded edges
    public static final void drawHeaderBar(int y, int height) {
        // Three shaded lines are drawn inward from each edge, so a height below 6 makes the top
        // and bottom lines overlap.
        Engine.graphics.setColor(0);
        Engine.graphics.fillRect(0, y, GameScreen.width, height);
        Engine.graphics.setColor(14605278);
        Engine.graphics.drawLine(0, y, GameScreen.width, y);
        Engine.graphics.drawLine(0, (y + height) - 1, GameScreen.width, (y + height) - 1);
        Engine.graphics.setColor(13026246);
        Engine.graphics.drawLine(0, y + 1, GameScreen.width, y + 1);
        Engine.graphics.drawLine(0, (y + height) - 2, GameScreen.width, (y + height) - 2);
        Engine.graphics.setColor(5394770);
        Engine.graphics.drawLine(0, y + 2, GameScreen.width, y + 2);
        Engine.graphics.drawLine(0, (y + height) - 3, GameScreen.width, (y + height) - 3);
    }

    // Method to draw wrapped text centered on a bar
    public static final void drawWrappedCentered(int font, String string, int y) {
        // Wrap the text based on screen width and font
        String[] lines = Engine.wrapLine(string, GameScreen.width, font);
        // wrapLine is used, so newlines in the string are not split. The bar is half a line taller
        // than the text at each end: two lines of a 12-pixel font give textHeight 30, offset 7 and
        // a 44-pixel bar starting at y - 22.
        int textHeight = Engine.linesHeight(font, lines);  // Get total height of wrapped lines
        int offset  = Engine.lineHeight(font) >> 1;     // Half of the line height
    
        // The +2 moves the text two pixels below the exact centre.
        int yPos = y - (textHeight >> 1) + 2;
        int totalHeight = textHeight + (offset << 1);
        int halfWidth = GameScreen.width >> 1;  // Half of the screen width
        
        // Draw background
        Engine.drawHeaderBar( y - (totalHeight >> 1), totalHeight );
        
        // Draw the wrapped lines with font 1
        Engine.drawLines( 1, lines, halfWidth, yPos, 1 );
    }
    
    // Method to draw a character on the canvas
    public static final void drawChar(Graphics g, int fontnum, char ch, int x, int y) {
        // Save the original graphics context
        Graphics saveg = graphics;
        
        // Set the new graphics context for drawing
        graphics = g;
        
        // Draw the character as a string
        drawText( fontnum, ch + "", x, y, Graphics.TOP | Graphics.LEFT );
        
        // Restore the original graphics context
        graphics = saveg;
    }

    public static final String[] wrapTextWidth(int font, String text, int width) {
        // Directly return the result of splitLines
        return splitLines(text, width, font);
        
    }
    
    public static final String[] wrapText(String text, int width) {
        // Use wrapTextWidth with font 1
        return wrapTextWidth(1, text, width);
        
    }
    
    public static final void drawLines(int fontNumber, String[] lines, int targetX, int startY, int extraModifiers) {
        // Return if the input array is null
        if (lines == null) {
            return;
        }
        
        int rowHeight = Engine.lineHeight(fontNumber);
        
        for (int i = 0; i < lines.length; i++) {
            // Rows lying entirely above the screen, or starting at or below its bottom, are
            // skipped.
            int currentY = startY + (i * rowHeight);
            
            // Only draw lines that are on screen
            if ((currentY > 0 - rowHeight) && currentY < GameScreen.height) {
                Engine.drawText(fontNumber, lines[i], targetX, currentY, Graphics.TOP | extraModifiers );
                
            }
        }
    }
    
    public static final int linesHeight(int font, String[] lines) {
        // Calculate the total height of the lines
        int lineheight = Engine.lineHeight(font);
        return lines.length * lineheight;
    }

    public static final int measureLines(String[] lines) {
        // Return the result from linesHeight using font 1
        return linesHeight(1, lines);
        
    }
    
    public static final int measureLinesWithHeight(String[] lines, int height) {
        // Directly multiply the number of lines by the given height
        return lines.length * height;
        
    }
    
    public static final int paddedLineHeight(int fontnum) {
        // Get height of the line
        int lineYHeight = lineHeight(fontnum);
        lineYHeight += 2;
        
        return lineYHeight;
        
    }
}
