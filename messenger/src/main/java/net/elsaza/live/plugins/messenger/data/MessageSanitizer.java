/*
 * Cleans message text with an OWASP HTML policy that allows no elements, so every tag is removed
 * and only escaped text remains.
 */
package net.elsaza.live.plugins.messenger.data;

import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

public class MessageSanitizer {
    private final PolicyFactory policy;

    public MessageSanitizer() {
        this.policy = new HtmlPolicyBuilder().toFactory();
    }

    public String sanitize(String message) {
        return policy.sanitize(message);
    }
}
