package net.milenix.faces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumProject;

/**
 * Faces marked and named by hand and written to the image files, and the analysis of a project
 * without the face models.
 */
class FaceServiceTest {

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        // The launcher's static block sets the file encoding the engine reads
        Class.forName("se.dradedex.milenix.Main");
    }

    private AlbumObject folder(String name) throws Exception {
        File dir = tmp.resolve(name).toFile();
        dir.mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "img00.jpg"));
        return new AlbumObjectFactory(new AlbumBean()).createInstance(dir);
    }

    @Test
    void namedRegionIsWrittenToTheImageAndReadBack() throws Exception {
        AlbumObject root = folder("names");
        FaceService service = FaceService.getInstance();
        AlbumObject ao = root.getChild("img00.jpg");
        Face face = service.addRegion(ao, 0.25f, 0.2f, 0.5f, 0.4f, Face.FACE);
        assertNotNull(face);
        service.setName(ao, face, "Alice");

        assertEquals(1, service.writeNamesToXmp(ao));

        AlbumObject again = new AlbumObjectFactory(new AlbumBean()).createInstance(root.getFile()).getChild("img00.jpg");
        assertEquals(List.of("Alice"), XmpFaceRegions.personNames(again));
        XmpFaceRegions.Region r = XmpFaceRegions.read(again).get(0);
        assertEquals(0.25f, r.x(), 0.01f);
        assertEquals(0.4f, r.h(), 0.01f);
    }

    /**
     * The images in the root folder of a project are analyzed too; with no models in the face
     * models folder the analysis fails, and the service reports why.
     */
    @Test
    void analysisOfTheProjectReportsTheMissingModel() throws Exception {
        AlbumObject root = folder("project");
        FaceService service = FaceService.getInstance();
        FaceSpiderTask task = new FaceSpiderTask(new AlbumProject(new File(root.getFile(), "p.jap"), root), root, null, service);

        IOException ex = assertThrows(IOException.class, task::doInBackground);
        assertTrue(ex.getMessage().contains("retinaface.pt"), ex.getMessage());
        assertInstanceOf(FileNotFoundException.class, service.getFailure());
        assertTrue(service.getFailure().getMessage().contains(DjlFaceAnalyzer.MODEL_FOLDER), service.getFailure().getMessage());
    }
}
