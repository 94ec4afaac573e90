package ca.caltedor.meescan;

import java.util.ArrayList;

/** This class maintains a list of pending and active loans */
public class LoanList {
    /**
     * The same code can never appear in both lists. addItem rejects duplicates across both lists,
     * and the uniqueness checks below rely on this.
     */
    private final ArrayList pendingItems = new ArrayList();
    private final ArrayList checkedOutItems = new ArrayList();

    private synchronized ArrayList listFor(LibraryItem.Disposition disposition) {
        ArrayList list;
        switch (disposition) {
            case CHECKED_OUT:
                list = checkedOutItems;
                break;
            case PENDING:
                list = pendingItems;
                break;
            default:
                // Can't be reached with the current two enum values, but it will throw if a new
                // disposition is added without a list.
                throw new RuntimeException("Invalid disposition code");
        }
        return list;
    }

    /** called whenever the lists change */
    private synchronized void onChanged() {
    }

    /**
     Add a loan to our list unless its code is already present
     @return false if the loan was not added because its code matches another one
     */
    public synchronized boolean addItem(final LibraryItem item, boolean scrollToTop) {
        for (LibraryItem x : (ArrayList<LibraryItem>) pendingItems)
            if (x.code.equals(item.code))
                return false;
        for (LibraryItem x : (ArrayList<LibraryItem>) checkedOutItems)
            if (x.code.equals(item.code))
                return false;

        ArrayList items = listFor(item.disposition);
        // Putting the item at index 0 puts it first in that tab, which matters when the caller
        // wants a fresh scan to appear at the top.
        if (scrollToTop)
            items.add(0, item);
        else
            items.add(item);
        onChanged();
        return true;
    }

    /** return true if loan code is unique */
    public synchronized boolean isCodeUnused(String code) {
        for (int i = 0; i < pendingItems.size(); ++i) {
            LibraryItem item = (LibraryItem) pendingItems.get(i);
            if (item.code.equals(code)) {
                return false;
            }
        }
        for (int i = 0; i < checkedOutItems.size(); ++i) {
            LibraryItem item = (LibraryItem) checkedOutItems.get(i);
            if (item.code.equals(code)) {
                return false;
            }
        }
        return true;
    }

    /** total number of loans in our list */
    public synchronized int count() {
        return pendingItems.size() + checkedOutItems.size();
    }

    /** total number of loans in one tab of our list */
    public synchronized int countFor(LibraryItem.Disposition disposition) {
        return listFor(disposition).size();
    }

    /** loan object at given index */
    public synchronized LibraryItem getItem(LibraryItem.Disposition disposition, int index) {
        ArrayList items = listFor(disposition);
        // An index past the end returns null rather than throwing. A negative index still throws.
        return (items.size() > index) ? (LibraryItem) items.get(index) : null;
    }

    /** remove all items from our list */
    public synchronized void clear() {
        pendingItems.clear();
        checkedOutItems.clear();
        onChanged();
    }

    /** remove one item identified by code */
    public synchronized void removeByCode(String code) {
        // Removes only the first match. Since codes are unique across both lists, that is the only
        // one.
        for (int i = 0; i < pendingItems.size(); ++i) {
            LibraryItem item = (LibraryItem) pendingItems.get(i);
            if (item.code.equals(code)) {
                pendingItems.remove(i);
                onChanged();
                return;
            }
        }
        for (int i = 0; i < checkedOutItems.size(); ++i) {
            LibraryItem item = (LibraryItem) checkedOutItems.get(i);
            if (item.code.equals(code)) {
                checkedOutItems.remove(i);
                onChanged();
                return;
            }
        }
    }
}
