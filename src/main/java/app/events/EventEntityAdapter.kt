package app.events

/**
 * Entity adapter for Event. It has no state; EventInsertAdapter does the binding.
 */
public class EventEntityAdapter
