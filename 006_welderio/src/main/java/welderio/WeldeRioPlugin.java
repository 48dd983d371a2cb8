package welderio;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.JMenuItem;

import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.PluginContext;
import se.dradedex.util.LambdaAction;

/**
 * Plugin that adds a Tools menu item opening the WeldeRio window, where the values of a CSV or
 * XML table are written into the XMP metadata of the album's JPEG images. The item is enabled
 * while a project is loaded.
 */
public class WeldeRioPlugin implements MileNixPlugin {

    private PluginContext context;

    private final LambdaAction<WeldeRioPlugin> openAction = new LambdaAction<>("Import Metadata Table...",
            () -> Platform.runLater(this::openWindow));

    @Override
    public void init(PluginContext context) {
        this.context = context;
        openAction.enabledProperty().bind(context.getMileNixContext().getFrame().projectLoadedProperty());
        context.addToolsMenuItem(new JMenuItem(openAction));
    }

    /**
     * Runs on the JavaFX thread.
     */
    private void openWindow() {
        try {
            // Closing this window must not end JavaFX, which the skin settings also use
            Platform.setImplicitExit(false);
            FXMLLoader loader = new FXMLLoader(WeldeRioPlugin.class.getResource("WeldeRio.fxml"));
            Parent root = loader.load();
            WeldeRioController controller = loader.getController();
            controller.setContext(context);
            Stage stage = new Stage();
            stage.setTitle("WeldeRio");
            stage.setScene(new Scene(root));
            controller.setStage(stage);
            controller.postInit();
            stage.show();
        } catch (IOException ex) {
            Logger.getLogger(WeldeRioPlugin.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public boolean onExit() {
        return true;
    }
}
