/*
 * A value source read through get; no setter is declared.
 */
package owg.util.observables;

public interface Property<T> {
	T get();
}
