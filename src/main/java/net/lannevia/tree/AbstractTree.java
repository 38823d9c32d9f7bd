/*
 * Generic ordered tree in which each node names its own subclass as T, so parents, children and
 * visitor callbacks are typed as that subclass. add() links a node both ways, getChildren() hands
 * out copies, and traverse() walks depth first through a TraverseAction.
 */
package net.lannevia.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Tree node that knows its parent and holds its children in order.
 */
public abstract class AbstractTree<T extends AbstractTree<T, V>, V> implements Serializable {
    private static final long serialVersionUID = 201403191140L;

    protected T parent;
    /**
     * Stays null until the first add(); hasChildren() and getChildren() treat null as empty.
     */
    protected List<T> child;


    /**
     * Mode 2 appends the node as the last child of this one; no other mode is known.
     */
    @SuppressWarnings("unchecked")
    public T add(T node, int mode) {
        if (mode != 2) {
            throw new IllegalArgumentException("Unknown mode " + mode);
        }
        if (child == null) {
            child = new ArrayList<T>();
        }
        child.add(node);
        // The unchecked cast holds only while subclasses pass themselves as T.
        node.parent = (T) this;
        return node;
    }


    public T addChild(T node) {
        return add(node, 2);
    }


    public List<T> getChildren() {
        // A copy, so callers may change the returned list without changing the tree.
        return child == null ? new ArrayList<T>() : new ArrayList<T>(child);
    }


    public boolean hasChildren() {
        return child != null && !child.isEmpty();
    }


    /**
     * Depth first from this node, at level 0.
     */
    public void traverse(TraverseAction<T> action) {
        traverse(action, 0);
    }


    @SuppressWarnings("unchecked")
    protected void traverse(TraverseAction<T> action, int level) {
        // Children are visited only when onNode() returns 0, but onCloseNode() runs for this node
        // either way. Levels grow by one per depth: root 0, child 1, grandchild 2.
        if (action.onNode((T) this, level) == 0 && child != null) {
            for (T node : child) {
                node.traverse(action, level + 1);
            }
        }
        action.onCloseNode((T) this, level);
    }
}
