/*
 * Creates a new empty ArrayList whose element type the caller infers.
 */
package com.fennodex.fastapplocker.lock;

import java.util.ArrayList;

public class ListFactory {
    public static <E> ArrayList<E> newList() {
        return new ArrayList<E>();
    }
}
