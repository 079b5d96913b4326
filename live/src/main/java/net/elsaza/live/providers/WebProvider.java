/*
 * Contract for supplying web content and apps, and for running JavaScript or CSS code, each
 * described by a definition object.
 */
package net.elsaza.live.providers;

import net.elsaza.live.web.AppDef;
import net.elsaza.live.web.CssCodeDef;
import net.elsaza.live.web.JsCodeDef;
import net.elsaza.live.web.WebContentDef;

public interface WebProvider {
    void provideWebContent(WebContentDef content) throws Exception;

    void provideApp(AppDef app) throws Exception;

    void runJavascript(JsCodeDef code) throws Exception;

    void runCss(CssCodeDef code) throws Exception;
}
