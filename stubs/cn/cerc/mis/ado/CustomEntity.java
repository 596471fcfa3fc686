// Stand-in for the framework's entity base: an entity read by EntityOne/EntityMany posts itself and knows its row number.
package cn.cerc.mis.ado;

public class CustomEntity {
    transient EntitySet<?> owner;

    /** Writes this entity to its table (insert or update). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void post() {
        if (owner == null)
            throw new IllegalStateException("entity is not attached to an EntityOne/EntityMany");
        ((EntitySet) owner).post(this);
    }

    /** 1-based position of this entity among the rows it was read with. */
    public int findRecNo() {
        return owner == null ? 0 : owner.findRecNo(this);
    }
}
