package protobuf.runtime;

import java.util.Iterator;
import java.util.Map;

public final class MapEntryIterator implements Iterator {
   public final Iterator iterator() {
      if (this.iterator == null) {
         this.iterator = SortedEntryMap.getOverflowEntries(this.map).entrySet().iterator();
      }

      return this.iterator;
   }
    @Override
    public final boolean hasNext() {
       return this.position + 1 < SortedEntryMap.getEntryList(this.map).size() || !SortedEntryMap.getOverflowEntries(this.map).isEmpty() && this.iterator().hasNext();
    }
    @Override
    public final Object next() {
       this.nextCalled = true;
       return ++this.position < SortedEntryMap.getEntryList(this.map).size() ? (Map.Entry) SortedEntryMap.getEntryList(this.map).get(this.position) : (Map.Entry)this.iterator().next();
    }
    @Override
    public final void remove() {
       if (!this.nextCalled) {
          throw new IllegalStateException("remove() was called before next()");
       } else {
          this.nextCalled = false;
          SortedEntryMap.checkMutable(this.map);
          if (this.position < SortedEntryMap.getEntryList(this.map).size()) {
            SortedEntryMap.removeEntryAt(this.map, this.position--);
          } else {
             this.iterator().remove();
          }

       }
    }

    public MapEntryIterator(SortedEntryMap map, EntryIteratorMarker marker) {
       this.map = map;
       this.position = -1;
    }

public int position;public boolean nextCalled;public Iterator iterator;public final SortedEntryMap map;}
