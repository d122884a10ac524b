/*
 * Offers a scan method typed as a list of unknown elements.
 */
package io.contextmap.application;

import java.util.List;

public class StorageService {

    public List<?> scan() {
        return null;
    }
}
