/*
 * Holds the run's settings: the selected display colour, one colour square per population, record
 * filter flags, a root-node-only flag and a clonotype threshold. It serves as a tree-table row
 * object and is Externalizable, but writeExternal and readExternal carry only the four colour
 * floats. The float channels, the AWT Color and the JavaFX Color stay in step because every colour
 * setter ends in the four-float setter, which readExternal also calls.
 */
package renlelio;

import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import synorex.VDJ_Explorer;

import galvebex.JFX_Utilities;

public final class VDJ_Settings extends RecursiveTreeObject<VDJ_Settings> implements Externalizable {

    /**
     * The default colour is blue, RGB (0, 0, 1) with alpha 0.8, and each channel lies in the 0.0
     * to 1.0 range.
     */
    private float red = 0.0f;
    private float green = 0.0f;
    private float blue = 1.0f;
    private float alpha = 0.8f;
    private Color selectedColor = new Color(red, green, blue, alpha);
    private javafx.scene.paint.Color selectedSceneColor = new javafx.scene.paint.Color(red, green, blue, alpha);
    /**
     * Null until setPopColorMap is called, and updatePopColor needs it to be set.
     */
    private ObservableMap<VDJ_Population, JFXColorPickerSquare> popColorMap;
    /**
     * The constructor always overwrites this random value with the run ID.
     */
    private String runName = JFX_Utilities.getRandomString(4);
    private boolean parsingHighConfidence = true;
    private boolean parsingFullLength = true;
    private boolean parsingIsCell = true;
    private boolean parsingIsProductive = true;
    private boolean parsing = true;
    private boolean rootNodeOnly = true;
    private int clonotypeThreshold = 10;

    public void setParsing(boolean parsing) {
        this.parsing = parsing;
    }

    public boolean getParsing() {
        return parsing;
    }

    public void setPopColorMap(ObservableMap<VDJ_Population, JFXColorPickerSquare> popColorMap) {
        this.popColorMap = popColorMap;
    }

    /**
     * Only keys already present are replaced, each time with a new square, so the observable map
     * reports a change; a population that is not present is ignored. Lookup is by identity, as
     * VDJ_Population does not override equals or hashCode.
     */
    public void updatePopColor(VDJ_Population population, javafx.scene.paint.Color color) {
        if (popColorMap.containsKey(population)) {
            popColorMap.put(population, new JFXColorPickerSquare(color));
        }
    }

    public ObservableMap<VDJ_Population, JFXColorPickerSquare> getPopColorMap() {
        return popColorMap;
    }

    public void setParsingIsCell(boolean parsingIsCell) {
        this.parsingIsCell = parsingIsCell;
    }

    public boolean getParsingIsCell() {
        return this.parsingIsCell;
    }

    public void setParsingFullLength(boolean parsingFullLength) {
        this.parsingFullLength = parsingFullLength;
    }

    public boolean getParsingFullLength() {
        return this.parsingFullLength;
    }

    public boolean getParsingHighConfidence() {
        return this.parsingHighConfidence;
    }

    public void setParsingHighConfidence(boolean parsingHighConfidence) {
        this.parsingHighConfidence = parsingHighConfidence;
    }

    public void setParsingIsProductive(boolean parsingIsProductive) {
        this.parsingIsProductive = parsingIsProductive;
    }

    public boolean getParsingIsProductive() {
        return this.parsingIsProductive;
    }

    /**
     * Deserialization through Externalizable calls this public no-arg constructor first. An object
     * that is read back therefore has the current run ID and the default flags, since only the
     * colour is written.
     */
    public VDJ_Settings() {
        setRunName(VDJ_Explorer.getRunID());
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    public javafx.scene.paint.Color getSelectedSceneColor() {
        return selectedSceneColor;
    }

    /**
     * This setter and setSelectedSceneColor go through the four-float setter, so the float
     * channels that are serialized and both colour objects stay in step.
     */
    public void setSelectedColor(Color selectedColor) {
        // getRGBComponents(null) allocates a four-element array of red, green, blue and alpha,
        // each from 0.0 to 1.0.
        float[] channels = selectedColor.getRGBComponents(null);
        setSelectedColor(channels[0], channels[1], channels[2], channels[3]);
    }

    public void setSelectedSceneColor(javafx.scene.paint.Color selectedSceneColor) {
        setSelectedColor((float) selectedSceneColor.getRed(), (float) selectedSceneColor.getGreen(),
                (float) selectedSceneColor.getBlue(), (float) selectedSceneColor.getOpacity());
    }

    public void setSelectedColors(HashMap<String, javafx.scene.paint.Color> colorMap) {
    }

    /**
     * A new list is built on each call, so a caller can change it without affecting later calls.
     */
    public ObservableList<javafx.scene.paint.Color> getDefaultColors() {

        final ObservableList<javafx.scene.paint.Color> colors = FXCollections.observableArrayList();
        colors.add(javafx.scene.paint.Color.LIGHTGREEN);
        colors.add(javafx.scene.paint.Color.SKYBLUE);
        colors.add(javafx.scene.paint.Color.BLUEVIOLET);
        colors.add(javafx.scene.paint.Color.LIGHTCORAL);
        colors.add(javafx.scene.paint.Color.LIGHTSALMON);
        colors.add(javafx.scene.paint.Color.web("#FFEE58"));
        colors.add(javafx.scene.paint.Color.LIGHTSLATEGREY);
        colors.add(javafx.scene.paint.Color.LIGHTGREEN);
        colors.add(javafx.scene.paint.Color.LIGHTSLATEGREY);
        colors.add(javafx.scene.paint.Color.LIGHTCYAN);

        return colors;

    }

    /**
     * Each argument must lie in 0.0 to 1.0, because both Color constructors throw
     * IllegalArgumentException outside that range.
     */
    public void setSelectedColor(float redInt, float greenInt, float blueInt, float alphaInt) {

        red = redInt;
        green = greenInt;
        blue = blueInt;
        alpha = alphaInt;

        selectedSceneColor = new javafx.scene.paint.Color(red, green, blue, alpha);
        selectedColor = new Color(redInt, greenInt, blueInt, alphaInt);

    }

    public void setRunName(String runName) {
        this.runName = runName;
    }

    public String getRunName() {
        return this.runName;
    }

    public boolean getRootNodeOnly() {
        return this.rootNodeOnly;
    }

    public void setRootNodeOnly(boolean rootNode) {
        this.rootNodeOnly = rootNode;
    }

    public int getClonotypeThreshold() {
        return clonotypeThreshold;
    }

    public void setClonotypeThreshold(int threshold) {
        clonotypeThreshold = threshold;
    }

    @Override
    public ObservableList<VDJ_Settings> getChildren() {
        return super.getChildren();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        // The write order must match readExternal: red, green, blue, alpha.
        out.writeFloat(red);
        out.writeFloat(green);
        out.writeFloat(blue);
        out.writeFloat(alpha);

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        red = in.readFloat();
        green = in.readFloat();
        blue = in.readFloat();
        alpha = in.readFloat();

        // Rebuilds selectedColor and selectedSceneColor, which are not written, from the floats
        // just read.
        setSelectedColor(red, green, blue, alpha);

    }
}
