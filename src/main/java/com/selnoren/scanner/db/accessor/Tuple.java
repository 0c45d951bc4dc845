/*
 * Holds two public arrays whose element types can differ.
 */
package com.selnoren.scanner.db.accessor;

public class Tuple<T1, T2> {
    public T1[] Items1;
    public T2[] Items2;
}
