package cn.evvinix.run.message;

/**
 * A class implementing this interface can provide a standardized summary of itself through toJson().
 */
public interface Jsonable extends java.io.Serializable {
  /**
   * Returns this object as a JSON text.
   */
  public String toJson();
}
