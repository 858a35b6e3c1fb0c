/*
 * Empty class with no members, state or behavior.
 */
package tv.lanvalix.unicableclient;

public class DataBindingTriggerClass {
}
