package it.ct.common.java;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import lombok.SneakyThrows;

/**
 * Contains generic objects in a list, and keeps them always sorted. Offers
 * some builtin support to notify observing objects of changes.<br>
 * Items must never be modified in a way that changes their order; replace
 * them instead, for example at cursor points by using replaceAt.
 */
public class TableT<E extends Comparable> extends Observable {

    /**
     * Capacity reserved in the item list. When the number of items reaches
     * it, it's doubled.
     */
    private int capacity;
    /**
     * Number of nested groups of changes. If positive, it means some changes
     * were applied to the table but they haven't been published. This scheme
     * allows that when changes are made, the table is updated, without any
     * other object noticing; the related observable notification is done only
     * when this counter is reset to zero using setBatching(False); this way
     * {@link #setBatching(boolean)} allows observing objects to set up their own
     * containers of changes in the objects they are Observing, and then reset
     * their containers when all notifications of changes for objects have been
     * done.
     */
    private int batchDepth;
    /**
     * Items of the table; it must be sorted at all times.
     */
    private ArrayList<E> items;

    /**
     * Finds the index in the table which matches an item, by bisection.
     *
     * @param searchItem Item to be searched for. Asserted non-null.
     * @param type How the search should be done.
     * @return With FIND_EXACT, the index of the item equal to searchItem, or -1
     * if there is none; with FIND_LAST_BEFORE, the index of the last item less
     * than searchItem, or -1 if there is none; with FIND_FIRST_AFTER, the index
     * of the first item greater than searchItem, or size() if there is none.
     */
    int search(E searchItem, SearchType type) {
        int toReturn;
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(searchItem);
            Asserts.assertNotNull(items);
        }

        /* Binary search in progress. */
        int min = 0;
        // Empty table gives max = -1, so the loop is skipped and min = 0; every search type then
        // yields its "none" result (-1, -1, 0).
        int max = size() - 1;
        while (min <= max) {
            // Indexes never exceed size() - 1, so min + max stays far below Integer.MAX_VALUE and
            // cannot overflow.
            int mid = (min + max) / 2;
            if (Asserts.isEnabled()) {
                Asserts.assertTrue(mid >= 0);
                Asserts.assertTrue(mid < size());
                Asserts.assertNotNull(items.get(mid));
                /* compareTo must be consistent with equals. */
                Asserts.assertTrue(
                        (searchItem.compareTo(items.get(mid)) == 0) == searchItem.equals(items.get(mid)));
            }
            // Equal items move min past mid, so the loop ends with max on the last item not
            // greater than searchItem and min on the first item greater than it.
            if (searchItem.compareTo(items.get(mid)) < 0) {
                max = mid - 1;
            } else {
                min = mid + 1;
            }
        }
        if (Asserts.isEnabled()) {
            // After bisection min is exactly max + 1; with items [10, 20, 30] and 20 searched, max
            // = 1 and min = 2.
            Asserts.assertTrue(min == max + 1);
            Asserts.assertTrue(max == -1 || searchItem.compareTo(items.get(max)) >= 0);
            Asserts.assertTrue(
                    !(min != size() && searchItem.compareTo(items.get(min)) >= 0));
        }

