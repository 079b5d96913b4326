/*
 * Definition of JavaScript code, identified only by a path string.
 */
package net.elsaza.live.web;

public interface JsCodeDef {
    String getPath();
}
