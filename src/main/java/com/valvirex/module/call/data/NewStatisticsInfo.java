package com.valvirex.module.call.data;

/**
 * Call statistics as the engine reports them.
 */
public class NewStatisticsInfo {
}
