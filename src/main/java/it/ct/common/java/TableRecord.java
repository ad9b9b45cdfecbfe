/*
 * Position in a TableT: its table plus an index that assertions require to be -1 or between 0 and
 * size().
 */
package it.ct.common.java;

public class TableRecord {

	protected int index;
	protected final TableT<?> table;

	protected TableRecord(TableT<?> table, int index) {
		this.index = -1;
		
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(table);
			Asserts.assertTrue(index == -1 || index >= 0);
			Asserts.assertTrue(index == -1 || index <= table.size());
		}

		this.table = table;
		this.index = index;
	}

}
