/*
 * Code-block test contract; baseline is the one method every implementation must supply.
 */
package com.apptimize;

// A code-block test: the app implements it in a public class, with a public method without arguments for each variant.
public interface ApptimizeTest {
    void baseline();
}
