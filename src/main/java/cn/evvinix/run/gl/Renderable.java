/*
 * Contract for items that a DepthBuffer sorts, attaches and detaches.
 */
package cn.evvinix.run.gl;

public interface Renderable extends Comparable {
	void onRemoved();

	void onAdded(DepthBuffer p0);

	int getOrder();
}
