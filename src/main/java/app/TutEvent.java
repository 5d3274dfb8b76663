/*
 * Parses a tutorial script into a vector of events, one event per line that has tokens. The script
 * is a text resource named by the tutorial id. loadEvents splits the text into tokens at spaces
 * and feeds each token to parseToken on the current event. At each newline it stores that event
 * and starts a new one. The first token on a line picks the type, and argIndex tracks the position
 * of each later token, which fills fields according to that type. Comment lines are parsed but
 * discarded, and toString prints the fields that matter for each type.
 */
package app;

import java.util.Vector;

public final class TutEvent {
    public byte[] rowData;
    public int type;
    public int duration;
    public int posX;
    public int posY;
    public boolean moved;
    public int align;
    public int width;
    public String message;
    public int argIndex;
    private static final String[] commentPrefixes;
    private static String[] typeNames;
    public static byte parsedCount;

    public TutEvent() {
        this.rowData = null;
        this.duration = 10;
        this.moved = false;
        this.align = (32 + 1);
        this.message = null;
        this.argIndex = 0;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        // A type of -1, left by an unmatched first token, gets no name here and prints only the
        // INVALID TYPE text below.
        if ((this.type >= 0) && (this.type < typeNames.length)) {
            String r = typeNames[this.type];
            r = typeNames[this.type];
            r = new StringBuffer().append("type: ").append(r).append("(").append(this.type).append(")").toString();
            buffer.append(r);
        }
        switch (this.type) {
            case 0:
                buffer.append(new StringBuffer().append(", msg: '").append(this.message).append("', duration: ").append(this.duration)
                        .append(", posX: ").append(this.posX).append(", posY: ").append(this.posY).append(", width: ").append(this.width)
                        .append(", align: ").append(this.align).toString());
                break;
            case 1:
                buffer.append(new StringBuffer().append(", posX: ").append(this.posX).append(", posY: ").append(this.posY)
                        .append(", duration: ").append(this.duration).toString());
                break;
            case 2:
                break;
            case 3:
                buffer.append(new StringBuffer().append(", duration: ").append(this.duration).toString());
                break;
            case 4:
                buffer.append(new StringBuffer().append(", load board ").append(this.posX).toString());
                break;
            case 5:
                buffer.append(", grow, new row: ");
                if (this.rowData == null) {
                    buffer.append("NULL NEW ROW!");
                } else {
                    for (int i = 0; i < 6; i++) {
                        buffer.append(new StringBuffer().append(this.rowData[i]).append(" ").toString());
                    }
                }
                break;
            case 6:
                buffer.append(new StringBuffer().append(": '").append(this.message).append("'").toString());
                break;
            default:
                buffer.append(new StringBuffer().append("INVALID TYPE: ").append(this.type).toString());
                break;
        }

        return buffer.toString();
    }

    public final void parseToken(String token) {
        // The first token is lower-cased and checked for a comment prefix before it is matched
        // against typeNames. An unmatched word leaves type at -1. A type 5 row starts as 0 to 5,
        // and arguments 1 to 6 overwrite rowData[0] to rowData[5].
        if (this.argIndex == 0) {
            token = token.toLowerCase();
            this.type = -1;
            if (!isComment(token)) {
                for (int i = 0; i < typeNames.length; i++) {
                    if (typeNames[i].equals(token)) {
                        this.type = i;
                        break;
                    }
                }
            } else {
                this.type = 6;
            }
            if (this.type == 5) {
                this.rowData = new byte[]
                        {0, 1, 2, 3, 4, 5};
            }
        } else {
            // Types 2 and 6 and unmatched lines have no case, so their arguments only advance
            // argIndex.
            switch (this.type) {
                case 0:
                    parseMessage(token);
                    break;
                case 1:
                    parsePosition(token);
                    break;
                case 3:
                    this.duration = Integer.parseInt(token);
                    break;
                case 4:
                    this.posX = Integer.parseInt(token);
                    break;
                case 5:
                    this.rowData[(this.argIndex - 1)] = (byte) Integer.parseInt(token);
            }
        }
        this.argIndex += 1;
    }

    /**
     * A token is a comment when it begins with # or //.
     */
    private boolean isComment(String s) {
        boolean yes = false;
        for (int i = 0; i < commentPrefixes.length; i++) {
            String p = commentPrefixes[i];
            if (p.equals(s.substring(0, p.length()))) {
                yes = true;
                break;
            }
        }
        return yes;
    }

