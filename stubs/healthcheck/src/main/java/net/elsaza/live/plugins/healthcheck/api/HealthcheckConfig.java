// Stand-in for the absent healthcheck plugin: its API, only the members the project's plugins call.
package net.elsaza.live.plugins.healthcheck.api;

/**
 * The healthcheck configuration given to each monitor. Bound by fields (Gson), e.g. from the host config:
 * {@code {"disableAnnotations": false, "generalStatsRecipient": "stats@example.com"}}.
 */
public class HealthcheckConfig {
    private boolean disableAnnotations;
    private String generalStatsRecipient;

    /**
     * Whether the annotations usage monitor stays off.
     */
    public boolean isDisableAnnotations() {
        return disableAnnotations;
    }

    /**
     * Who receives the usage statistics mails.
     */
    public String getGeneralStatsRecipient() {
        return generalStatsRecipient;
    }

    @Override
    public String toString() {
        return "HealthcheckConfig{disableAnnotations=" + disableAnnotations
                + ", generalStatsRecipient='" + generalStatsRecipient + "'}";
    }
}
