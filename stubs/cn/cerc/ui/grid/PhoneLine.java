// Stand-in for the framework's phone line of a grid: the fields shown on one line of a record's card.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

public class PhoneLine extends AbstractGridLine {
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;

    public PhoneLine(DataGrid owner) {
        super(owner);
    }

    public PhoneLine addItem(AbstractField... fields) {
        items.addAll(Arrays.asList(fields));
        return this;
    }

    public PhoneLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public boolean isTable() {
        return table;
    }

    @Override
    public List<AbstractField> getFields() {
        List<AbstractField> result = new ArrayList<>();
        for (AbstractField item : items)
            if (item != null)
                result.add(item);
        return result;
    }
}