        switch (type) {
            /*
             * Here we compute the index to return from the bounds left by the
             * bisection: max is the last item not greater than the searched
             * one, min the first item greater than it.
             */
            case FIND_EXACT:
                if (max == -1) {
                    toReturn = -1;
                } else {
                    // max is the last item not greater than searchItem, so only it can be equal;
                    // any other position cannot match because items are sorted with no duplicates.
                    if (searchItem.compareTo(items.get(max)) != 0) {
                        toReturn = -1;
                    } else {
                        toReturn = max;
                    }
                }
                break;
            case FIND_LAST_BEFORE:
                if (max == -1) {
                    toReturn = -1;
                } else {
                    // With [10, 20, 30] and 20 searched, max = 1 is the match itself, so the
                    // answer is 0; with 25 searched max = 1 is already less than it.
                    if (searchItem.compareTo(items.get(max)) == 0) {
                        /* If an exact match was found, we have to go back a bit to
                         find the previous element. */
                        toReturn = max - 1;
                    } else {
                        toReturn = max;
                    }
                }
                break;
            case FIND_FIRST_AFTER:
                // min can be size() when every item is less than or equal to searchItem; callers
                // must treat that as "after the last item".
                toReturn = min;
                break;
            default:
                if (Asserts.isEnabled()) {
                    Asserts.assertTrue(false);
                }
                toReturn = -1;
                break;
        }
        return toReturn;
    }
    /**
     * Filter flag which makes removeMatching skip the check for blocked items.
     */
    public static final FlagSet matchAll = FlagSet.newFlag();
    /**
     * Counts changes to the table.
     */
    @Deprecated
    private long modCount;

    /**
     * Create empty table.
     */
    public TableT() {
        // The list starts with room for 64 items and capacity mirrors that, so the doubling in
        // insert starts from 64.
        items = new ArrayList<>(64);
        capacity = 64;
        batchDepth = 0;
        modCount = 0;
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(items);
            Asserts.assertTrue(capacity >= size());
            Asserts.assertTrue(!hasChanged());
        }
    }

    public void replaceAt(TableRecord target, E item) {
        replaceAtInternal(target, item);
        // Inside a batch the change flag stays set and is published later by setBatching(false);
        // the same pattern follows every public mutator.
        if (batchDepth == 0) {
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    /**
     * Removes an item at a specified position.<br>
     * After the removal the cursor is moved back by one, so that next()
     * returns the item which followed the removed one.
     *
     * @param target Cursor at the item to remove.
     */
    public void removeAt(TableRecord target) {
        removeAtInternal(target);
        if (batchDepth == 0) {
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    public void removeMatching(FlagSet filter) {
        removeMatchingInternal(filter);
        if (batchDepth == 0) {
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    /**
     * Inserts a new item in a table, keeping it sorted.<br>
     * A check is performed for duplicates: if an equal item is already there,
     * a TableTException is thrown.
     *
     * @param item Item to insert.
     */
    public void add(E item) {
        insert(item, false);
        if (batchDepth == 0) {
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    /**
     * Throws if the old item, being replaced by a different one, is blocked.
     */
    public void checkReplaceable(E o2, E newO) throws TableTException {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(o2);
            Asserts.assertNotNull(newO);
        }
        // Replacing with an equal-sorting item keeps the old position, so only a replacement that
        // moves the item needs the blocked check.
        if (o2.compareTo(newO) != 0) {
            if (isBlocked(o2)) {
                throw new TableTException(4,
                        toString(), o2.toString());
            }
        }
    }

    /**
     * Checked TableTException is rethrown without a throws clause, so callers of add and
     * addOrReplace get it unchecked.
     */
    @SneakyThrows
    protected synchronized void insert(E item, boolean replace) {
        int index;

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(item);
            Asserts.assertNotNull(items);
        }
        /*
         * Divide between "less than all others" / "bigger than all others" /
         * "others are inside".
         */
        if (size() == 0) {
            index = 0;
        } else {
            // Items below the first or above the last skip the bisection; only the middle case can
            // hit a duplicate.
            if (item.compareTo(items.get(0)) < 0) {
                index = 0;
            } else {
                if (items.get(size() - 1).compareTo(item) < 0) {
                    index = size();
                } else {
                    /* It must be inserted into some intermediate position for
                     which we'll be computing the insertion point. */
                    index = 1 + search(item, SearchType.FIND_LAST_BEFORE);
                    if (Asserts.isEnabled()) {
                        Asserts.assertTrue(index >= 0);
                        Asserts.assertTrue(index < size());
                        /* compareTo must be consistent with equals. */
                        Asserts.assertTrue(
                                (items.get(index).compareTo(item) == 0) == items.get(index).equals(item));
                    }
                    // An equal item at the insertion point is a duplicate: code 1 when not
                    // replacing, otherwise it takes the slot in place.
                    if (items.get(index).compareTo(item) == 0) {
                        if (!replace) {
                            throw new TableTException(1,
                                    toString(), item.toString());
                        } else {
                            // Same reference means nothing changes, so no change flag is set and
                            // observers are not notified.
                            if (items.get(index) != item) {
                                items.set(index, item);
                                setChanged();
                            }
                            return;
                        }
                    }
                }
            }
        }
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(replace || !contains(item));
        }

        /* Insertion point has been computed; grow the capacity if needed. */
        while (capacity <= size()) {
            capacity *= 2;
        }
        items.ensureCapacity(capacity);
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(capacity > size());
        }

        /* Insert item. */
        items.add(index, item);
        setChanged();
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(contains(item));
        }
    }

    /**
     * Tells the table whether it has to ignore or handle changes that it makes.
     * <p>
     * By controlling this, you can generate single notifications for large
     * groups of modifications. This scheme allows that when changes are made,
     * the table is updated, without any other object noticing; the related
     * observable notification is done only when this counter is reset to zero
     * using setBatching(False); this way setBatching allows observing objects
     * to set up their own containers of changes in the objects they are
     * Observing, and then reset their containers when all notifications of
     * changes for objects have been done.
     * <p>
     * Batches can be nested.
     *
     * @param batching If true we decide notifications should only be done when
     * the depth reaches zero (at its nested level); if it's false, we decrease
     * the depth and notify observers if it's zero. The depth never goes below
     * zero.
     */
    public void setBatching(boolean batching) {
        // The UI, the cloud syncs and the sensor reader open and close batches on the same table
        // from their own threads, so the depth changes under the table's lock: a lost update
        // would leave a batch open and the observers silent for good.
        synchronized (this) {
            if (batching) {
                batchDepth++;
            } else {
                batchDepth--;
            }
            if (Asserts.isEnabled()) {
                Asserts.assertTrue(batchDepth >= 0);
            }
            if (batchDepth > 0) {
                return;
            }
            batchDepth = 0;
        }
        // Reaching depth zero always calls notifyObservers; it only notifies if some change set
        // the flag, since Observable clears it and skips otherwise.
        notifyObservers();
    }

    /**
     * Gets a value for an index in a table, checking correctness of the index.
     * Preconditions: 0 <= target index < size(). Otherwise there is an
     * exception.
     *
     * @return The value found at the target position in the table.
     * @param target Index to check and to read from.
     * @throws TableTException Thrown if the index is invalid.
     */
    public E get(int target) throws TableTException {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(items);
        }
        // Both bounds are checked with code 2 so an out-of-range index surfaces as a
        // TableTException, not an IndexOutOfBoundsException.
        if (target < 0) {
            throw new TableTException(2,
                    toString(), Integer.toString(target));
        }
        if (target >= size()) {
            throw new TableTException(2,
                    toString(), Integer.toString(target));
        }
        return items.get(target);
    }

    protected void removeAtInternal(TableRecord target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
            Asserts.assertTrue(target.table == this);
            Asserts.assertTrue(target.index >= 0);
            Asserts.assertTrue(!(target.index >= size()));
            Asserts.assertNotNull(items);
        }

        /* If the element is removable, remove it. */
        checkNotBlocked(items.get(target.index));
        items.remove(target.index);
        // Moving back one keeps next() on the item that followed the removed one; removing index 0
        // leaves the cursor at -1, before the start.
        target.index--;
        setChanged();
    }

    @SneakyThrows
    protected synchronized void replaceAtInternal(TableRecord target, E item) {
        E current;

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
            Asserts.assertTrue(target.table == this);
            Asserts.assertTrue(target.index >= 0);
            Asserts.assertTrue(!(target.index >= size()));
            Asserts.assertNotNull(item);
            Asserts.assertNotNull(items);
        }

        // The table never stores null, so a null here means a broken invariant; it fails the
        // assertion and otherwise returns leaving everything unchanged.
        if ((current = items.get(target.index)) == null) {
            if (Asserts.isEnabled()) {
                Asserts.assertTrue(false);
            }
            return;
        }

        /* If only the value changes, we just replace it. */
        if (item.compareTo(current) == 0) {
            items.set(target.index, item);
            setChanged();
            return;
        }

        /* Otherwise we insert the new value, and remove the old one
         meanwhile, in a safe way. */
        if (contains(item)) {
            throw new TableTException(1,
                    toString(), item.toString());
        }

        /* First we insert the new value; since it's at a different position,
         we need to check that we can insert it safely. But we also need to
         check that the old value is not blocked, since it will be removed. */
        try {
            // Insert happens before the old value is removed, so on failure the old value is still
            // in place and only the new one needs undoing.
            insert(item, false);
            checkReplaceable(current, item);
            removeValue(current);
            setChanged();
        } catch (TableTException exc) {
            /* Undo the insertion of the new value, then rethrow. */
            try {
                // Undoing removes the newly inserted value; if insert itself threw, the new value
                // is absent and removeValue does nothing.
                removeValue(item);
            } catch (Exception exc2) {
                /* Failures of the undo are ignored; anything else propagates. */
                if (!(exc2 instanceof TableTException)) {
                    throw exc2;
                }
            }
            // The original exception is rethrown, not the one from the undo.
            throw exc;
        }

        /* If the new item sorts after the old one, removing the old one
         shifted the following items back by one; adjust the cursor. */
        if (item.compareTo(current) > 0) {
            target.index--;
        }
    }

    @SneakyThrows
    protected void removeMatchingInternal(FlagSet filter) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(items);
        }

        // Without matchAll every item is checked first, so a blocked item aborts the clear before
        // anything is removed.
        if (!filter.containsAll(matchAll)) {
            /* Check that no item is blocked before removing them all. */
            TableRecord temp = cursorAtStart();
            while (!isLast(temp)) {
                E next = next(temp);
                if (isBlocked(next)) {
                    throw new TableTException(4,
                            toString(), next.toString());
                }
            }
        }
        // The change flag is set only when items existed, so clearing an empty table notifies
        // nobody.
        if (items.size() > 0) {
            items.clear();
            setChanged();
        }
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(size() == 0);
        }
    }

    /**
     * By default, it returns false. If subclasses flag that an item is
     * blocked, operations which remove or replace it will fail.
     *
     * @param item Item which may or may not be blocked.
     * @return Whether the item is blocked.
     */
    public boolean isBlocked(E item) {
        return false;
    }

    /**
     * Returns the next record in a table, advancing a cursor. An assertion
     * guarantees the item is non-null.
     *
     * @param target Cursor being advanced, and providing the reference table.
     * @return A non-null item which is next in the table.
     */
    @SneakyThrows
    public E next(TableRecord target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
            Asserts.assertTrue(target.table == this);
            Asserts.assertTrue(!isLast(target));
            Asserts.assertTrue(!(target.index + 1 < 0));
            Asserts.assertTrue(!(target.index + 1 >= size()));
        }
        // A cursor from cursorAtStart has index -1, so next() from there reads index 0; the last
        // item ends iteration with code 2.
        if (target.index + 1 < 0) {
            throw new TableTException(2,
                    toString(), Integer.toString(target.index));
        }
        if (target.index + 1 >= size()) {
            throw new TableTException(2,
                    toString(), Integer.toString(target.index));
        }
        target.index++;
        E result = items.get(target.index);
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(result);
        }
        return result;
    }

    /**
     * Issue an exception if the element can't be removed from the table,
     * because it's blocked.
     *
     * @param target Item to check.
     */
    @SneakyThrows
    public void checkNotBlocked(E target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
        }
        if (isBlocked(target)) {
            throw new TableTException(4,
                    toString(), target.toString());
        }
    }

    /**
     * Does a removal on some item. If it's not present in the table, nothing
     * happens. Otherwise, it checks that it can be removed, and in this case
     * removes it.
     *
     * @param target Item to remove.
     */
    public void remove(E target) {
        removeValue(target);
        if (batchDepth == 0) {
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    /**
     * Returns whether there is no item before the cursor.
     *
     * @param target Cursor to check.
     * @return True if the cursor is at or before the first item.
     */
    public boolean isFirst(TableRecord target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
            Asserts.assertTrue(target.table == this);
        }
        // Index 0 or -1 counts as first, so previous() is allowed only from index 1 or above,
        // including from cursorAtEnd on a non-empty table.
        return !(target.index - 1 >= 0);
    }

    /**
     * Returns previous record in a table, moving a cursor back. An assertion
     * guarantees the item is non-null.
     *
     * @param target Cursor being moved.
     * @return A non-null item which is before the old position in the table.
     */
    @SneakyThrows
    public E previous(TableRecord target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
            Asserts.assertTrue(target.table == this);
            Asserts.assertTrue(!isFirst(target));
            Asserts.assertTrue(!(target.index - 1 < 0));
            Asserts.assertTrue(!(target.index - 1 >= size()));
        }
        if (target.index - 1 < 0) {
            throw new TableTException(2,
                    toString(), Integer.toString(target.index));
        }
        if (target.index - 1 >= size()) {
            throw new TableTException(2,
                    toString(), Integer.toString(target.index));
        }
        target.index--;
        E result = items.get(target.index);
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(result);
        }
        return result;
    }

    public void addOrReplace(E item) {
        insert(item, true);
        if (batchDepth == 0) {
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    public void replace(E oldValue, E newValue) {
        replaceValue(oldValue, newValue);
        if (batchDepth == 0) {
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    @SneakyThrows
    protected void replaceValue(E oldValue, E newValue) {
        int index;

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(oldValue);
            Asserts.assertNotNull(newValue);
            Asserts.assertNotNull(items);
        }

        /* If only the value changes, we just replace it. */
        if (oldValue.compareTo(newValue) == 0) {
            index = search(oldValue, SearchType.FIND_EXACT);
            if (index == -1) {
                throw new TableTException(3,
                        toString(), oldValue.toString());
            }
            items.set(index, newValue);
            setChanged();
            return;
        }

        /* Otherwise we insert the new value, and remove the old one
         meanwhile, in a safe way. */
        if (contains(newValue)) {
            throw new TableTException(1,
                    toString(), newValue.toString());
        }

        /* First we insert the new value; since it's at a different position,
         we need to check that we can insert it safely. But we also need to
         check that the old value is not blocked, since it will be removed. */
        try {
            insert(newValue, false);
            checkReplaceable(oldValue, newValue);
            removeValue(oldValue);
            setChanged();
        } catch (TableTException exc) {
            /* Undo the insertion of the new value, then rethrow. */
            try {
                removeValue(newValue);
            } catch (Exception exc2) {
                /* Failures of the undo are ignored; anything else propagates. */
                if (!(exc2 instanceof TableTException)) {
                    throw exc2;
                }
            }
            throw exc;
        }
    }

    /**
     * Returns whether there is no item after the cursor.
     *
     * @param target Cursor to check.
     * @return True if the cursor is at or after the last item.
     */
    public boolean isLast(TableRecord target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
            Asserts.assertTrue(target.table == this);
        }
        // True at size() - 1 and beyond, and also for a start cursor on an empty table.
        return !(target.index + 1 < size());
    }

    protected void removeValue(E target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
            Asserts.assertNotNull(items);
        }
        // Absent items are skipped silently, so removing a missing value changes nothing and does
        // not throw.
        if (contains(target)) {
            /* If the element is removable, remove it. */
            checkNotBlocked(target);
            // ArrayList.remove(Object) uses equals, which the search asserts is consistent with
            // compareTo.
            items.remove(target);
            setChanged();
        }
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(!contains(target));
        }
    }

    /**
     * Obtains a cursor just before a key.
     *
     * @param target Item just after the position where the cursor should point
     * at. Asserted non-null.
     * @return Cursor at the last item less than the provided key, or before the
     * first item if there is none.
     */
    public TableRecord cursorBefore(E target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
        }
        return new TableRecord(this,
                search(target, SearchType.FIND_LAST_BEFORE));
    }

    /**
     * Gets the value at a cursor's position.
     *
     * @return A reference to an item in the table at the position corresponding
     * to the cursor. An assertion guarantees it's non-null, and checks that the
     * cursor is not pointing at non-existing elements.
     * @param target Cursor
     * @exception TableTException If the cursor doesn't point at an item, it
     * throws it.
     */
    @SneakyThrows
    public E valueAt(TableRecord target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
            Asserts.assertTrue(target.table == this);
            Asserts.assertTrue(target.index >= 0);
            Asserts.assertTrue(!(target.index >= size()));
        }
        if (target.index < 0) {
            throw new TableTException(2,
                    toString(), Integer.toString(target.index));
        }
        if (target.index >= size()) {
            throw new TableTException(2,
                    toString(), Integer.toString(target.index));
        }
        E result = items.get(target.index);
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(result);
        }
        return result;
    }

    public void clear() {
        // FlagSet.EMPTY does not contain matchAll, so clear fails with code 4 if any item is
        // blocked.
        removeMatchingInternal(FlagSet.EMPTY);
        if (batchDepth == 0) {
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    /**
     * Obtains a cursor at the beginning of a table; the cursor will be before
     * the first item, so that next() returns the first item.
     *
     * @return Cursor at before the first item in the table.
     */
    public TableRecord cursorAtStart() {
        // Index -1 is a position before the first item; valueAt rejects it until next() is called.
        return new TableRecord(this, -1);
    }

    /**
     * Obtains a cursor after a key.
     *
     * @param target Item just before the position where the cursor should point
     * at. Asserted non-null.
     * @return Cursor at the first item greater than the provided key, or after
     * the last item if there is none.
     */
    public TableRecord cursorAfter(E target) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(target);
        }
        return new TableRecord(this,
                search(target, SearchType.FIND_FIRST_AFTER));
    }

    /**
     * Returns the position of an item in the table.
     *
     * @param item Item to search for in the table.
     * @return Position of the item in the table, or -1 if it's not found. A
     * precondition asserts that it's not null.
     */
    public int indexOf(E item) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(item);
            Asserts.assertNotNull(items);
        }
        return search(item, SearchType.FIND_EXACT);
    }

    /**
     * Obtains a cursor at the end of a table; the cursor will be after the
     * last item, so that previous() returns the last item.
     *
     * @return Cursor at after the last item in the table.
     */
    public TableRecord cursorAtEnd() {
        // Index size() is a position after the last item; previous() moves it onto the last item.
        return new TableRecord(this, size());
    }

    /**
     * Size of table.
     *
     * @return Size. An assertion verifies it's non-negative.
     */
    public int size() {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(items);
            Asserts.assertTrue(items.size() >= 0);
        }
        return items.size();
    }

    public boolean contains(E key) {
        if (Asserts.isEnabled()) Asserts.assertNotNull(key);
        if (Asserts.isEnabled()) Asserts.assertNotNull(items);
        return (indexOf(key) != -1);
    }

    public E findExact(E searched) {
        E result;
        int index;

        result = null;
        if (Asserts.isEnabled()) Asserts.assertNotNull(items);
        // A null key returns null here instead of failing the null assertions in indexOf.
        if (searched != null) {
            if ((index = indexOf(searched)) != -1) {
                result = items.get(index);
            }
        }
        return result;
    }

    public List<E> asList() {
        if (Asserts.isEnabled()) Asserts.assertNotNull(items);
        // This is the internal list itself; altering it directly bypasses sorting, duplicate
        // checks and notifications.
        return items;
    }

    @Override
    public void setChanged() {
        // Every change flag also counts in modCount, so a batch with several changes adds several
        // counts.
        modCount++;
        super.setChanged();
    }

    /**
     * Types of search which can be done.
     */
    static enum SearchType {
        FIND_EXACT, FIND_LAST_BEFORE, FIND_FIRST_AFTER, }
}
