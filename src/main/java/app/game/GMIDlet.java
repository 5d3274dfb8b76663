/*
 * Holds the game's shared static state and its lifecycle callbacks: the display, the current
 * screen, the language list and loaded texts, and a single sound Player. startApp creates a
 * PlayScreen on first start and shows the existing screen again on later calls. loadLanguages
 * reads the language codes and the demo and portal settings; setLanguage then loads one language's
 * labels and texts and passes them to MarkupCanvas. Static helpers decode string arrays,
 * frame-diff-encoded images and sound tables from DataInputStreams, and wrap text by BitmapFont
 * widths. playSound and stopSound share the player and playingSound fields and reset them
 * together.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements PlayerListener, Wrapped
{
	/**
	 * Set by the constructor; playSound registers it as the listener of every Player it creates.
	 */
	public static GMIDlet instance;
	public static MarkupCanvas currentScreen;
	public static Display display;

	static
	{
		Runtime.getRuntime();
	}

	/**
	 * Starts at 1 and is replaced by the supported count in loadLanguages; loadFlagImages does
	 * nothing while it is 1 or less.
	 */
	public static int languageCount = 1;
	public static byte languageIndex = 0;

	/**
	 * After loadLanguages, only the first languageCount entries are supported codes; any later
	 * slots hold null or leftover codes.
	 */
	public static String[] languageCodes;

	//read from the lang resource
	public static String portalUrl = "";

	public static boolean demoMode = false;
	public static String[] demoMessages;
	public static String[] demoUrls;


	//sounds
	public static Object[] soundCache;

	/**
	 * playSound picks an entry using the last byte of a cached sound's data and prefixes it with
	 * "audio/".
	 */
	private static final String[] mimeTypes =
	{ "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

	private static Player player;
	/**
	 * -1 means no player is held; otherwise this is the soundCache index that the current player
	 * was built from.
	 */
	public static int playingSound = -1;

	//loaded from text file
	public static String[] labels;
	public static String[] texts;

	//language icons
	public static Image[] flagImages;
	public static Image okImage;





	public GMIDlet()
	{
		display = Display.getDisplay(WrapperMIDlet.getInstance());
		instance = this;
	}

	public void startApp()
	{
		if (currentScreen == null)
		{
			//load first screen
			currentScreen = new PlayScreen(this);
			display.setCurrent(currentScreen);

			currentScreen.startThread();
		} else
		{
			// returning from pause resume current screen

			display.setCurrent(currentScreen);

			MarkupCanvas.clearKeyState();

		}

	}

	public void pauseApp()
	{
		if (currentScreen != null)
		{
			currentScreen.skipShow = false;
		}
	}


	public void destroyApp(boolean unconditional)
	{
		stopSound();
	}







	/**
	 * Reads a signed short count, then that many UTF strings.
	 */
	public static final String[] readStringArray(DataInputStream is) throws IOException
	{
		String[] strings = new String[is.readShort()];

		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = is.readUTF();
		}

		return strings;
	}


	/**
	 * Record layout: a header byte (bit value 2 means animated, 4 means frozen), a short
	 * base-image length and its bytes, then, if animated, a short frame count and one pixel-change
	 * list for each frame after the first. A negative frameNum decodes every frame into
	 * images[idx] onward; otherwise only that frame goes into images[idx].
	 */
	public static final void readImageFrames(
			DataInputStream is,
			Image[] images,
			byte[] nbFrames,
			int idx,
			int frameNum)
			throws IOException
	{
		byte[] buffer = null;

		byte header = is.readByte();

		int count = is.readShort();

		boolean isStatic = (header & 2) == 0;

		if (isStatic)
		{
			//no matter how many frames we want - read only first!
			frameNum = 0;
		}

		if (count == 0)
		{

			// A zero-length image returns before any frame data is read and leaves nbFrames[idx]
			// unchanged.
			return;
		}

		buffer = new byte[count];

		is.readFully(buffer);

		int nbAnimFrames = 1;

		if (!isStatic)
		{
			nbAnimFrames = is.readShort();
		}


		if (frameNum < 0)
		{
			int imageIdx = idx;

			byte[] bufferNew = new byte[count];

			//make all frames
			for (int f = 0; f < nbAnimFrames; f++)
			{
				// Each frame starts again from the base bytes, so every change list applies to the
				// base image and not to the previous frame.
				System.arraycopy(buffer, 0, bufferNew, 0, buffer.length);

				if (f > 0)
				{
					// A count byte of 0 means a short count follows, so counts from 1 to 255 take
					// one byte. Each change is a short byte index plus the new byte value.
					int nbPixels = toUnsigned(is.readByte());
					if (nbPixels == 0)
					{
						nbPixels = is.readShort();
					}
					for (int i = 0; i < nbPixels; i++)
					{
						short pixelId = is.readShort();
						bufferNew[pixelId] = is.readByte();
					}
				}


				// Slots that are already filled are not rebuilt, but their change lists have still
				// been read, so the stream stays in step.
				if (images[imageIdx] == null)
				{
					//load frame
					images[imageIdx] = Image.createImage(bufferNew, 0, bufferNew.length);


					//make pause here
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{

					}
				}
				imageIdx++;
			}
		} else
		{
			if (frameNum > 0)
			{
				//skip all color changes from previous frames
				for (int f = 1; f < frameNum; f++)
				{
					int nbPixels = toUnsigned(is.readByte());

					if (nbPixels == 0)
					{
						nbPixels = is.readShort();
					}

					// Each change takes 3 bytes, a short index plus one value byte.
					is.skipBytes(nbPixels * 3);
				}

				//read applied changes for needed animFrame
				{
					int nbPixels = toUnsigned(is.readByte());

					if (nbPixels == 0)
					{
						nbPixels = is.readShort();
					}

					//aplly changes
					for (int i = 0; i < nbPixels; i++)
					{
						short pixelId = is.readShort();
						// Example: with 4 frames and frameNum 2, frame 1 is skipped, frame 2's
						// changes are applied here, and frame 3 is skipped below.
						buffer[pixelId] = is.readByte();
					}
				}
			}

			if (images[idx] == null)
			{
				//load frame
				Image img = Image.createImage(buffer, 0, buffer.length);
				//make pause here
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException e)
				{

				}

				images[idx] = img;
			}

			//skip frames if needed
			for (int f = frameNum + 1; f < nbAnimFrames; f++)
			{
				int nbPixels = toUnsigned(is.readByte());
				if (nbPixels == 0)
				{
					nbPixels = is.readShort();
				}
				is.skipBytes(nbPixels * 3);
			}

		}

		// The frame count shares this byte with the freeze flag 0x80, so counts must stay below
		// 128 to remain separate.
		nbFrames[idx] = (byte)nbAnimFrames;

		//freeze img!
		if ((header & 4) != 0)
		{
			nbFrames[idx] |= 0x80;
		}
	}

	public static final int toUnsigned(byte b)
	{
		// Example: byte -1 gives 255 and byte 5 stays 5.
		return (b < 0) ? b + 256 : b;
	}


	public static final void stopSound()
	{
		// Each release step is in its own try, so a failing stop or deallocate still lets close
		// and the null reset run.
		if (GMIDlet.playingSound >= 0 && player != null)
		{
			try
			{
				player.stop();
			} catch (Exception ex)
			{
			}
			try
			{
				player.deallocate();
			} catch (Exception ex)
			{
			}

			try
			{
				player.close();
			} catch (Exception ex)
			{
			}

			player = null;
		}

		GMIDlet.playingSound = -1;
	}

	public static final void playSound(int idx)
	{
		try
		{
			// Asking for sound 0 when no cached data exists for it stops the current sound. The
			// later soundCache access then throws, and the outer catch swallows it.
			if ((soundCache == null || idx < 0 || idx >= soundCache.length || soundCache[idx] == null)
					&& idx == 0
					&& playingSound >= 0)
			{
				stopSound();
			}

			// keep a looping sound that is already playing
			if (GMIDlet.playingSound >= 0 && player != null)
			{
				// Sounds 0 and 1 loop. Requesting one of them while it is already started leaves
				// it running; any other request stops the current player first.
				if (player.getState() == Player.STARTED && GMIDlet.playingSound == idx && (idx == 1 || idx == 0))
				{
					return;
				}

				stopSound();
			}

			// Only byte[] entries are played here; the short[] entries that readSounds stores for
			// type 5 are not.
			if (soundCache[idx] instanceof byte[])
			{
				byte[] data = (byte[])soundCache[idx];
				// the last byte is the index of the mime type
				InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);

				Player newPlayer = null;

				try
				{
					newPlayer = Manager.createPlayer(is, "audio/"
							+ mimeTypes[data[data.length - 1]]);
					newPlayer.realize();
					newPlayer.prefetch();

					newPlayer.addPlayerListener(GMIDlet.instance);

					// A loop count of -1 repeats without end.
					int loops = (idx == 0 || idx == 1) ? -1 : 1;
					newPlayer.setLoopCount(loops);
					newPlayer.start();

					// player and playingSound are set only once start succeeds; on failure the new
					// player is closed and playingSound stays -1.
					GMIDlet.playingSound = idx;
					player = newPlayer;
				} catch (Exception e)
				{
					if (newPlayer != null)
					{
						try
						{
							newPlayer.close();
						} catch (Exception ex)
						{
						}
					}
				} finally
				{
					try
					{
						is.close();
					} catch (IOException e)
					{
					}
				}
			}
		} catch (Exception ex)
		{

		}
	}

	/**
	 * Layout: a short entry count; each entry has a type byte, its data, a short count of slot
	 * bytes, then a short that is read and ignored. An unknown type stops reading altogether.
	 * There are 8 cache slots.
	 */
	public static final void readSounds(DataInputStream is) throws IOException
	{
		soundCache = new Object[8];

		Object soundData = null;

		for (int count = is.readShort(); 0 < count--;)
		{
			try
			{
				byte type = is.readByte();

				switch (type)
				{
					case 4:
					{
						// The length is one more than the stored short, so the array holds the
						// audio bytes plus the trailing MIME index byte used by playSound.
						soundData = new byte[is.readShort() + 1];

						is.readFully((byte[])soundData);
						break;
					}
					case 5:
					{
						// Type 5 stores three shorts, read as a byte, a short and a byte.
						short[] freqs = new short[3];
						freqs[0] = is.readByte();
						freqs[1] = is.readShort();
						freqs[2] = is.readByte();

						soundData = freqs;
						break;

					}
					default:
					{
						return;
					}
				}

				// One data object can fill several slots.
				for (int idxCount = is.readShort(); 0 < idxCount--;)
					soundCache[is.readByte()] = soundData;

				is.readShort();
			} catch (final Exception ignored)
			{
			}
		}

	}

	public final void playerUpdate(
			Player player,
			String event,
			Object eventData)
	{

	}

	//Breaks a text into lines that wrap at a given width.
	public static final String[] wrapText(String text, int wrapSize, int fontSize)
	{
		int lineBeg = 0;
		int lastSpace = -1;
		int lineSize = 0;
		Vector lineList = new Vector();

		boolean forceNewLine = false;

		// The loop runs until lineBeg passes the end. An empty text yields no lines.
		for (int pos = 0, len = text.length(); lineBeg < len; ++pos)
		{
			forceNewLine = false;

			if (pos < len)
			{
				final char ch = text.charAt(pos);
				if (ch == '*')
				{
					forceNewLine = true;
				} else if (text.charAt(pos) == ' ')
				{
					lastSpace = pos;
				}
				lineSize += BitmapFont.charWidth(fontSize, ch);
			}

			if (lineSize > wrapSize || forceNewLine || pos >= len)
			{
				// On overflow the line ends at the last space, which is then dropped; a '*' is
				// dropped too. Example: widths 5, wrapSize 12, "abcd". At pos 2 the width is 15
				// with no space, so end and next become 2, giving "ab", then "cd".
				int end = (lineSize > wrapSize) ? lastSpace : pos;
				int next = end + 1;
				if (lineBeg > end)
				{
					end = next = Math.max(pos, lineBeg + 1);
				}
				lineList.addElement(text.substring(lineBeg, end));
				lineBeg = next;
				pos = next - 1;
				lineSize = 0;
			}
		}

		final String[] lines = new String[lineList.size()];
		lineList.copyInto(lines);
		return lines;
	}


	/**
	 * Keeps each code whose "/b/text__<code>.txt" resource opens and closes without an exception,
	 * then reads key/value pairs from the same stream.
	 */
	public final void loadLanguages()
	{
		//read languages from text file
		DataInputStream is = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), "/b/lang"));
		int supportedCount = 0;

		try
		{
			languageCodes = readStringArray(is);

			languageCount = 0;

			for (int i = 0; i < languageCodes.length; i++)
			{
				try
				{
					// check that the text file of this lang exists
					DataInputStream textIs = new DataInputStream(
							WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(),"/b/text__"
									+ languageCodes[i]
									+ ".txt"));
					textIs.close();

					//collect garbages
					System.gc();
				} catch (Exception ex)
				{
					//skip this lang, but continue on!
					languageCodes[i] = null;
					continue;
				}

				// add code to list of supported langs
				languageCodes[supportedCount] = languageCodes[i];
				supportedCount++;
			}

			//languageCodes array now contains only supported langs - languageCount
			languageCount = supportedCount;


			//now read portal and demo settings
			demoUrls = new String[languageCount];
			demoMessages = new String[languageCount];

			do
			{
				// The loop has no exit test; it ends when a read throws at the end of the stream,
				// and the catch below ignores that.
				String key = is.readUTF();

				if ("demo".equals(key))
				{
					demoMode = true;
					continue;
				}

				//read value
				String value = is.readUTF();

				int keyLen = key.length();

				if ("portalURL".equals(key))
				{
					portalUrl = value;

					continue;
				}

				// demo url for lang
				if (key.startsWith("demoURL__") && keyLen == "demoURL__".length() + 2)
				{
					for (int i = 0; i < languageCount; i++)
					{
						if (key.startsWith(languageCodes[i], keyLen - 2))
						{
							demoUrls[i] = value;
						}
					}
				}

				// demo message for lang
				if (key.startsWith("demoMsg__") && keyLen == "demoMsg__".length() + 2)
				{
					for (int i = 0; i < languageCount; i++)
					{
						if (key.startsWith(languageCodes[i], keyLen - 2))
						{
							demoMessages[i] = value;
						}
					}
				}

			} while (true);

		} catch (Exception ex)
		{

		} finally
		{
			try
			{
				is.close();
			} catch (Exception e)
			{
			}
		}
	}


	public final void setLanguage(int newLangIndex)
	{
		// The previous code is captured before languageIndex changes, for the reload check below.
		String previous = languageCodes[GMIDlet.languageIndex];
		String langFileName = "/b/text__" + languageCodes[newLangIndex] + ".txt";

		GMIDlet.languageIndex = (byte)newLangIndex;

		try
		{
			DataInputStream is = new DataInputStream(
					WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(),langFileName));


			GMIDlet.labels = null;
			labels = readStringArray(is);
			texts = null;
			texts = readStringArray(is);

			if (GMIDlet.demoMode)
			{
				GMIDlet.texts[12] = "-= DEMO =- \n".concat(GMIDlet.texts[12]);
			}

			is.close();

		} catch (Exception e)
		{
			// A failed load falls back to language 0. If language 0 itself fails, execution
			// continues with whatever texts already holds.
			if (newLangIndex != 0)
			{
				setLanguage(0);
				return;
			}

		}


		MarkupCanvas.keyLabels = new String[18];

		for (int i = 0; i < 18; i++)
		{
			// Entries 132 to 149 of texts become the 18 key labels, so the text array needs at
			// least 150 entries.
			MarkupCanvas.keyLabels[i] = GMIDlet.texts[132 + i];
		}

		MarkupCanvas.texts = GMIDlet.texts;

		BitmapFont.loadFont();

		String current = languageCodes[newLangIndex];

		// The play screen is reloaded only when switching to or from es, de, ru or it; this cast
		// expects currentScreen to be a PlayScreen.
		if (previous.equals("es")
				|| current.equals("es")
				|| previous.equals("de")
				|| current.equals("de")
				|| previous.equals("ru")
				|| current.equals("ru")
				|| previous.equals("it")
				|| current.equals("it"))
		{
			PlayScreen screen = (PlayScreen)currentScreen;
			screen.language = current;
			screen.loadLanguage();
		}
	}


	/**
	 * Each "/b/lp__<code>" resource and "/b/lpok" hold a short length followed by image bytes. The
	 * first failure ends loading and leaves the remaining images null.
	 */
	public final void loadFlagImages()
	{
		//icons

		if (languageCount <= 1)
		{
			return;
		}

		DataInputStream is;
		byte[] buff;

		flagImages = new Image[languageCount];

		try
		{
			for (int i = 0; i < flagImages.length; i++)
			{
				is = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(),"/b/lp__"
						.concat(languageCodes[i])));

				buff = new byte[is.readShort()];
				is.readFully(buff);
				is.close();

				//load image
				flagImages[i] = Image.createImage(buff, 0, buff.length);
			}


			is = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(),"/b/lpok"));
			buff = new byte[is.readShort()];
			is.readFully(buff);
			is.close();
			okImage = Image.createImage(buff, 0, buff.length);

		} catch (Exception ex)
		{
		}
	}
}
