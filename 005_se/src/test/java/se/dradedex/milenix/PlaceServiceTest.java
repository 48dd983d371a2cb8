package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MakerServicesServer;

/**
 * Place names of GPS positions, looked up through the place service (the stand-in on this machine).
 */
class PlaceServiceTest {

    @BeforeAll
    static void standIn() {
        try {
            MakerServicesServer.start(18585);
        } catch (IOException alreadyRunning) {
            // Another test of this run has started it
        }
    }

    @Test
    void looksUpTheNearestPlaceAndNoneFarFromAll() throws IOException {
        // Answers cached by earlier runs would hide the service
        new File(MiniConfig.getMiniConfig().configDir, "places-cache.txt").delete();
        PlaceService service = new PlaceService();

        PlaceService.Place place = service.getPlace("59.3326,18.0649");
        assertEquals("Stockholm", place.name);
        assertEquals("SE", place.iso2Country);
        assertEquals("SE - Stockholm - Stockholm", place.getName());

        assertNull(service.getPlace("0,-30"));
    }
}
