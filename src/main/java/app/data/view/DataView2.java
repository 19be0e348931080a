package app.data.view;

 /**
	 * Models a table of rows.
	 */
	public interface DataView2
	{

		/**
		 * Returns the number of rows in the data view.
		 */
		public int getRowCount();

		/**
		 * Returns the text representation of the specified row.
		 */
		public String getCellText(int row, boolean useDisplay);

		/**
		 * Sets the text of the specified row.
		 */
		public void setCellText(int row, boolean flag, String text);

		/**
		 * Determines whether the specified row is null or not.
		 */
		public boolean isCellNull(int row);

		/**
		 * Returns the cursor that controls this data view.
		 */
		public RowOperation getCursor();

		/**
		 * Returns the name of the specified column. 
		 */
		public String getColumnName(int column);

		/**
		 * Returns true if the data view is modified.
		 */
		public boolean isModified();

		/** Returns true if the specified cell is visible. */
		public boolean isCellVisible(int i);

		/**
		 * Refreshes this data view.
		 */
		public void refresh();
		
		/**
		 * Moves the row at position a to position b.
		 */
		public void moveRow(int a, int b);

	}
