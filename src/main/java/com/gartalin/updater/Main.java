/*
 * Runs a JavaFX updater window that walks the user through three accordion panes: check, download
 * and install. start parses the -version and -channel arguments into shared static fields, builds
 * the window, then runs a CheckUpdateTask on a background thread. Each stage's success handler
 * runs on the JavaFX thread, updates the panes and wires the buttons, and the positive choice
 * starts the next task. Starting a task replaces the static jobTask and jobThread, so cancelEvent
 * stops the latest job. The tasks read Main.windowController and Main.CurrentVersion, so start
 * must set both before the first task runs.
 */
package com.gartalin.updater;

import com.gartalin.updater.css.cssManager;
import com.gartalin.updater.file.CheckUpdateTask;
import com.gartalin.updater.file.DownloadFileTask;
import com.gartalin.updater.file.UnzipFileTask;
import com.gartalin.updater.ui.UIScalingManager;
import com.gartalin.updater.ui.WindowController;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Main extends Application {

	/**
	 * Each channel sets a version precision in GetVersionDecimalPlaces, and its enum name is sent
	 * to the server as the type query value.
	 */
	public enum UpdateChannelTypes {
		DELTA,
		CHARLIE,
		BETA,
		ALPHA
	}

  public static Main App;
	public static Stage Stage;
	public static WindowController windowController;

	private static Task jobTask;
	private static Thread jobThread;

	/**
	 * Parsed from -version, then rescaled to the channel's precision; CheckUpdateTask compares
	 * server versions against it.
	 */
	public static BigDecimal CurrentVersion = new BigDecimal(0);
	public static UpdateChannelTypes UpdateChannel = UpdateChannelTypes.DELTA;
	/**
	 * Raw text of the -version argument, shown to the user unscaled, so 1.25 on delta displays as
	 * 1.25 rather than 1.250.
	 */
	private static String currentVersionString = "";

	public static final String UpdateURL = "https://updates.example/files/fsiclient/download.php?xml=true";
	public static final String UpdateUnzipDir = "Client Updates";

	/**
	 * Hand-off between stages: the check result feeds the download task, and the downloaded file
	 * feeds the unzip task.
	 */
	static String updateFileURL;
	static File downloadedFile;

	@Override
	public void start(Stage stage) {

		try {

			// Load fxml & load primary stage
			FXMLLoader loader = new FXMLLoader(getClass().getResource(WindowController.FXMLResource));

			// Set the window title from the package manifest
			Package pkg = this.getClass().getPackage();
			// Manifest attributes are absent when the class is not run from a packaged jar, so a
			// fixed title is used then.
			if (pkg.getSpecificationTitle() != null) {
				stage.setTitle(pkg.getSpecificationTitle() + " " + pkg.getSpecificationVersion());
			} else {
				stage.setTitle("FSI Client Updater");
			}

			// Process Parameters
			List<String> params = new ArrayList<>();
			params.addAll(getParameters().getRaw());

			// Default parameters
			if (params.size() < 1) {
				// With no arguments at all, the updater behaves as delta at version 0.000, so any
				// listed client above zero counts as newer. If only one argument is given, the
				// other keeps its field default.
				params.add("-version=0.000");
				params.add("-channel=delta");
			}

			// For each parameter
			for (String param : params) {

				// Parameter parsing
				int eqPos = param.indexOf('=');

				// Current Version Parameter
				if (param.toLowerCase().contains("-version=")) {
					// Matching is case-insensitive and takes everything after the first '=', so
					// -Version=1.25 yields 1.25; a non-numeric value exits with status 1.
					try {
						String versionStr = param.substring(eqPos + 1);
						currentVersionString = versionStr;
						CurrentVersion = new BigDecimal(versionStr);
					} catch (NumberFormatException ex) {
						System.err.println("Invalid parameters");
						System.err.println("version parameter must be an integer larger than 0");
						System.exit(1);
					}
				}/* Update Channel Parameter */ else if (param.toLowerCase().contains("-channel=")) {

					// The value is lowercased, so -channel=BETA is accepted; any other name exits
					// with status 1.
					String channel = param.substring(eqPos + 1).toLowerCase();

					switch (channel) {
						case "delta": UpdateChannel = UpdateChannelTypes.DELTA; break;
						case "charlie": UpdateChannel = UpdateChannelTypes.CHARLIE; break;
						case "beta": UpdateChannel = UpdateChannelTypes.BETA; break;
						case "alpha": UpdateChannel = UpdateChannelTypes.ALPHA; break;
						default: {
							System.err.println("Invalid parameters");
							System.err.println("channel parameter must delta, charlie, beta, or alpha");
							System.exit(1);
						}
					}

				}

			}

			// Set precision for provided version
			try {
				// This runs after the loop because the precision depends on the channel, which may
				// come after -version. UNNECESSARY forbids rounding: on delta (3 places) 1.25
				// becomes 1.250, but 1.2345 throws and the process exits.
				CurrentVersion = CurrentVersion.setScale(GetVersionDecimalPlaces(), RoundingMode.UNNECESSARY);
			} catch (ArithmeticException ex) {
				System.err.println("Invalid parameters");
				System.err.println("version parameter must have at most " + GetVersionDecimalPlaces() + " decimal places on this channel");
				System.exit(1);
			}

			// Create the scene to nest anchor panes & show
			AnchorPane rootPane = loader.load();
			Scene scene = new Scene(rootPane);
			scene.getStylesheets().addAll(cssManager.GetAllStyleSheets());
			stage.setScene(scene);

			// Set window properties
			stage.setResizable(false);
      stage.setWidth(520);
      stage.setHeight(340);

			// Set Window Icon, and clear if need
      Image iconImg = new Image(getClass().getResourceAsStream("icon.bmp"));
			stage.getIcons().clear();
			stage.getIcons().add(iconImg);

			// Show the stage
			stage.show();

			// Store static references
			Stage = stage;
			// The controller is reachable only after loading. The task listeners read it, so it
			// must be stored before the task starts below. Only the check pane is enabled at
			// first.
			windowController = loader.getController();
			windowController.Check_Pane.setDisable(false);
			windowController.Download_Pane.setDisable(true);
			windowController.Install_Pane.setDisable(true);
			windowController.Accordion.setExpandedPane(windowController.Check_Pane);

			// Initialize UI scaling
			UIScalingManager.Initialize();

			// Check for update
			jobTask = new CheckUpdateTask(System.getProperty("updater.url", UpdateURL) + "&type=" + UpdateChannel);
			jobTask.setOnSucceeded(Main.checkCompleted);
			jobThread = new Thread(jobTask);
			jobThread.start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Application Entry Point
	 * @param args
	 */
	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Precision by channel: delta 3, charlie 5, beta 7, alpha 9. It is used both to scale the
	 * -version argument and to truncate server versions in CheckUpdateTask.
	 */
	public static final int GetVersionDecimalPlaces() {

		if (UpdateChannel == UpdateChannelTypes.CHARLIE) return 5;
		else if (UpdateChannel == UpdateChannelTypes.BETA) return 7;
		else if (UpdateChannel == UpdateChannelTypes.ALPHA) return 9;
		else return 3;

	}

	/**
	 * Delta yields an empty suffix. Other channels yield a leading space plus the lowercase name,
	 * so the message reads e.g. 1.25 beta.
	 */
	public static String GetUpdateChannelString() {
		switch (UpdateChannel) {
			case DELTA: return "";
			default: return " "+ UpdateChannel.name().toLowerCase();
		}
	}

	/**
	 * The task's value is the download link of the newest version, or null when none is newer or
	 * the check failed; only a non-null link offers an update.
	 */
	private static final EventHandler<WorkerStateEvent> checkCompleted = new EventHandler<WorkerStateEvent>() {

		@Override
		public void handle(WorkerStateEvent event) {

			CheckUpdateTask task = (CheckUpdateTask) event.getSource();
			String availableUpdate = task.AvailableVersion.getValue();
			updateFileURL = task.getValue();

      // Assume update available
      if (updateFileURL != null) {

      	// Complete progress bar
        windowController.Check_Progress.setProgress(1.0);

        // Build message to user about update and awaiting input
        StringBuilder bld = new StringBuilder();
        bld.append("Current version is " + currentVersionString + GetUpdateChannelString() + ".\n\n");
        bld.append("Version " + availableUpdate + " of the FSI Client is available.\n");
        bld.append("Would you like to download & unzip the update?\n\n");
        bld.append("You will need to close all existing FSI Client windows before clicking OK.");
        windowController.Check_Message.setText(bld.toString());

        // OK moves to the download pane and starts the download. Replacing jobTask and jobThread
        // here lets the download pane's cancel button stop the download rather than the finished
        // check.
        windowController.Check_Positive.setOnAction(new EventHandler<ActionEvent>() {

          @Override
          public void handle(ActionEvent event) {

            // Transition to download stage
            windowController.Check_Pane.setDisable(true);
            windowController.Download_Pane.setDisable(false);
            windowController.Install_Pane.setDisable(true);
            windowController.Accordion.setExpandedPane(windowController.Download_Pane);
            windowController.Download_Negative.setOnAction(cancelEvent);
            windowController.Download_Negative.setDisable(false);

            // Build & start download task on separate thread
            jobTask = new DownloadFileTask(updateFileURL);
            jobTask.setOnSucceeded(downloadCompleted);
            jobThread = new Thread(jobTask);
            jobThread.start();

          }

        });

        // Attach negative event now
        windowController.Check_Negative.setOnAction(cancelEvent);
      }

      // Assume none available from checking
      else {

      	// Reset progress bar
        windowController.Check_Progress.setProgress(0.0);

        // Build message to the user that no updates are available
        StringBuilder bld = new StringBuilder();
        bld.append("No update available\n");
        bld.append("Please press OK to close this window");

        windowController.Check_Progress.setProgress(1.0);
        windowController.Check_Message.setText(bld.toString());

        // With nothing to install, OK ends the process and cancel is disabled.
        windowController.Check_Positive.setOnAction(new EventHandler<ActionEvent>() {

          @Override
          public void handle(ActionEvent event) {
            System.exit(0);
          }

        });

        // Disable the negative button
        windowController.Check_Negative.setDisable(true);

      }

		}

	};

	private static final EventHandler<WorkerStateEvent> downloadCompleted = new EventHandler<WorkerStateEvent>() {

		@Override
		@SuppressWarnings("unchecked")
		public void handle(WorkerStateEvent event) {

			// A null file means the download failed; the window then stays on the download pane,
			// whose cancel button still exits.
			downloadedFile = (File) event.getSource().getValue();

			// Communicate with user and prompt if user wants to unzip file
			if (downloadedFile != null) {

        // Complete progress bar
        windowController.Download_Progress.setProgress(1.0);

        // Transition to install stage
        windowController.Check_Pane.setDisable(true);
        windowController.Download_Pane.setDisable(true);
        windowController.Install_Pane.setDisable(false);
        windowController.Accordion.setExpandedPane(windowController.Install_Pane);
        windowController.Install_Negative.setOnAction(cancelEvent);
        windowController.Install_Negative.setDisable(false);
        // OK stays disabled until installCompleted reports success.
        windowController.Install_Positive.setDisable(true);

        // Build & start unzip task on separate thread
        jobTask = new UnzipFileTask(downloadedFile, UpdateUnzipDir ,".");
        jobTask.setOnSucceeded(installCompleted);
        jobThread = new Thread(jobTask);
        jobThread.start();

      }

		}

	};

	private static final EventHandler<WorkerStateEvent> installCompleted = new EventHandler<WorkerStateEvent>() {

		@Override
		@SuppressWarnings("unchecked")
		public void handle(WorkerStateEvent event) {

			// Communicate with the user and complete
			Boolean unzippedFile = (Boolean) event.getSource().getValue();
			// Guards against a null result as well as false. On failure nothing changes: OK stays
			// disabled and cancel remains the way out.
			if (unzippedFile != null && unzippedFile) {

        // Complete progress bar
        windowController.Install_Progress.setProgress(1.0);

        // Build message to user about update and awaiting input
        StringBuilder bld = new StringBuilder();
        bld.append("Update Installation Completed.\n");
        bld.append("You can now re-open your FSI Client session(s).");
        windowController.Install_Text.setText(bld.toString());
        windowController.Install_Positive.setOnAction(doneEvent);
        windowController.Install_Negative.setDisable(true);
        windowController.Install_Positive.setDisable(false);

      }

		}

	};

	private static final EventHandler<ActionEvent> cancelEvent = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent event) {
			// Cancels the running task and interrupts its thread before exiting with status 0.
			// jobTask is non-null here because cancel buttons are wired only after a task has been
			// created.
			jobTask.cancel(true);
			jobThread.interrupt();
			System.exit(0);
		}

	};

	private static final EventHandler<ActionEvent> doneEvent = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent event) {
			System.exit(0);
		}

	};

  /**
   * Throws rather than guessing when os.name is unset; the test is a case-insensitive prefix
   * match.
   */
  private static boolean isWindows() {
    String os = System.getProperty("os.name");
    if (os == null) {
      throw new IllegalStateException("os.name");
    }
    os = os.toLowerCase();
    return os.startsWith("windows");
  }

  /**
   * Resolves the java executable under java.home, adding .exe on Windows, and throws
   * FileNotFoundException when that path is not a regular file.
   */
  public static File getJreExecutable() throws FileNotFoundException {

    String jreDirectory = System.getProperty("java.home");
    if (jreDirectory == null) {
      throw new IllegalStateException("java.home");
    }

    File exe;
    if (isWindows()) {
      exe = new File(jreDirectory, "bin/java.exe");
    } else {
      exe = new File(jreDirectory, "bin/java");
    }

    if (!exe.isFile()) {
      throw new FileNotFoundException(exe.toString());
    }

    return exe;

  }

}
