package protobuf.runtime;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * An implementation of {@link ProtoList} on top of a primitive array.
 *
 */
public final class BooleanArrayList extends AbstractProtoList
    implements RandomAccess, BooleanProtoList {

  public static final BooleanArrayList EMPTY_LIST = new BooleanArrayList(new boolean[0], 0, false);

  /**
   * The backing store for the list.
   */
  public boolean[] array;

  /**
   * The size of the list distinct from the length of the array. That is, it is the number of
   * elements set in the list.
   */
  public int size;

  /**
   * Constructs a new mutable {@code BooleanArrayList} with default capacity.
   */
  public BooleanArrayList() {
    this(new boolean[10], 0, true);
  }

  /**
   * Returns a new mutable {@code BooleanArrayList} with the same elements, backed by an array of
   * the given capacity.
   */
  @Override
  public final ProtoList mutableCopyWithCapacity(int capacity) {
    if (capacity < size) {
      throw new IllegalArgumentException();
    }
    return new BooleanArrayList(Arrays.copyOf(array, capacity), size, true);
  }

  /**
   * Constructs a new instance of the proto buffer list implementation
   * wrapping an existing array.
   *
   * @param array the array to wrap.
   * @param size the current size of the list within the array.
   * @param isMutable whether or not the list is mutable.
   */
  public BooleanArrayList(boolean[] array, int size, boolean isMutable) {
    super(isMutable);
    this.array = array;
    this.size = size;
  }

  @Override
  public final boolean add(Object element) {
    addBoolean(((Boolean) element).booleanValue());
    return true;
  }

  @Override
  public final void add(int index, Object element) {
    boolean value = (Boolean) element;
    ensureIsMutable();
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(makeOutOfBoundsExceptionMessage(index));
    }

    if (size < array.length) {
      // Shift everything over to make room
      System.arraycopy(array, index, array, index + 1, size - index);
    } else {
      // Resize to 1.5x the size
      int length = ((size * 3) / 2) + 1;
      boolean[] arr = new boolean[length];

      // Copy the first part directly
      System.arraycopy(array, 0, arr, 0, index);

      // Copy the rest shifted over by one to make room
      System.arraycopy(array, index, arr, index + 1, size - index);
      array = arr;
    }

    array[index] = value;
    size++;
    modCount++;
  }

  @Override
  public final boolean addAll(Collection collection) {
    ensureIsMutable();

    byte[] emptyBytes = ProtoUtil.EMPTY_BYTES;
    if (collection == null) {
      throw new NullPointerException();
    }

    // We specialize when adding another BooleanArrayList to avoid boxing elements.
    if (!(collection instanceof BooleanArrayList)) {
      return super.addAll(collection);
    }

    BooleanArrayList list = (BooleanArrayList) collection;
    if (list.size == 0) {
      return false;
    }

    int overflow = this.size;
    if (Integer.MAX_VALUE - overflow < list.size) {
      throw new OutOfMemoryError();
    }

    int newSize = overflow + list.size;
    if (newSize > array.length) {
      array = Arrays.copyOf(array, newSize);
    }

    System.arraycopy(list.array, 0, array, size, list.size);
    size = newSize;
    modCount++;
    return true;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BooleanArrayList)) {
      return super.equals(o);
    }

    BooleanArrayList other = (BooleanArrayList) o;
    if (size != other.size) {
      return false;
    }

    final boolean[] arr = other.array;
    for (int i = 0; i < size; i++) {
      if (array[i] != arr[i]) {
        return false;
      }
    }

    return true;
  }

  @Override
  public final Object get(int index) {
    ensureIndexInRange(index);
    return array[index];
  }

  @Override
  public final int hashCode() {
    int result = 1;
    for (int i = 0; i < size; i++) {
      result = (31 * result) + ProtoUtil.hashBoolean(array[i]);
    }
    return result;
  }

  @Override
  public final int indexOf(Object element) {
    if (!(element instanceof Boolean)) {
      return -1;
    }
    boolean unboxedElement = (Boolean) element;
    int numElems = size();
    for (int i = 0; i < numElems; i++) {
      if (array[i] == unboxedElement) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public final boolean contains(Object element) {
    return indexOf(element) != -1;
  }

  @Override
  public final int size() {
    return size;
  }

  @Override
  public final Object remove(int index) {
    ensureIsMutable();
    ensureIndexInRange(index);
    boolean value = array[index];
    if (index < size - 1) {
      System.arraycopy(array, index + 1, array, index, size - index - 1);
    }
    size--;
    modCount++;
    return value;
  }

  @Override
  public final void removeRange(int fromIndex, int toIndex) {
    ensureIsMutable();
    if (toIndex < fromIndex) {
      throw new IndexOutOfBoundsException("toIndex < fromIndex");
    }

    System.arraycopy(array, toIndex, array, fromIndex, size - toIndex);
    size -= (toIndex - fromIndex);
    modCount++;
  }

  @Override
  public final Object set(int index, Object element) {
    boolean newValue = (Boolean) element;
    ensureIsMutable();
    ensureIndexInRange(index);
    boolean restoredValue = array[index];
    array[index] = newValue;
    return restoredValue;
  }

  public final void addBoolean(boolean value) {
    ensureIsMutable();
    if (size == array.length) {
      // Resize to 1.5x the size
      int length = ((size * 3) / 2) + 1;
      boolean[] arr = new boolean[length];

      System.arraycopy(array, 0, arr, 0, size);
      array = arr;
    }

    array[size++] = value;
  }

  public final void ensureIndexInRange(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException(makeOutOfBoundsExceptionMessage(index));
    }
  }

  public final String makeOutOfBoundsExceptionMessage(int index) {
    return "Index:" + index + ", Size:" + size;
  }
}
