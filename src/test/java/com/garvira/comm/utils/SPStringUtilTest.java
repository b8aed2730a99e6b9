/*
 * Checks SPStringUtil.replaceAll: four spaces shrink to two, then to one, while a replacement
 * holding its target, like - to --, takes one pass.
 */
package com.garvira.comm.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SPStringUtilTest {

    @Test(timeout = 5000)
    public void replaceAllRepeatsUntilNothingMatchesAndEndsWhenTheReplacementHoldsTheText() {
        assertEquals("a b", SPStringUtil.replaceAll("a    b", "  ", " "));
        assertEquals("a--b--c", SPStringUtil.replaceAll("a-b-c", "-", "--"));
    }
}
