// Stand-in for the framework's logged exception: a throwable whose message carries the lines added to it.
package cn.cerc.db.log;

import java.util.ArrayList;
import java.util.List;

public class KnowallException extends RuntimeException {
    private final List<String> lines = new ArrayList<>();

    public KnowallException add(String line) {
        lines.add(line);
        return this;
    }

    @Override
    public String getMessage() {
        return String.join("; ", lines);
    }
}
