package Neptune.material;

import javax.swing.table.AbstractTableModel;

/**
 * The table of Component's result window: one row per component of Component.componentList,
 * column 0 the name, then the quantities of Component.get/set under the printAll headers. The
 * quantities are editable; a typed number goes to Component.set.
 */
class MaterialTableModel extends AbstractTableModel {
	/**
	 * Index 0 is the name column; column k > 0 shows quantity k-1 of Component.get/set, so this
	 * order must match those indices.
	 */
	static final String columnNames[] = {"Name", "RHOi", "RHOp", "Ai", "mp", "mm", "ap", "am",
		"Ni", "Np", "xp", "vp", "vm", "RHOm", "Nm"};

	public int getRowCount(){
		return Component.componentList.size();
	}

	public int getColumnCount(){
		return columnNames.length;
	}

	public String getColumnName(int col){
		return columnNames[col];
	}

	public Object getValueAt(int row, int col){
		Component c = Component.componentList.get(row);
		if (col == 0){
			return c.name;
		}
		// Column 1 maps to quantity 0; every later column is shifted by the name column.
		return c.get(col-1);
	}

	public Class<?> getColumnClass(int col){
		return col == 0 ? String.class : Double.class;
	}

	public boolean isCellEditable(int row, int col){
		// The name column stays read-only, so only quantity cells reach setValueAt.
		return col > 0;
	}

	public void setValueAt(Object value, int row, int col){
		// toString() then parse accepts a Double from the editor as well as a String; a non-number
		// throws NumberFormatException.
		Component.componentList.get(row).set(col-1, Double.parseDouble(value.toString()));
		fireTableCellUpdated(row, col);
	}
}
