/*
 * Runs a dialog that hosts an embedded Jetty HTTP server so a phone on the same network can upload
 * files into the explorer's current folder. Showing the dialog starts the server, puts a /send URL
 * carrying a random key into a QR code, and announces the service over Zeroconf. Hiding the dialog
 * schedules the server to stop after five minutes. GET on /send serves an HTML upload page with
 * localized text filled in, and POST streams multipart files to disk while a progress bar is
 * updated on the Swing thread. A static accessor shares one dialog instance.
 */
package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.milenix.component.JQRComponent;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartConfig;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.Callback;

import se.dradedex.component.JNotification;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.JNewProjectDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Sounds;
import se.dradedex.milenix.Tracer;
import se.dradedex.net.NetUtil;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.MyJSONObject;
import se.dradedex.util.Replacer;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;

import xyz.gianlu.zeroconf.Service;
import xyz.gianlu.zeroconf.Zeroconf;

public class FileReceivingServer extends JSmartDialog {

  /**
   * Claims only the path /send. Returning false for any other path tells Jetty this handler did
   * not take the request, and returning true means the callback will be completed here.
   */
  class FileReceivingHandler extends Handler.Abstract {
    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
      String path = Request.getPathInContext(request);
      if (!"/send".equals(path)) {
        return false; // Not for us
      }
      // Only a phone that scanned the code, which holds the key, may send files
      if (!key.equals(Request.extractQueryParameters(request).getValue("key"))) {
        Response.writeError(request, response, callback, HttpStatus.FORBIDDEN_403);
        return true;
      }
      if (HttpMethod.POST.is(request.getMethod())) {
        doPost(request, response, callback);
      } else if (HttpMethod.GET.is(request.getMethod())) {
        doGet(response, callback);
      } else {
        Response.writeError(request, response, callback, HttpStatus.METHOD_NOT_ALLOWED_405);
      }
      return true;
    }

