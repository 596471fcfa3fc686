// Stand-in for the framework's grid line: a row of fields drawn for each record, with cell spans.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public abstract class AbstractGridLine extends UIComponent {
    private final Map<Integer, GridCell> cells = new HashMap<>();

    /** One cell of the line: the field at that index, spanning some columns. */
    public static class GridCell {
        private int colSpan = 1;

        public GridCell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }

        public int getColSpan() {
            return colSpan;
        }
    }

    public AbstractGridLine(UIComponent owner) {
        super(owner);
    }

    public List<AbstractField> getFields() {
        List<AbstractField> items = new ArrayList<>();
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field)
                items.add(field);
        return items;
    }

    public GridCell getCell(int index) {
        return cells.computeIfAbsent(index, key -> new GridCell());
    }

    public DataSet dataSet() {
        return ((DataGrid) getOwner()).getDataSet();
    }
}
