/*
 * Contract for a grid adapter whose items can be reordered, with column count.
 */
package com.branenor.imported;

public interface DynamicGridAdapterInterface {
	abstract void reorderItems(int originalPosition, int newPosition);

	abstract int getColumnCount();
}
