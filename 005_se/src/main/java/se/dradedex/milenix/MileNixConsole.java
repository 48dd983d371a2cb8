/*
 * Runs album work without a GUI from parsed command-line properties and reports progress on
 * standard output. The constructor can merge a project file's properties beneath the command-line
 * ones, then applies a skin and the remaining properties to an AlbumBean. It then runs a script,
 * uploads, or builds the album, while help or ? instead prints each settable property with its
 * default. As listener of both the album engine and the upload bean, it prints a header for the
 * first item, a counter for later ones and dots for transfer progress.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;

import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.BeanBinder;

public class MileNixConsole implements AlbumBeanListener, TransferListener {

	AlbumBean engine;
	UploadBean uploadBean;

	public MileNixConsole(Properties props) throws Exception {

		engine = new AlbumBean();
		uploadBean = new UploadBean();

		// Registered before any work starts so the first progress events are printed.
		engine.addAlbumBeanListener(this);

		System.out.println(Msg.get("console.startupInfo", AlbumBean.getInternalVersion()));

		AlbumObjectFactory factory = new AlbumObjectFactory(engine);
		MileNixContext.getInstance().setAlbumObjectfactory(factory);

		if (!props.containsKey("help") && !props.containsKey("?")) {
			// Not a help request

			File projectFile = null;
			// When the project names an account profile that exists, the account's properties are
			// written into the file properties and also set on uploadBean.
			if (props.containsKey("projectFile")) {
				projectFile = new File(props.getProperty("projectFile"));

				AlbumProject ap = new AlbumProject(projectFile);
				engine.setCurrentProject(ap);
				Properties fileProps = ap.getProperties();

				String accountProfileName = fileProps.getProperty("accountProfileName");
				if (accountProfileName != null) {
					AccountProfile account = AccountManager.getInstance().findAccountByName(accountProfileName);
					if (account != null) {
						BeanBinder.getProperties(account, fileProps);
						uploadBean.setAccountProperties(account);
					}
				}

				// Set properties from command line, overriding file.
				fileProps.putAll(props);
				// Command-line entries were copied over the file's, so for a key in both the
				// command-line value wins; props now refers to this merged set.
				props = fileProps;
			}

			// Set skin first if found
			String skin = props.getProperty("skin");
			// The skin is applied first and removed so setProperties does not apply it a second
			// time.
			if (skin != null) {
				engine.setSkin(skin);
				props.remove("skin");
			}

			engine.setProperties(props);

			String toolName = props.getProperty("runTool");

			// runTool takes precedence over uploading and building; a missing script file throws
			// FileNotFoundException to the caller.
			if (toolName != null) {
				// Run a script instead of building an album
				engine.init();
				File script = new File(toolName);
				if (!script.exists()) {
					throw new FileNotFoundException(script.getAbsolutePath());
				}
				engine.processScript(script);
			} else if (props.containsKey("uploadAll") || props.containsKey("smartUpload")) {

				// uploadAll requests a full upload; smartUpload alone passes false.
				BeanBinder.setProperties(uploadBean, props);

				System.out.println("Connecting to " + uploadBean.getFtpServer() + " - " + uploadBean.getFtpUser());

				uploadAlbum(props.containsKey("uploadAll"));

			} else {
				// appendImages forces a full makeAlbum in append mode; otherwise smartMakeAlbum is
				// used.
				if (props.containsKey("appendImages")) {
					engine.setAppendImages(true);
					engine.makeAlbum();
				} else {
					engine.smartMakeAlbum();
				}

				System.out.println(Msg.get("console.albumCreationInfo") + " " + engine.getOutputDirectory());
			}


		} else {
			// Print a help message
			Properties defs = BeanBinder.getProperties(engine, true);
			// Help lists the engine's and upload bean's defaults plus command-only keys with empty
			// values, printed in the Properties iteration order.
			BeanBinder.getProperties(uploadBean, defs);
			defs.setProperty("projectFile", "");
			defs.setProperty("programDirectory", Config.getConfig().progDir.toString());
			defs.setProperty("skinsDirectory", Config.getConfig().skinsDir.toString());
			defs.setProperty("runTool", "");
			defs.setProperty("uploadAll", "");
			defs.setProperty("smartUpload", "");

			System.out.println("\n" + Msg.get("console.helpInfo"));

			for (Map.Entry e : defs.entrySet()) {
				// These keys are left out of the printed option list.
				if (!e.getKey().equals("class") && !e.getKey().equals("userVariables") && !e.getKey().equals("skinVariables")) {
					System.out.println("-" + e.getKey() + " " + e.getValue());
				}
			}
			System.out.println(Msg.get("console.userVariableInfo"));
			System.out.println(Msg.get("console.requiredArgumentsInfo"));
		}

	}

	/**
	 * Standalone entry that skips MileNix.main's setup, such as the defaults file and look and
	 * feel.
	 */
	public static void main(String[] args) throws Exception {
		// Parse command line arguments
		Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
		new MileNixConsole(commandLineProperties);
	}

	private void uploadAlbum(boolean fullUpdate) throws Exception {
		uploadBean.addTransferListener(this);
		uploadBean.connect();
		uploadBean.uploadAlbum(engine, fullUpdate);
	}

	@Override
	public void fileProcessingStarted(ProgressEvent e) {
		// processed 0 marks the first event and prints a header; later events print a counter on
		// one line, which fileProcessingFinished ends.
		if (e.processed == 0) {
			System.out.println("\n" + Msg.get("console.processingInfo", e.subMessage, uploadBean.getFtpServer()));

			System.out.println(e.msg);
		} else {
			System.out.print(Msg.get("console.FileInfo") + " " + e.msg + " (" + e.processed + "/" + e.total + ") ");
		}
	}

	@Override
	public void fileProcessingFinished(ProgressEvent e) {
		System.out.println(Msg.get("console.processingDoneInfo"));
	}

	@Override
	public void imageProcessingStarted(AlbumBeanEvent e) {
		if (e.imageNum == 0) {
			System.out.println("\n" + Msg.get("console.processingInfo", e.directory, engine.getOutputDirectory()));

			System.out.println(e.msg);
		} else {
			// processedFiles is shown plus one, so with processedFiles 4 and totalFiles 10 the
			// line reads (5/10).
			System.out.print(Msg.get("console.FileInfo") + " " + e.msg + " (" + (e.processedFiles + 1) + "/"
				+ e.totalFiles + ") ");
		}
	}

	@Override
	public void imageProcessingFinished(AlbumBeanEvent e) {
		System.out.println(Msg.get("console.processingDoneInfo"));
	}

	@Override
	public void errorOccured(Throwable t, File f) {
		System.err.println(Msg.get("console.errorProcessingInfo", f, t.toString()));
	}

	@Override
	public void fileProcessingProgress(ProgressEvent e) {
		System.out.print(".");
	}

}
