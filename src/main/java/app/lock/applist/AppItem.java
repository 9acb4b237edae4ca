package app.lock.applist;

/**
 * Application item model class
 */
public class AppItem implements Comparable<AppItem> {
    public String title;
    public final String packageName;
    /**
     * Not part of equals or hashCode, so it can be flipped while the item is held in a HashSet.
     */
    public boolean locked = false;

    public final int type;

    /**
     * A constructor for items without a package name
     *
     * @param title Title for item
     * @param type  Desired type for item
     */
    public AppItem(String title, int type) {
        this.title = title;
        this.packageName = "";
        this.type = type;
    }
    public AppItem(String title, String packageName, int type) {
        this.title = title;
        this.packageName = packageName;
        this.type = type;
    }

    /**
     * Implement compare function to sort entries.
     *
     * @param entry Entry to compare
     * @return Order as integer.
     */
    public int compareTo(AppItem entry) {
        // Small type values keep the subtraction from overflowing. Example: 9, 7, 4, 3, 2, 1 sort
        // in that order; within a type, locked rows come first, then titles by case-sensitive
        // String.compareTo. Null titles compare equal.
        if (type != entry.type) {
            // Higher types come first
            return entry.type - type;
        } else if (locked != entry.locked) {
            return locked ? -1 : 1; // Checked apps first
        } else {
            return (title != null && entry.title != null) ? title.compareTo(entry.title) : 0;
        }

    }

    /**
     * Returns item title
     *
     * @return Application title
     */
    public String getTitle() {
        return this.title;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Check if item has package name
     *
     * @return True if item has a valid package identifier, false
     * otherwise
     */
    public boolean hasPackageName() {
        return packageName != null && packageName.length() > 0;
    }

    /**
     * Items with a package name are equal by package name, others by title
     *
     * @param o
     * @return True if o is an equal item
     * @see #hashCode()
     */
    public final boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof AppItem))
            return false;
        AppItem other = (AppItem) o;

        if (hasPackageName() != other.hasPackageName()) return false;

        if (!hasPackageName()) {
            return title != null && title.equals(other.title);
        }
        return packageName != null && packageName.equals(other.packageName);
    }

    /**
     * NOTE: This returns a hash matching {@link #equals(Object)}
     *
     * @return hashCode() of the package name or title
     */
    public int hashCode() {
        // The prefixes keep a title and a package name with the same text from sharing a key,
        // matching equals, where a header never equals an app.
        return (hasPackageName() ? "bypkgname" + packageName : "bytitle" + title).hashCode();
    }
}
