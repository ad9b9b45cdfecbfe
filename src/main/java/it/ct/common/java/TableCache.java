/*
 * Caches one table entry with its index so repeated reads of the same key can skip a search.
 * getValue checks by identity that the element still sits at the remembered index. Only when it
 * has moved, or the table has shrunk below it, does getValue search again under the table's lock.
 * An index of -1 marks an absent key, and getValue then returns null.
 */
package it.ct.common.java;

public class TableCache<E extends Comparable> {
    private final TableT<E> table;
    private int index;
    private E value;

    public TableCache(TableT<E> aTable, E key) {
        if(Asserts.isEnabled())
            Asserts.assertNotNull(aTable);
        table = aTable;
        index = -1;
        value = null;
        if(key != null)
            try {
                synchronized(aTable) {
                    index = aTable.indexOf(key);
                    value = index == -1 ? ((E) (null)) : aTable.get(index);
                }
                // Forza la verifica della posizione tramite getValue
                index = 0;
                value = key;
                value = getValue();
            }
            catch(TableTException e) {
                if(Asserts.isEnabled())
                    Asserts.failWithMessage(false, e.getLocalizedMessage());
            }
    }

    public E getValue() {
        E result = null;
        if(index != -1) {
            try {
                // Se l'elemento si e' spostato lo cerca di nuovo nella tabella
                if(index >= table.size() || table.get(index) != value) {
                    if(Asserts.isEnabled())
                        Asserts.assertNotNull(value);
                    synchronized(table) {
                        index = table.indexOf(value);
                        value = index == -1 ? ((E) (null)) : table.get(index);
                    }
                }
            }
            catch(TableTException e) {
                if(Asserts.isEnabled())
                    Asserts.failWithMessage(false, e.getLocalizedMessage());
            }
            result = value;
        }
        return result;
    }
}
