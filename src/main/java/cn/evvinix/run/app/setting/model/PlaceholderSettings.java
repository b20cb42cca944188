/*
 * Declares an empty settings model class with no fields or methods.
 */
package cn.evvinix.run.app.setting.model;

public class PlaceholderSettings {
}
