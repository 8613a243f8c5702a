/*
 * Holds the controls of the window loaded from ui/Window.fxml. FXMLLoader injects each @FXML field
 * by its fx:id and then calls initialize. Other classes use these public fields directly, for
 * example the install label and progress bar. The download and install panes start disabled, so
 * only the check pane responds at first.
 */
package com.gartalin.updater.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;

public class WindowController {

    public static final String FXMLResource = "ui/Window.fxml";

    @FXML
    public AnchorPane MainPane;

    @FXML
    public Accordion Accordion;

    @FXML
    public TitledPane Check_Pane;

    @FXML
    public Label Check_Message;

    @FXML
    public ProgressBar Check_Progress;

    @FXML
    public Button Check_Negative;

    @FXML
    public Button Check_Positive;

    @FXML
    public TitledPane Download_Pane;

    @FXML
    public Label Download_Text;

    @FXML
    public ProgressBar Download_Progress;

    @FXML
    public Button Download_Negative;

    @FXML
    public TitledPane Install_Pane;

    @FXML
    public Label Install_Text;

    @FXML
    public ProgressBar Install_Progress;

    @FXML
    public Button Install_Negative;

    @FXML
    public Button Install_Positive;

    @FXML
    public void initialize() {
        this.Download_Pane.setDisable(true);
        this.Install_Pane.setDisable(true);
    }

}
