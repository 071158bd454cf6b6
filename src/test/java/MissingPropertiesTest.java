import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Without the language properties, the first start offers every language with English chosen. */
public class MissingPropertiesTest extends Phone {

    @Test public void theFirstStartFallsBackToEnglish() throws Exception {
        start("memory", "-NAMCO-DEFAULT-LANGUAGE", "-NAMCO-AVAILABLE-LANGUAGES");
        waitUntil("the language menu", 20000, () -> GameMain.mode == 0 && GameMain.subState == 1);
        assertEquals(0, GameMain.languageIndex);
        assertEquals(5, GameMain.text.countLanguages(LocalText.availableLanguages));
    }
}
