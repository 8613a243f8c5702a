package com.gartalin.updater.file;

import com.gartalin.updater.Main;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A Javafx Task that reads the update XML from the server and finds the newest
 * client version above the current one.
 */
public class CheckUpdateTask extends Task<String> {

	private static final int TIMEOUT = 10 * 1000;

  private static final String TAG_CONTAINER = "client";
  static final String TAG_VERSION = "version";
  static final String TAG_DATE = "date";
  static final String TAG_SIZE = "size";
  static final String TAG_NAME = "name";
  static final String TAG_LINK = "link";

  public final StringProperty AvailableVersion = new SimpleStringProperty();

  /** the URL of the update XML */
  private final String downloadURL;

  public CheckUpdateTask(String DownloadURL) {

    downloadURL = DownloadURL;

    // Add a MessageListener to update the text of this process
    messageProperty().addListener(messageListener);

  }

  /**
	 * See JavaFX Task for documentation on this method
	 */
  @Override
  protected String call() throws Exception {

    updateMessage("Checking for Software Update");
    AvailableVersion.setValue("");

    URL url = new URL(downloadURL);
    HttpURLConnection connection = null;

    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

    try {

      // Do not resolve external entities or DTDs from the downloaded XML
      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbFactory.setExpandEntityReferences(false);

      // Parse the XML file with built-in parsing from J2SE
      DocumentBuilder builder = dbFactory.newDocumentBuilder();

      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);

      connection.setDoInput(true);

      Document doc = builder.parse(connection.getInputStream());
      Element rootElement = doc.getDocumentElement();
      rootElement.normalize();

      NodeList clients = rootElement.getElementsByTagName(TAG_CONTAINER);
      int updateIndex = -1;
      BigDecimal updateVersion = Main.CurrentVersion;
			int decCount = Main.GetVersionDecimalPlaces();

      for (int clientIdx = 0; clientIdx < clients.getLength(); clientIdx++) {

        final Element client = (Element) clients.item(clientIdx);
        final String version = CheckUpdateTask.getTagText(TAG_VERSION, client);
        double clientVersion = Double.valueOf(version);

        if (clientVersion > updateVersion.doubleValue()) {
          updateIndex = clientIdx;
          updateVersion = new BigDecimal(version);
					updateVersion = updateVersion.setScale(decCount, RoundingMode.DOWN);
        }

      }

      if (updateIndex > -1) {

        System.out.println("Update Index: " + updateIndex);
        System.out.println("Update Version: " + updateVersion.toPlainString());

        String fileURL = ((Element) clients.item(updateIndex))
          .getElementsByTagName(CheckUpdateTask.TAG_LINK)
            .item(0)
              .getTextContent();

        System.out.println("fileURL: " + fileURL);

        // Set output
        AvailableVersion.setValue(updateVersion.toPlainString());
        set(fileURL);
        return fileURL;

      }

    } catch (ArithmeticException | NumberFormatException | NullPointerException ex) {
      ex.printStackTrace();
    } catch (SAXException ex) {
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    updateMessage("No Update Available");
    return null;

  }

  /**
   * Returns the text of the first element with the given tag under the parent, or null if there is none.
   */
  private static String getTagText(String TagName, Element ParentElement) {

    NodeList kids = ParentElement.getElementsByTagName(TagName);
    if (kids != null && kids.getLength() != 0) {
      return kids.item(0).getTextContent();
    }
      
    return null;

  }

  /**
   * Event Listener attached to this Task to catch status messages and display on the UI
   */
  private final ChangeListener<String> messageListener = new ChangeListener<String>() {

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
      Main.windowController.Check_Message.setText(newValue);
    }

  };

}
