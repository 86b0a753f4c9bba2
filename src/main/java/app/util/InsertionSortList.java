package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list that sorts itself in place by binary insertion, keeping equal items in their order.
 */
public final class InsertionSortList<T> extends ArrayList<T> {

	public void binaryInsertionSort(Comparator<? super T> comparator) {
		for (int i = 1; i < size(); i++) {
			T item = get(i);
			int lo = 0, hi = i;
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (comparator.compare(get(mid), item) <= 0) lo = mid + 1;
				else hi = mid;
			}
			if (lo < i) {
				remove(i);
				add(lo, item);
			}
		}
	}
}
