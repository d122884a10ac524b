/*
 * Turns null into an empty list so unset parameters can be streamed.
 */
package io.contextmap.infrastructure;

import java.util.Collections;
import java.util.List;

public class CollectionUtils {

    public static <T> List<T> nullSafeList(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
