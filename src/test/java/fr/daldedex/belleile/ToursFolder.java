/*
 * before() records the highest missing folder on the path to TOURS and the names TOURS already
 * holds; after() deletes that folder, or else only entries added since.
 */
package fr.daldedex.belleile;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Tests write where the app keeps its tours; this puts that folder back as it found it. */
public class ToursFolder extends ExternalResource {
    public static final File TOURS = new File("/data/data/fr.daldedex.belleile/tours");
    private File topMissing;
    private Set<String> names;

    @Override
    protected void before() {
        // Walks up from TOURS while folders are missing: with only /data present, topMissing ends
        // as /data/data.
        for (File f = TOURS; !f.exists(); f = f.getParentFile()) {
            topMissing = f;
        }
        // Null only when TOURS is missing, and then topMissing is set, so after() never reads it.
        names = TOURS.exists() ? new HashSet<>(Arrays.asList(TOURS.list())) : null;
    }

    @Override
    protected void after() {
        if (topMissing != null) {
            delete(topMissing);
        } else if (TOURS.exists()) {
            for (File f : TOURS.listFiles()) {
                // Entries already there are kept, even if a test changed their contents.
                if (!names.contains(f.getName())) delete(f);
            }
        }
    }

    /**
     * Depth-first: children go before their folder, and listFiles gives null for a plain file.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
