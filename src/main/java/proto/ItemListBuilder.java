package proto;

import z5.b3_2;
import z5.u4_2;

public final class ItemListBuilder extends b3_2<Record, ItemListBuilder> implements u4_2
{
    public ItemListBuilder(AccessMarker marker)
    {
        super(Record.getDefaultInstance());
    }
}
