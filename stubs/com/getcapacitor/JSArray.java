// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to the page. */
public class JSArray extends JSONArray {
}
