/*
 * Orders Map.Entry<String, String> objects by their values alone, in natural case-sensitive String
 * order, and ignores the keys.
 */
package it.ct.common.android.preferences;

import java.util.Comparator;
import java.util.Map;

public final class ValueComparator implements Comparator<Object> {

    //region Comparator implementation
    
    @Override
    @SuppressWarnings("unchecked")
    public final int compare(final Object lhs, final Object rhs) {
        int result= 0;
        
        // Both arguments must be map entries, or the cast throws ClassCastException. Entries with
        // equal values compare as 0.
        final Map.Entry<String, String> lhsEntry= (Map.Entry<String, String>) lhs;
        final Map.Entry<String, String> rhsEntry= (Map.Entry<String, String>) rhs;
        
        final String lhsValue= lhsEntry.getValue();
        final String rhsValue= rhsEntry.getValue();
        
        result= lhsValue.compareTo(rhsValue);
        
        return result;
    }

    //endregion
}
