/*
 * Stand-in for NCalendar's SelectedModel (com.necer.ncalendar, not served): how days are selected;
 * SINGLE_SELECTED keeps exactly one day selected, also when the page turns.
 */
package com.necer.enumeration;

public enum SelectedModel {
    SINGLE_SELECTED
}
