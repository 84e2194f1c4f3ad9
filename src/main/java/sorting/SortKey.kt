package sorting

/** The value that ResultComparator's last kind orders by, ascending. */
class SortKey(val value: Int)
