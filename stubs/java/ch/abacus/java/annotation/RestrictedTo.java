// Replacement written for this project from its callers: marks a member that only the named classes may call.
package ch.abacus.java.annotation;

/**
 * Names the classes (fully qualified) that may call the marked member. Documentation only.
 */
public @interface RestrictedTo
{
  String[] value();
}
