/*
 * A function that may throw a checked exception of type E.
 */
package org.nordador.orqa.core;

@FunctionalInterface
public interface IOFunctionWithErrors<T, R, E extends Exception>
{
	R perform(T input) throws E;
}
