/*
 * Lets code in package event name events.ConsentEvent.
 */
package event

typealias ConsentEvent = events.ConsentEvent
