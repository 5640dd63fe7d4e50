/*
 * Holds one gated population as sample, parent and name string properties, plus an optional
 * PopNode and a list of cell IDs. The PopNode constructor reads all three names from the node. The
 * string constructors take the names directly and set the node, the cell-ID list or neither. The
 * compare methods match populations case-insensitively by those names, and comparePop also
 * requires equal nodes.
 */
package renlelio;

import com.treestar.flowjo.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

public class VDJ_Population {

    private PopNode pop;
    /**
     * These "Not_Assigned" values are overwritten by every constructor.
     */
    private SimpleStringProperty sample = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty parent = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty name = new SimpleStringProperty("Not_Assigned");
    /**
     * Starts empty; only the list-taking constructor replaces it, with the caller's own list, so
     * addCellID then adds to that list.
     */
    private List<String> cellIDs = new ArrayList<>();

    public VDJ_Population(PopNode popNode) {
        sample = new SimpleStringProperty(popNode.getSample().getName());
        parent = new SimpleStringProperty(getRealParentName(popNode));
        name = new SimpleStringProperty(popNode.getName());
        this.pop = popNode;
    }

    private String getRealParentName(PopNode popNode) {
        return getRealParent(popNode).getName();
    }

    /**
     * Uses the parent population, or the sample node when there is none; the cast requires
     * whichever object is found to be a PopNode.
     */
    private PopNode getRealParent(PopNode pop) {
        Object parentPop = pop.getParentPop();
        if (parentPop == null) {
            parentPop = pop.getSampleNode();
        }
        return (PopNode) parentPop;
    }

    public VDJ_Population(String sample, String parent, String name, List<String> cellIDs) {
        this.sample = new SimpleStringProperty(sample);
        this.parent = new SimpleStringProperty(parent);
        this.name = new SimpleStringProperty(name);
        this.cellIDs = cellIDs;
    }

    public VDJ_Population(String sample, String parent, String name, PopNode pop) {
        this.sample = new SimpleStringProperty(sample);
        this.parent = new SimpleStringProperty(parent);
        this.name = new SimpleStringProperty(name);
        this.pop = pop;
    }

    public VDJ_Population(String sample, String parent, String name) {
        this.sample = new SimpleStringProperty(sample);
        this.parent = new SimpleStringProperty(parent);
        this.name = new SimpleStringProperty(name);
    }

    public boolean comparePop(VDJ_Population otherPop) {
        // Requires this instance's pop to be non-null, since equals is called on it; a null pop on
        // the other side gives false.
        return name().equalsIgnoreCase(otherPop.name()) && parent().equalsIgnoreCase(otherPop.parent()) && sample().equalsIgnoreCase(otherPop.sample()) && getPop().equals(otherPop.getPop());
    }

    /**
     * Unlike comparePop, this ignores the node and the cell IDs. As a map key this class still
     * compares by identity, because equals and hashCode are not overridden.
     */
    public boolean compareAttributes(VDJ_Population otherPop) {
        return name().equalsIgnoreCase(otherPop.name()) && parent().equalsIgnoreCase(otherPop.parent()) && sample().equalsIgnoreCase(otherPop.sample());
    }

    public boolean compareColorListCell(ColorListCell otherPop) {
        return name().equalsIgnoreCase(otherPop.getName()) && parent().equalsIgnoreCase(otherPop.getParent()) && sample().equalsIgnoreCase(otherPop.getSample());
    }

    public SimpleStringProperty getSample() {
        return sample;
    }

    public String sample() {
        return sample.get();
    }

    /**
     * The setters swap the property object itself, so listeners or bindings on the old property do
     * not see the new value.
     */
    public void setSample(SimpleStringProperty owningSample) {
        this.sample = owningSample;
    }

    public SimpleStringProperty getParent() {
        return parent;
    }

    public String parent() {
        return parent.get();
    }

    public void setParent(SimpleStringProperty parent) {
        this.parent = parent;
    }

    public void setPopName(SimpleStringProperty name) {
        this.name = name;
    }

    public String name() {
        return this.name.get();
    }

    public SimpleStringProperty getName() {
        return name;
    }

    public void setPop(PopNode pop) {
        this.pop = pop;
    }

    public PopNode getPop() {
        return pop;
    }

    public List<String> getCellIDs() {
        return cellIDs;
    }

    public void addCellID(String cellID) {
        cellIDs.add(cellID);
    }

    @Override
    public String toString() {
        return sample() + " " + parent() + " " + name();
    }

    /**
     * If both arguments are equal after trimming, only the name is checked, so ("CD4", " cd4")
     * matches any population named "CD4" under any parent. Otherwise parent and name must both
     * match; the arguments are trimmed but this population's values are not.
     */
    public boolean matchParentAndName(String parentName, String popName) {
        if (parentName.trim().equalsIgnoreCase(popName.trim())) {
            return name().equalsIgnoreCase(popName.trim());
        } else {
            return parentName.trim().equalsIgnoreCase(parent()) && popName.trim().equalsIgnoreCase(name());
        }
    }

}