    /**
     * Only the first argument is used, as an index into Engine.messages. Each lookup increments
     * the static parsedCount, which loadEvents resets.
     */
    private void parseMessage(String token) {
        if (this.argIndex == 1) {
            int index = Integer.parseInt(token.substring(0, token.length()));

            this.message = Engine.messages[index];
            parsedCount = (byte) (parsedCount + 1);
        }
    }

    /**
     * A token that starts with a digit sets posX at argument 1 and posY at argument 2. A letter
     * token instead sets a unit step and marks moved; for example, 'U' becomes 'u' and gives (0,
     * -1). An unrecognised letter marks moved and leaves the position unchanged.
     */
    private void parsePosition(String token) {
        char ch = token.charAt(0);
        if (isDigit(ch)) {
            if (this.argIndex == 1) {
                this.posX = Integer.parseInt(token);
            } else if (this.argIndex == 2) {
                this.posY = Integer.parseInt(token);
            }
        } else {
            ch = toLower(ch);
            this.moved = true;
            switch (ch) {
                case 'l':
                    this.posX = -1;
                    this.posY = 0;
                    break;
                case 'r':
                    this.posX = 1;
                    this.posY = 0;
                    break;
                case 'u':
                    this.posX = 0;
                    this.posY = -1;
                    break;
                case 'd':
                    this.posX = 0;
                    this.posY = 1;
                    break;
            }
        }
    }

    private boolean isDigit(char ch) {
        if ((ch >= '0') && (ch <= '9')) {
            return true;
        }
        return false;
    }

    private char toLower(char ch) {
        // Adding 32 (the value of ' ') turns a capital letter into its lower-case form, while
        // lower-case input is returned unchanged.
        if (ch <= 'Z') {
            ch = (char) (ch + ' ');
        }
        return ch;
    }

    public static final void loadEvents(int tutorialId, Vector events) {
        parsedCount = 0;
        String path = new StringBuffer().append("/tutEvents").append(tutorialId).append(".txt").toString();

        String script;
        try {
            script = GameScreen2.readText(path);
        } catch (Throwable t) {
            return;
        }

        String token = null;

        boolean gettingQuotedToken = false;
        TutEvent event = new TutEvent();

        int i = 0;
        StringBuffer tokenBuf = new StringBuffer();
        // The loop runs one past the end and treats that position as a newline, so the last line
        // is flushed even without a trailing newline.
        for (i = 0; i <= script.length(); i++) {
            char curr;
            if (i == script.length()) {
                curr = '\n';
            } else {
                curr = script.charAt(i);
            }

            if (((curr == ' ') || (curr == '\n')) &&
                    (tokenBuf.length() > 0)) {
                // While inside quotes, a space is kept in the token unless the buffer already ends
                // with a quote, which closes the token. A newline inside quotes is dropped without
                // ending the line. For example, "a b" followed by a space yields one token, a b,
                // with its quotes kept.
                if (gettingQuotedToken) {
                    if (tokenBuf.charAt(tokenBuf.length() - 1) ==
                            '"') {
                        gettingQuotedToken = false;
                    } else if (curr == ' ') {
                        tokenBuf.append(curr);
                    }
                }

                if (!gettingQuotedToken) {
                    token = tokenBuf.toString();
                    tokenBuf.delete(0, tokenBuf.length());

                    event.parseToken(token);
                    if (curr == '\n') {
                        if (event.type != 6) {
                            events.addElement(event);
                        }
                        event = new TutEvent();
                    }
                }
            } else if ((curr == '\n') && (event.argIndex > 0)) {
                if (event.type != 6) {
                    events.addElement(event);
                }
                event = new TutEvent();
            } else if (curr >= ' ') {
                tokenBuf.append(curr);
                if (curr == '"') {
                    gettingQuotedToken = true;
                }
            }
        }
    }

    static {
        String[] prefixes = new String[2];
        prefixes[0] = "#";
        prefixes[1] = "//";
        commentPrefixes = prefixes;

        // The position of each name gives the type code used by parseToken and toString. Index 6
        // is also the comment type, so lines that start with that name are never stored.
        String[] names = new String[7];
        names[0] = "te";
        names[1] = "mo";
        names[2] = "sw";
        names[3] = "pa";
        names[4] = "lo";
        names[5] = "gr";
        names[6] = "co";
        typeNames = names;
    }
}
