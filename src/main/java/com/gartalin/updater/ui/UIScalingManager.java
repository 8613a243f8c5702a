/*
 * Scales the main stage, every button and the fonts of labeled controls by the highest DPI among
 * the screens the stage overlaps, relative to 96 DPI. Initialize must run after Main.Stage and
 * Main.windowController exist. It applies the scale once and then recalculates whenever the stage
 * moves, resizing only when the factor changes.
 */
package com.gartalin.updater.ui;

import com.gartalin.updater.Main;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.text.Font;
import javafx.stage.Screen;

public class UIScalingManager {

    private static final int DEFAULT_DPI = 96;
    private static final int DEFAULT_WIDTH = 520;
    private static final int DEFAULT_HEIGHT = 340;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 40;
    private static final int DEFAULT_FONT_SIZE = 12;

    private static boolean initialized = false;
    /**
     * This is the current factor read by the getters; 1.0 means 96 DPI.
     */
    private static Double scale = 1.0;
    private static double lastScale = 1.0;

    public static void Initialize() {
        if (initialized) {
            return;
        }

        recalculateScale();

        Main.Stage.xProperty().addListener(positionListener);
        Main.Stage.yProperty().addListener(positionListener);

        initialized = true;
    }

    public static double GetCurrentScale() {
        return scale;
    }

    /**
     * At 144 DPI the factor is 1.5, so 100 becomes 150.
     */
    public static double GetCorrectedDouble(double Original) {
        return Original * scale;
    }

    public static final double GetButtonWidth() {
        return GetCorrectedDouble(BUTTON_WIDTH);
    }

    public static final double GetButtonHeight() {
        return GetCorrectedDouble(BUTTON_HEIGHT);
    }

    private static void recalculateScale() {
        double tScale = 1;
        // The scale starts at 1, so screens below 96 DPI never shrink the window. A stage spanning
        // a 96 DPI screen and a 192 DPI screen gets a scale of 2.
        for (Screen screen : Screen.getScreensForRectangle(Main.Stage.getX(), Main.Stage.getY(), Main.Stage.getWidth(), Main.Stage.getHeight())) {
            if (screen.getDpi() / DEFAULT_DPI > tScale) {
                tScale = screen.getDpi() / DEFAULT_DPI;
            }
        }

        // Initialize calls this while initialized is still false, so the first pass always
        // applies. Later moves within the same DPI only repeat the screen lookup.
        if (tScale == lastScale && initialized) {
            return;
        }

        synchronized (scale) {
            scale = tScale;

            Main.Stage.setWidth(GetCorrectedDouble(DEFAULT_WIDTH));
            Main.Stage.setHeight(GetCorrectedDouble(DEFAULT_HEIGHT));

            resizeButtons(Main.windowController.Accordion);

            // This keeps the Check_Pane font family and rescales only the 12-point base size.
            Font font = Main.windowController.Check_Pane.getFont();
            Font newFont = Font.font(font.getFamily(), GetCorrectedDouble(DEFAULT_FONT_SIZE));

            setFontForChildren(Main.windowController.Accordion, newFont);

            lastScale = scale;
        }
    }

    /**
     * The walk covers the whole subtree, because a Labeled can also be a Parent with labeled
     * children.
     */
    private static void setFontForChildren(Node ParentNode, Font ToThisFont) {
        if (ParentNode instanceof Labeled) {
            Labeled label = (Labeled) ParentNode;
            label.setFont(ToThisFont);
        }
        if (ParentNode instanceof Parent) {
            for (Node child : ((Parent) ParentNode).getChildrenUnmodifiable()) {
                setFontForChildren(child, ToThisFont);
            }
        }
    }

    private static void resizeButtons(Node ParentNode) {
        if (ParentNode instanceof ButtonBase) {
            ButtonBase button = (ButtonBase) ParentNode;
            button.setPrefSize(GetButtonWidth(), GetButtonHeight());
        }
        if (ParentNode instanceof Parent) {
            for (Node child : ((Parent) ParentNode).getChildrenUnmodifiable()) {
                resizeButtons(child);
            }
        }
    }

    /**
     * Moving the stage onto another screen can change the DPI under it.
     */
    private static final ChangeListener<Number> positionListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            recalculateScale();
        }
    };
}
