/*
 * Tests LocalText on the emulator started once for the class. Every code in LocalText.languages
 * must load with its own word for yes, a message, five language menu entries, the game's name in
 * the credits, and no String[] field holding null or an unfilled ${ placeholder. Further tests
 * refuse an unknown code, count languages from an underscore-separated list (five for
 * de_en_es_fr_it, one for fr), split texts at each @, and check that wrapLines fits lines to a
 * width.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The language files as LocalText reads them, and its line wrapping. */
public class LocalTextTest extends Phone {

    @BeforeClass public static void startEmulator() throws Exception {
        start("memory");
    }

    @Test public void everyLanguageFillsEveryTextAndItsPlaceholders() throws Exception {
        String[] own = { "Yes", "S\u00ed", "Oui", "Ja", "S\u00ec" };
        for (int i = 0; i < LocalText.languages.length; i++) {
            LocalText text = new LocalText(LocalText.languages[i]);
            assertEquals(own[i], text.yesNoLabels[0]);
            assertNotNull(text.getMessage());
            for (Field field : LocalText.class.getFields()) {
                // Every public String[] field is checked except the shared languages list.
                if (field.getType() != String[].class || field.get(text) == LocalText.languages) continue;
                String[] lines = (String[]) field.get(text);
                for (int l = 0; l < lines.length; l++) {
                    assertNotNull(field.getName(), lines[l]);
                    assertFalse(lines[l], lines[l].indexOf("${") >= 0);
                }
            }
            assertEquals(5, text.langMenu.length);
            assertEquals("Pocket Pet Keeper", text.credits[0]);
        }
    }

    @Test(expected = IllegalArgumentException.class) public void aLanguageWithoutItsFileIsRefused() {
        new LocalText("xx-yy");
    }

    @Test public void languagesAreCountedFromTheAvailableList() {
        LocalText text = GameMain.text;
        assertEquals(5, text.countLanguages("de_en_es_fr_it"));
        assertEquals(1, text.countLanguages("fr"));
    }

    @Test public void textsSplitAtEveryAt() {
        // Two adjacent @ give an empty string between a and b.
        assertArrayEquals(new String[] { "a", "", "b" }, LocalText.splitAtSeparator("a@@b"));
    }

    @Test public void wrappedLinesFitAndKeepTheirWordsAndMarks() {
        int width = TextRenderer.font.stringWidth("three four");
        // The width is that of "three four", so the texts must break. The loop below checks that
        // lines from the %C% text keep the %C% mark, lines from the %I% text start with a space,
        // the unbroken alphabet is still split to fit, and no letters are lost.
        String[] lines = LocalText.wrapLines(new String[] { "%C%one two three four", "%I%five six seven", "abcdefghijklmnopqrstuvwxyz" }, width, GameMain.screen);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            boolean centred = lines[i].startsWith("%C%");
            String line = centred ? lines[i].substring(3) : lines[i];
            assertTrue(line, TextRenderer.font.stringWidth(line) <= width);
            assertEquals(line, line.matches(".*(one|two|three|four).*"), centred);
            if (line.matches(".*(five|six|seven).*")) assertTrue(line, line.startsWith(" "));
            all.append(line);
        }
        assertTrue(lines.length > 5);
        assertEquals("onetwothreefourfivesixsevenabcdefghijklmnopqrstuvwxyz", all.toString().replaceAll(" ", ""));
    }
}
