/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package cn.evvinix.run.app.medal.event;

public class MedalPlaceholder {
}
