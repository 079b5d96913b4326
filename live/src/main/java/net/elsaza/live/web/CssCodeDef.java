/*
 * Definition of CSS code, identified only by a path string.
 */
package net.elsaza.live.web;

public interface CssCodeDef {
    String getPath();
}
