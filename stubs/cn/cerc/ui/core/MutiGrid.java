// Stand-in for the framework's paged list: maps the records of the requested page (pageno) to objects.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.grid.MutiPage;

public class MutiGrid<T> {
    private final DataSet dataSet;
    private final MutiPage pages = new MutiPage();
    private final List<T> list = new ArrayList<>();

    public MutiGrid(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public MutiPage getPages() {
        return pages;
    }

    /** Makes one object per record of the current page, filled by the mapper; answers how many. */
    public int map(HttpServletRequest request, Class<T> clazz, BiConsumer<T, DataRow> mapper, boolean reset) {
        if (reset)
            list.clear();
        pages.init(request, dataSet.size());
        dataSet.first();
        while (dataSet.fetch()) {
            if (!pages.contains(dataSet.recNo()))
                continue;
            try {
                T item = clazz.getDeclaredConstructor().newInstance();
                mapper.accept(item, dataSet.current());
                list.add(item);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return list.size();
    }

    public List<T> getList() {
        return list;
    }
}
