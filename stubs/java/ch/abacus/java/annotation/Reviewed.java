// Replacement written for this project from its callers: marks code as reviewed under a review id.
package ch.abacus.java.annotation;

/**
 * Names the review (its id) that covered the marked element. Documentation only.
 */
public @interface Reviewed
{
  String value();
}
