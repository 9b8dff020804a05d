/*
 * Checks the rules beneath the game's features by calling its helper classes directly instead of
 * going through menus. Fonts, alerts and screens only work with a running display, so one headless
 * MIDlet is started before any test runs and all tests share it. The load test also reads the
 * static TriviaKingTest.midlet field that this start sets.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules and error paths that the game's features rest on.
 */
public class RulesTest {
    /** Fonts, screens and alerts need the host, so the MIDlet is started once. */
    @BeforeClass
    public static void startHost() {
        TriviaKingTest.startAtMainMenu();
    }

    @Test
    public void tokenizerSkipsDelimiterRunsReturnsDelimitersAndCountsWithoutConsuming() {
        Tokenizer tokenizer = new Tokenizer();
        // The input has leading, trailing and doubled delimiters, so a count of 2 means the empty
        // runs between them yield no tokens; countTokens is asked before any nextToken, so it must
        // not advance the position.
        tokenizer.start("|a||b|", "|");
        assertEquals(2, tokenizer.countTokens());
        assertEquals("a", tokenizer.nextToken());
        assertEquals("b", tokenizer.nextToken());
        assertFalse(tokenizer.hasMoreTokens());

        // The third argument makes delimiters come back as tokens of their own, so "a,,b" gives a
        // , , b with no empty token between the two commas.
        tokenizer.start("a,,b", ",", true);
        StringBuffer tokens = new StringBuffer();
        while (tokenizer.hasMoreTokens()) {
            tokens.append(tokenizer.nextToken()).append(' ');
        }
        assertEquals("a , , b ", tokens.toString());
    }

    @Test
    public void lineBreakerBreaksAtLastFittingWordInsideAWideWordAndAtNewlines() {
        Font font = Font.getDefaultFont();
        LineBreaker breaker = new LineBreaker();
        // The width fits "the cat" exactly, so the first line ends after the space at index 8,
        // where "sat" starts; the next call reaches the text length 11, and the call after that
        // returns -1 for the end.
        breaker.init(font, "the cat sat", font.stringWidth("the cat"));
        assertEquals(8, breaker.nextLine());
        assertEquals(11, breaker.nextLine());
        assertEquals(-1, breaker.nextLine());

        // A word wider than the line with no space in it must be split mid-word; with the width of
        // "abcd" the first break falls at 4, and the loop checks that each later piece moves
        // forward and still fits.
        String word = "abcdefghij";
        int width = font.stringWidth("abcd");
        breaker.init(font, word, width);
        int index = breaker.nextLine();
        assertEquals(4, index);
        while (index < 10) {
            int next = breaker.nextLine();
            assertTrue(next > index && font.stringWidth(word.substring(index, next)) <= width);
            index = next;
        }
        assertEquals(-1, breaker.nextLine());

        // At width 1 not even one character fits, yet each call must still advance by one
        // character so the breaker cannot stall.
        breaker.init(font, "ab", 1);
        assertEquals(1, breaker.nextLine());
        assertEquals(2, breaker.nextLine());

        // A newline forces a break even though the whole text fits in 1000: the first line ends
        // just after '\n', at 3.
        breaker.init(font, "ab\ncd", 1000);
        assertEquals(3, breaker.nextLine());
        assertEquals(5, breaker.nextLine());
    }

    @Test
    public void localizerFallsBackFromLocaleToLanguageToDefault() {
        // fr-CA finds its own strings, fr-BE falls back to the language fr, and de-DE finds
        // neither and gets the default.
        assertEquals("fr_CA", localizer("fr-CA", false).getString("greeting"));
        assertEquals("fr", localizer("fr-BE", false).getString("greeting"));
        assertEquals("default", localizer("de-DE", false).getString("greeting"));

        // With upper-case menus on, menu keys come back upper-cased, other keys keep their text,
        // and an unknown key gives null.
        Localizer upper = localizer("en", true);
        assertEquals("PLAY", upper.getString("menu.play"));
        assertEquals("default", upper.getString("greeting"));
        assertNull(upper.getString("missing"));
    }

    private static Localizer localizer(String locale, boolean upperMenus) {
        // The locale is read during getInstance, so the property is set only around that call and
        // restored in finally; clearProperty handles the unset case because System.setProperty
        // rejects a null value.
        String saved = System.getProperty("microedition.locale");
        System.setProperty("microedition.locale", locale);
        try {
            return Localizer.getInstance("Loc", upperMenus);
        }
        finally {
            if (saved == null) System.clearProperty("microedition.locale");
            else System.setProperty("microedition.locale", saved);
        }
    }

    @Test
    public void replaceAllKeepsTextWithoutMatchAndReplacesEveryMatch() {
        String text = "no match";
        // assertSame requires the very same String object back when nothing matches, not merely
        // equal text.
        assertSame(text, MiscUtils.replaceAll(text, "{0}", "1"));
        assertEquals("1 of 1", MiscUtils.replaceAll("{0} of {0}", "{0}", "1"));
    }

    @Test
    public void questionLoadAlertsOnBadPointsAndIgnoresKeysBeyondTheChoices() {
        QuestionCanvas game = new QuestionCanvas(TriviaKingTest.midlet);
        // The points field "many" is not a number, so load must show an Error alert rather than
        // throw.
        game.load(new ByteArrayInputStream("category\nmany|Who?|T=a|b\n".getBytes()));
        TriviaKingTest.waitFor("Error");

        game.load(new ByteArrayInputStream("category\n1|Who?|T=a|b\n".getBytes()));
        // This question has two choices, so key 3 lies beyond them and must leave givenAnswer
        // null.
        game.keyPressed(Canvas.KEY_NUM3);
        assertNull(TriviaKingTest.field(TriviaKingTest.field(game, "currentQuestion"), "givenAnswer"));
    }
}
