package com.valvirex.module.call.data;

/**
 * A call detail record reported by the engine.
 */
public class CdrEvent {
}
