/*
 * Lets a plugin supply web content and apps, and hand over JavaScript or CSS code definitions to
 * run.
 */
package net.elsaza.live.api.providers;

import net.elsaza.live.api.definitions.AppDef;
import net.elsaza.live.api.definitions.CssCodeDef;
import net.elsaza.live.api.definitions.JsCodeDef;
import net.elsaza.live.api.definitions.WebContentDef;

public interface WebProvider {
    void provideWebContent(WebContentDef content);

    void provideApp(AppDef app);

    void runJavascript(JsCodeDef js);

    void runCss(CssCodeDef css);
}
