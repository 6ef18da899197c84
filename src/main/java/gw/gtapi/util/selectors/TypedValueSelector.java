/*
 * Contract for anything that returns one value of type T per call.
 */
package gw.gtapi.util.selectors;

public interface TypedValueSelector<T> {
  T getTypedValue();
}
