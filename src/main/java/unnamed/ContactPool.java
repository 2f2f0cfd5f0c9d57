package unnamed;

/** Contacts that are free for reuse; the solver takes from the top, the world puts ended contacts back. */
public final class ContactPool {

    /** The free contacts, items[0] to items[size - 1]. */
    public static Contact[] items = new Contact [64];

    /** Number of free contacts. */
    public static int size = 0;

    /** Put an ended contact back, cleared; dropped when the pool is full. */
    static void release (Contact c) {
        if (c == null)
            return;
        c.reset ();
        // A contact released twice would otherwise be handed out twice.
        for (int i = 0; i < size; i++)
            if (items[i] == c)
                return;
        // When the pool is full, the contact is simply not kept.
        if (size < items.length)
            items[size++] = c;
    }
}
