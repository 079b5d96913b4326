/*
 * Contract accepting web content and app definitions, plus JavaScript and CSS code definitions to
 * run, each as its own object.
 */
package net.elsaza.live.plugins.providers;

import net.elsaza.live.plugins.definitions.AppDef;
import net.elsaza.live.plugins.definitions.CssCodeDef;
import net.elsaza.live.plugins.definitions.JsCodeDef;
import net.elsaza.live.plugins.definitions.WebContentDef;

public interface WebProvider {
    void provideWebContent(WebContentDef content);
    void provideApp(AppDef app);
    void runJavascript(JsCodeDef code);
    void runCss(CssCodeDef code);
}
