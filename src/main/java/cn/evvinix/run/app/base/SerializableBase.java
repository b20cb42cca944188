/*
 * Common Serializable supertype for the items held by BaseListAdapter.
 */
package cn.evvinix.run.app.base;

import java.io.Serializable;

public abstract class SerializableBase implements Serializable {
}
