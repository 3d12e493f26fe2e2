package com.daldevo.it.pdf;

import java.util.Objects;

/**
 * Intrusive linked tree: each node stores its parent, its first and last
 * child and two sibling links.
 *
 * <p>Nodes are parameterized by their own concrete type {@code T}
 * ({@code class Foo extends TreeNode<Foo>}), so the accessors return
 * {@code T}. This class is not thread-safe.
 *
 * @param <T> the node's concrete type
 */
public abstract class TreeNode<T extends TreeNode<T>> {

  /** Parent node; null while this node is not attached to a parent. */
  private T parent;

  private T firstChild;

  private T lastChild;

  /** Sibling link; {@link #appendChild} sets it on the old last child to the new one. */
  private T nextSibling;

  /** Sibling link; {@link #appendChild} sets it on the new child to the old last child. */
  private T previousSibling;

  protected TreeNode() {
  }

  /** This node viewed through its self type. */
  @SuppressWarnings("unchecked")
  private T self() {
    return (T) this;
  }

  private static <U extends TreeNode<U>> void setParent(TreeNode<U> n, U p) {
    n.parent = p;
  }

  private static <U extends TreeNode<U>> void setNextSibling(TreeNode<U> n, U s) {
    n.nextSibling = s;
  }

  private static <U extends TreeNode<U>> void setPreviousSibling(TreeNode<U> n, U s) {
    n.previousSibling = s;
  }

  /** Parent, or null when this node has none. */
  public final T parent() {
    return parent;
  }

  /** First child, null if there are no children. */
  public final T firstChild() {
    return firstChild;
  }

  /** Last child, null if there are no children. */
  public final T lastChild() {
    return lastChild;
  }

  /** The sibling appended after this node, or null for the last child. */
  public final T nextSibling() {
    return nextSibling;
  }

  /** The sibling appended before this node, or null for the first child. */
  public final T previousSibling() {
    return previousSibling;
  }

  public final boolean isChildOf(T child) {
    // Returns false for null, for this node, and for a node under a different parent.
    return child != this && child != null && child.parent() == this;
  }

  public final void appendChild(T child) {
    // adopt first detaches child from any parent. Appending a node that is already a child of this
    // node therefore moves it to the end.
    adopt(child);
    if (lastChild() != null) {
      // Invariant: firstChild and lastChild are either both null or both set.
      require(firstChild() != null, "last child without a first child");
      // The old last child's nextSibling now points to the new child. The chain runs from
      // firstChild through nextSibling to lastChild, and back through previousSibling.
      setNextSibling(lastChild(), child);
      setPreviousSibling(child, lastChild());
      lastChild = child;
    } else {
      require(firstChild() == null, "first child without a last child");
      firstChild = child;
      lastChild = child;
    }
  }

  public final void removeChild(T child) {
    require(isChildOf(child), "removeChild: not a child of this node");
    if (lastChild() == child) {
      // Nothing was appended after the last child, so its nextSibling must be null.
      require(child.nextSibling() == null, "last child has a next sibling");
      // The sibling appended just before the removed child becomes the new last child.
      lastChild = child.previousSibling();
    } else {
      // A later sibling exists, and its previousSibling must now skip the removed child.
      setPreviousSibling(child.nextSibling(), child.previousSibling());
    }
    if (firstChild() == child) {
      require(child.previousSibling() == null, "first child has a previous sibling");
      // The sibling appended just after the removed first child becomes the new first child.
      firstChild = child.nextSibling();
    } else {
      setNextSibling(child.previousSibling(), child.nextSibling());
    }
    // The links are cleared so that the checks in adopt pass when the node is appended again.
    setParent(child, null);
    setPreviousSibling(child, null);
    setNextSibling(child, null);
  }

  /**
   * Re-parents {@code child} under this node, detaching it from its current
   * parent first. Does not link it into this node's children list; that is
   * left to {@link #appendChild}.
   */
  private void adopt(T child) {
    Objects.requireNonNull(child, "child");
    require(child != this, "a node cannot be its own child");
    if (child.parent() != null) {
      // The old parent may be this node itself; removeChild then unlinks child before it is linked
      // again at the end.
      child.parent().removeChild(child);
    }
    setParent(child, self());
    require(child.nextSibling() == null, "adopted child still has a next sibling");
    require(child.previousSibling() == null, "adopted child still has a previous sibling");
  }

  private static void require(boolean condition, String message) {
    if (!condition) {
      // Every invariant failure, including a corrupt child list, is reported as
      // IllegalArgumentException.
      throw new IllegalArgumentException(message);
    }
  }
}
