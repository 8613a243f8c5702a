package com.gartalin.updater.file;

import com.gartalin.updater.Main;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

/**
 * A Javafx Task that downloads the latest update ZIP, from the URL
 */
public final class DownloadFileTask extends Task<File> {

	private static final int TIMEOUT = 10 * 1000;
	private static final int MAXLENGTHPERLOOP = 1024;

	private static final int STATUS_ERROR = -2;
	private static final int STATUS_CANCELLED = -1;
	private static final int STATUS_NOTHING = 0;
	private static final int STATUS_DOWNLOADING = 1;
	private static final int STATUS_COMPLETED = 2;

	/** the URL of the file to download */
	private final String downloadURL;
	private final String localFileName;
	private final IntegerProperty status;

	private RandomAccessFile file;

	public DownloadFileTask(String DownloadURL) {
		this(DownloadURL, null);
	}

	public DownloadFileTask(String DownloadURL, String LocalFileName) {

		if (LocalFileName != null && !LocalFileName.isEmpty()) {
			localFileName = Main.UpdateUnzipDir + File.separator + LocalFileName;
		} else {
			localFileName = Main.UpdateUnzipDir + File.separator + "fsiclient.latest.zip";
		}

		downloadURL = DownloadURL;
		System.out.println("Download URL: " + downloadURL);

		// Add event handlers
		progressProperty().addListener(progressListener);
		messageProperty().addListener(messageListener);

		// Track status of the download
		status = new SimpleIntegerProperty();
		status.setValue(STATUS_NOTHING);
		status.addListener(statusListener);

	}

	/**
   * See JavaFX Task for documentation on this method
   */
	@Override
	protected File call() throws Exception {

		// Baseline to zero
		updateProgress(0, 100);
		file = null;

		InputStream stream = null;
		URL url = new URL(downloadURL);

		try {

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);

			// Set connection status
			connection.connect();
			if (connection.getResponseCode() / 100 != 2) {
				status.setValue(STATUS_ERROR);
				return null;
			}

			// Validate the length, otherwise failed
			long size = connection.getContentLengthLong();
			if (size < 1) {
				status.setValue(STATUS_ERROR);
				return null;
			}

			long downloaded = 0;
			updateProgress(downloaded, size);

			// Local target file
			File localFile = new File(localFileName);

			// Create parent directories if needbe
			localFile.getAbsoluteFile().getParentFile().mkdirs();

			// Remove if it exists
			if (localFile.exists()) localFile.delete();

			file = new RandomAccessFile(localFile, "rw");
			stream = connection.getInputStream();
			status.setValue(STATUS_DOWNLOADING);

			while (downloaded < size) {

				byte buffer[];

				if (size - downloaded > MAXLENGTHPERLOOP) {
					buffer = new byte[MAXLENGTHPERLOOP];
				} else {
					buffer = new byte[(int) (size - downloaded)];
				}

				int read = stream.read(buffer);
				if (read == -1) {
					status.setValue(STATUS_ERROR);
					break;
				}

				file.write(buffer, 0, read);
				downloaded += read;
				updateProgress(downloaded, size);

			}

			// Verify file
			if ((downloaded != size) || (file.length() != size)) {
				System.out.println("failed on verify");
				status.setValue(STATUS_ERROR);
				return null;
			}

			status.setValue(STATUS_COMPLETED);
			return localFile;

		} catch (Exception ex) {
			status.setValue(STATUS_ERROR);
			updateMessage("Error: " + ex.getLocalizedMessage());
			System.err.print(ex);
		} finally {

			try {
				if (file != null) file.close();
			} catch (Exception ex) {}

			try {
				if (stream != null) stream.close();
			} catch (Exception ex) {}

		}

		return null;

	}

	/**
   * Event Listener attached to this Task to turn the download status into a status message
   */
	private final ChangeListener<Number> statusListener = new ChangeListener<Number>() {

		@Override
		public void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue) {

			StringBuilder bldr = new StringBuilder();

			switch (newValue.intValue()) {
				case STATUS_ERROR: bldr.append("Error downloading " + localFileName); break;
				case STATUS_CANCELLED: bldr.append("Cancelled downloading " + localFileName); break;
				case STATUS_DOWNLOADING: bldr.append("Downloading " + localFileName); break;
				case STATUS_COMPLETED: bldr.append("Completed downloading " + localFileName); break;
				case STATUS_NOTHING:
				default:
					bldr.append("Waiting to Connect");
					break;
			}

			updateMessage(bldr.toString());

		}

	};

	/**
   * Event Listener attached to this Task to catch progress and update a graphical progress bar
   */
	private final ChangeListener<Number> progressListener = new ChangeListener<Number>() {

		@Override
		public void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue) {
			Main.windowController.Download_Progress.setProgress(newValue.doubleValue());
		}

	};

	/**
   * Event Listener attached to this Task to catch status messages and display on the UI
   */
	private final ChangeListener<String> messageListener = new ChangeListener<String>() {

		@Override
		public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
			Main.windowController.Download_Text.setText(newValue);
		}

	};

}
