package protobuf.runtime;

import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public final class ListViewAdapter extends AbstractSequentialList
    implements Serializable {

   public final List backingList;
   public final ElementConverter converter;
    @Override
    public final int size() {
       return this.backingList.size();
    }
    @Override
    public final void clear() {
       throw new UnsupportedOperationException();
    }

    @Override
    public final ListIterator listIterator(int index) {
       return new TransformingListIterator(this, ((SourceList)this.backingList).listIterator(index));
    }

public ListViewAdapter(List backingList, ElementConverter converter) {
    this.backingList = Objects.requireNonNull(backingList);
    this.converter = Objects.requireNonNull(converter);
 }
}
