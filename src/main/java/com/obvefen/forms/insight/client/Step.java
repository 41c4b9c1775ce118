/*
 * A node in a tree of workflow steps with an id, a name, a parent link, a lazily created child
 * list and a quick-view flag, which SolrDocumentConverter reads through a DocumentType. Ids are
 * always stored with a leading underscore.
 */
package com.obvefen.forms.insight.client;

import java.util.ArrayList;
import java.util.List;

public class Step {
    private String id;
    private String name;
    private Step parent;
    private List<Step> children;
    private boolean quickView = false;

    /**
     * The id is stored with the prefix, so new Step("42", ...) reports getId() as "_42".
     */
    public Step(String id, String name, Step parent) {
        this.id =   "_" + id; // prefix id by "_"
        this.name = name;
        this.parent = parent;
    }

    /**
     * The child list exists only after the first addChild, so getChildren returns null rather than
     * an empty list for a step with no children.
     */
    public void addChild(Step child) {
        if (children == null) {
            children = new ArrayList<>(1);
        }
        children.add(child);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public  Step getParent() {
        return parent;
    }

    public List<Step> getChildren() {
        return children;
    }

    /**
     * True only when the step has been made its own parent. A null parent gives false.
     */
    public boolean isParent() {
        return (this == parent);
    }

    public void setParent(Step parent) {
        this.parent = parent;
    }

    public boolean isQuickView() {
        return quickView;
    }

    public void setQuickView(boolean quickView) {
        this.quickView = quickView;
    }

    /**
     * Parent and children are printed by id and name only, never recursively, so parent-child
     * cycles or a self-parent cannot cause endless recursion.
     */
    @Override
    public String toString() {
        StringBuilder childString = new StringBuilder();
        if (children != null) {
            for (Step child:children) {
                childString.append(toString(child));
            }
        }

        String parentString = (parent == null) ? "" : ", parent:" + toString(parent);
        return "Step {id:" + id + ", name:" + name + parentString +
                ", children:[" + childString + "]}";
    }

    private String toString(Step step) {
        return "{id:" + step.getId() + ", name:" + step.getName() + "}";
    }
}
