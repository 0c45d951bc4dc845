/*
 * Empty class implementing IEvent, so it carries the event name constants.
 */
package com.selnoren.scanner.track;

public class Event implements IEvent {
	
}
