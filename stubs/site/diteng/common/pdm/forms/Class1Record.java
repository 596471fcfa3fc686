// Stand-in for the platform's product category record: a first-level category name.
package site.diteng.common.pdm.forms;

public class Class1Record {
    private final String name;

    public Class1Record(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
