package com.valvirex.module.call.data;

/**
 * A far-end camera control command, handed to the engine as is.
 */
public class FECCCommand {
}
