package com.valvirex.sdk.otf;

/**
 * A custom video layout, handed to the engine as is.
 */
public class CustomLayout {
}
