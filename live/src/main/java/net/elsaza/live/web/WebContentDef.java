/*
 * Definition of web content that pairs a URL with a path.
 */
package net.elsaza.live.web;

public interface WebContentDef {
    String getUrl();

    String getPath();
}
