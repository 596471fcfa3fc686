// Stand-in for the framework's data cell: one field of one row, handed to a field's onGetText.
package cn.cerc.db.core;

public record DataCell(DataRow source, String key) {
}
