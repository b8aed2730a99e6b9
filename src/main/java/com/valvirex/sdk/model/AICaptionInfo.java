package com.valvirex.sdk.model;

/**
 * A caption line from the engine's speech recognition, passed on the bus as is.
 */
public class AICaptionInfo {
}
