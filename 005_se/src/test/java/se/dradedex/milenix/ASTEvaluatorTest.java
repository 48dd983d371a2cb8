/*
 * Checks how skin template text is evaluated against a fixed map of variables: expressions,
 * scriptlets, declarations, the ja:if, ja:else and ja:switch tags, the removal of tag-only lines,
 * and errors for malformed nesting. One engine is built and initialised once with the Tiger skin.
 * Every test sends its template through eval, which wraps it in a Section and processes it with
 * the shared vars. The engine is static, so the declaration counter only works because its two
 * calls reach the same engine. Every expected result ends in CRLF.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;

/**
 * The template rules the skins' pages rest on, evaluated as the engine evaluates a skin's
 * sections.
 */
class ASTEvaluatorTest {

    /**
     * Shared by all tests; the counter test depends on state the engine keeps between calls.
     */
    static AlbumBean engine;
    static final Map<String, Object> vars = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        MileNixConsoleTest.start();
        engine = new AlbumBean();
        engine.setSkin("Tiger");
        engine.init();
        vars.put("title", "Trip");
        // An Integer, so the scriptlet count + 1 gives 4.
        vars.put("count", 3);
        // Present but empty, which ja:if exists treats as not existing.
        vars.put("empty", "");
        // A map, so that ${meta.camera} resolves through a dotted lookup.
        vars.put("meta", Map.of("camera", "X100"));
    }

    static String eval(String template) throws Exception {
        return engine.processSection(new Section(template), vars);
    }

    @Test
    void expressionsAndScriptlets() throws Exception {
        // Traced: ${missing} prints nothing, so "X100 " is followed directly by "|". count + 1 is
        // 4, and out.print writes straight into the output.
        assertEquals("Trip X100 |4|printed\r\n", eval("${title} ${meta.camera} ${missing}|<%= count + 1 %>|<% out.print(\"printed\"); %>"));
        // A definition runs once per evaluator
        String counter = "<%! int calls = 0; %><% calls++; %><%= calls %>";
        assertEquals("1\r\n", eval(counter));
        // The declaration is not run again, so calls keeps its value from the first call and
        // reaches 2.
        assertEquals("2\r\n", eval(counter));
    }

    @Test
    void conditionsAndSwitches() throws Exception {
        // Traced: 3 equals "3" gives yes, 3 > 5 is false so else gives no, the empty value counts
        // as missing, the switch matches case 3, and "not" turns the missing variable into a
        // match.
        assertEquals("yes no not empty 3 other\r\n", eval("<ja:if test=\"${count}\" value=\"3\">yes</ja:if><ja:else>no</ja:else> "
                + "<ja:if test=\"<%= count > 5 %>\">yes</ja:if><ja:else>no</ja:else> "
                + "<ja:if exists=\"empty\">empty</ja:if><ja:else>not empty</ja:else> "
                + "<ja:switch test=\"${count}\"><ja:case value=\"2\">2</ja:case><ja:case value=\"3\">3</ja:case><ja:default>d</ja:default></ja:switch> "
                + "<ja:if exists=\"missing\" not>other</ja:if>"));
    }

    @Test
    void linesHoldingOnlyTagsAreDropped() throws Exception {
        // The input uses LF and the output uses CRLF; only the lines holding ja:if tags disappear.
        assertEquals("<ul>\r\n<li>Trip</li>\r\n</ul>\r\n", eval("<ul>\n<ja:if exists=\"title\">\n<li>${title}</li>\n</ja:if>\n</ul>"));
    }

    @Test
    void malformedTemplatesAreReportedWithTheirLine() {
        ElementException ex = assertThrows(ElementException.class, () -> eval("<p>\n<ja:if test=\"${title}\">\nopen"));
        assertTrue(ex.getMessage().contains("line 2"), ex.getMessage());
        // Text between ja:if and ja:else is rejected.
        assertThrows(ElementException.class, () -> eval("<ja:if exists=\"title\">a</ja:if>text<ja:else>b</ja:else>"));
        // A ja:default placed before a ja:case is rejected.
        assertThrows(ElementException.class, () -> eval("<ja:switch test=\"x\"><ja:default>d</ja:default><ja:case value=\"x\">x</ja:case></ja:switch>"));
    }
}
