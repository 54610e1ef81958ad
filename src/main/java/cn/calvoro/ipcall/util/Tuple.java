/*
 * Wraps a varargs array as a tuple whose equality, hash code and text follow its elements in
 * order.
 */
package cn.calvoro.ipcall.util;

import java.util.Arrays;

public class Tuple<A> {

  private final A[] elements;

  public static <A> Tuple<A> of(final A... elements) {
    return new Tuple<A>(elements);
  }

  public Tuple(final A... elements) {
    // Keeps the caller's array itself, so later changes to that array show through get, equals and
    // hashCode.
    this.elements = elements;
  }

  public A get(final int index) {
    return this.elements[index];
  }

  public int size() {
    return this.elements.length;
  }

  @Override
  public boolean equals(final Object o) {
    boolean same;
    if (this == o) {
      same = true;
    } else if ((o != null) && (o.getClass() == this.getClass())) {
      @SuppressWarnings("unchecked")
      final Tuple<A> o2 = (Tuple<A>) o;
      same = Arrays.equals(this.elements, o2.elements);
    } else {
      same = false;
    }
    return same;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(this.elements);
  }

  @Override
  public String toString() {
    return Arrays.toString(this.elements);
  }

}
