package net.milenix.faces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The face data of a folder and the people, written and read back, and damaged files.
 */
class FaceStoreTest {

    private static final String MODEL = "retinaface+face_feature/1";

    @TempDir
    Path tmp;

    @Test
    void facesAndPeopleAreReadBackAndDamageIsReported() throws Exception {
        Path faces = tmp.resolve("faces.bin");
        FaceStore store = FaceStore.create(faces, MODEL, 512);
        float[] print = new float[512];
        print[3] = 1;
        Face found = new Face(0.1f, 0.2f, 0.3f, 0.4f, 0.9f, print).withPerson("p1");
        Face marked = Face.region(0.5f, 0.5f, 0.2f, 0.2f, "Pet", "Rex");
        store.put("img00.jpg", new ImageFaces(1234, 5678, List.of(found, marked), true, 42));
        store.save();

        ImageFaces read = FaceStore.read(faces).get("img00.jpg");
        assertEquals(2, read.faces().size());
        assertTrue(read.faces().get(0).sameData(found) && read.faces().get(1).sameData(marked));
        assertEquals(1f, read.faces().get(0).similarity(print), 1e-6f);
        assertEquals("Rex", read.faces().get(1).description());
        assertEquals(42, read.xmpStamp());
        assertTrue(read.isAnalyzed());

        // A damaged folder file is reported when read; loaded it gives an empty store to rewrite
        byte[] bytes = Files.readAllBytes(faces);
        Files.write(faces, java.util.Arrays.copyOf(bytes, bytes.length / 2));
        assertThrows(IOException.class, () -> FaceStore.read(faces));
        FaceStore fresh = FaceStore.load(faces, MODEL, 512);
        assertTrue(fresh.images().isEmpty() && fresh.isDirty());

        Path peopleFile = tmp.resolve("people.bin");
        PeopleStore people = PeopleStore.load(peopleFile, MODEL, 512);
        people.addPerson("Alice");
        people.save();
        people.addPerson("Bob");
        people.save();
        assertTrue(PeopleStore.load(peopleFile, MODEL, 512).findByName("Bob").isPresent());

        // A damaged people file gives way to the copy saved before it, and with both damaged
        // the failure is reported
        Files.write(peopleFile, new byte[] { 1, 2, 3 });
        PeopleStore backup = PeopleStore.load(peopleFile, MODEL, 512);
        assertTrue(backup.findByName("Alice").isPresent() && backup.isDirty());
        // Saving it keeps the good copy as the backup
        backup.save();
        Files.write(peopleFile, new byte[] { 1, 2, 3 });
        assertTrue(PeopleStore.load(peopleFile, MODEL, 512).findByName("Alice").isPresent());
        Files.write(tmp.resolve("people.bin.bak"), new byte[] { 1, 2, 3 });
        IOException damaged = assertThrows(IOException.class, () -> PeopleStore.load(peopleFile, MODEL, 512));
        assertTrue(damaged.getMessage().contains("people.bin"), damaged.getMessage());
    }
}
