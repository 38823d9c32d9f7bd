/*
 * Callbacks for a depth-first walk; onCloseNode() does nothing unless a subclass overrides it.
 */
package net.lannevia.tree;

/**
 * Visitor for AbstractTree.traverse(): onNode() before a node's children, onCloseNode() after
 * them. A non-zero return from onNode() skips that node's children.
 */
public abstract class TraverseAction<T> {
    public abstract int onNode(T node, int level);


    public void onCloseNode(T node, int level) {
    }
}
