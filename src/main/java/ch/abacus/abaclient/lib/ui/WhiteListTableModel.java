package ch.abacus.abaclient.lib.ui;

import ch.abacus.java.New;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the white list dialog: one column holding the URLs.
 */
class WhiteListTableModel extends AbstractTableModel {

	private List<String> mData = New.list();

	public void setData(final List<String> data) {
		// Copies the given list, so later changes to it do not reach the table.
		mData = New.list();
		mData.addAll(data);
		fireTableDataChanged();
	}

	public List<String> getData() {
		// The live list: changes made through it fire no table events.
		return mData;
	}

	/**
	 * @param url the URL to append
	 * @return the row of the new URL
	 */
	public int addRecord(final String url) {
		mData.add(url);
		final int row = mData.size() - 1;
		fireTableRowsInserted(row, row);
		return row;
	}

	public void deleteRecord(final int row) {
		// A row outside the list throws here, before any event is fired.
		mData.remove(row);
		fireTableRowsDeleted(row, row);
	}

	@Override
	public int getRowCount() {
		return mData.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(final int column) {
		return "Url";
	}

	@Override
	public String getValueAt(final int rowIndex, final int columnIndex) {
		return mData.get(rowIndex);
	}
}
