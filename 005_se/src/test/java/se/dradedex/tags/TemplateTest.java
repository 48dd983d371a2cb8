package se.dradedex.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The first pass over the index and slide templates, with the album's global variables.
 */
class TemplateTest {

    @Test
    void replacesPrintableVariablesByTheirLongestName() throws Exception {
        Map<String, Object> vars = Map.of("albumTitle", "Trip", "text.title", "Title", "text", Map.of(), "files", List.of("a"));
        Template t = new Template(new Section("$albumTitle: $text.title. $text.more $files ${albumTitle} $unknown costs $5"));

        assertEquals("Trip: Title. $text.more $files ${albumTitle} $unknown costs $5", t.toSection(vars).toString());
    }
}
