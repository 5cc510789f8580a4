/*
 * Options are string properties, with all of Properties' behavior inherited.
 */
package com.apptimize;

import java.util.Properties;

public class ApptimizeOptions extends Properties {
}
