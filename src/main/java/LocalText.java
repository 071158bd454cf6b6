/*
 * Builds the game's localized strings for one locale. The constructor splits the locale into
 * language and country codes. An inner TextTable opens a per-language resource chosen by its index
 * in languages, parses its key=value lines into a Hashtable, and answers lookups with a fallback
 * from the most to the least specific key. The constructor then fills the public String arrays,
 * splitting multi-line texts at '@' and filling ${...} placeholders from the MIDlet's properties.
 * The static textMode it sets steers wrapLines, which also needs TextRenderer.font set before it
 * is called.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

public class LocalText {
    protected String languageCode;
    protected String countryCode;
    public String[] langMenu;
    public String[] loadingText;
    public String[] copyright;
    public String[] gameButtons;
    public String[] statusLabels;
    public String[] menuTitle;
    public String[] mainMenu;
    public String[] settingsMenu;
    public String[] optionsMenu;
    public String[] toggleLabels;
    public String[] credits;
    public String[] waitText;
    public String[] yesNoLabels;
    public String[] doneLabel;
    public String[] okLabel;
    public String[] pauseLabel;
    public String[] resumeLabels;
    public String[] restartLabels;
    public String[] quitLabels;
    public String[] operateHelp;
    public String[] playHelp;
    public String[] careHelp;
    public String[] soundQuestion;
    public String message;
    public static final String[] languages;
    /**
     * Shared by all instances; countLanguages resets and refills it on every call.
     */
    static int matchCount;
    /**
     * Set by the constructor: 2 when the language is zh or ja, otherwise 0. In mode 0, wrapLines
     * breaks at spaces where it can; in any other mode it breaks at any character.
     */
    static int textMode;
    static String availableLanguages;

    public String getMessage() {
        return message;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Counts entries whose part before '-' occurs anywhere in the argument, ignoring case, so it
     * matches substrings rather than whole codes. "en-US" matches only "en" and gives 1, while
     * "fries" contains both "fr" and "es" and gives 2.
     */
    public int countLanguages(String language) {
        matchCount = 0;
        String prefix = "";
        for (int i = 0; i < languages.length; i++) {
            int pos = languages[i].indexOf('-');
            if (pos == -1) {
                pos = languages[i].length();
            }
            prefix = languages[i].substring(0, pos).toLowerCase();
            if (language.toLowerCase().indexOf(prefix) != -1) {
                matchCount++;
            }
        }
        return matchCount;
    }

    public boolean matchesLanguage(String prefix) {
        // The constructor lowercased languageCode when the locale held a '-', so only the argument
        // needs lowering here.
        return languageCode.equals(prefix.toLowerCase());
    }

    // splits the text at every '@'
    static String[] splitAtSeparator(String text) {
        if (text == null) {
            return null;
        }
        // The first pass counts separators: n '@' characters give n + 1 pieces.
        int length = 1;
        int pos = -1;
        do {
            pos++;
            pos = text.indexOf('@', pos);
            if (pos != -1) {
                length++;
                continue;
            }
        } while (pos != -1);
        String[] result = new String[length];
        int start = 0;
        int i = 0;
        // Each piece runs from the previous start to the next '@', and the text after the last '@'
        // becomes the final piece. "a@@b" gives "a", "" and "b"; text with no '@' gives a
        // one-element array holding the whole text.
        while (i < length - 1) {
            int lastStart = start;
            start = text.indexOf('@', start);
            result[i] = text.substring(lastStart, start);
            start++;
            i++;
        }
        result[length - 1] = text.substring(start);
        return result;
    }

    // breaks lines to fit maxWidth; a leading "%C%" is kept on every piece, each leading "%I%" indents by one space
    public static String[] wrapLines(String[] lines, int maxWidth, TextRenderer renderer) {
        Vector wrapped = new Vector(0, 1);
        for (int idx = 0; idx < lines.length; idx++) {
            boolean done = false;
            // The centre marker is removed before measuring and added back to each output piece at
            // the end, so widths never include it.
            String line = (lines[idx].indexOf("%C%") != 0 ? lines[idx] : lines[idx].substring("%C%".length())).trim();
            String indent = "";
            while (line.indexOf("%I%") == 0) {
                line = line.substring("%I%".length());
                indent = new StringBuffer().append(indent).append(" ").toString();
            }
            // The indent is prepended here and again to every continuation piece, so wrapped lines
            // keep it.
            line = new StringBuffer().append(indent).append(line).toString();
            while (!done) {
                int breakAt = -1;
                boolean useChar = false;
                if (textMode == 0) {
                    // The search starts after the indent so that indent spaces are not taken for
                    // the end of the first word.
                    int firstSpace = line.indexOf(" ", indent.length());
                    if (firstSpace == -1) {
                        firstSpace = line.length();
                    }
                    // A first word wider than maxWidth cannot be placed by word breaking, so this
                    // line falls back to character breaking.
                    if (TextRenderer.font.stringWidth(line.substring(0, firstSpace)) > maxWidth) {
                        useChar = true;
                    }
                }
                if (textMode == 0 && !useChar) {
                    if (TextRenderer.font.stringWidth(line) > maxWidth && line.indexOf(" ", 0) != -1) {
                        boolean found = false;
                        int end = 0;
                        // Each pass finds the next space while start holds the previous space's
                        // index, so the break lands on the last space whose prefix still fits. For
                        // "aa bb cc", where "aa bb" fits but the whole line does not, the spaces
                        // at 2 and 5 both fit and no further space remains. breakAt is then 5,
                        // giving "aa bb" and leaving "cc".
                        while (!found) {
                            int start = end - 1;
                            end = line.indexOf(" ", end);
                            if (end == -1 || TextRenderer.font.stringWidth(line.substring(0, end)) > maxWidth) {
                                found = true;
                                // start is -1 only on the first pass; the break then falls at the
                                // first space even when the text before it is too wide.
                                breakAt = start != -1 ? start : end;
                            } else {
                                end++;
                            }
                        }
                    }
                } else if (TextRenderer.font.stringWidth(line) > maxWidth) {
                    boolean found = false;
                    int end = 0;
                    // The prefix grows one character at a time until it no longer fits; breakAt
                    // becomes the length of the longest prefix that does fit.
                    while (!found) {
                        end++;
                        if (end <= line.length() && TextRenderer.font.stringWidth(line.substring(0, end)) <= maxWidth) {
                        } else {
                            found = true;
                            breakAt = end <= line.length() ? end - 1 : -1;
                        }
                    }
                }
                if (breakAt == -1) {
                    done = true;
                    wrapped.addElement(new StringBuffer().append(lines[idx].indexOf("%C%") != 0 ? "" : "%C%").append(line).toString());
                } else {
                    wrapped.addElement(new StringBuffer().append(lines[idx].indexOf("%C%") != 0 ? "" : "%C%").append(line.substring(0, breakAt)).toString());
                    // Word breaks drop the space at breakAt, while character breaks keep every
                    // character, so there the rest starts at breakAt itself.
                    if (textMode == 0 && !useChar) {
                        line = new StringBuffer().append(indent).append(line.substring(breakAt + 1)).toString();
                    } else {
                        line = new StringBuffer().append(indent).append(line.substring(breakAt)).toString();
                    }
                }
            }
        }
        String[] resultLines = new String[wrapped.size()];
        for (int i = 0; i < wrapped.size(); i++) {
            resultLines[i] = (String) wrapped.elementAt(i);
        }
        wrapped = null;
        System.gc();
        return resultLines;
    }

    static {
        // The order fixes each language's resource index: the entry at index i is read from
        // /language_i.bin, so "de" at index 3 uses /language_3.bin.
        String[] strArr = new String[5];
        strArr[0] = "en-en";
        strArr[1] = "es-es";
        strArr[2] = "fr-fr";
        strArr[3] = "de-de";
        strArr[4] = "it-it";
        languages = strArr;
        matchCount = 0;
    }

    public LocalText(String locale) {
        int idx;
        // The part before the first '-' becomes the lowercased language. The country is whatever
        // follows a second '-' if there is one, else everything after the first. "en-US" gives
        // "en" and "US", and "zh-Hans-CN" gives "zh" and "CN". The country keeps its case. A
        // locale without '-' becomes the language unchanged, with no country.
        if (locale != null && (idx = locale.indexOf('-')) != -1) {
            languageCode = locale.substring(0, idx).toLowerCase();
            String subStr = locale.substring(idx + 1);
            int idx2 = subStr.indexOf('-');
            if (idx2 == -1) {
                countryCode = subStr;
            } else {
                countryCode = subStr.substring(idx2 + 1);
            }
        } else {
            languageCode = locale;
        }
        // A local class, so its initializer and methods read the enclosing languageCode and
        // countryCode and the constructor's locale.
        class TextTable {
            InputStream stream;
            Reader reader;
            Hashtable table = null;

            {
                try {
                    int i = 0;
                    // The first entry whose two-letter prefix equals languageCode picks the
                    // resource index.
                    while (i < LocalText.languages.length) {
                        if (matchesLanguage(LocalText.languages[i].substring(0, 2))) {
                            this.stream = getClass().getResourceAsStream(new StringBuffer().append("/language_").append(Integer.toString(i)).append(".bin").toString());
                            break;
                        }
                        i++;
                    }
                    // This also sets the shared static textMode that wrapLines reads, so creating
                    // a LocalText changes wrapping for every caller.
                    if (matchesLanguage("zh") || matchesLanguage("ja")) {
                        this.reader = new InputStreamReader(this.stream, "UTF8");
                        LocalText.textMode = 2;
                    } else {
                        this.reader = new InputStreamReader(this.stream, "ISO8859_1");
                        LocalText.textMode = 0;
                    }
                } catch (Exception e) {
                    // Any failure while opening becomes an IllegalArgumentException naming the
                    // locale, so the constructor fails instead of continuing.
                    throw new IllegalArgumentException(new StringBuffer().append("no texts for ").append(locale).toString());
                }
            }

            public String lookup(String key) {
                // Tries key_language_country, then key_language, then the bare key; "Lang" for fr
                // and FR tries "Lang_fr_FR", then "Lang_fr", then "Lang". With no country, the
                // first key ends in "_null" and falls through. Returns null when none is present.
                Object value = this.table.get(new StringBuffer().append(key).append("_").append(languageCode).append("_").append(countryCode).toString());
                if (value != null) {
                    return (String) value;
                }
                Object value2 = this.table.get(new StringBuffer().append(key).append("_").append(languageCode).toString());
                if (value2 != null) {
                    return (String) value2;
                }
                return (String) this.table.get(key);
            }

            // reads key=value lines; a trailing '\' continues the value, '#' or '!' at line start begins a comment
            public void load() {
                int ch = 0;
                this.table = new Hashtable(17);
                // Any read error is swallowed, leaving only the entries stored so far.
                try {
                    // line collects the current entry, and eqPos is the index of its first '=' or
                    // -1. linePos is the index of its last kept non-blank character, so
                    // setLength(linePos + 1) cuts trailing blanks.
                    StringBuffer line = new StringBuffer();
                    int eqPos = -1;
                    int linePos = -1;
                    do {
                        ch = this.reader.read();
                        // End of input is handled like a newline, so a last line without one is
                        // still stored.
                        if (ch == -1 || ((char) ch) == '\n') {
                            // A backslash as the last kept character after an '=' becomes a
                            // newline in the value, and the next line is appended to the same
                            // entry.
                            if (linePos >= 0 && eqPos >= 0 && line.charAt(linePos) == '\\') {
                                line.setCharAt(linePos, '\n');
                                line.setLength(linePos + 1);
                            } else if (eqPos == -1) {
                                linePos = -1;
                                line.setLength(0);
                            } else {
                                line.setLength(linePos + 1);
                                String rawLine = line.toString();
                                String key = rawLine.substring(0, eqPos).trim();
                                // The text after the first '_' in the key is a locale suffix, and
                                // entries for other locales are skipped. For fr and FR,
                                // "Lang_fr_FR", "Lang_fr" and "Lang" are kept but "Lang_de" is
                                // not. With no country, any two-part suffix is kept.
                                int underscorePos = key.indexOf('_');
                                if (underscorePos != -1) {
                                    String codes = key.substring(underscorePos + 1);
                                    if (countryCode != null && codes.indexOf('_') != -1 && !codes.equals(new StringBuffer().append(languageCode).append("_").append(countryCode).toString()) || codes.indexOf('_') == -1 && !codes.equals(languageCode)) {
                                        linePos = -1;
                                        eqPos = -1;
                                        line.setLength(0);
                                        continue;
                                    }
                                }
                                String value = rawLine.substring(eqPos + 1);
                                this.table.put(key, value);
                                linePos = -1;
                                eqPos = -1;
                                line.setLength(0);
                            }
                        } else {
                            switch ((char) ch) {
                                case '\t':
                                case '\r':
                                case ' ':
                                    // A blank is dropped at the start of an entry, right after
                                    // '=', and at the start of a continued line; elsewhere it is
                                    // kept. The key is trimmed later, and trailing blanks are cut
                                    // at the line end.
                                    if (line.length() > 0 && linePos > eqPos && line.charAt(linePos) != '\n') {
                                        line.append((char) ch);
                                    }
                                    break;
                                case '!':
                                case '#':
                                    // '#' or '!' starts a comment only at the start of an entry or
                                    // of a continued line; elsewhere it is an ordinary character.
                                    if (line.length() != 0 && line.charAt(linePos) != '\n') {
                                        linePos = line.length();
                                        line.append((char) ch);
                                    } else {
                                        // skip the rest of the comment line
                                        while ((ch = this.reader.read()) != -1 && ((char) ch) != '\n') {
                                        }
                                    }
                                    break;
                                case '=':
                                    // Only the first '=' splits key from value; later ones stay
                                    // part of the value.
                                    if (eqPos == -1) {
                                        eqPos = line.length();
                                    }
                                    // falls through
                                default:
                                    linePos = line.length();
                                    line.append((char) ch);
                                    break;
                            }
                        }
                    } while (ch != -1);
                    this.reader.close();
                } catch (Exception e) {
                }
            }
        }
        // load must run before any lookup, since it creates the table.
        TextTable texts = new TextTable();
        texts.load();
        langMenu = splitAtSeparator(texts.lookup("Lang"));
        loadingText = splitAtSeparator(texts.lookup("Load"));
        copyright = splitAtSeparator(texts.lookup("MCopyright"));
        gameButtons = new String[8];
        gameButtons[0] = texts.lookup("SSpace");
        gameButtons[1] = texts.lookup("SPlay");
        gameButtons[2] = texts.lookup("SQuit");
        gameButtons[3] = texts.lookup("SMenu");
        gameButtons[4] = texts.lookup("SBack");
        gameButtons[5] = texts.lookup("SOk");
        gameButtons[6] = texts.lookup("On");
        gameButtons[7] = texts.lookup("Off");
        statusLabels = new String[7];
        statusLabels[0] = texts.lookup("GMeter");
        statusLabels[1] = texts.lookup("GEat");
        statusLabels[2] = texts.lookup("GGame");
        statusLabels[3] = texts.lookup("GToilet");
        statusLabels[4] = texts.lookup("GGod");
        statusLabels[5] = texts.lookup("GHand");
        statusLabels[6] = texts.lookup("GLight");
        menuTitle = new String[1];
        menuTitle[0] = texts.lookup("MMenu");
        // When MultiLanguage returns a label for a null language code, the main menu gets a sixth
        // entry. It holds this language's label in upper case, or a blank when there is none.
        if (MultiLanguage.getLabel(GameMain.getInstance(), null) == null) {
            mainMenu = new String[5];
        } else {
            mainMenu = new String[6];
            mainMenu[5] = MultiLanguage.getLabel(GameMain.getInstance(), getLanguageCode());
            if (mainMenu[5] == null) {
                mainMenu[5] = " ";
            }
            mainMenu[5] = mainMenu[5].toUpperCase();
        }
        mainMenu[0] = texts.lookup("MSet");
        mainMenu[1] = texts.lookup("MHelp");
        mainMenu[2] = texts.lookup("MAbout");
        mainMenu[3] = texts.lookup("MReset");
        mainMenu[4] = texts.lookup("MQuit");
        settingsMenu = new String[1];
        settingsMenu[0] = texts.lookup("MSet");
        optionsMenu = new String[6];
        optionsMenu[0] = texts.lookup("MSnd");
        optionsMenu[1] = texts.lookup("MVib");
        optionsMenu[2] = texts.lookup("MGuide");
        optionsMenu[3] = texts.lookup("MColor");
        optionsMenu[4] = texts.lookup("MLang");
        optionsMenu[5] = texts.lookup("MBack");
        toggleLabels = new String[2];
        toggleLabels[0] = texts.lookup("Off");
        toggleLabels[1] = texts.lookup("On");
        String text = texts.lookup("About");
        String name = "Pocket Pet Keeper";
        String version = "1.0.0";
        // The defaults stay when reading the application properties throws.
        try {
            name = GameMain.getInstance().getAppProperty("MIDlet-Name");
            version = GameMain.getInstance().getAppProperty("MIDlet-Version");
        } catch (Exception e) {
        }
        // The name with its first ten characters removed, then trimmed: the default "Pocket Pet
        // Keeper" gives "Keeper".
        String monster = name.substring(10).trim();
        String toFind = "${MIDLET_NAME}";
        // Each placeholder loop replaces one occurrence per pass until none remain.
        while (true) {
            if (text.indexOf(toFind) == -1) {
                break;
            } else {
                text = new StringBuffer().append(text.substring(0, text.indexOf(toFind))).append(name).append(text.substring(text.indexOf(toFind) + toFind.length())).toString();
            }
        }
        String toFind2 = "${MIDLET_VERSION}";
        while (true) {
            if (text.indexOf(toFind2) == -1) {
                break;
            } else {
                text = new StringBuffer().append(text.substring(0, text.indexOf(toFind2))).append(version).append(text.substring(text.indexOf(toFind2) + toFind2.length())).toString();
            }
        }
        credits = splitAtSeparator(text);
        waitText = splitAtSeparator(texts.lookup("Wait"));
        yesNoLabels = new String[2];
        yesNoLabels[0] = texts.lookup("Yes");
        yesNoLabels[1] = texts.lookup("No");
        doneLabel = new String[1];
        doneLabel[0] = texts.lookup("Done");
        okLabel = new String[1];
        okLabel[0] = texts.lookup("Ok");
        pauseLabel = new String[1];
        pauseLabel[0] = texts.lookup("Pause");
        resumeLabels = splitAtSeparator(texts.lookup("Resume"));
        restartLabels = splitAtSeparator(texts.lookup("Restart"));
        quitLabels = splitAtSeparator(texts.lookup("Quit"));
        String text2 = texts.lookup("HOperate");
        // The sound and vibration placeholders are replaced with empty text, so they vanish from
        // the help.
        String soundText = "";
        String toFind3 = "${SOUND_TEXT}";
        while (true) {
            if (text2.indexOf(toFind3) == -1) {
                break;
            } else {
                text2 = new StringBuffer().append(text2.substring(0, text2.indexOf(toFind3))).append(soundText).append(text2.substring(text2.indexOf(toFind3) + toFind3.length())).toString();
            }
        }
        String vibrationText = "";
        String toFind4 = "${VIBRATION_TEXT}";
        while (true) {
            if (text2.indexOf(toFind4) == -1) {
                break;
            } else {
                text2 = new StringBuffer().append(text2.substring(0, text2.indexOf(toFind4))).append(vibrationText).append(text2.substring(text2.indexOf(toFind4) + toFind4.length())).toString();
            }
        }
        String toFind5 = "${MIDLET_NAME}";
        while (true) {
            if (text2.indexOf(toFind5) == -1) {
                break;
            } else {
                text2 = new StringBuffer().append(text2.substring(0, text2.indexOf(toFind5))).append(name).append(text2.substring(text2.indexOf(toFind5) + toFind5.length())).toString();
            }
        }
        String toFind6 = "${MONSTER_TEXT}";
        while (true) {
            if (text2.indexOf(toFind6) == -1) {
                break;
            } else {
                text2 = new StringBuffer().append(text2.substring(0, text2.indexOf(toFind6))).append(monster).append(text2.substring(text2.indexOf(toFind6) + toFind6.length())).toString();
            }
        }
        operateHelp = splitAtSeparator(text2);
        String text3 = texts.lookup("HPlay");
        String toFind7 = "${MIDLET_NAME}";
        while (true) {
            if (text3.indexOf(toFind7) == -1) {
                break;
            } else {
                text3 = new StringBuffer().append(text3.substring(0, text3.indexOf(toFind7))).append(name).append(text3.substring(text3.indexOf(toFind7) + toFind7.length())).toString();
            }
        }
        String toFind8 = "${MONSTER_TEXT}";
        while (true) {
            if (text3.indexOf(toFind8) == -1) {
                break;
            } else {
                text3 = new StringBuffer().append(text3.substring(0, text3.indexOf(toFind8))).append(monster).append(text3.substring(text3.indexOf(toFind8) + toFind8.length())).toString();
            }
        }
        playHelp = splitAtSeparator(text3);
        String text4 = texts.lookup("HCare");
        String toFind9 = "${MIDLET_NAME}";
        while (true) {
            if (text4.indexOf(toFind9) == -1) {
                break;
            } else {
                text4 = new StringBuffer().append(text4.substring(0, text4.indexOf(toFind9))).append(name).append(text4.substring(text4.indexOf(toFind9) + toFind9.length())).toString();
            }
        }
        String toFind10 = "${MONSTER_TEXT}";
        while (true) {
            if (text4.indexOf(toFind10) == -1) {
                break;
            } else {
                text4 = new StringBuffer().append(text4.substring(0, text4.indexOf(toFind10))).append(monster).append(text4.substring(text4.indexOf(toFind10) + toFind10.length())).toString();
            }
        }
        careHelp = splitAtSeparator(text4);
        message = texts.lookup("Message");
        soundQuestion = new String[1];
        // The sound option's label with each ':' turned into a blank and trimmed, so "Sound:"
        // becomes "Sound".
        soundQuestion[0] = optionsMenu[0].replace(':', ' ').trim();
        texts = null;
    }
}
