package protobuf.runtime;

import java.util.ListIterator;

public final class TransformingListIterator extends MappedListIterator {
  public final ListViewAdapter owner;

  public TransformingListIterator(ListViewAdapter owner, ListIterator delegate) {
    super(delegate);
    this.owner = owner;
  }

  @Override
  public final Object transform(Object from) {
    return owner.converter.apply(from);
  }
}
