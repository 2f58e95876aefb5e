// Replacement written for this project from its callers: an unchangeable pair of two values.
package ch.abacus.java;

/**
 * Two values kept together.
 */
public class Pair<A, B>
{
  private final A mA;
  private final B mB;

  public Pair(A a, B b)
  {
    mA = a;
    mB = b;
  }

  public A getA()
  {
    return mA;
  }

  public B getB()
  {
    return mB;
  }
}
