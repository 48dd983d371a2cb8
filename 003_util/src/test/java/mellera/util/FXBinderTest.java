/*
 * Tests FXBinder in both directions. syncUI writes map values into the JavaFX controls of a node
 * tree whose ids match the keys, and getMap reads the controls back into a map keyed by id. The
 * JavaFX toolkit is started once for the class, because the tests build controls.
 */
package mellera.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FXBinderTest {

    @BeforeAll
    static void startToolkit() throws InterruptedException {
        // Platform.startup runs the callback once the toolkit is up, but throws
        // IllegalStateException if the toolkit is already running, so both paths release the latch
        // and the wait is capped at 10 seconds.
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyRunning) {
            started.countDown();
        }
        started.await(10, TimeUnit.SECONDS);
    }

    @Test
    void syncUIFillsControlsAndGetMapReadsThemBack() {
        TextField title = new TextField();
        title.setId("title");
        CheckBox showImages = new CheckBox();
        showImages.setId("showImages");
        TextField unbound = new TextField("kept");
        unbound.setId("other");
        // showImages sits in a nested VBox, so the binder must walk into child panes. unbound has
        // no key in values, so it keeps its text.
        VBox form = new VBox(title, new VBox(showImages), unbound);

        Map<String, Object> values = new HashMap<>();
        values.put("title", "Summer");
        values.put("showImages", true);
        FXBinder.syncUI(values, form);

        assertEquals("Summer", title.getText());
        assertEquals(true, showImages.isSelected());
        Map<String, Object> read = FXBinder.getMap(form);
        assertEquals("Summer", read.get("title"));
        assertEquals(true, read.get("showImages"));
        // A control with an id but no entry in the synced map is still read back with its own
        // value.
        assertEquals("kept", read.get("other"));
    }

    /**
     * Project files give text, also for a number spinner, skin models int fields and colours written alpha first.
     */
    @Test
    void valuesOfProjectsAndSkinModelsKeepTheirTypeBothWays() {
        CheckBox showFooter = new CheckBox();
        showFooter.setId("showFooter");
        Slider thumbGap = new Slider(0, 40, 0);
        thumbGap.setId("thumbGap");
        ColorPicker shade = new ColorPicker();
        shade.setId("shade");
        Spinner<Integer> columns = new Spinner<>(1, 10, 1);
        columns.setId("columns");
        TextField title = new TextField();
        title.setId("title");
        VBox form = new VBox(showFooter, thumbGap, shade, columns, title);

        Map<String, Object> values = new HashMap<>();
        // Text must become the control's type: "true" becomes a checked box and "5" becomes the
        // spinner's Integer 5.
        values.put("showFooter", "true");
        values.put("thumbGap", 12);
        // Alpha comes first: cc is 204, and 204/255 gives the 0.8 opacity asserted below.
        values.put("shade", "#cc000000");
        values.put("columns", "5");
        values.put("title", "Summer");
        FXBinder.syncUI(values, form);

        assertEquals(true, showFooter.isSelected());
        assertEquals(12.0, thumbGap.getValue());
        assertEquals(0.8, shade.getValue().getOpacity(), 0.01);
        assertEquals(5, columns.getValue());
        assertEquals("Summer", title.getText());
        Map<String, Object> read = FXBinder.getMap(form);
        // The slider holds the double 12.0 but is read back as Integer 12, and the colour comes
        // back in the same alpha-first text, so a round trip keeps the form the values came in.
        assertEquals(12, read.get("thumbGap"));
        assertEquals("#cc000000", read.get("shade"));
    }
}
