package owg.y4.resource;

import java.io.File;
import java.util.Comparator;

/** Orders files by name, ignoring case first, so resource directories are read in the same order on every platform. */
public enum FileComparator implements Comparator<File> {

    INSTANCE;

    @Override
    public int compare (File a, File b) {
        int r = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
        // Names differing only in case still get a fixed order.
        return r != 0 ? r : a.getName().compareTo(b.getName());
    }

}
