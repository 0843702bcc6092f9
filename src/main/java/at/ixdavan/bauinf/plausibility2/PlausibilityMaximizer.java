/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package at.ixdavan.bauinf.plausibility2;

public class PlausibilityMaximizer
{
}
