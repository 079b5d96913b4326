/*
 * Contract for any type that can report an event type as a string.
 */
package net.elsaza.live.model;

public interface WidgetSource {
	public String getEventType();
}
