package net.elsaza.live.util;

import java.net.URL;
import java.util.Set;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionArea;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.ExtensionType;
import net.elsaza.live.HtmlTag;
import net.elsaza.live.Live;
import net.elsaza.live.ValidationBuilder;

public abstract class PluginUtils {

    public static final String CONTENT_DIR = "webcontent";

    public static void defaultWebSetup(Live live) throws Exception {
        ClassLoader classloader = live.system().classloader();
        URL content = classloader.getResource(CONTENT_DIR);
        if (content == null) return;

        live.web().addContent("", content);
        URL bundle = classloader.getResource(CONTENT_DIR + "/bundle.js");
        if (bundle == null) return;

        String path = live.web().resolveContent("bundle.js");
        live.web().addTag(HtmlTag.Position.BODY_END, new HtmlTag.JsFile(path));
    }

    /**
     * Brings each config of the type to its current form before the type sees it, so that configs
     * kept from before (or written by hand) work as ones saved by the platform: plain passwords
     * are replaced by the platform's encoded form ({@link ExtensionConfig#encodePasswords}), after
     * the config is validated ({@link ExtensionConfig#validate}). An invalid (or missing) config is
     * refused: test reports the failed checks, register throws. Everything else is the type's.
     */
    public static <C extends ExtensionConfig> ExtensionType<C> migrate(Live live, ExtensionType<C> type) {
        return new MigratingExtensionType<>(live, type);
    }

    private static final class MigratingExtensionType<C extends ExtensionConfig> implements ExtensionType<C> {
        private final Live live;
        private final ExtensionType<C> type;

        private MigratingExtensionType(Live live, ExtensionType<C> type) {
            this.live = live;
            this.type = type;
        }

        @Override
        public String typename() {
            return type.typename();
        }

        @Override
        public Set<ExtensionRole> roles() {
            return type.roles();
        }

        @Override
        public ExtensionArea area() {
            return type.area();
        }

        @Override
        public ElementHandle register(ExtensionQualifier qualifier, C config) throws Exception {
            ElementState state = check(config);
            if (!state.valid())
                throw new IllegalArgumentException("Invalid config for " + qualifier.fullQualifier() + ": " + state);
            migrate(qualifier, config);
            return type.register(qualifier, config);
        }

        @Override
        public ElementState test(ExtensionQualifier qualifier, C config) throws Exception {
            ElementState state = check(config);
            if (!state.valid())
                return state;
            migrate(qualifier, config);
            return type.test(qualifier, config);
        }

        @Override
        public C parseConfig(String config) throws Exception {
            return type.parseConfig(config);
        }

        private ElementState check(C config) {
            if (config == null)
                return new ElementState(false, "Must define a config");
            return config.validate(new ValidationBuilder()).toStatus();
        }

        private void migrate(ExtensionQualifier qualifier, C config) throws Exception {
            config.encodePasswords(live.as(qualifier.fullQualifier()), qualifier);
        }

        @Override
        public String toString() {
            return type.toString();
        }
    }
}
