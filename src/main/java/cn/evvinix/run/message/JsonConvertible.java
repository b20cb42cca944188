package cn.evvinix.run.message;

import java.io.Serializable;

/**
 * JsonConvertible
 * Define behaviour of can convert to json object.
 */
public interface JsonConvertible extends Serializable {
    /**
     * get json string presentation of object
     * @return the json presentation
     */
    String toJson();
}