    /**
     * A request without a multipart content type only has its callback succeeded and gets no body.
     * Otherwise every file part is written to the target folder and the phone gets a JSON reply.
     */
    private void doPost(Request request, Response response, Callback callback) throws IOException {
      String contentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
      if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
        callback.succeeded();
        return;
      }
      JNotification note = new JNotification(Msg.get("ui.receivingFiles") + "...", JNotification.Type.INFO);
      note.setExpiration(6);
      note.setPriority(JNotification.Priority.HIGH);
      explorer.parent.showNotification(note);
      // targetFile names the file in the abort message. answered stops an error from being written
      // after the JSON reply has already gone out.
      File targetFile = null;
      boolean answered = false;
      try {
        // stopFuture is non-null only while the dialog is hidden, so an upload then pushes the
        // inactivity stop back another five minutes.
        if (stopFuture != null) {
          rescheduleStop();
        }
        Sounds.play("Blow.aiff");
        SwingUtilities.invokeLater(() -> {
          progressBar.setIndeterminate(true);
          progressBar.setString(Msg.get("ui.receivingFiles"));
        });
        File targetDir = explorer.getCurrentFolder().getFile();
        // A folder whose File has an empty name, such as a filesystem root, is not used. Files go
        // to the import directory instead, which later opens the new-project prompt.
        if ("".equals(targetDir.getName())) {
          IO.IMPORT_DIR.mkdirs();
          targetDir = IO.IMPORT_DIR;
        }
        int i = 0;
        int fileCount = 10; // Just a reasonable default in case we don't get the file count
        // 256 << 10 is 262,144 bytes, a 256 KiB copy buffer reused for every part.
        byte[] buf = new byte[256 << 10];
        Stopwatch sw = new Stopwatch().start();
        long totalBytes = 0;
        // getParts applies MULTIPART_CONFIG. Closing the parts in try-with-resources releases any
        // parts spilled to the temp directory.
        try (MultiPartFormData.Parts parts = MultiPartFormData.getParts(request, request, contentType, MULTIPART_CONFIG)) {
          for (MultiPart.Part part : parts) {
            String fieldName = part.getName();
            // Parts without a file name are plain form fields. A non-numeric fileCount makes
            // parseInt throw, and that ends as an error response.
            if (part.getFileName() == null) {
              // Not a field describing a file
              if ("fileCount".equals(fieldName)) {
                fileCount = Integer.parseInt(part.getContentAsString(StandardCharsets.UTF_8).trim());
                int finalFileCount = fileCount;
                SwingUtilities.invokeLater(() -> {
                  progressBar.setIndeterminate(false);
                  progressBar.setMaximum(finalFileCount);
                });
                Tracer.getInstance().trace("receiving files from phone", "fileCount:" + fileCount);
              }
              continue; // Skip the non-file entries
            }
            String fileName = part.getFileName();
            if ("".equals(fileName) || fileName == null) {
              continue; // No filename specified
            }
            // Copies the values into effectively final locals so the lambda can capture them.
            int fileNo = i + 1;
            int fileTotal = fileCount;
            SwingUtilities.invokeLater(() -> progressBar.setString(Msg.get("ui.receivingFile", fileNo, fileTotal)));
            // Write file using buffers for good performance.
            targetFile = IO.ensureUnique(targetDir, new File(fileName).getName());
            // The bytes go to a temp .part file in the same directory and are moved into place
            // only when complete, so a cut-off upload never shows under the final name. On failure
            // the part file is deleted and the exception is rethrown.
            File partFile = File.createTempFile("upload", ".part", targetDir);
            try (InputStream in = Content.Source.asInputStream(part.createContentSource());
                          BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(partFile))) {
              int n;
              while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                totalBytes += n;
              }
            } catch (IOException | RuntimeException ex) {
              partFile.delete();
              throw ex;
            }
            // Moves within one directory, and an existing target is replaced.
            Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // i counts only file parts that were fully written. This number goes into the reply
            // and the messages.
            ++i;
            int done = i;
            SwingUtilities.invokeLater(() -> progressBar.setValue(done));
          }
        }
        sw.stop();
        // All went well => provide confirmation
        MyJSONObject json = new MyJSONObject();
        // The reply body is {"status":"ok","fileCount":i}, and it completes the Jetty callback.
        json.put("status", "ok");
        json.put("fileCount", Integer.valueOf(i));
        StringWriter jsonText = new StringWriter();
        json.toJson(jsonText);
        response.setStatus(HttpStatus.OK_200);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json;charset=utf-8");
        Content.Sink.write(response, true, jsonText.toString(), callback);
        answered = true;
        if (i > 0) {
          // DataAmount formats the total and the rate. For example, 3,145,728 bytes prints as "3.0
          // MB".
          System.out.println(Msg.get("ui.receivedNFilesTimed", i, new DataAmount(totalBytes), Config.getConfig().getDateFormatter().format(new Date()), sw, new DataAmount(totalBytes / sw.getSecs()) + "/s"));
          Sounds.play("Ping.aiff");
          String okMessage = Msg.get("ui.receivedNFiles", i, Config.getConfig().getDateFormatter().format(new Date()));
          note = new JNotification(okMessage, JNotification.Type.INFO);
          note.setExpiration(6);
          note.setPriority(JNotification.Priority.HIGH);
          explorer.parent.showNotification(note);
          // Comparing references works because targetDir was assigned the IMPORT_DIR constant
          // itself.
          if (targetDir == IO.IMPORT_DIR) {
            // Try helping the user creating a new project with the files from the phone
            SwingUtilities.invokeLater(() -> {
              JNewProjectDialog newProjectDialog = new JNewProjectDialog(explorer.parent);
              String albumNameSuggestion = findAlbumNameSuggestion();
              newProjectDialog.setAlbumName(albumNameSuggestion);
              // listFiles returns every entry now in the import directory, not only the files from
              // this upload.
              newProjectDialog.setFiles(Arrays.asList(IO.IMPORT_DIR.listFiles()), 2);
              explorer.parent.show(newProjectDialog);
            });
          }
        }
        // Unless the QR component's keep-open option is set, the dialog hides after two seconds.
        // Hiding it schedules the server stop through setVisible(false).
        if (!qrComp.isKeepOpen()) {
          MileNixUtilities.schedule(() -> {
            FileReceivingServer.this.setVisible(false);
          }, 2, TimeUnit.SECONDS);
        }
      } catch (EOFException ex) {
        String name = targetFile != null ? targetFile.getName() : "unknown file";
        Debug.showErrorDialog(explorer, new IOException("Transfer aborted for "+ name, ex));
        if (!answered) {
          Response.writeError(request, response, callback, ex);
        }
      } catch (IOException | RuntimeException ex) {
        ex.printStackTrace(System.err);
        if (!answered) {
          Response.writeError(request, response, callback, ex);
        }
      }
    }

    /**
     * Builds a Replacer that maps "${name}" to the text of each resource key "afp.name";
     * substring(4) drops the "afp." prefix. It then pipes system/fileupload.html from the program
     * directory through it. So key "afp.title" fills the placeholder "${title}".
     */
    private void doGet(Response response, Callback callback) throws IOException {
      Replacer r = new Replacer();
      SmartResourceBundle rb = Msg.getResourceBundle();
      for (Object k : rb.getKeys()) {
        String key = (String) k;
        if (key.startsWith("afp.")) {
          r.add("${"+ key.substring(4) +"}", rb.getString(key));
        }
      }
      StringWriter page = new StringWriter();
      try (Reader reader = new FileReader(new File(Config.getConfig().progDir, "system/fileupload.html"), StandardCharsets.UTF_8)) {
        r.processStreams(reader, page);
      }
      response.setStatus(HttpStatus.OK_200);
      response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html;charset=utf-8");
      Content.Sink.write(response, true, page.toString(), callback);
    }

    /**
     * Joins the localized phone label with today's date as abbreviated month and day in the
     * default locale. It then makes the name unique inside the albums location.
     */
    private String findAlbumNameSuggestion() {
      DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault());
      String suggestedName = Msg.get("ui.myPhone") +" "+ fmt.format(LocalDate.now());
      File myAlbumsDir = new File(Config.getConfig().getMyAlbumsLocation());
      return IO.ensureUnique(myAlbumsDir, suggestedName).getName();
    }
  }

  private static FileReceivingServer instance;

  private Server server;

  private int port;

  /**
   * Created once per dialog. Because the dialog is a single shared instance, one key serves every
   * session.
   */
  final String key = UUID.randomUUID().toString();

  private final MileNixExplorer explorer;

  JLabel message = new WrappableJLabel(Msg.get("ui.addFromPhoneMessage"));

  JQRComponent qrComp = new JQRComponent();

  JProgressBar progressBar = new JProgressBar();

  Zeroconf zeroconf = new Zeroconf();

  Service service;

  /**
   * Null while the dialog is visible. While hidden it holds the pending task that stops the
   * server.
   */
  ScheduledFuture stopFuture;

  /**
   * Makes sure interface setup and the shutdown hook that closes Zeroconf happen only once.
   */
  private boolean zeroconfInitialized;

  Action closeAction = new AbstractAction(Msg.get("close")) {
    public void actionPerformed(ActionEvent e) {
      FileReceivingServer.this.setVisible(false);
    }
  };

  /**
   * Parts are spooled to java.io.tmpdir, and parts over 1024 bytes go to disk instead of memory.
   * Each part may be at most 524,288,000 bytes (500 MiB), the total size is unlimited (-1), and at
   * most 10,000 parts are allowed.
   */
  private static final MultiPartConfig MULTIPART_CONFIG = new MultiPartConfig.Builder()
           .location(Path.of(System.getProperty("java.io.tmpdir")))
           .maxPartSize(500 * 1024 * 1024).maxSize(-1).maxParts(10_000).maxMemoryPartSize(1024).build();

  /**
   * Cancels any pending stop, possibly interrupting it, then schedules a new one five minutes out.
   * That task stops Jetty and withdraws the Zeroconf announcement if one was made.
   */
  private void rescheduleStop() {
    if (stopFuture != null) {
      stopFuture.cancel(true);
    }
    stopFuture = MileNixUtilities.schedule(() -> {
      server.stop();
      System.out.println("File transfer server stopped due to inactivity");
      if (service != null) {
        zeroconf.unannounce(service);
      }
      return null;
    }, 5, TimeUnit.MINUTES);
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    try {
      // Showing cancels any pending stop and resets the bar. The server and its announcement start
      // only when it is not already running.
      if (visible) {
        if (stopFuture != null) {
          stopFuture.cancel(true); // No need to stop if user is around
          stopFuture = null;
        }
        progressBar.setValue(0);
        progressBar.setString("");
        progressBar.setIndeterminate(false);
        if (!server.isRunning()) {
          server.start();
          System.out.println("File transfer server listening on port " + port);
          URL u = new URL("http", NetUtil.getLocalHostAddress(), port, "/send");
          // The key is appended as a query parameter, which the handler checks on every request.
          qrComp.setUrl(u.toExternalForm() + "?key=" + key);
          Logger.getLogger("xyz.gianlu.zeroconf.Zeroconf").setLevel(Level.WARNING);
          new Thread(() -> {
            // Publishes the service name, port and URL on a separate thread, so the caller does
            // not wait on the network announcement.
            service = new Service("mileNix", "http", port).putText("url", u.toExternalForm());
            zeroconf.announce(service);
          }).start();
        }
        if (!zeroconfInitialized) {
          try {
            zeroconf.setUseIpv4(true)
                    .setUseIpv6(false)
                    .addAllNetworkInterfaces();
            Runtime.getRuntime().addShutdownHook(new Thread(zeroconf::close));
            zeroconfInitialized = true;
          } catch (IOException ex) {
            Debug.showErrorDialog(explorer, ex);
          }
        }
        pack();
      } else {
        rescheduleStop();
      }
    } catch (Exception ex) {
      Debug.showErrorDialog(this, ex);
    }
  }

  public FileReceivingServer(MileNixExplorer explorer) {
    // The dialog is non-modal. The server is built here on the port
    // NetUtil.getFreeServerPort(8090) returns, but it starts only when the dialog is shown.
    super(explorer.parent, Msg.get("ui.addFromPhoneTitle"), false);
    this.explorer = explorer;
    port = NetUtil.getFreeServerPort(8090);
    server = new Server(port);
    // The context covers "/", and the handler itself filters for /send.
    ContextHandler context = new ContextHandler("/");
    context.setHandler(new FileReceivingHandler());
    server.setHandler(context);
    registerActions(closeAction);
    progressBar.setStringPainted(true);
    getContentPane().setLayout(new RiverLayout());
    add("center", qrComp);
    add("br hfill", message);
    add("br left hfill", progressBar);
    ContextHelp help = ContextHelp.getInstance();
    help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
    help.add((JComponent) getContentPane(), "AddFromPhone");
    pack();
  }

  static void show(MileNixExplorer explorer) {
    Tracer.getInstance().trace("add from phone dialog opened");
    getInstance(explorer).setVisible(true);
  }

  private static FileReceivingServer getInstance(MileNixExplorer explorer) {
    // Lazily creates the single instance. The explorer passed on later calls is ignored.
    if (instance == null) {
      instance = new FileReceivingServer(explorer);
    }
    return instance;
  }

  /**
   * Amount of data with utility method for formatting kilo/mega.
   */
  private static class DataAmount {
    private String kiloUnit = "KB";
    private String megaUnit = "MB";
    private double bytes;
    private DecimalFormat oneDec = new DecimalFormat("0.0");

    public DataAmount(double bytes) {
      this.bytes = bytes;
    }

    public String toString() {
      // The test is strictly greater, so exactly 1,048,576 bytes prints as "1024.0 KB". Likewise
      // 1536 bytes prints as "1.5 KB".
      if (bytes > 1024 * 1024) {
        return formatAsMega(bytes) + " " + megaUnit;
      } else {
        return formatAsKilo(bytes) + " " + kiloUnit;
      }
    }

    protected String formatAsMega(double value) {
      return oneDec.format(value / 1024 / 1024);
    }

    protected String formatAsKilo(double value) {
      return oneDec.format(value / 1024);
    }
  }
}
