/*
 * Loads a CSV, XML or TXT table, lets the user map its columns to metadata targets through each
 * column's context menu, and writes those values into matching JPEG files in the background.
 * Loading through the chooser, a drop or the header checkbox rebuilds the columns, storing each
 * raw header in the column id and its chosen Target in its user data; autoMap and the presets
 * rewrite both. Start copies the rows and targets, finds each row's file by its ID column in a
 * name map of the album tree, and writes through XmpManager on a daemon Task that drives the
 * progress bar and status bar. setContext and setStage must be called before postInit, which reads
 * both.
 */
package welderio;

import com.adobe.internal.xmp.XMPException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.milenix.io.AutoDetectingFileReader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.PluginContext;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.IO;

public class WeldeRioController implements Initializable {

    @FXML
    private Button selectFileButton;
    @FXML
    private TextField selectedFileField;
    @FXML
    private ComboBox<String> mappingPreset;
    @FXML
    private TableView<String[]> table;
    @FXML
    private CheckBox hasColumnNames;
    @FXML
    private TextField separatorPattern;
    @FXML
    private Button startButton;
    @FXML
    private ProgressBar progressBar;

    private Stage stage;
    /**
     * Last file loaded by the chooser or a drop; the worker falls back to its folder, and the
     * header checkbox reloads it.
     */
    private File selectedFile;
    @FXML
    private Label statusBar;
    /**
     * Task of the latest Start, null until the first run; while it is not done, Start cancels it
     * instead of starting another.
     */
    Task<Void> worker;
    /**
     * Set to null on the FX thread before each run and created by the worker on the first failed
     * file, so null after a run means no file failed.
     */
    StringBuilder errorMessage;

    private PluginContext context;
    /**
     * One chooser serves the whole controller, so the filters added in postInit and the last
     * location carry over between selections.
     */
    private FileChooser chooser = new FileChooser();

    @FXML
    private void handleSelectFileAction(ActionEvent event) {
        // Reopens the chooser at the previously chosen file. Cancelling the dialog keeps the
        // current file and table.
        if (selectedFile != null) {
            chooser.setInitialDirectory(selectedFile.getParentFile());
            chooser.setInitialFileName(selectedFile.getName());
        }
        File chosen = chooser.showOpenDialog(stage);
        if (chosen != null) {
            selectedFile = chosen;
            selectedFileField.setText(selectedFile.getAbsolutePath());
            loadFile(selectedFile);
        }
    }

    @FXML
    private void handleStartAction(ActionEvent event) {
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
            showMessage("Work cancelled");
            return;
        }
        // The ID column decides which file each row targets; without one no row can be matched.
        int idIndex = findIdIndex();
        if (idIndex == -1) {
            showMessage("No mapping set for file name");
            return;
        }
        // Rows and column mappings are copied here, on the FX thread, so a reload during the run
        // does not change what the worker reads.
        List<String[]> tableRows = new ArrayList<>(table.getItems());
        // Targets are collected in column order, one per column, with null for unmapped ones, so
        // targets.get(i) applies to row[i] because column i displays array element i.
        List<Target> targets = new ArrayList<>();
        for (TableColumn tc : table.getColumns())
            targets.add((Target) tc.getUserData());
        showMessage("Starting");
        errorMessage = null;
        worker = new Task<Void>() {
            // Counts rows handled, for the progress bar; nProcessed counts files actually saved,
            // over both passes.
            int rowIndex = 0;

            // Builds the name map from the album tree, or from the selected file's folder if the
            // tree holds no files, and runs a second pass over that folder if the first pass saved
            // nothing. This runs off the FX thread, so the explorer refresh goes through the Swing
            // event thread and the error dialog through Platform.runLater.
            @Override
            protected Void call() throws Exception {
                Map<String, File> fileMap = getFileMap(context.getRootFolder());
                if (fileMap.isEmpty())
                    fileMap = getFileMap(selectedFile.getParentFile());
                rowIndex = 0;
                processFiles(fileMap);
                if (nProcessed == 0) {
                    // No files processed, try the folder of the selected file
                    fileMap = getFileMap(selectedFile.getParentFile());
                    processFiles(fileMap);
                }
                updateMessage("Processed " + nProcessed + " files");
                javax.swing.SwingUtilities.invokeLater(() -> context.getMileNixContext().getExplorer().refreshAction.actionPerformed(null));
                if (errorMessage != null) {
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("There were errors");
                        alert.setHeaderText("The following files could not be processed:");
                        TextArea textArea = new TextArea(errorMessage.toString());
                        textArea.setEditable(false);
                        textArea.setWrapText(true);
                        textArea.setMaxWidth(Double.MAX_VALUE);
                        textArea.setMaxHeight(Double.MAX_VALUE);
                        alert.getDialogPane().setExpandableContent(textArea);
                        alert.getDialogPane().setExpanded(true);
                        alert.showAndWait();
                    });
                }
                return null;
            }

            int nProcessed = 0;

            // Runs on the FX thread when call() throws and leaves the message on the status bar. A
            // non-numeric rating, for example, makes Integer.valueOf throw NumberFormatException,
            // which processFiles does not catch, so the run ends here with its stack trace
            // printed.
            @Override
            protected void failed() {
                showPersistentMessage(getException().getMessage());
                if (getException() instanceof RuntimeException)
                    getException().printStackTrace(System.err);
            }

            // Walks a folder recursively and keys each file by full name and by base name, so
            // img1.jpg is found under img1.jpg and img1. A later file with the same name, or with
            // the same base name and another extension, replaces the earlier entry. A folder that
            // cannot be listed is reported on standard error and skipped.
            private Map<String, File> getFileMap(File parentFile, Map<String, File> fileMap) {
                File[] contents = parentFile.listFiles();
                if (contents != null) {
                    for (File f : contents) {
                        if (f.isDirectory())
                            getFileMap(f, fileMap);
                        else {
                            fileMap.put(f.getName(), f);
                            fileMap.put(baseName(f.getName()), f);
                        }
                    }
                } else
                    System.err.println("Invalid folder: " + parentFile.getAbsolutePath() +
                            ". Folder class: " + parentFile.getClass());
                return fileMap;
            }

            private Map<String, File> getFileMap(File parentFile) {
                return getFileMap(parentFile, new HashMap<>());
            }

            // Same keying as the folder walk, over the album's object tree.
            private Map<String, File> getFileMap(AlbumObject folder, Map<String, File> fileMap) {
                for (AlbumObject ao : folder.getChildren()) {
                    if (ao.isFolder())
                        getFileMap(ao, fileMap);
                    else {
                        fileMap.put(ao.getFile().getName(), ao.getFile());
                        fileMap.put(baseName(ao.getFile().getName()), ao.getFile());
                    }
                }
                return fileMap;
            }

            private Map<String, File> getFileMap(AlbumObject folder) {
                return getFileMap(folder, new HashMap<>());
            }

            // Looks up the whole ID first, then each segment split on backslash or slash, in
            // order, returning the first hit. For C:\photos\img1.jpg with no exact entry, C: and
            // photos are tried before img1.jpg, so a file whose name or base name equals an
            // earlier segment wins.
            private File findMatchingFile(Map<String, File> fileMap, String key) {
                File match = fileMap.get(key);
                if (match == null) {
                    // Try matching only part of a file system path
                    for (String elem : key.split("\\\\|/")) {
                        match = fileMap.get(elem);
                        if (match != null)
                            return match;
                    }
                }
                return match;
            }

            // Only names ending in .jpg or .jpeg, in any case, are written; other matches are
            // passed over without error.
            private boolean isJPEGImage(File f) {
                String name = f.getName().toLowerCase();
                return name.endsWith(".jpg") || name.endsWith(".jpeg");
            }

            // Applies every mapped cell of a row to one XmpManager and saves at most once per
            // file. Rows with no ID value, no match or a non-JPEG match are skipped but still
            // advance the progress.
            private void processFiles(Map<String, File> fileMap) throws IOException {
                for (String[] row : tableRows) {
                    // A row shorter than the ID index, or an XML row lacking that element, gives
                    // no file.
                    File f = idIndex < row.length && row[idIndex] != null ? findMatchingFile(fileMap, row[idIndex]) : null;
                    try {
                        if (f != null && isJPEGImage(f)) {
                            // Keywords from all KEYWORDS columns of the row are gathered and set
                            // once after the loop; the set drops duplicates and keeps first-seen
                            // order.
                            Set<String> keywords = new LinkedHashSet<>();
                            XmpManager mgr = new XmpManager(f);
                            int colIndex = 0;
                            boolean changed = false;
                            for (Target target : targets) {
                                // CSV rows can be shorter than the column count and XML rows hold
                                // null for absent elements; both count as no data.
                                String data = colIndex < row.length ? row[colIndex] : null;
                                if (target != null && data != null)
                                    switch (target) {
                                        case TITLE:
                                            mgr.setTitle(data);
                                            changed = true;
                                            break;
                                        case DESCRIPTION:
                                            mgr.setDescription(data);
                                            changed = true;
                                            break;
                                        case KEYWORDS:
                                            // The separator field is a regular expression: with \|
                                            // the cell sea|sky|sea adds sea and sky.
                                            keywords.addAll(Arrays.asList(data.split(separatorPattern.getText())));
                                            changed = true;
                                            break;
                                        case RATING:
                                            mgr.setRating(Integer.valueOf(data));
                                            changed = true;
                                            break;
                                        case FLAG: {
                                            Flag flag = mapFlag(data);
                                            // Unrecognised text maps to NoFlag, which neither sets
                                            // a flag nor marks the file changed.
                                            if (flag != Flag.NoFlag)
                                                mgr.setFlag(flag);
                                            changed |= flag != Flag.NoFlag;
                                            break;
                                        }
                                        case CREATOR:
                                            mgr.setCreator(data);
                                            changed = true;
                                            break;
                                        case RIGHTS:
                                            mgr.setRights(data);
                                            changed = true;
                                            break;
                                        case PRICE:
                                            mgr.setPrice(data);
                                            changed = true;
                                            break;
                                    }
                                colIndex++;
                            }
                            if (!keywords.isEmpty())
                                mgr.setKeywords(keywords);
                            // A file whose mapped cells were all empty or gave no flag is neither
                            // saved nor counted.
                            if (changed) {
                                mgr.save();
                                nProcessed++;
                            }
                        }
                        // Checked after each row, so a file being written is finished before the
                        // loop stops.
                        if (isCancelled())
                            break;
                        rowIndex++;
                        updateProgress(rowIndex, tableRows.size());
                    } catch (IOException | XMPException ex) {
                        // A failure on one file is recorded and the loop goes on with the next
                        // row; that row skips the progress update.
                        if (errorMessage == null)
                            errorMessage = new StringBuilder();
                        errorMessage.append(f.getName() + ": " + ex.getMessage()).append('\n');
                    }
                }
            }

            // Matches case-insensitively on colour names in four languages and on the English flag
            // names: Rot and SELECT both give Select, and any other string gives NoFlag.
            private Flag mapFlag(String data) {
                switch (data.toLowerCase()) {
                    case "select": // English
                    case "red": // English
                    case "rot": // German
                    case "rouge": // French
                    case "rood": // Dutch
                        return Flag.Select;
                    case "second": // English
                    case "yellow": // English
                    case "gelb": // German
                    case "jaune": // French
                    case "geel": // Dutch
                        return Flag.Second;
                    case "review": // English
                    case "blue": // English
                    case "blau": // German
                    case "bleu": // French
                    case "blauw": // Dutch
                        return Flag.Review;
                    case "approved": // English
                    case "green": // English
                    case "gr\u00fcn": // German
                    case "vert": // French
                    case "groen": // Dutch
                        return Flag.Approved;
                    default:
                        return Flag.NoFlag;
                }
            }
        };
        // The label follows the running state, showing Stop during a run and Start once it
        // succeeds, fails or is cancelled.
        worker.runningProperty().addListener(e -> {
            if (worker.isRunning())
                startButton.setText("Stop");
            else
                startButton.setText("Start");
        });
        // Detaches the bar from any earlier worker before following the new one.
        progressBar.progressProperty().unbind();
        progressBar.progressProperty().bind(worker.progressProperty());
        // Messages from updateMessage in call() reach the status bar through this listener.
        worker.messageProperty().addListener((observable, oldValue, newValue) -> showPersistentMessage(newValue));
        // A daemon thread does not keep the JVM alive if a run is still going at exit.
        Thread t = new Thread(worker);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Cuts at the last dot: img.01.jpg gives img.01, a name without a dot is returned whole, and
     * .hidden gives an empty string.
     */
    public static String baseName(String fullName) {
        int dotIndex = fullName.lastIndexOf('.');
        return dotIndex != -1 ? fullName.substring(0, dotIndex) : fullName;
    }

    /**
     * Returns the position of the leftmost ID column, or -1; the position is also the index into
     * each row array.
     */
    private int findIdIndex() {
        for (int i = 0; i < table.getColumns().size(); i++) {
            TableColumn<String[], ?> tc = table.getColumns().get(i);
            if (tc.getUserData() == Target.ID)
                return i;
        }
        return -1;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        statusBar.setVisible(false);
        hasColumnNames.setSelected(true);
        // The header option decides whether the first record becomes names or data, so toggling it
        // reparses the current file.
        hasColumnNames.setOnAction(e -> {
            if (selectedFile != null)
                loadFile(selectedFile);
        });

        // Presets match raw header text exactly. Sellerdeck maps two columns to KEYWORDS, which
        // processFiles merges per row, and sets the separator to an escaped pipe so the regex
        // splits on a literal pipe. Clear and unknown values apply an empty mapping, removing
        // every target.
        mappingPreset.setOnAction(e -> {
            Map<String, Target> mapping = new HashMap<>();
            switch (mappingPreset.getValue()) {
                case "PhotoSheetPano":
                    mapping.put("Picture ID", Target.ID);
                    mapping.put("Tag", Target.KEYWORDS);
                    mapping.put("Title", Target.DESCRIPTION);
                    break;
                case "Sellerdeck":
                    mapping.put("Image filename", Target.ID);
                    mapping.put("Full Description", Target.DESCRIPTION);
                    mapping.put("Short Description", Target.TITLE);
                    mapping.put("Price", Target.PRICE);
                    mapping.put("Tag", Target.KEYWORDS);
                    mapping.put("Section Text", Target.KEYWORDS);
                    separatorPattern.setText("\\|");
                    break;
                case "Clear":
                default:
                    // No mapping
                    break;
            }
            setTargetMapping(mapping);
        });
    }

    /**
     * Runs after every load, so targets chosen by hand are replaced whenever a file is reloaded.
     * Names must match exactly, including case; several map to ID, and findIdIndex then uses the
     * leftmost match.
     */
    void autoMap() {
        Map<String, Target> mapping = new HashMap<>();
        mapping.put("Picture ID", Target.ID);
        mapping.put("File name", Target.ID);
        mapping.put("Name", Target.ID);
        mapping.put("Tag", Target.KEYWORDS);
        mapping.put("Keywords", Target.KEYWORDS);
        mapping.put("Title", Target.TITLE);
        mapping.put("Description", Target.DESCRIPTION);
        mapping.put("Comment", Target.DESCRIPTION);
        mapping.put("Caption", Target.DESCRIPTION);
        mapping.put("Author", Target.CREATOR);
        mapping.put("Creator", Target.CREATOR);
        mapping.put("Rating", Target.RATING);
        setTargetMapping(mapping);
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Captures the header text at creation as the id, so choosing the item shows header ➔ TARGET
     * and stores the target in user data for findIdIndex and Start to read back.
     */
    private MenuItem menuItem(TableColumn tc, Target target) {
        String id = tc.getText();
        tc.setId(id);
        MenuItem item = new MenuItem("\u2794 " + target);
        item.setOnAction(e -> {
            tc.setText(id + " \u2794 " + target);
            tc.setUserData(target);
        });
        return item;
    }

    /**
     * Restores the header captured at creation and clears the target.
     */
    private MenuItem noMappingMenuItem(TableColumn tc) {
        String id = tc.getText();
        MenuItem item = new MenuItem("No mapping");
        item.setOnAction(e -> {
            tc.setText(id);
            tc.setUserData(null);
        });
        return item;
    }

    /**
     * One item per Target value, then a separator and No mapping; the id set here is the raw
     * header that setTargetMapping matches against.
     */
    private void setContextMenu(TableColumn tc) {
        tc.setId(tc.getText());
        ContextMenu menu = new ContextMenu();
        for (Target target : Target.values())
            menu.getItems().add(menuItem(tc, target));
        menu.getItems().addAll(new SeparatorMenuItem(), noMappingMenuItem(tc));
        tc.setContextMenu(menu);
    }

    /**
     * Copies every value in record order, so row length follows the record, not the header.
     */
    private String[] toRow(CSVRecord record) {
        List<String> list = new ArrayList<>();
        record.forEach(s -> list.add(s));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Puts each child element's text at its name's index, leaving null where the row lacks an
     * element; a repeated child name keeps the last text. Every name is found because
     * getColumnNames scanned the same rows.
     */
    private String[] toRow(Node row, List<String> colNames) {
        String[] result = new String[colNames.size()];
        for (Node col = getFirstChild(row); col != null; col = getNextSibling(col))
            result[colNames.indexOf(col.getNodeName())] = col.getTextContent();
        return result;
    }

    /**
     * Holds full opacity for four seconds, then fades out during the fifth.
     */
    private void showMessage(String message) {
        statusBar.setText(message);
        statusBar.setVisible(true);
        Timeline timeline = new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(statusBar.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(4000), new KeyValue(statusBar.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(5000), new KeyValue(statusBar.opacityProperty(), 0)));
        timeline.play();
    }

    /**
     * Both keyframes keep opacity at 1, so the text stays until replaced and is visible again
     * after an earlier fade.
     */
    private void showPersistentMessage(String message) {
        statusBar.setText(message);
        statusBar.setVisible(true);
        Timeline timeline = new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(statusBar.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(4000), new KeyValue(statusBar.opacityProperty(), 1)));
        timeline.play();
    }

    private void loadFile(File file) {
        // Files ending in .txt go to the XML parser. Any other extension leaves the table as it
        // was, though autoMap still runs over its columns.
        switch (IO.extensionOf(file).toLowerCase()) {
            case "csv":
                loadCSVFile(file);
                break;
            case "xml":
            case "txt":
                loadXMLFile(file);
                break;
        }
        autoMap();
    }

    /**
     * The default format splits on commas; one resulting column suggests another delimiter, so the
     * file is parsed again with the tab-separated MySQL format, which rebuilds the table.
     */
    private void loadCSVFile(File f) {
        loadCSVFile(f, CSVFormat.DEFAULT);
        if (table.getColumns().size() == 1)
            // Might be MySQL export. Try parsing again.
            loadCSVFile(f, CSVFormat.MYSQL);
    }

    private void loadCSVFile(File f, CSVFormat format) {
        ObservableList<String[]> csvData = FXCollections.observableArrayList();
        // Columns are cleared before reading, so a read error leaves no columns.
        table.getColumns().clear();
        if (f == null) {
            table.setItems(csvData);
            return;
        }
        Reader in = null;
        try {
            String[] firstRow = null;
            in = new AutoDetectingFileReader(f);
            Iterable<CSVRecord> records = format.parse(in);
            for (CSVRecord record : records)
                if (hasColumnNames.isSelected() && firstRow == null) {
                    firstRow = toRow(record);
                } else
                    csvData.add(toRow(record));
            // Without a header, names are letters from A, one per value in the first data row:
            // three values give A, B and C.
            if (firstRow == null && csvData.size() > 0) {
                firstRow = new String[csvData.get(0).length];
                char c = 'A';
                for (int i = 0; i < firstRow.length; i++)
                    firstRow[i] = String.valueOf(c++);
            }
            // Column count comes from the header row; values beyond it in longer rows are neither
            // shown nor written, since Start has a target only per column.
            if (firstRow != null) {
                for (int i = 0; i < firstRow.length; i++) {
                    TableColumn tc = new TableColumn(firstRow[i]);
                    tc.setCellValueFactory(new ArrayValueFactory<>(i));
                    tc.setSortable(false);
                    // Fixed column order keeps position i matched to array index i, which Start
                    // relies on.
                    tc.setReorderable(false);
                    setContextMenu(tc);
                    table.getColumns().add(tc);
                }
                table.setItems(csvData);
            }
        } catch (IOException ex) {
            // Errors are only logged; the user gets no message.
            Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ex) {
                Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Skips at most one non-element node, such as the whitespace text between indented elements.
     */
    private Node getNextSibling(Node n) {
        n = n.getNextSibling();
        if (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            return n.getNextSibling();
        } else {
            return n;
        }
    }

    /**
     * Same single skip as getNextSibling, for the first child.
     */
    private Node getFirstChild(Node n) {
        n = n.getFirstChild();
        if (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            return n.getNextSibling();
        } else {
            return n;
        }
    }

    /**
     * A record is the first of two or more adjacent same-named elements. The search follows the
     * sibling chain first, then descends into children, so in <rows><row/><row/></rows> the first
     * <row> is returned. A file with only one record element yields no rows unless deeper elements
     * repeat.
     */
    private Node findFirstRow(Node n) {
        if (n == null)
            return null;
        Node next = getNextSibling(n);
        if (next != null) {
            if (next.getNodeName().equals(n.getNodeName()))
                return n;
            Node firstRow = findFirstRow(next);
            if (firstRow != null)
                return firstRow;
        }
        return findFirstRow(getFirstChild(n));
    }

    private void loadXMLFile(File f) {
        try {
            ObservableList<String[]> data = FXCollections.observableArrayList();
            table.getColumns().clear();
            if (f == null) {
                table.setItems(data);
                return;
            }
            // Validation, external DTD loading and XInclude are off, so parsing reads only the
            // chosen file.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setValidating(false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Do not resolve external entities
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setXIncludeAware(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new AutoDetectingFileReader(f)));
            doc.getDocumentElement().normalize();
            Node n = doc.getFirstChild();
            Node row = findFirstRow(n);
            if (row != null) {
                // Column names are the union of child names over all rows, in first-seen order:
                // rows with <id/><title/> and <id/><tags/> give id, title, tags.
                List<String> colNames = getColumnNames(row);
                for (int i = 0; i < colNames.size(); i++) {
                    TableColumn tc = new TableColumn(colNames.get(i));
                    tc.setCellValueFactory(new ArrayValueFactory<>(i));
                    tc.setSortable(false);
                    tc.setReorderable(false);
                    setContextMenu(tc);
                    table.getColumns().add(tc);
                }
                // Every following element sibling is read as a row, whatever its name.
                while (row != null) {
                    data.add(toRow(row, colNames));
                    row = getNextSibling(row);
                }
                table.setItems(data);
            }
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Matches each column's raw header, kept in its id, against the mapping; matched columns get
     * the arrow label and target, all others return to the plain header with no target.
     */
    private void setTargetMapping(Map<String, Target> mapping) {
        for (TableColumn tc : table.getColumns()) {
            Target target = mapping.get(tc.getId());
            if (target != null) {
                tc.setText(tc.getId() + " \u2794 " + target);
                tc.setUserData(target);
            } else {
                tc.setText(tc.getId());
                tc.setUserData(null);
            }
        }
    }

    /**
     * Reads the album root for the chooser's start folder and the stage's scene for drag handlers,
     * so setContext and setStage must come first.
     */
    void postInit() {
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML files (*.xml)", "*.xml"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML files (*.txt)", "*.txt"));
        chooser.setInitialDirectory(context.getRootFolder().getFile());
        // A drag is accepted, as a link, only when its first file ends in csv, txt or xml; other
        // files in the drag are ignored.
        stage.getScene().setOnDragOver(event -> {
            List<File> files = event.getDragboard().getFiles();
            if (files != null) {
                switch (IO.extensionOf(files.get(0).getName().toLowerCase())) {
                    case "csv":
                    case "txt":
                    case "xml":
                        event.acceptTransferModes(TransferMode.LINK);
                        break;
                }
            }
        });
        // Only the first dropped file is loaded, replacing the current one as a chooser selection
        // does.
        stage.getScene().setOnDragDropped(event -> {
            event.acceptTransferModes(TransferMode.LINK);
            List<File> files = event.getDragboard().getFiles();
            selectedFile = files.get(0);
            selectedFileField.setText(selectedFile.getAbsolutePath());
            loadFile(selectedFile);
        });
    }

    /**
     * Supplies the album root for the chooser and the worker, and the explorer refreshed after a
     * run.
     */
    void setContext(PluginContext context) {
        this.context = context;
    }

    private List<String> getColumnNames(Node row) {
        List<String> colNames = new ArrayList<>();
        for (; row != null; row = getNextSibling(row)) {
            for (Node col = getFirstChild(row); col != null; col = getNextSibling(col)) {
                String name = col.getNodeName();
                if (!colNames.contains(name))
                    colNames.add(name);
            }
        }
        return colNames;
    }
}
